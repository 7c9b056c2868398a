/*
 * Mutable holder for a label's text, size, enabled flag and hint.
 */
package app.home;

public final class LabelInfo {
    public String text;
    public int width;
    public int height;
    public boolean enabled;
    public String hint;
}
