/*
 * Immutable record of a key, title, image URL, description and an expiresAt time, all fixed at
 * construction.
 */
package app.home;

public final class RecordInfo {
    public final String key;
    public final String title;
    public final String imageUrl;
    public final String description;
    public final long expiresAt;

    public RecordInfo(String key, String title, String imageUrl, String description, long expiresAt) {
        this.key = key;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
        this.expiresAt = expiresAt;
    }
}
