/*
 * Paints the whole settings panel itself from plain fields that its owner sets, with no child
 * views; onDraw reads rows, selectedRow, focusedItem, active, dimmed, highlighted, bounds,
 * fillGradient, title and footerLabel on every pass. When rows is set, a left column from 14 to
 * 186dp inside the card holds the list, and the title moves right past it. The static helpers act
 * on ordinary row views tagged with FlagState, setting their background, text colours, toggle icon
 * and spoken description.
 */
package app.home;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.R;

/**
 * Settings sheet drawn with Canvas primitives: a dimmed backdrop and a rounded card with a bold
 * title and, when rows are set, a row list, a footer row and a "Scan QR" tile. Also holds the
 * static helpers that style settings row views.
 */
public final class QrSettingsView extends View {
    public static final int ROW_HIGH_QUALITY_COVERS = 0;

    /**
     * Both paints are shared by all labels; fitText and drawLabel set the text size again on each
     * use, so no earlier size carries over.
     */
    public final TextPaint regularText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint boldText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // QR icon, mutated once and tinted per state when drawn.
    public final Drawable qrIcon;
    /**
     * The card's rectangle in pixels; every position drawn is an offset from its edges.
     */
    public final RectF bounds = new RectF();
    public final float density;
    public String[] rows;
    public boolean active;
    public boolean dimmed;
    public boolean highlighted;
    public LinearGradient fillGradient;
    /**
     * Only equality with a row index is tested, so any value outside 0 to rows.length - 1
     * highlights no row.
     */
    public int selectedRow;
    /** Focused part: negative for the row list, 0 for the footer row, 1 for the Scan QR tile. */
    public int focusedItem;
    public String footerLabel;
    public String title = "Settings";

    public QrSettingsView(HomeActivity activity) {
        super(activity);
        density = getResources().getDisplayMetrics().density;
        Typeface outfit = getResources().getFont(R.font.outfit);
        // On API 28 and later TextStyles.semiBold supplies the face and older versions use
        // Typeface.BOLD; the 650 weight setting is applied in both cases.
        boldText.setTypeface(Build.VERSION.SDK_INT >= 28
                ? TextStyles.semiBold(outfit) : Typeface.create(outfit, Typeface.BOLD));
        boldText.setFontVariationSettings("'wght' 650");
        regularText.setTypeface(Typeface.create(outfit, Typeface.NORMAL));
        regularText.setFontVariationSettings("'wght' 400");
        // mutate gives this view its own drawable state, so the setTint calls in onDraw don't
        // change other users of the same resource.
        qrIcon = activity.getDrawable(R.drawable.ic_settings_qr).mutate();
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static void applyRowState(View rowView, boolean active) {
        if (!(rowView.getTag() instanceof FlagState)) {
            return;
        }
        FlagState flag = (FlagState) rowView.getTag();
        float density = rowView.getResources().getDisplayMetrics().density;
        // Fill precedence is selected, then active, then persistent, then the plain fill; a
        // changed flag replaces all of them with a green chosen by active alone, so a row that is
        // selected, changed and not active gets 0xFF203B32.
        int fillColor = rowView.isSelected() ? 0xFF2B3547 : active ? 0xFF303949 : flag.persistent
                ? 0xFF272A33 : 0xFF23262E;
        if (flag.changed) {
            fillColor = active ? 0xFF2B5344 : 0xFF203B32;
        }
        int strokeColor = rowView.isSelected() ? 0xFF7482A2 : 0;
        GradientDrawable background = createRowBackground(fillColor, strokeColor, 12f, density);
        // An active row's stroke replaces the selection stroke with a 2dp light-blue one that is
        // never thinner than 1px; at density 1.5 that is 3px.
        if (active) {
            background.setStroke(Math.max(1, Math.round(2 * density)), 0xFFB7CCFF);
        }
        rowView.setBackground(background);

        TextView labelView = (TextView) rowView.findViewById(R.id.input_label);
        TextView statusView = (TextView) rowView.findViewById(R.id.input_status);
        labelView.setTextColor(0xFFF4F5F8);
        if (statusView != null) {
            statusView.setTextColor(active ? 0xFFF4F5F8 : 0xFFB2B5C0);
        }
        ImageView iconView = (ImageView) rowView.findViewWithTag("settings-icon");
        if (iconView != null) {
            iconView.setImageTintList(ColorStateList.valueOf(0xFFB7CCFF));
        }

        // Without a stored message the visible status text stands in, so the status still reaches
        // the description.
        String message = flag.message;
        if (message == null && statusView != null && statusView.getVisibility() != View.GONE) {
            message = statusView.getText().toString();
        }
        if (!flag.persistent) {
            // setStatusChip writes its own content description, which the fuller description set
            // at the end of this method then replaces.
            setStatusChip(rowView, message);
        }
        View tickView = rowView.findViewWithTag("selection-tick");
        String selectionDescription = tickView == null ? ""
                : tickView.getVisibility() == View.VISIBLE ? ", selected" : ", unselected";
        CharSequence labelDescription = labelView.getContentDescription();
        String description = message == null ? "" : ", " + message;
        // The label's own content description wins over its text; label "Covers", message "On" and
        // a visible tick give "Covers, On, selected".
        rowView.setContentDescription((labelDescription == null
                ? labelView.getText() : labelDescription) + description + selectionDescription);
    }

    /** Sets the row's status to "On" or "Off" and shows it as a toggle. */
    public static void setToggleState(View rowView, boolean on) {
        // Requires a FlagState tag and an input_status view.
        FlagState flag = (FlagState) rowView.getTag();
        flag.message = on ? "On" : "Off";
        TextView statusView = (TextView) rowView.findViewById(R.id.input_status);
        // The status text is cleared and the state is kept in flag.message, so the toggle icon
        // shows it and descriptions still read it; a persistent row gets no icon, because
        // setStatusChip returns early for it.
        statusView.setText(null);
        statusView.setVisibility(View.VISIBLE);
        statusView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setStatusChip(rowView, flag.message);
    }

    public static void setStatusChip(View row, String status) {
        if (!(row.getTag() instanceof FlagState)
                || ((FlagState) row.getTag()).persistent) {
            return;
        }
        TextView statusView = (TextView) row.findViewById(R.id.input_status);
        float density = row.getResources().getDisplayMetrics().density;
        statusView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        statusView.setMaxWidth(Math.round(220 * density));
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        // "On" or "Shown" and "Off" or "Hidden" map to the two toggle states; any other status,
        // null included, passes a null end drawable, which clears the icon.
        boolean on = "On".equals(status) || "Shown".equals(status);
        boolean off = "Off".equals(status) || "Hidden".equals(status);
        ToggleDrawable icon = (on || off)
                ? new ToggleDrawable(density, on) : null;
        statusView.setCompoundDrawablePadding(Math.round(9 * density));
        statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        TextView labelView = (TextView) row.findViewById(R.id.input_label);
        // This description has no selection suffix, so a caller that needs one must set the
        // description afterwards, as applyRowState does.
        row.setContentDescription(labelView.getText()
                + (status == null ? "" : ", " + status));
    }

    public void dismiss(boolean animated) {
        // Stops any earlier fade first; a cancelled animation does not run its end action.
        animate().cancel();
        if (!animated) {
            setVisibility(GONE);
            return;
        }
        // Fades alpha to 0 over 110 ms, and BackgroundTask runs only if the fade finishes.
        animate().alpha(0f).setDuration(110L).withEndAction(new BackgroundTask(
                this, 7)).start();
    }

    /** Ellipsizes text to the given width in pixels at the given text size. */
    public String fitText(TextPaint paint, String text, float widthPx, float textSizeSp) {
        // Sets the paint's size as a side effect; widthPx is already in pixels, unlike the dp
        // widths in TextRenderer.
        paint.setTextSize(textSizeSp * density);
        return TextUtils.ellipsize(text, paint, Math.max(0f, widthPx),
                TextUtils.TruncateAt.END).toString();
    }

    public void drawLabel(Canvas canvas, TextPaint paint, String text, float x, float baseline,
                           float textSizeSp, int color) {
        paint.setColor(color);
        paint.setTextSize(textSizeSp * density);
        canvas.drawText(text, x, baseline, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Dimmed uses alpha 0x41 (about 25%) for the backdrop, otherwise 0xC3 (about 76%).
        canvas.drawColor(dimmed ? 0x410B0C11 : 0xC3090A0F);
        Paint paint = fillPaint;
        paint.setColor(0xFF17181E);
        // With no highlight the gradient shader paints the card, and if fillGradient is null the
        // solid 0xFF17181E shows instead; the shader is cleared after the card so later fills with
        // this paint are solid.
        if (highlighted) {
            paint.setColor(0xFF18212E);
        } else {
            paint.setShader(fillGradient);
        }
        canvas.drawRoundRect(bounds, 27 * density, 27 * density, paint);
        paint.setShader(null);

        float x = bounds.left + 24 * density;
        if (rows != null) {
            float buttonLeft = bounds.left + 14 * density;
            float buttonRight = bounds.left + 186 * density;
            float buttonTop = bounds.top + 59 * density;
            float footerBottom = bounds.bottom - 19 * density;
            // Vertical divider to the right of the list.
            paint.setColor(0xFF444957);
            canvas.drawRect(buttonRight + 4 * density, buttonTop,
                    buttonRight + 5 * density, footerBottom, paint);
            // The rows, then the footer row, then the Scan QR tile below a divider.
            float footerGap = 12 * density;
            // The rows, the footer and the QR tile share the height as rows.length + 2 equal
            // slots, capped at 43dp; at density 1 a 400px card leaves 400 - 59 - 19 - 12 = 310px,
            // so 5 rows get 310 / 7 ≈ 44, capped to 43, and 8 rows get 31.
            float rowHeight = Math.min(43 * density,
                    (footerBottom - buttonTop - footerGap) / (rows.length + 2));
            float rowTop = buttonTop;
            for (int row = 0; row < rows.length; row++) {
                float y = rowTop + row * rowHeight;
                boolean selected = row == selectedRow;
                // This local shadows the field; it lights a row only when the view is active, the
                // row is selected and focus is in the list.
                boolean active = selected && this.active && this.focusedItem < 0;
                if (selected) {
                    paint.setColor(active ? 0xFFE3ECFF : 0xFF2B3547);
                    canvas.drawRoundRect(buttonLeft, y, buttonRight - 4 * density,
                            y + rowHeight - 3 * density, 10 * density, 10 * density, paint);
                }
                // Labels get the column width less 24dp, which is 148dp, with the baseline 4dp
                // below the slot's middle.
                String label = fitText(regularText, rows[row], buttonRight - buttonLeft - 24 * density, 16f);
                drawLabel(canvas, regularText, label, buttonLeft + 11 * density,
                        y + rowHeight / 2f + 4 * density, 16f, active ? 0xFF16223B
                                : selected ? 0xFFF4F5F8 : 0xFFE1E6F0);
            }
            float footerY = rowTop + rows.length * rowHeight;
            // Outside the loop, active refers to the field again.
            boolean footerActive = active && focusedItem == 0;
            if (footerActive) {
                paint.setColor(0xFFE3ECFF);
                canvas.drawRoundRect(buttonLeft, footerY, buttonRight - 4 * density,
                        footerY + rowHeight - 3 * density, 10 * density, 10 * density, paint);
            }
            String footer = fitText(regularText, footerLabel, buttonRight - buttonLeft - 24 * density, 15f);
            drawLabel(canvas, regularText, footer, buttonLeft + 11 * density,
                    footerY + rowHeight / 2f + 4 * density, 15f, footerActive
                            ? 0xFF16223B : 0xFFE1E6F0);

            // The QR tile sits one row plus the 12dp gap below the footer, with a 1dp divider
            // drawn across the middle of that gap.
            float qrTop = footerY + rowHeight + footerGap;
            paint.setColor(0xFF444957);
            canvas.drawRect(buttonLeft + 8 * density, qrTop - footerGap / 2f,
                    buttonRight - footerGap, qrTop - footerGap / 2f + density, paint);
            boolean qrActive = active && focusedItem == 1;
            paint.setColor(qrActive ? 0xFFE3ECFF : 0xFF252B38);
            canvas.drawRoundRect(buttonLeft, qrTop, buttonRight - 4 * density,
                    qrTop + rowHeight - 3 * density, 10 * density, 10 * density, paint);
            int iconColor = qrActive ? 0xFF16223B : 0xFFB7CCFF;
            int iconSize = Math.round(18 * density);
            int iconLeft = Math.round(buttonLeft + 11 * density);
            // Centres the 18dp icon in the visible pill, which is rowHeight less the 3dp gap.
            int iconTop = Math.round(qrTop + (rowHeight - 3 * density - iconSize) / 2f);
            qrIcon.setTint(iconColor);
            qrIcon.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
            qrIcon.draw(canvas);
            drawLabel(canvas, regularText, "Scan QR", buttonLeft + 38 * density,
                    qrTop + rowHeight / 2f + 4 * density, 16f, iconColor);
            x += 186 * density;
        }

        // The title gets the width from x to 26dp short of the card's right edge, drawn at 25sp
        // bold with its baseline 39dp below the top.
        float maxWidth = bounds.right - x - 26 * density;
        float baseline = bounds.top + 39 * density;
        String fitted = fitText(boldText, title, maxWidth, 25f);
        drawLabel(canvas, boldText, fitted, x, baseline, 25f, 0xFFF4F5F8);
    }

    public static GradientDrawable createRowBackground(int fillColor, int strokeColor,
            float radiusDp, float density) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(radiusDp * density);
        // A stroke colour of 0 means no stroke, so fully transparent black can't be used as a
        // stroke; the width is one dp rounded, and never under 1px.
        if (strokeColor != 0) {
            background.setStroke(Math.max(1, Math.round(density)), strokeColor);
        }
        return background;
    }
}
