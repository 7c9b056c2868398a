/*
 * Immutable rating record whose kind, title, percent and source URL are fixed at construction;
 * getLabel prints the percent as a whole number, so 87 gives a caption ending in 87%.
 */
package app.home;

// A Rotten Tomatoes score with its title and source page.
public final class RatingInfo {
    public final int kind;
    public final String title;
    public final int percent;
    public final String sourceUrl;

    public RatingInfo(int kind, int percent, String title, String sourceUrl) {
        this.kind = kind;
        this.title = title;
        this.percent = percent;
        this.sourceUrl = sourceUrl;
    }

    // The visible rating caption: the Rotten Tomatoes wordmark followed by its score.
    public final String getLabel() {
        return "Rotten Tomatoes\u00AE " + percent + "%";
    }
}
