/*
 * Picks a text colour for Palette: the preferred colour when its WCAG contrast ratio against each
 * of the three background colours reaches minRatio, otherwise the fallback.
 */
package app.home;

public abstract class ColorContrast {
    public static int pickContrast(int preferred, int first, int second, int third, int fallback, double minRatio) {
        double worst = Math.min(TitleDataHelper.contrastRatio(preferred, first),
                Math.min(TitleDataHelper.contrastRatio(preferred, second),
                        TitleDataHelper.contrastRatio(preferred, third)));
        return worst >= minRatio ? preferred : fallback;
    }
}
