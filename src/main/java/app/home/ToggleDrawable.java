/*
 * Draws a fixed on/off switch as a pill-shaped track with a round thumb at one end. State and
 * colors are set at construction and never change, so each state needs its own instance.
 */
package app.home;

public final class ToggleDrawable extends android.graphics.drawable.Drawable {
    public final float density;
    public final boolean checked;
    public final int onColor;
    public final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    public ToggleDrawable(float density, boolean checked) {
        this.density = density;
        this.checked = checked;
        this.onColor = 0xFFB7CCFF;
    }

    /**
     * Intrinsic size is 29 by 16 dp scaled by density, e.g. density 2 gives 58 by 32 pixels.
     */
    @Override public int getIntrinsicWidth() { return Math.round(29 * density); }
    @Override public int getIntrinsicHeight() { return Math.round(16 * density); }

    @Override public void draw(android.graphics.Canvas canvas) {
        android.graphics.Rect b = getBounds();
        // The radius is half the height, so the track ends are full semicircles and the thumb sits
        // 3dp inside one of them.
        float r = b.height() / 2f;
        // Off reads as a neutral grey track; on as the accent.
        int track = checked ? onColor : 0xFF66748B;
        paint.setColor(track);
        canvas.drawRoundRect(b.left, b.top, b.right, b.bottom, r, r, paint);
        // When on, the thumb is black or white, whichever contrasts more with the track.
        int thumb = 0xFFF1F4FA;
        if (checked) {
            thumb = TitleDataHelper.contrastRatio(0xFF000000, track)
                    > TitleDataHelper.contrastRatio(0xFFFFFFFF, track)
                    ? 0xFF000000 : 0xFFFFFFFF;
        }
        paint.setColor(thumb);
        float cx = checked ? b.right - r : b.left + r;
        canvas.drawCircle(cx, b.exactCenterY(), r - 3 * density, paint);
    }

    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(android.graphics.ColorFilter f) { paint.setColorFilter(f); }
    /**
     * Reported as translucent because the rounded corners leave pixels undrawn.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
