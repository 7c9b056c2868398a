/*
 * Immutable group of three strings, all set once in the constructor with no null checks.
 */
package app.home;

/** Holds three strings. */
public final class TextTriple {
    public final String primary, secondary, tertiary;

    public TextTriple(String primary, String secondary, String tertiary) {
        this.primary = primary; this.secondary = secondary; this.tertiary = tertiary;
    }
}
