/*
 * Renders an app icon drawable into a width×height banner bitmap. When an adaptive icon's
 * background is almost one flat colour, or another drawable's inset border is mostly opaque, the
 * canvas is filled with that colour and the icon is drawn slightly oversized and centred.
 * Otherwise drawFallback paints a plain card with a small icon beside the label. readPixels and
 * analyzeColors rasterise the drawable at a small fixed size to sample its colours.
 */
package app.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

public abstract class IconRenderer {
    public static final Typeface titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public static Bitmap renderIcon(Drawable drawable, String label, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (drawable instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) drawable;
            Drawable background = adaptive.getBackground();
            Integer fill = null;
            if (background != null) {
                // Use the background as a flat fill only when nearly all of it matches one sample pixel
                int[] pixels = readPixels(adaptive.getBackground(), 24);
                // Index 300 in the 24×24 sample of 576 pixels is row 12, column 12, near the
                // centre.
                int sample = pixels[300];
                int matching = 0;
                for (int pixel : pixels) {
                    if (Color.alpha(pixel) > 230 && Math.abs(Color.red(pixel) - Color.red(sample)) < 14
                            && Math.abs(Color.green(pixel) - Color.green(sample)) < 14
                            && Math.abs(Color.blue(pixel) - Color.blue(sample)) < 14) {
                        matching++;
                    }
                }
                // More than 92% must match: of 576 pixels, at least 530 must have alpha above 230
                // and lie within 13 of the sample on every channel.
                if (matching > pixels.length * 0.92F) {
                    fill = sample;
                }
            }
            // Without a flat fill, or without a foreground, the whole adaptive drawable goes to
            // drawFallback.
            if (fill != null && adaptive.getForeground() != null) {
                canvas.drawColor(fill.intValue());
                Drawable foreground = adaptive.getForeground();
                // The foreground is drawn as a centred square at 112% of the height. For a height
                // of 100 it spans 112 pixels, with top at -6, so it overhangs 6 pixels above and
                // below.
                int size = Math.round(height * 1.12F);
                int left = (width - size) / 2;
                int top = (height - size) / 2;
                foreground.setBounds(left, top, left + size, size + top);
                foreground.draw(canvas);
                return bitmap;
            }
            drawFallback(canvas, drawable, label, width, height);
            return bitmap;
        }
        // A non-adaptive drawable gets a flat fill only when its sampled border is mostly opaque;
        // it is then drawn at 105% of the height.
        IconColors colors = analyzeColors(drawable);
        if (colors.opaque) {
            canvas.drawColor(colors.color);
            int size = Math.round(height * 1.05F);
            int left = (width - size) / 2;
            int top = (height - size) / 2;
            drawable.setBounds(left, top, left + size, size + top);
            drawable.draw(canvas);
            return bitmap;
        }
        drawFallback(canvas, drawable, label, width, height);
        return bitmap;
    }

    /**
     * Draws into a size×size scratch bitmap, copies the ARGB pixels row by row, and recycles the
     * bitmap. This leaves the drawable's bounds at size×size, which is why renderIcon sets bounds
     * again before each final draw.
     */
    public static int[] readPixels(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[size * size];
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
        bitmap.recycle();
        return pixels;
    }

    public static IconColors analyzeColors(Drawable drawable) {
        int[] pixels = readPixels(drawable, 96);
        // The inset is round(13.44) = 13, so the sampled ring covers positions 13 to 82 of the
        // 96-pixel square.
        int inset = Math.round(96 * 0.14f);
        long red = 0L;
        long green = 0L;
        long blue = 0L;
        int opaqueEdge = 0;
        int edgeTotal = 0;
        // Sample the four edges of the inset square
        for (int pos = inset; pos < 96 - inset; pos++) {
            int row = pos * 96;
            // Each position samples the top row, bottom row, left column and right column of the
            // inset square. That gives 70 × 4 = 280 samples, with the corner pixels counted twice.
            for (int pixel : new int[]{pixels[(inset * 96) + pos], pixels[((95 - inset) * 96) + pos], pixels[row + inset], pixels[row + 95 - inset]}) {
                edgeTotal++;
                if (Color.alpha(pixel) > 230) {
                    opaqueEdge++;
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                }
            }
        }
        // Average brightness uses Rec. 709 luma weights over pixels with alpha above 200, scaled
        // to the range 0 to 1.
        float luminance = 0.0f;
        int counted = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) > 200) {
                float redPart = Color.red(pixel) * 0.2126f;
                float redGreen = Color.green(pixel) * 0.7152f + redPart;
                luminance += (Color.blue(pixel) * 0.0722f + redGreen) / 255.0f;
                counted++;
            }
        }
        IconColors iconColors = new IconColors();
        iconColors.color = -1;
        // Opaque means more than 60% of the 280 edge samples, so at least 169, have alpha above
        // 230. The colour averages only those opaque samples and stays -1, opaque white, when
        // there are none.
        iconColors.opaque = opaqueEdge > edgeTotal * 0.6f;
        if (opaqueEdge > 0) {
            long count = opaqueEdge;
            iconColors.color = Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
        }
        // A drawable with no pixel above alpha 200 gets brightness 0.
        iconColors.brightness = counted > 0 ? luminance / counted : 0.0f;
        return iconColors;
    }

    public static void drawFallback(Canvas canvas, Drawable drawable, String label, int width, int height) {
        // Icons with average brightness above 0.8 get the first background colour and white (-1)
        // text. All others get a white (-1) background.
        boolean dark = analyzeColors(drawable).brightness > 0.8f;
        canvas.drawColor(dark ? -14935010 : -1);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(titleTypeface);
        paint.setColor(dark ? -1 : -10525848);
        float h = height;
        paint.setTextSize(0.22f * h);
        float iconSize = 0.46f * h;
        float gap = 0.1f * h;
        float padding;
        float w;
        // Shrink the label until icon and text fit the width
        while (true) {
            padding = iconSize + gap;
            float total = paint.measureText(label) + padding;
            w = width;
            if (!(total > 0.86f * w) || !(paint.getTextSize() > 12.0f)) {
                break;
            }
            paint.setTextSize(paint.getTextSize() * 0.94f);
        }
        // The icon-plus-label group is centred horizontally, and the icon is centred vertically.
        float left = (w - (paint.measureText(label) + padding)) / 2.0f;
        float top = (h - iconSize) / 2.0f;
        float iconRight = left + iconSize;
        drawable.setBounds(Math.round(left), Math.round(top), Math.round(iconRight), Math.round(top + iconSize));
        drawable.draw(canvas);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Subtracting the mean of ascent and descent from mid-height centres the glyph box
        // vertically.
        canvas.drawText(label, iconRight + gap, (h / 2.0f) - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), paint);
    }
}
