/*
 * Mutable pair of artwork files for one tile: the landscape File and the portrait File. Either
 * may be null; the no-argument form starts with both empty.
 */
package app.home;

public final class TitleIndex {
    public Object landscape;
    public Object portrait;

    public TitleIndex() {
    }

    public TitleIndex(Object landscape, Object portrait) {
        this.landscape = landscape;
        this.portrait = portrait;
    }
}
