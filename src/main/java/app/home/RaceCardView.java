/*
 * Paints one race-themed card by hand, choosing a layout from data.kind: a "next" race card, a
 * "drivers" or "teams" leader card, a "weekend" session list, or a result table for any other
 * kind. Layout numbers are in dp and are multiplied by density inside small helpers that share one
 * Paint, so each helper sets its own color, alpha or typeface first. onSizeChanged builds the
 * gradients, bounds and clip path that onDraw reads. Attaching submits an artwork fetch tagged
 * with a generation number; detaching bumps that number, cancels the fetch and drops the bitmaps.
 * The refresh task is posted only while the window has focus and a countdown is positive.
 */
package app.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.R;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Future;

public final class RaceCardView extends View {

    public final DockHolder data;
    public final float density;
    /**
     * This one Paint is reused by every helper, so color, alpha, shader and style persist between
     * draws unless reset.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public final Rect tmpRect = new Rect();
    public final Path clipPath = new Path();
    public final Path stripePath = new Path();
    /**
     * Both gradients stay null until onSizeChanged runs; setShader(null) then just draws the plain
     * color.
     */
    public LinearGradient cardGradient;
    public LinearGradient stripGradient;
    /**
     * Keys used here are a photoKey, a logoKey or "car-" plus a team key; the empty map makes
     * every lookup return null until artwork arrives.
     */
    public Map bitmaps = Collections.emptyMap();
    public Bitmap heroBitmap;
    public final Typeface regularFont, condensedFont;
    public final Drawable markDrawable;
    public boolean focused;
    /**
     * Raised on every attach and detach, so a load started under an earlier generation carries a
     * number that no longer matches.
     */
    public int loadGeneration;
    public Future loadFuture;
    public final RepeatingTask refreshTask = new RepeatingTask(this, 0);

    public RaceCardView(HomeActivity activity, DockHolder data) {
        super(activity);
        this.data = data;
        this.density = getResources().getDisplayMetrics().density;
        this.regularFont = Typeface.create("sans-serif", Typeface.NORMAL);
        this.condensedFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        this.markDrawable = activity.getDrawable(R.drawable.f1_mark);
        // Spoken text is "Champions, " or the heading plus ", ", followed by label, imageUrl and
        // note, joined by commas.
        String status = data.champion ? "Champions, " : data.heading.concat(", ");
        setContentDescription(status + data.label + ", " + data.imageUrl + ", " + data.note);
    }

    /**
     * Takes the centre and radius in dp; the card color fills the circle first, so a missing photo
     * still leaves a colored disc.
     */
    public final void drawAvatar(Canvas canvas, CardData card, float cx, float cy, float radius) {
        int color = card.color;
        Paint avPaint = this.paint;
        avPaint.setColor(color);
        float scale = this.density;
        float sx = cx * scale;
        float sy = cy * scale;
        float sr = radius * scale;
        canvas.drawCircle(sx, sy, sr, avPaint);
        Bitmap bmp = (Bitmap) bitmaps.get(card.photoKey);
        if (bmp == null) return;
        Path clip = new Path();
        clip.addCircle(sx, sy, sr, Path.Direction.CW);
        // save and restore keep the circular clip to this avatar alone, leaving onDraw's rounded
        // clip in place.
        canvas.save();
        canvas.clipPath(clip);
        // Crop the photo's side margins so the face fills the circle
        int margin = Math.round(bmp.getWidth() * 0.12f);
        int bottom = Math.min(bmp.getHeight(), bmp.getWidth() - margin * 2);
        canvas.drawBitmap(bmp, new Rect(margin, 0, bmp.getWidth() - margin, bottom),
                scaleRect(new RectF(cx - radius, cy - radius, cx + radius, cy + radius)), avPaint);
        canvas.restore();
    }

    public final void fillRect(Canvas canvas, float l, float t, float r, float b, int color) {
        Paint rectPaint = this.paint;
        rectPaint.setColor(color);
        float scale = this.density;
        canvas.drawRect(l * scale, t * scale, r * scale, b * scale, rectPaint);
    }

    public final void drawDivider(Canvas canvas, float y, float width) {
        Paint divPaint = this.paint;
        divPaint.setColor(0x16FFFFFF);
        float scale = this.density;
        // A 0.5 dp hairline inset 15 dp from both sides of the given width.
        canvas.drawRect(15f * scale, y * scale, (width - 15f) * scale, (y + 0.5f) * scale, divPaint);
    }

    /**
     * Scales uniformly so the whole bitmap fits the dp rect and centres it; a 200x100 bitmap in a
     * 36x36 rect gets factor min(0.18, 0.36) = 0.18, drawn 36x18 and vertically centred.
     */
    public final void drawBitmapFit(Canvas canvas, Bitmap bmp, RectF rect, int alpha) {
        if (bmp == null) return;
        float factor = Math.min(rect.width() / bmp.getWidth(), rect.height() / bmp.getHeight());
        float fw = bmp.getWidth() * factor;
        float fh = bmp.getHeight() * factor;
        RectF dest = new RectF(rect.centerX() - fw / 2, rect.centerY() - fh / 2,
                rect.centerX() + fw / 2, rect.centerY() + fh / 2);
        Paint bmpPaint = this.paint;
        bmpPaint.setAlpha(alpha);
        canvas.drawBitmap(bmp, null, scaleRect(dest), bmpPaint);
        // Alpha goes back to 255 so later draws through the shared Paint are not faded.
        bmpPaint.setAlpha(255);
    }

    public final void drawMark(Canvas canvas, float x, float y, float w, float h) {
        if (markDrawable == null) return;
        float scale = this.density;
        markDrawable.setBounds(Math.round(x * scale), Math.round(y * scale),
                Math.round((x + w) * scale), Math.round((y + h) * scale));
        markDrawable.draw(canvas);
    }

    public final RectF scaleRect(RectF src) {
        float scale = this.density;
        // Returns a new RectF in pixels; src is left unchanged.
        return new RectF(src.left * scale, src.top * scale, src.right * scale, src.bottom * scale);
    }

    /**
     * Draws two slanted bands; each top edge spans start-14 to start and the bottom edge is
     * shifted 70 dp left, so the bands lean left as they descend.
     */
    public final void drawStripes(Canvas canvas, float rightEdge, float y, float bottom, int color) {
        Paint stripePaint = this.paint;
        stripePaint.setColor(color);
        for (int slot = 0; slot < 2; slot++) {
            // With rightEdge 200, slot 0 starts at 188 and slot 1 at 215, past the card edge; the
            // clip path set in onDraw trims the overhang.
            float start = rightEdge - 12f + slot * 27;
            Path strip = this.stripePath;
            // stripePath is shared, so it must be reset for each band.
            strip.reset();
            float scale = this.density;
            strip.moveTo((start - 14f) * scale, y * scale);
            strip.lineTo(start * scale, y * scale);
            strip.lineTo((start - 70f) * scale, bottom * scale);
            strip.lineTo((start - 84f) * scale, bottom * scale);
            strip.close();
            canvas.drawPath(strip, stripePaint);
        }
    }

    /**
     * y is the text baseline in dp; bold picks the condensed bold face, otherwise the regular one.
     */
    public final void drawText(Canvas canvas, String text, float sp, float x, float y, float maxWidth, int color, boolean bold) {
        float scale = this.density;
        Paint textPaint = this.paint;
        textPaint.setTextSize(sp * scale);
        textPaint.setColor(color);
        textPaint.setTypeface(bold ? condensedFont : regularFont);
        float maxPx = Math.max(0f, maxWidth * scale);
        String shown = text;
        // Truncate with an ellipsis when the text does not fit
        if (textPaint.measureText(text) > maxPx) {
            String ellipsis = "\u2026";
            // breakText counts the leading characters that fit in the width left after the
            // ellipsis; a negative maxWidth clamps to 0, leaving only the ellipsis.
            float cap = Math.max(0f, maxPx - textPaint.measureText(ellipsis));
            shown = text.substring(0, Math.max(0, textPaint.breakText(text, true, cap, null))) + ellipsis;
        }
        canvas.drawText(shown, x * scale, y * scale, textPaint);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reads focus now so the refresh state is right without waiting for a focus change.
        this.focused = hasWindowFocus();
        RepeatingTask task = this.refreshTask;
        // Removing before posting keeps the task from being queued twice.
        removeCallbacks(task);
        if (focused && data.countdown > 0L) post(task);
        // Each attach gets a fresh generation, handed to the consumer with the fetch.
        int gen = ++loadGeneration;
        Context ctx = getContext();
        // The Future is kept so that detaching can cancel this fetch.
        loadFuture = ImageUtils.executor.submit(
                new ArtworkFetchTask(ctx.getApplicationContext(), data, density, new ImageLoadedConsumer(this, gen)));
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(refreshTask);
        // Bumping the generation makes a fetch already running carry a stale number; cancel(false)
        // does not interrupt it.
        loadGeneration++;
        Future future = loadFuture;
        if (future != null) future.cancel(false);
        loadFuture = null;
        // Drops the artwork references; a later attach starts from empty lookups until the new
        // load completes.
        bitmaps = Collections.emptyMap();
        heroBitmap = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Card size in dp, matching the helpers' units.
        float cardW = getWidth() / density;
        float cardH = getHeight() / density;
        paint.setShader(cardGradient);
        float corner = 10f * density;
        canvas.drawRoundRect(bounds, corner, corner, paint);
        paint.setShader(null);
        // The border is stroked on the same rounded rect; the half-dp inset set in onSizeChanged
        // keeps the one-density-wide stroke inside the view.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(0xFF2C2C36);
        canvas.drawRoundRect(bounds, corner, corner, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        // Everything after this is clipped to the rounded card until the restore at the end.
        canvas.clipPath(clipPath);
        String kind = data.kind;
        java.util.ArrayList items = data.items;
        java.util.ArrayList leaders = data.leaders;
        boolean isNext = "next".equals(kind);
        if (!isNext) {
            // Non-"next" cards get a 2 dp top bar, gold for a champion and red otherwise.
            int accent = data.champion ? 0xFFFFD77A : 0xFFE10600;
            fillRect(canvas, 0f, 0f, cardW, 2f, accent);
        }
        if ("next".equals(data.kind)) {
            paint.setShader(stripGradient);
            // Red header 107 dp tall; its gradient runs over 108 dp.
            canvas.drawRect(0f, 0f, cardW * density, 107f * density, paint);
            paint.setShader(null);
            drawStripes(canvas, cardW, 0f, 107f, 0x24FFFFFF);
            drawMark(canvas, 17f, 17f, 52f, 13f);
            drawText(canvas, "NEXT GRAND PRIX", 10f, 82f, 28f, cardW - 100f, 0xFFF7F7FB, true);
            drawText(canvas, data.label.replace("Grand Prix", "GP"), 27f, 16f, 66f, cardW - 32f, 0xFFF7F7FB, true);
            // items[0] holds the time text and items[1] the circuit, with imageUrl as fallback
            // when there is no second item.
            String circuit = items.size() > 1 ? (String) items.get(1) : data.imageUrl;
            drawText(canvas, circuit, 10f, 17f, 88f, cardW - 34f, 0xFFF7F7FB, false);
            String gmt = items.isEmpty() ? "" : (String) items.get(0);
            drawText(canvas, gmt, 11f, 17f, 128f, cardW - 34f, 0xFFF7F7FB, true);
            // A hero image replaces note lines two and three; the first note line is never drawn
            // here.
            if (heroBitmap != null) {
                drawBitmapFit(canvas, heroBitmap, new RectF(48f, 135f, cardW - 33f, 180f), 235);
            } else if (!data.note.isEmpty()) {
                String[] parts = data.note.split("\n");
                if (parts.length > 1) drawText(canvas, parts[1], 10f, 17f, 149f, cardW - 34f, 0xFFB0B0BC, false);
                if (parts.length > 2) drawText(canvas, parts[2].toUpperCase(java.util.Locale.ROOT), 9f, 17f, 171f, cardW - 34f, 0xFFB0B0BC, true);
            }
            drawDivider(canvas, 180f, cardW);
            if (!leaders.isEmpty()) drawText(canvas, "CHAMPIONSHIP LEADERS", 8.5f, 17f, 195f, cardW - 34f, 0xFFB0B0BC, true);
            // Up to three leaders, centred at x 38, 114 and 190; each name box starts 22 dp left
            // of its centre and is 66 dp wide.
            for (int i = 0; i < Math.min(3, leaders.size()); i++) {
                CardData leader = (CardData) leaders.get(i);
                float ox = 38 + i * 76;
                drawAvatar(canvas, leader, ox, 217f, 16f);
                String nm = ImageUtils.toTitleCase(leader.label);
                drawText(canvas, nm.toUpperCase(java.util.Locale.ROOT), 8.5f, ox - 22f, 244f, 66f, 0xFFF7F7FB, true);
            }
            // Countdown panel from y 254 to 289 with a 3 dp red left edge.
            fillRect(canvas, 16f, 254f, cardW - 16f, 289f, 0xFF08080C);
            fillRect(canvas, 16f, 254f, 19f, 289f, 0xFFE10600);
            String countLabel = data.countdown > 0L ? "RACE IN" : "STATUS";
            drawText(canvas, countLabel, 9f, 28f, 275f, 46f, 0xFFB0B0BC, true);
            // A positive countdown is formatted against the current time on each draw; otherwise
            // imageUrl is shown as status at a smaller size.
            String shownCount = data.countdown > 0L ? F1DataStore.formatCountdown(data.countdown, System.currentTimeMillis()) : data.imageUrl;
            drawText(canvas, shownCount, data.countdown > 0L ? 19f : 12f, 74f, 278f, cardW - 92f, 0xFFF7F7FB, true);
        } else if ("drivers".equals(data.kind) || "teams".equals(data.kind)) {
            boolean isDrivers = "drivers".equals(data.kind);
            drawStripes(canvas, cardW, 2f, cardH, 0x12FFFFFF);
            String head = data.champion
                    ? (isDrivers ? "WORLD CHAMPION" : "CONSTRUCTORS\u2019 CHAMPION")
                    : (isDrivers ? "DRIVER LEADER" : "TEAM LEADER");
            // A champion heading loses 39 dp instead of 26 to leave room for the crown at cardW-25
            // to cardW-13.
            drawText(canvas, head, 9f, 13f, 18f, cardW - (data.champion ? 39 : 26),
                    data.champion ? 0xFFFFD77A : 0xFFB0B0BC, true);
            if (data.champion) {
                // Small crown next to the champion heading
                float cx = cardW - 25f;
                Path star = new Path();
                star.moveTo(cx * density, 12f * density);
                star.lineTo((cx + 3f) * density, 15f * density);
                star.lineTo((cx + 6f) * density, 10f * density);
                star.lineTo((cx + 9f) * density, 15f * density);
                star.lineTo((cx + 12f) * density, 12f * density);
                star.lineTo((cx + 10f) * density, 20f * density);
                star.lineTo((cx + 2f) * density, 20f * density);
                star.close();
                paint.setColor(0xFFFFD77A);
                canvas.drawPath(star, paint);
            }
            if (leaders.isEmpty()) {
                drawText(canvas, "Not loaded", 12f, 13f, 54f, cardW - 26f, 0xFFFFFFFF, true);
            } else {
                CardData top = (CardData) leaders.get(0);
                if (isDrivers) {
                    Bitmap drv = (Bitmap) bitmaps.get(top.photoKey);
                    if (drv != null) {
                        // Source keeps the top part, at most 1.6 times the width tall; the
                        // destination also keeps 1.6, so with cardW 200 it spans x 76 to 218 and y
                        // 20 to 247.2, overhanging the card and clipped.
                        canvas.drawBitmap(drv, new Rect(0, 0, drv.getWidth(), Math.min(drv.getHeight(), (int) (drv.getWidth() * 1.6f))),
                                scaleRect(new RectF(76f, 20f, cardW + 18f, 20f + (cardW + 18f - 76f) * 1.6f)), paint);
                    }
                    String nm = ImageUtils.toTitleCase(top.label);
                    drawText(canvas, nm, 12f, 13f, 40f, cardW - 26f, 0xFFFFFFFF, true);
                } else {
                    drawText(canvas, top.label, 12f, 13f, 40f, cardW - 26f, 0xFFFFFFFF, true);
                    drawBitmapFit(canvas, (Bitmap) bitmaps.get(top.logoKey), new RectF(96f, 49f, 132f, 85f), 255);
                    // The car image is keyed by the team key of the label and drawn at alpha 90 as
                    // a faint backdrop.
                    Bitmap car = (Bitmap) bitmaps.get("car-" + ImageUtils.teamKeyOf(top.label));
                    drawBitmapFit(canvas, car, new RectF(40f, 83f, 156f, 112f), 90);
                }
                drawText(canvas, top.points, 27f, 13f, 76f, 80f, 0xFFFFFFFF, true);
                drawText(canvas, "PTS", 8f, 15f, 89f, 42f, 0xFFBDC7C3, true);
                drawText(canvas, "Full standings  \u203a", 8f, 13f, 104f, cardW - 26f, 0xFFE0E3E1, false);
            }
        } else if ("weekend".equals(data.kind)) {
            fillRect(canvas, 0f, 2f, cardW, 29f, 0xFF101017);
            drawMark(canvas, 15f, 10f, 36f, 9f);
            drawText(canvas, "RACE WEEKEND", 10f, 62f, 20f, cardW - 77f, 0xFFF7F7FB, true);
            drawDivider(canvas, 29f, cardW);
            java.util.ArrayList plan = new java.util.ArrayList();
            int done = 0;
            // Completed lines are only counted; lines awaiting a result or cancelled are dropped;
            // the rest become plan rows.
            for (Object o : items) {
                String line = (String) o;
                if (line.contains(" \u00b7 Completed")) done++;
                else if (!line.contains(" \u00b7 Awaiting result") && !line.contains(" \u00b7 Cancelled")) plan.add(line);
            }
            // With items "FP1 · Completed", "FP2 · Completed" and "Qualifying · Scheduled", done
            // is 2, so the summary reads "2 sessions completed · OK for details" and the one plan
            // row shows "Qualifying".
            String summary = done > 0 ? done + " sessions completed \u00b7 OK for details" : data.label.replace("Grand Prix", "GP");
            drawText(canvas, summary, 9f, 15f, 44f, cardW - 30f, 0xFFAEB1B2, false);
            for (int j = 0; j < Math.min(3, plan.size()); j++) {
                String entry = ((String) plan.get(j)).replace(" \u00b7 Scheduled", "")
                        .replace(" \u00b7 Awaiting result", " \u00b7 awaiting");
                // Up to three rows, 15 dp apart from baseline 62.
                drawText(canvas, entry, 8.8f, 15f, 62f + j * 15, cardW - 30f, 0xFFECECEC, false);
            }
        } else {
            fillRect(canvas, 0f, 2f, cardW, 37f, 0xFF101017);
            drawMark(canvas, 16f, 14f, 44f, 11f);
            // Any kind not handled above draws this table; only "latest" is labelled as a race
            // result.
            String tag = "latest".equals(data.kind) ? "RACE RESULT" : "SESSION RESULT";
            drawText(canvas, tag, 10f, cardW - 107f, 24f, 92f, 0xFFF7F7FB, true);
            drawDivider(canvas, 37f, cardW);
            drawText(canvas, data.label.replace("Grand Prix", "GP"), 13f, 16f, 56f, cardW - 32f, 0xFFFFFFFF, true);
            // With no leaders, imageUrl and a fixed caption fill the body instead.
            if (leaders.isEmpty()) {
                drawText(canvas, data.imageUrl, 13f, 16f, 95f, cardW - 32f, 0xFFE7E7E7, true);
                drawText(canvas, "Free published classifications", 10f, 16f, 115f, cardW - 32f, 0xFFB2B2B2, false);
            }
            for (int k = 0; k < Math.min(3, leaders.size()); k++) {
                CardData row = (CardData) leaders.get(k);
                // Rows sit 29 dp apart at baselines 82, 111 and 140; columns are badge 15 to 32,
                // avatar centred at 47, logo 66 to 84, name from 92 and points from cardW-76.
                float ly = 82f + k * 29;
                // The first position's badge is red, the others dark grey.
                fillRect(canvas, 15f, ly - 12f, 32f, ly + 6f, k == 0 ? 0xFFE10600 : 0xFF2C2C36);
                drawText(canvas, row.key, 10f, 20f, ly + 1f, 11f, 0xFFF7F7FB, true);
                drawAvatar(canvas, row, 47f, ly - 4f, 12.5f);
                drawBitmapFit(canvas, (Bitmap) bitmaps.get(row.logoKey), new RectF(66f, ly - 13f, 84f, ly + 5f), 255);
                drawText(canvas, ImageUtils.toTitleCase(row.label), 12f, 92f, ly + 1f, cardW - 175f, 0xFFF8F8F8, true);
                drawText(canvas, row.points, 10.5f, cardW - 76f, ly + 1f, 61f, 0xFFEDEDED, false);
                drawDivider(canvas, ly + 13f, cardW);
            }
        }
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Diagonal gradient from top-left to bottom-right, golden for a champion card and dark
        // grey otherwise.
        cardGradient = new LinearGradient(0f, 0f, w, h,
                data.champion ? 0xFF68481C : 0xFF22222D,
                data.champion ? 0xFF26180B : 0xFF111118,
                Shader.TileMode.CLAMP);
        stripGradient = new LinearGradient(0f, 0f, w, 108f * density,
                0xFFAB0500, 0xFFE10600, Shader.TileMode.CLAMP);
        float inset = 0.5f * density;
        // Half a dp inset on each side so the border stroke centred on these edges stays within
        // the view.
        bounds.set(inset, inset, w - inset, h - inset);
        clipPath.reset();
        float corner = 10f * density;
        // The clip path matches the border's rounded rect, so stripes, photos and bars never paint
        // past the corners.
        clipPath.addRoundRect(bounds, corner, corner, Path.Direction.CW);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.focused = hasFocus;
        RepeatingTask task = this.refreshTask;
        // Losing focus stops the refresh; regaining it restarts the refresh only when a countdown
        // is still positive.
        removeCallbacks(task);
        if (focused && data.countdown > 0L) post(task);
    }
}
