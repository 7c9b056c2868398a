/*
 * Holds the inputs together with colours checked for contrast, all computed once in the
 * constructor.
 */
package app.home;

// Three base values plus three colours derived from them, each chosen by
// ColorContrast.pickContrast against a minimum ratio (4.5 or 3.0).
public final class Palette {
    public final int family, backgroundAlt, background, shadow, glow, tint;

    public Palette(int family, int backgroundAlt, int background, int tint) {
        this.family = family;
        this.backgroundAlt = backgroundAlt;
        this.background = background;
        this.shadow = ColorContrast.pickContrast(0xffedf2fa, family, backgroundAlt, background, 0xffffffff, 4.5);
        // shadow has to be computed first, because glow and tint are checked against it rather
        // than against white.
        this.glow = ColorContrast.pickContrast(0xffb9c3d6, family, backgroundAlt, background, this.shadow, 4.5);
        this.tint = ColorContrast.pickContrast(tint, family, backgroundAlt, background, this.shadow, 3.0);
    }
}
