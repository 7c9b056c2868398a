/*
 * What IconRenderer.analyzeColors reads from an icon: the average colour of its opaque border
 * samples, whether that border is mostly opaque, and its average brightness from 0 to 1.
 */
package app.home;

public final class IconColors {
    public int color = -1;
    public boolean opaque;
    public float brightness;
}
