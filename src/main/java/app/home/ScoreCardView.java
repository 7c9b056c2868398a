/*
 * Draws a fixed-layout match card for one CricketMatch, or a placeholder when the item is null, in
 * logical units multiplied by scale. The constructor picks fonts, the accent colour and the status
 * label from the cached, live and started flags. It also derives the title, detail and subtitle
 * strings and the accessibility description. onSizeChanged converts the pixel size to logical
 * units, places the status badge and builds the title and subtitle layouts. onDraw relies on those
 * and paints the background, badge, detail line, two team rows, a divider and the subtitle.
 */
package app.home;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.R;

import java.util.ArrayList;

public final class ScoreCardView extends View {
    public final CricketMatch match;
    public final int accentColor;
    public final float scale;
    /**
     * One paint shared by setPaintStyle, drawEllipsized, drawTeamRow and onDraw. Its state carries
     * over between calls, so each user sets the style and colour it needs before drawing.
     */
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds the view size divided by scale, set in onSizeChanged; every drawing coordinate below
     * is in these logical units.
     */
    public final RectF bounds = new RectF();
    public final RectF badgeRect = new RectF();
    public final RectF logoRect = new RectF();
    public final Typeface regularFont;
    public final Typeface boldFont;
    public final String titleText;
    public final String statusText;
    public final String detailText;
    public final String subtitleText;
    public StaticLayout titleLayout;
    public StaticLayout subtitleLayout;
    /**
     * When a logo is null, drawTeamRow skips it and starts the name at x 14 instead of 44.
     */
    public Bitmap homeLogo;
    public Bitmap awayLogo;

    public ScoreCardView(HomeActivity activity, CricketMatch item, float scale) {
        super(activity);
        this.match = item;
        this.scale = scale;
        Resources resources = this.getResources();
        Typeface fallback = resources.getFont(R.font.outfit);
        boolean isApi28 = Build.VERSION.SDK_INT >= 28;
        // On API 28 and above the book and semi-bold weights come from TextStyles; older versions
        // use the base font and a bold style from Typeface.create.
        if (isApi28) {
            this.regularFont = TextStyles.book(fallback);
            this.boldFont = TextStyles.semiBold(fallback);
        } else {
            this.regularFont = fallback;
            this.boldFont = Typeface.create(fallback, Typeface.BOLD);
        }
        // A null item gives a placeholder with empty status and detail, so onSizeChanged gives the
        // badge zero width and onDraw takes its subtitle-only branch.
        if (item == null) {
            this.accentColor = -4800563;
            this.titleText = "No matches to show";
            this.statusText = "";
            this.detailText = "";
            this.subtitleText = "Live scores and upcoming fixtures will appear here.";
            this.setContentDescription("No cricket match data. Live scores and upcoming fixtures will appear here.");
            return;
        }
        // Priority runs cached, then live, then started, then upcoming, so a cached item keeps the
        // cached colour and label even if it is also live.
        int color = item.cachedAt > 0L ? -4800563 : (item.live ? -30332 : (item.started() ? -604539 : -5322764));
        this.accentColor = color;
        // A started match shows its statusDetail when that is not blank after trimming, but the
        // untrimmed value is what gets displayed.
        String status = item.cachedAt > 0L ? "Cached" : (item.live ? "Live" : (item.started() ? (HomeUtils.trimOrEmpty(item.status).isEmpty() ? "In progress" : item.status) : "Upcoming"));
        this.statusText = status;
        String shortTitle = HomeUtils.trimOrEmpty(item.name);
        // A blank name falls back to the teams; otherwise the untrimmed name is used.
        String title = shortTitle.isEmpty() ? item.team1 + " v " + item.team2 : item.name;
        this.titleText = title;
        ArrayList<String> parts = new ArrayList<>(3);
        String[] fields = new String[]{item.league, item.kind, item.venue};
        // Blank fields are skipped, but kept fields are joined untrimmed, so league 'X', a blank
        // round and city 'Y' give 'X · Y'.
        for (String field : fields) {
            String clean = HomeUtils.trimOrEmpty(field);
            if (clean.isEmpty()) continue;
            parts.add(field);
        }
        String detail = String.join(" \u00b7 ", parts);
        this.detailText = detail;
        String matchStatus = HomeUtils.statusText(item);
        // The subtitle repeats the detail line when the status text is empty or equals the badge
        // label ignoring case, so the same word never appears twice; otherwise it shows that
        // status text.
        boolean showDetail = matchStatus.isEmpty() || matchStatus.equalsIgnoreCase(status);
        String subtitle = showDetail ? detail : matchStatus;
        this.subtitleText = subtitle;
        String homeInfo = HomeUtils.trimOrEmpty(item.score1);
        // The info sentence 'home to away. ' is added only when either side has info; a blank side
        // prints as an empty string.
        String description = (!homeInfo.isEmpty() || !HomeUtils.trimOrEmpty(item.score2).isEmpty()) ? HomeUtils.trimOrEmpty(item.score1) + " to " + HomeUtils.trimOrEmpty(item.score2) + ". " : "";
        StringBuilder desc = new StringBuilder();
        desc.append(status);
        desc.append(". ");
        desc.append(title);
        desc.append(". ");
        desc.append(item.name);
        desc.append(". ");
        desc.append(description);
        desc.append(subtitle);
        // The spoken order is status, title, item title, the optional info sentence, then
        // subtitle, separated by '. '.
        this.setContentDescription(desc.toString());
    }

    /**
     * Lays the text out in at most two lines, ellipsized at the end. Width is floored at 1, so a
     * very narrow card never passes zero or a negative width. Size is taken as given in logical
     * units, because onDraw has already scaled the canvas.
     */
    public final StaticLayout buildLayout(String text, int sizeSp, int color, Typeface typeface, float width) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);
        textPaint.setFakeBoldText(typeface == this.boldFont);
        textPaint.setTextSize((float)sizeSp);
        textPaint.setColor(color);
        int safeWidth = Math.max(1, (int)width);
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, safeWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
    }

    public final void setPaintStyle(float textSize, int color, Typeface typeface) {
        TextPaint p = this.paint;
        p.setTypeface(typeface);
        // Fake bold is tied to identity with boldFont, so any other typeface turns it off.
        p.setFakeBoldText(typeface == this.boldFont);
        p.setTextSize(textSize);
        p.setColor(color);
    }

    /**
     * Draws one team row on baseline baseY: an optional logo fitted into a 22-unit square, score
     * info right-aligned and capped at 54% of the row, a smaller suffix below it, and the name
     * filling whatever width remains.
     */
    public final void drawTeamRow(Canvas canvas, Bitmap bitmap, String shortName, String fullName, String info, float baseY) {
        float nameLeft = 14.0f;
        if (bitmap != null) {
            float maxSize = 22.0f;
            float scaleW = maxSize / (float)bitmap.getWidth();
            float scaleH = maxSize / (float)bitmap.getHeight();
            // Fits the logo uniformly into 22x22. A 44x22 bitmap gives min(0.5, 1) = 0.5, is drawn
            // 22x11 and is centred on baseY - 7.
            float scale = Math.min(scaleW, scaleH);
            float logoW = (float)bitmap.getWidth() * scale;
            float logoH = (float)bitmap.getHeight() * scale;
            float centerY = baseY - 7.0f;
            float halfH = logoH / 2.0f;
            this.logoRect.set(14.0f + (maxSize - logoW) / 2.0f, centerY - halfH, 14.0f + (maxSize + logoW) / 2.0f, centerY + halfH);
            this.paint.setColor(-657413);
            canvas.drawBitmap(bitmap, null, this.logoRect, this.paint);
            nameLeft = 44.0f;
        }
        String cleanInfo = HomeUtils.trimOrEmpty(info);
        // Info such as '120/3 (18.2)' splits at the first ' (' into the main text '120/3' and the
        // suffix '(18.2)'; the suffix begins after the space.
        int parenIndex = cleanInfo.indexOf(" (");
        String suffix = parenIndex >= 0 ? cleanInfo.substring(parenIndex + 1) : "";
        if (parenIndex >= 0) {
            cleanInfo = cleanInfo.substring(0, parenIndex);
        }
        float rightEdge = this.bounds.right - 14.0f;
        float totalWidth = rightEdge - nameLeft;
        float printedWidth = 0.0f;
        float maxInfoW = totalWidth * 0.54f;
        if (!cleanInfo.isEmpty()) {
            float sz = 17.0f;
            this.setPaintStyle(sz, -657413, this.boldFont);
            float w = this.paint.measureText(cleanInfo);
            // Text too wide at size 17 is shrunk in proportion, but never below 12. With maxInfoW
            // 100 and width 170 the size works out to 10 and is raised to 12; any overflow left is
            // ellipsized.
            if (!(w <= maxInfoW)) {
                sz = Math.max(12.0f, 17.0f * maxInfoW / w);
            }
            this.setPaintStyle(sz, -657413, this.boldFont);
            printedWidth = Math.min(maxInfoW, this.paint.measureText(cleanInfo));
            float startX = rightEdge - printedWidth;
            // One extra unit of width stops text that was measured to fit exactly from being cut
            // by rounding.
            this.drawEllipsized(canvas, cleanInfo, startX, baseY, printedWidth + 1.0f, sz, -657413, this.boldFont);
            if (!suffix.isEmpty()) {
                float suffixW = 10.0f;
                this.setPaintStyle(suffixW, -4800563, this.regularFont);
                float suffixDraw = Math.min(maxInfoW, this.paint.measureText(suffix));
                float suffixX = rightEdge - suffixDraw;
                this.drawEllipsized(canvas, suffix, suffixX, baseY + 13.0f, suffixDraw + 1.0f, suffixW, -4800563, this.regularFont);
            }
        }
        float nameGap = 8.0f;
        // The name gets the whole row minus the printed info width and an 8-unit gap; with no info
        // it uses the whole row.
        float nameW = totalWidth - (printedWidth != 0.0f ? printedWidth + nameGap : 0.0f);
        // A blank short name falls back to the trimmed full name; a short name that is used is
        // drawn untrimmed.
        String displayName = HomeUtils.trimOrEmpty(shortName).isEmpty() ? HomeUtils.trimOrEmpty(fullName) : shortName;
        this.drawEllipsized(canvas, displayName, nameLeft, baseY, nameW, 15.0f, -657413, this.boldFont);
    }

    /**
     * Returns without drawing for empty text or a non-positive width; otherwise it ellipsizes the
     * end to fit the width and draws on baseline y, leaving the shared paint styled for the next
     * caller.
     */
    public final void drawEllipsized(Canvas canvas, String text, float x, float y, float width, float sizeSp, int color, Typeface typeface) {
        if (text.isEmpty() || width <= 0.0f) {
            return;
        }
        this.setPaintStyle(sizeSp, color, typeface);
        TextPaint tp = this.paint;
        CharSequence ellipsized = TextUtils.ellipsize(text, tp, width, TextUtils.TruncateAt.END);
        String toDraw = ellipsized.toString();
        canvas.drawText(toDraw, x, y, tp);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Scales the canvas once for the logical layout; every return path below restores it.
        canvas.save();
        canvas.scale(scale, scale);
        this.paint.setColor(-15131096);
        float radius = 12.0f;
        canvas.drawRoundRect(this.bounds, radius, 12.0f, this.paint);
        this.paint.setColor(-13551546);
        this.paint.setStyle(Paint.Style.STROKE);
        RectF border = this.bounds;
        float right = border.right - 0.5f;
        float bottom = this.bounds.bottom - 0.5f;
        // Offsetting the outline by half a unit keeps the stroke from being clipped at the view
        // edges.
        canvas.drawRoundRect(0.5f, 0.5f, right, bottom, radius, radius, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        // titleLayout exists only after onSizeChanged saw a positive content width; until then
        // only the background and border are drawn.
        if (this.titleLayout == null) {
            canvas.restore();
            return;
        }
        canvas.save();
        canvas.translate(14.0f, 13.0f);
        this.titleLayout.draw(canvas);
        canvas.restore();
        // The placeholder has no badge or team rows, only the subtitle at y 45 under the title.
        if (this.match == null) {
            StaticLayout layout = this.subtitleLayout;
            canvas.save();
            canvas.translate(14.0f, 45.0f);
            layout.draw(canvas);
            canvas.restore();
            canvas.restore();
            return;
        }
        // Keeps the accent RGB and replaces its alpha with 0x22, giving a faint tint of the same
        // hue behind the badge text.
        this.paint.setColor(this.accentColor & 0xFFFFFF | 0x22000000);
        RectF br = this.badgeRect;
        canvas.drawRoundRect(br, 6.0f, 6.0f, this.paint);
        float badgeLeft = this.badgeRect.left + 8.0f;
        float badgeW = this.badgeRect.width() - 16.0f;
        this.drawEllipsized(canvas, this.statusText, badgeLeft, 27.0f, badgeW, 11.0f, this.accentColor, this.boldFont);
        float detailW = this.bounds.right - 28.0f;
        this.drawEllipsized(canvas, this.detailText, 14.0f, 61.0f, detailW, 12.0f, -4800563, this.regularFont);
        // Home and away rows sit on baselines 88 and 125, above the divider at 145, so the card's
        // logical height must leave room for them.
        this.drawTeamRow(canvas, this.homeLogo, this.match.team1, this.match.fullName1, this.match.score1, 88.0f);
        this.drawTeamRow(canvas, this.awayLogo, this.match.team2, this.match.fullName2, this.match.score2, 125.0f);
        this.paint.setColor(-13551546);
        canvas.drawRect(14.0f, 145.0f, this.bounds.right - 14.0f, 146.0f, this.paint);
        StaticLayout subtitle = this.subtitleLayout;
        canvas.save();
        canvas.translate(14.0f, 151.0f);
        subtitle.draw(canvas);
        canvas.restore();
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        float width = (float)w / scale;
        float height = (float)h / scale;
        this.bounds.set(0.0f, 0.0f, width, height);
        float contentWidth = this.bounds.width() - 28.0f;
        if (contentWidth <= 0.0f) {
            return;
        }
        this.setPaintStyle(11.0f, this.accentColor, this.boldFont);
        // The badge is the status text width plus 8 units of padding on each side, capped at 49%
        // of the content width. Content 300 with text 40 gives min(147, 56) = 56.
        float badgeContentWidth = this.statusText.isEmpty() ? 0.0f : Math.min(contentWidth * 0.49f, this.paint.measureText(this.statusText) + 16.0f);
        RectF br = this.badgeRect;
        float width2 = this.bounds.right - 14.0f;
        float left = width2 - badgeContentWidth;
        br.set(left, 13.0f, this.bounds.right - 14.0f, 34.0f);
        float spacing = 8.0f;
        float extra = badgeContentWidth != 0.0f ? badgeContentWidth + spacing : 0.0f;
        // The title wraps in the width left after the badge and an 8-unit gap.
        float titleWidth = contentWidth - extra;
        this.titleLayout = this.buildLayout(this.titleText, 15, -657413, this.boldFont, titleWidth);
        // Upcoming matches get their own subtitle colour; live, started and placeholder cards
        // share the other one.
        int color = this.match != null && !this.match.live && !this.match.started() ? -5322764 : -4800563;
        this.subtitleLayout = this.buildLayout(this.subtitleText, 13, color, this.regularFont, contentWidth);
    }
}
