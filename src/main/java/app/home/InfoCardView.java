/*
 * Draws one small info card for an ArtworkInfo of type air or news; any other type is drawn as a
 * festival card. The constructor derives the display strings once from the data. onDraw reads
 * those strings together with the colors set through setColors, in dp coordinates passed to
 * TextRenderer. Layouts with a badge start text at x=43 and leave 9 on the right.
 */
package app.home;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.belbevik.launcher.HomeActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InfoCardView extends View {
    public final ArtworkInfo data;
    public final TextRenderer painter;
    public final float density;
    public final String headline, city, subtitle, dayNumber, monthAbbrev;
    public int primaryColor, secondaryColor;

    public InfoCardView(HomeActivity context, ArtworkInfo data) {
        super(context);
        this.data = data;
        this.painter = new TextRenderer(context);
        this.density = painter.density;
        /* Drop a trailing " · place" when the first part already ends with it; without a separator
         * fall back to the fixed heading. */
        String[] parts = data.secondary.split(" · ", 2);
        // Example: caption Rain in Oslo · Oslo repeats the place at the end of its first part, so
        // the headline is Rain in Oslo; a caption whose parts don't repeat is kept whole.
        this.headline = parts.length < 2 ? "AI, tech & markets" : (parts[0].endsWith(" " + parts[1]) ? parts[0] : data.secondary);
        /* Strip the "AIR · " prefix and keep the part before the first comma. */
        this.city = data.subtitle.replace("AIR · ", "").split(",", 2)[0];
        this.subtitle = data.status.split(" · ", 2)[0];
        // The lazy prefix makes find take the first one- or two-digit number followed by a word,
        // e.g. Fair on 14 September gives day 14 and month SEP; non-festival cards and captions
        // without such a pair show a dash and no month.
        Matcher m = Pattern.compile(".*?([0-9]{1,2}) +([A-Za-z]+)").matcher(data.secondary);
        if ("festival".equals(data.id) && m.find()) {
            this.dayNumber = m.group(1);
            String month = m.group(2);
            this.monthAbbrev = month.substring(0, Math.min(3, month.length())).toUpperCase(Locale.ROOT);
        } else {
            this.dayNumber = "—";
            this.monthAbbrev = "";
        }
        setContentDescription(data.subtitle + ", " + data.primary + ", " + data.secondary
                + (data.status.isEmpty() ? "" : ", " + data.status));
    }

    public void setColors(int primary, int secondary) {
        // Skips the redraw when both colors are unchanged.
        if (primaryColor == primary && secondaryColor == secondary) return;
        primaryColor = primary;
        secondaryColor = secondary;
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        // Width is in dp; pixel measurements below must be compared against it scaled by density.
        float width = getWidth() / density;
        int accent = primaryColor;
        float textWidth = width - 43 - 9;
        switch (data.id) {
            case "air" -> {
                /* Against a dark accent the badge blends its own color toward the accent. */
                int filled = Color.luminance(accent) < 0.45f
                        ? TitleDataHelper.blendColor(data.accentColor, accent, 0.65f) : data.accentColor;
                painter.drawBadge(canvas, filled);
                // Values longer than three characters drop from size 14 to 10 so they fit the
                // badge.
                painter.drawCentered(canvas, data.primary, data.primary.length() > 3 ? 10 : 14, 23, filled);
                String air = data.status.isEmpty() ? data.secondary : data.secondary + " · " + data.status;
                painter.drawTwoLines(canvas, "AQI · " + city, air, 43, textWidth, accent, secondaryColor);
            }
            default -> {
                painter.drawBadge(canvas, accent);
                painter.drawCentered(canvas, monthAbbrev, 7, 15, secondaryColor);
                painter.drawCentered(canvas, dayNumber, 11, 26, accent);
                String top = data.time > 0 ? "Next festival · " + subtitle : "Local festivals";
                painter.drawTwoLines(canvas, top, data.primary, 43, textWidth, accent, secondaryColor);
            }
            case "news" -> { /* No badge here, so the text spans the card width. */
                float headlineWidth = width - 18;
                /* If the details fit on one line, draw heading and details; otherwise wrap the
                 * details over two lines at a space. */
                Paint measuredPaint = painter.paintFor(11.5f, accent, true);
                float measuredLine = measuredPaint.measureText(data.primary);
                // measureText returns pixels, so the dp width is multiplied by density; break
                // leaves the switch after the single-line layout.
                if (measuredLine <= headlineWidth * density) {
                    painter.drawTwoLines(canvas, headline, data.primary, 9, headlineWidth, accent, secondaryColor);
                    break;
                }
                painter.drawEllipsized(canvas, headline, 9, 10, headlineWidth, 8.5f, secondaryColor, false);
                Paint details = painter.paintFor(10f, accent, true);
                int visibleEnd = details.breakText(data.primary, true, Math.max(0f, headlineWidth) * density, null);
                // Backs up to the last space before the first characters that fit; with no space,
                // or only one at index 0, the line breaks mid-word at visibleEnd, and trim drops
                // the leading space of the second line.
                int cut = data.primary.lastIndexOf(' ', visibleEnd - 1);
                if (cut <= 0) cut = visibleEnd;
                painter.drawEllipsized(canvas, data.primary.substring(0, cut), 9, 21, headlineWidth, 10f, accent, true);
                painter.drawEllipsized(canvas, data.primary.substring(cut).trim(), 9, 32, headlineWidth, 10f, accent, true);
            }
        }
    }
}
