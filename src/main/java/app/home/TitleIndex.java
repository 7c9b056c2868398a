/*
 * Mutable pair of artwork files for one tile: byProviderId holds the landscape File and byTitle
 * the portrait File. Either may be null; the no-argument form starts with both empty.
 */
package app.home;

public final class TitleIndex {
    public Object byProviderId;
    public Object byTitle;

    public TitleIndex() {
    }

    public TitleIndex(Object landscape, Object portrait) {
        this.byProviderId = landscape;
        this.byTitle = portrait;
    }
}
