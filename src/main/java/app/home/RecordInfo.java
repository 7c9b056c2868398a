/*
 * Immutable news story: its title, URL, source, topic and publishing time, all fixed at
 * construction.
 */
package app.home;

public final class RecordInfo {
    public final String title;
    public final String url;
    public final String source;
    public final String topic;
    public final long publishedAt;

    public RecordInfo(String title, String url, String source, String topic, long publishedAt) {
        this.title = title;
        this.url = url;
        this.source = source;
        this.topic = topic;
        this.publishedAt = publishedAt;
    }
}
