/*
 * Holds one ARGB int per role, plus radiusScale, in public mutable fields, so callers can read or
 * change any role after it is built. defaults writes every field, which lets fromPalette start
 * from it and overwrite only the roles a palette supplies.
 */
package app.home;

/** Theme colours by role: either the built-in defaults or derived from a {@link Palette}. */
public final class ThemeColors {
    public int background;
    public int backgroundAlt;
    public int rowFill;
    public int rowStroke;
    public int textPrimary;
    public int textOnAccent;
    public int chipFill;
    public int chipStroke;
    public int tileTint;
    public int tileEdge;
    public int shadow;
    public int accent;
    public int highlight;
    public int border;
    public int textMuted;
    public float radiusScale;
    public int iconTint;
    public int titleColor;
    public int titleOnAccent;

    /** Built-in colours; {@code light} selects the light set, otherwise the dark set. */
    public static ThemeColors defaults(boolean light) {
        ThemeColors colors = new ThemeColors();
        if (light) {
            colors.background = 0xFFF5F6F8;
            colors.backgroundAlt = 0xFFE2E5EA;
            colors.border = 0xFF1D1D1F;
            colors.textMuted = 0xFF55555A;
            // Light surfaces are translucent white; the row fill's 0xC0 alpha is about 75%, laid
            // over a near-white background.
            colors.rowFill = 0xC0FFFFFF;
            colors.rowStroke = 0x10000000;
            colors.textPrimary = 0xFF1D1D1F;
            colors.textOnAccent = 0xFFFFFFFF;
            colors.chipFill = 0x94FFFFFF;
            colors.chipStroke = 0xF2FFFFFF;
            colors.tileTint = 0x8CF5F6F8;
            colors.tileEdge = 0x33EBEEF2;
            colors.shadow = 0xA6E2E5EA;
            colors.accent = 0xFFFFFFFF;
            colors.highlight = 0x14000000;
            colors.titleColor = 0xFF1D1D1F;
            colors.titleOnAccent = 0xFFFFFFFF;
            colors.iconTint = 0xFFD9DCE1;
            colors.radiusScale = 0.22f;
        } else {
            colors.background = 0xFF121419;
            colors.backgroundAlt = 0xFF08090C;
            colors.border = 0xFFF5F5F7;
            colors.textMuted = 0xFFA1A1A6;
            // Dark surfaces also use white, but at low alpha: 0x1A (about 10%) for row fills and
            // 0x1F for row strokes.
            colors.rowFill = 0x1AFFFFFF;
            colors.rowStroke = 0x1FFFFFFF;
            colors.textPrimary = 0xFFF5F5F7;
            colors.textOnAccent = 0xFF111113;
            colors.chipFill = 0x12FFFFFF;
            colors.chipStroke = 0x1FFFFFFF;
            colors.tileTint = 0x5908090C;
            colors.tileEdge = 0x2608090C;
            colors.shadow = 0xB308090C;
            colors.accent = 0xFF1C1C1F;
            colors.highlight = 0x2EFFFFFF;
            colors.titleColor = 0xFFF5F5F7;
            colors.titleOnAccent = 0xFF111113;
            colors.iconTint = 0xFF232326;
            colors.radiusScale = 0.3f;
        }
        return colors;
    }

    /**
     * A palette's colours in their roles, on top of the dark defaults. Text on the accent is
     * black or white, whichever contrasts more with the tint; surface fills and strokes keep
     * fixed alphas.
     */
    public static ThemeColors fromPalette(Palette palette, boolean dark) {
        // Always starts from the dark set, defaults(false); the dark parameter only chooses the
        // base colours blended into the surfaces below.
        ThemeColors colors = defaults(false);
        colors.background = palette.background;
        colors.backgroundAlt = palette.backgroundAlt;
        colors.border = palette.shadow;
        colors.textMuted = palette.glow;
        colors.titleColor = palette.tint;
        colors.textPrimary = palette.tint;
        // The comparison is strict, so a tie picks white; a pure white tint gives black text.
        int titleOn = TitleDataHelper.contrastRatio(0xFF000000, palette.tint)
                > TitleDataHelper.contrastRatio(0xFFFFFFFF, palette.tint)
                ? 0xFF000000 : 0xFFFFFFFF;
        colors.titleOnAccent = titleOn;
        colors.textOnAccent = titleOn;
        int family = palette.family;
        // The tint's RGB with its alpha stripped, so that fixed alphas can be ORed in: 0x44 (about
        // 27%) for row strokes, 0x77 (about 47%) for chip strokes and 0x55 (about 33%) for the
        // highlight.
        int tintRgb = palette.tint & 0xFFFFFF;
        // Row and chip fills blend the palette family into a dark base with
        // TitleDataHelper.blendColor, then drop the blend's alpha in favour of 0xDD and 0xEB,
        // about 87% and 92%.
        colors.rowFill = 0xDD000000 | (TitleDataHelper.blendColor(family,
                dark ? 0xFF0B1426 : 0xFF111215, 0.55f) & 0xFFFFFF);
        colors.rowStroke = 0x44000000 | tintRgb;
        colors.chipFill = 0xEB000000 | (TitleDataHelper.blendColor(family,
                dark ? 0xFF101B30 : 0xFF16171A, 0.45f) & 0xFFFFFF);
        colors.chipStroke = 0x77000000 | tintRgb;
        // Unlike the fills, the accent and icon tint keep whatever alpha blendColor returns.
        colors.accent = TitleDataHelper.blendColor(family,
                dark ? 0xFF111A2C : 0xFF15161A, 0.68f);
        colors.highlight = 0x55000000 | tintRgb;
        colors.iconTint = TitleDataHelper.blendColor(family,
                dark ? 0xFF142038 : 0xFF191A1E, 0.5f);
        // These three keep the dark defaults' alphas, 0x59, 0x26 and 0xB3, and take their RGB from
        // the background, from the 0.5 blend of the two backgrounds, and from backgroundAlt.
        colors.tileTint = (colors.tileTint & 0xFF000000) | (palette.background & 0xFFFFFF);
        colors.tileEdge = (colors.tileEdge & 0xFF000000)
                | (TitleDataHelper.blendColor(palette.background, palette.backgroundAlt, 0.5f) & 0xFFFFFF);
        colors.shadow = (colors.shadow & 0xFF000000) | (palette.backgroundAlt & 0xFFFFFF);
        return colors;
    }
}
