/*
 * Draws badge plates and single text lines onto a row canvas through two reused TextPaint objects,
 * one for each font weight over the same typeface. Every draw goes through paintFor, which
 * overwrites the chosen paint's size and colour, so a paint it returns holds its settings only
 * until the next call. All coordinates are in dp and are multiplied by density at draw time.
 */
package app.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belbevik.launcher.R;

/**
 * Draws a badge plate and text for a row bitmap with the Outfit font at weights 500 and 650.
 * Positions and widths are given in dp and scaled by the display density.
 */
public final class TextRenderer {
    public final float density;
    public final TextPaint regularPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint boldPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public TextRenderer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        Typeface typeface = context.getResources().getFont(R.font.outfit);
        regularPaint.setTypeface(typeface);
        regularPaint.setFontVariationSettings("'wght' 500");
        boldPaint.setTypeface(typeface);
        boldPaint.setFontVariationSettings("'wght' 650");
    }

    /** Translucent rounded plate from (6, 5) to (36, 31) dp in the given colour. */
    public void drawBadge(Canvas canvas, int color) {
        // Keeps the colour's RGB and forces alpha to 0x24 (about 14%), so 0xFF3366CC becomes
        // 0x243366CC; the bold paint is borrowed as the fill paint.
        Paint plate = paintFor(8.5f, color & 0x00FFFFFF | 0x24000000, true);
        canvas.drawRoundRect(6 * density, 5 * density, 36 * density, 31 * density,
                7 * density, 7 * density, plate);
    }

    /** Bold text centred on x = 21dp with its baseline at baselineDp. */
    public void drawCentered(Canvas canvas, String text, float sizeSp, float baselineDp,
            int color) {
        TextPaint paint = paintFor(sizeSp, color, true);
        // 21dp is the badge's horizontal centre, (6 + 36) / 2, so subtracting half the measured
        // width centres the text on the plate.
        float x = 21f * density - paint.measureText(text) / 2f;
        canvas.drawText(text, x, baselineDp * density, paint);
    }

    public void drawTwoLines(Canvas canvas, String title, String secondary, float x,
            float textWidth, int primaryColor, int secondaryColor) {
        // The title is drawn in secondaryColor in small regular type on the upper baseline; the
        // second line is drawn in primaryColor in larger bold type.
        drawEllipsized(canvas, title, x, 13, textWidth, 8.5f, secondaryColor, false);
        drawEllipsized(canvas, secondary, x, 27, textWidth, 11.5f, primaryColor, true);
    }

    public void drawEllipsized(Canvas canvas, String text, float x, float y, float width,
            float sizeSp, int color, boolean bold) {
        TextPaint paint = paintFor(sizeSp, color, bold);
        // The width is converted from dp to pixels and clamped at zero, so a negative width is
        // never passed to ellipsize.
        CharSequence fitted = TextUtils.ellipsize(text, paint,
                Math.max(0f, width * density), TextUtils.TruncateAt.END);
        canvas.drawText(fitted, 0, fitted.length(), x * density, y * density, paint);
    }

    public TextPaint paintFor(float sizeSp, int color, boolean bold) {
        TextPaint paint = bold ? boldPaint : regularPaint;
        paint.setTextSize(sizeSp * density);
        paint.setColor(color);
        return paint;
    }
}
