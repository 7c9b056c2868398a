/*
 * For each of 8 vertical bands of a 27-by-48 sample grid, estimates how much of a neutral colour
 * must be blended over the pixels to reach a luminance limit. It works on linearised sRGB channels
 * and relative luminance.
 */
package app.home;

import java.util.Arrays;

public final class ContrastThresholds {

    /**
     * Holds the sRGB decoding curve for each 8-bit channel value and is filled once by the static
     * block.
     */
    public static final float[] linearTable = new float[256];

    private static final float HORIZONTAL_DARK_THRESHOLD = 0.183f;

    private static final float HORIZONTAL_LIGHT_THRESHOLD = 0.229f;

    private static final float VERTICAL_OVERLAY = 0.90f;

    private static final float NEUTRAL_OVERLAY = 0.05f;

    private static final int MAX_OVERLAY_STEP = 18;

    public final float[] values;

    static {
        for (int n = 0; n < 256; n++) {
            double x = n / 255.0;
            linearTable[n] = (float) (x <= 0.04045 ? x / 12.92 : Math.pow((x + 0.055) / 1.055, 2.4));
        }
    }

    public ContrastThresholds(float[] values, float[] unused) {
        this.values = values;
    }

    /**
     * Splits the 27 columns of 48 samples into 8 bands and, for each band, finds the smallest
     * overlay amount (in 0.05 steps, 0.9 if none suffices) that pushes the band's luminance past
     * the threshold. Returns the larger neighbouring band amount at each of the 9 band edges.
     */
    public static float[] computeThresholds(int[] pixels, int neutralColor, boolean dark) {
        float[] thresholds = new float[8];
        for (int band = 0; band < 8; band++) {
            // Integer division gives bands of 3 or 4 columns: band 0 covers columns 0 to 2, band 2
            // covers 6 to 9, and band 7 covers 23 to 26.
            int x0 = band * 27 / 8;
            int x1 = Math.max(x0 + 1, (band + 1) * 27 / 8);
            // Pixels are stored column by column with 48 samples per column, so the array needs at
            // least 27*48 = 1296 entries.
            int n = (x1 - x0) * 48;
            float[] luminances = new float[n];
            int blurR = neutralColor >> 16 & 0xff;
            int blurG = neutralColor >> 8 & 0xff;
            int blurB = neutralColor & 0xff;
            float amount;
            int step = 0;
            while (true) {
                amount = VERTICAL_OVERLAY;
                // Step 18 already gives 0.9, the same value as the fallback at step 19.
                if (step > MAX_OVERLAY_STEP) {
                    break;
                }
                amount = step * NEUTRAL_OVERLAY;
                float keep = 1.0f - amount;
                int k = 0;
                for (int x = x0; x < x1; x++) {
                    for (int y = 0; y < 48; y++) {
                        int argb = pixels[x * 48 + y];
                        int red = Math.round(keep * (argb >> 16 & 0xff) + amount * blurR);
                        int green = Math.round(keep * (argb >> 8 & 0xff) + amount * blurG);
                        int blue = Math.round(keep * (argb & 0xff) + amount * blurB);
                        // Uses the Rec. 709 luminance weights on the linearised channels.
                        luminances[k++] = linearTable[red] * 0.2126f + linearTable[green] * 0.7152f + linearTable[blue] * 0.0722f;
                    }
                }
                Arrays.sort(luminances);
                // For a 3-column band of 144 samples, dark mode checks sorted index 129 (the 90th
                // percentile), which must fall to 0.183 or below. Light mode checks index 14,
                // which must reach 0.229 or above.
                float extreme = dark
                        ? luminances[(int) (luminances.length * 0.9f)]
                        : luminances[(int) (luminances.length * 0.1f)];
                float limit = dark ? HORIZONTAL_DARK_THRESHOLD : HORIZONTAL_LIGHT_THRESHOLD;
                if (dark ? extreme <= limit : extreme >= limit) {
                    break;
                }
                step++;
            }
            thresholds[band] = amount;
        }
        float[] edges = new float[thresholds.length + 1];
        for (int edge = 0; edge < edges.length; edge++) {
            float left = edge > 0 ? thresholds[edge - 1] : 0.0f;
            float right = edge < thresholds.length ? thresholds[edge] : 0.0f;
            // Example: adjacent bands of 0.1 and 0.3 give 0.3 at their shared edge. Edge 0 equals
            // band 0, because the missing side counts as 0.
            edges[edge] = Math.max(left, right);
        }
        return edges;
    }
}
