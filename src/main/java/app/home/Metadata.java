/*
 * Immutable value holding a name, an id, two scores, a URL and a thumb string, all set once in the
 * constructor.
 */
package app.home;

public final class Metadata {
    public final String name;
    public final String id;
    public final double score;
    public final double rating;
    public final String url;
    public final String thumb;

    public Metadata(String name, String id, double score, double rating,
                     String url, String thumb) {
        this.name = name;
        this.id = id;
        this.score = score;
        this.rating = rating;
        this.url = url;
        this.thumb = thumb;
    }
}
