/*
 * Builds a dimmed detail dialog for one title: a poster frame on the left and, on the right, a
 * scrolling text column above a single focusable action row and a hint line. The constructor lays
 * out the views and fills the text through bindDetails with the title alone. Callers may call
 * bindDetails again with MediaDetails metadata, and setAction to set the button's label, hint and
 * runnable. onStart sizes the window and moves focus to the action row.
 */
package app.home;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class TitleDialog extends Dialog {
    public final ImageView poster;
    public final TextView metaLine;
    public final TextView subtitle;
    public final TextView overview;
    public final TextView castLine;
    public final LinearLayout actionRow;
    public final ImageView playIcon;
    public final TextView actionLabel;
    public final TextView hintLabel;
    /**
     * Display density, read by dp to turn dp values into pixels.
     */
    public final float density;
    public final Typeface font;
    /**
     * Set once in the constructor and applied to the window in onStart.
     */
    public final int dialogWidth;

    public TitleDialog(
            HomeActivity activity,
            CardState card,
            Drawable providerLogo,
            ImageLoader artwork) {
        super(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        density = metrics.density;
        font = activity.getResources().getFont(R.font.outfit);
        // The width is 816dp or the screen width minus 56dp, whichever is smaller; at density 1.5
        // on a 1920x1080 screen that is min(1224, 1836) = 1224 px.
        dialogWidth = Math.min(dp(816f), metrics.widthPixels - dp(56f));
        // On the same screen, the height is min(540, 1080 - 114) = 540 px.
        int contentHeight = Math.min(dp(360f), metrics.heightPixels - dp(76f));
        // The poster width is the smaller of a 2:3 share of the height and a third of the dialog
        // width: min(360, 408) = 360 px in that example.
        int posterWidth = Math.min(contentHeight * 2 / 3, dialogWidth / 3);

        var root = new LinearLayout(activity);
        root.setPadding(dp(16f), dp(16f), dp(28f), dp(16f));
        root.setBackground(
                QrSettingsView.createRowBackground(0xFF171F2D, 0xFF394861, 24f, density));
        var posterFrame = new FrameLayout(activity);
        // Preserve poster art's true aspect ratio. Landscape artwork gets matte margins
        // in the fixed-width frame instead of being horizontally cropped and recentered.
        posterFrame.setBackground(
                QrSettingsView.createRowBackground(0xFF222F43, 0, 14f, density));
        posterFrame.setClipToOutline(true);
        poster = new ImageView(activity);
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        File image = ArtworkCache.pickArtwork(card);
        String posterUrl = PosterUrls.posterUrl(card);
        // With no existing local file and no poster URL, the frame holds only the provider logo,
        // or stays empty when there is no logo.
        if ((image == null || !image.isFile()) && posterUrl == null) {
            if (providerLogo != null) {
                // No artwork: show a copy of the provider logo centered in the frame.
                Drawable.ConstantState logoState = providerLogo.getConstantState();
                // When the logo has a constant state, a fresh mutated copy is shown, so changes to
                // it do not reach the caller's drawable; otherwise the drawable itself is used.
                poster.setImageDrawable(
                        logoState == null ? providerLogo : logoState.newDrawable(
                                getContext()
                                        .getResources()).mutate());
                posterFrame.addView(
                        poster,
                        new FrameLayout.LayoutParams(
                                dp(72f), dp(72f), Gravity.CENTER));
            }
        } else {
            posterFrame.addView(
                    poster,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // Otherwise the artwork loader fills the poster from the file or URL at the frame's
            // pixel size.
            artwork.load(poster, image, posterWidth, contentHeight, false, true, posterUrl);
        }
        root.addView(posterFrame, new LinearLayout.LayoutParams(posterWidth, contentHeight));

        var details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(26f), dp(10f), 0, dp(6f));
        // Zero width with weight 1 gives the details column all the width left after the poster.
        root.addView(
                details, new LinearLayout.LayoutParams(0, contentHeight, 1f));
        var scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 gives the scroll view whatever height the action row and hint
        // leave, so long text scrolls while the action stays visible.
        details.addView(
                scrollView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f));
        var text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(0, 0, 0, dp(9f));
        scrollView.addView(text);

        TextView title = makeText(card.homeTeam, 31f, 0xFFF4F6FC, 620, 2);
        // Heading semantics for accessibility are only available from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            TextStyles.markAsHeading(title);
        }
        text.addView(title);
        metaLine = makeText("", 14f, 0xFFD7E5FF, 550, 2);
        addWithTopMargin(text, metaLine, 8);
        subtitle = makeText("", 14f, 0xFFD7E5FF, 550, 1);
        subtitle.setVisibility(View.GONE);
        addWithTopMargin(text, subtitle, 8);
        overview = makeText("", 16f, 0xFFF4F6FC, 400, 12);
        overview.setLineSpacing(dp(3f), 1f);
        // The overview may run to 12 lines before ellipsizing, while the title and meta line allow
        // 2.
        addWithTopMargin(text, overview, 16);
        castLine = makeText("", 14f, 0xFFB7C3D7, 450, 2);
        addWithTopMargin(text, castLine, 12);

        actionRow = new LinearLayout(activity);
        actionRow.setTag("title-action");
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(dp(15f), 0, dp(16f), 0);
        actionRow.setFocusable(true);
        actionRow.setClickable(true);
        // Focus changes are handled by FocusChangeHandler with kind 1.
        actionRow.setOnFocusChangeListener(new FocusChangeHandler(this, 1));
        playIcon = new ImageView(activity);
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        playIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        actionRow.addView(
                playIcon,
                new LinearLayout.LayoutParams(dp(24f), dp(24f)));
        actionLabel = makeText("", 16f, 0xFFF4F6FC, 600, 1);
        actionLabel.setPadding(
                dp(8f),
                0,
                // End padding only when a provider logo follows the label.
                providerLogo == null ? 0 : dp(12f),
                0);
        actionRow.addView(actionLabel);
        if (providerLogo != null) {
            ImageView actionLogo = new ImageView(activity);
            Drawable.ConstantState logoState = providerLogo.getConstantState();
            actionLogo.setImageDrawable(logoState == null ? providerLogo : logoState.newDrawable(
                    getContext()
                            .getResources()).mutate());
            actionLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            actionRow.addView(
                    actionLogo,
                    new LinearLayout.LayoutParams(dp(24f), dp(24f)));
        }
        details.addView(
                actionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(49f)));

        hintLabel = makeText("", 12f, 0xFFB7C3D7, 400, 1);
        addWithTopMargin(details, hintLabel, 7);
        hintLabel.setMinHeight(dp(16f));
        // Starts in the unfocused style; onStart requests focus later.
        applyFocusStyle(false);
        // The initial text comes from the title alone, without metadata.
        bindDetails(card, null);
        setContentView(root);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        // Transparent window background; the dim comes from FLAG_DIM_BEHIND.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.67f);
    }

    /**
     * The value must not be null; an empty string hides the view with GONE, so it takes no space.
     */
    public static void setTextOrHide(TextView view, String value) {
        view.setText(value);
        view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void setAction(String label, String hint, Runnable action) {
        actionLabel.setText(label);
        hintLabel.setText(hint);
        // Screen readers get the label and hint joined by a comma, or the label alone when the
        // hint is empty.
        actionRow.setContentDescription(hint.isEmpty() ? label : label + ", " + hint);
        // No play icon for the Close action.
        playIcon.setVisibility("Close".equals(label) ? View.GONE : View.VISIBLE);
        // Each call replaces the previous click listener, so the action can be swapped while the
        // dialog is shown.
        actionRow.setOnClickListener(new ActionClickListener(action, 1));
    }

    public final void addWithTopMargin(LinearLayout parent, TextView child, int margin) {
        // The width is MATCH_PARENT, so the text spans the column width.
        var params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(margin);
        parent.addView(child, params);
    }

    /**
     * Rounded to the nearest pixel: at density 1.5, dp(16) is 24 and dp(7) is 10.5, which rounds
     * to 11.
     */
    public final int dp(float value) {
        return Math.round(density * value);
    }

    /**
     * Focus inverts the row: a light fill with dark label and icon when focused, and a dark fill
     * with light text otherwise.
     */
    public final void applyFocusStyle(boolean focused) {
        actionRow.setBackground(
                QrSettingsView.createRowBackground(
                        focused ? 0xFFD7E5FF : 0xFF2D3B52,
                        focused ? 0xFFD7E5FF : 0xFF4B5970,
                        13f,
                        density));
        int color = focused ? 0xFF14233D : 0xFFF4F6FC;
        actionLabel.setTextColor(color);
        playIcon.setColorFilter(color);
    }

    public final TextView makeText(String value, float size, int color, int weight, int maxLines) {
        var view = new TextView(getContext());
        view.setText(value);
        view.setTypeface(font);
        // The weight comes from the font's wght variation axis, for example 620 for the title,
        // rather than from a bold style.
        view.setFontVariationSettings("'wght' " + weight);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Each field prefers the metadata value and falls back to the title's own value when metadata
     * is null or that field is empty (or, for rating, not positive).
     */
    public final void bindDetails(CardState card, MediaDetails metadata) {
        String year = metadata == null || metadata.year.isEmpty() ? card.country : metadata.year;
        String mediaType = metadata == null || metadata.mediaType.isEmpty() ? card.league : metadata.mediaType;
        String type = "movie".equals(mediaType) ? "Film" : "tv".equals(mediaType) ? "Series" : "";
        float rating = metadata == null || metadata.rating <= 0f ? card.progress : metadata.rating;
        // Locale.US keeps a dot as the decimal separator: provider X with rating 7.84 gives X 7.8
        // / 10, and no positive rating means no score part. A rating from the metadata is TMDB's.
        String score = rating > 0f ? String.format(Locale.US, "%s %.1f / 10",
                metadata == null || metadata.rating <= 0f ? card.provider : "TMDB", rating) : "";
        String[] parts = new String[] {
            year, type, metadata == null ? "" : metadata.genres, score
        };
        var metadataParts = new ArrayList<String>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                metadataParts.add(part);
            }
        }
        // Empty parts are left out before joining, so a year of 2021 and a type of Film alone give
        // 2021  ·  Film.
        String metadataLine = String.join("  \u00b7  ", metadataParts);
        setTextOrHide(metaLine, metadataLine);
        String synopsis = metadata == null || metadata.overview.isEmpty() ? card.network : metadata.overview;
        // Without a synopsis, fall back to the status caption unless the title is searchable.
        if (synopsis.isEmpty() && !TitleDataHelper.isSearchable(card) && !card.status.isEmpty()) {
            synopsis = card.status;
        }
        setTextOrHide(overview, synopsis);
        // The cast is prefixed with Starring, and an empty cast hides the line.
        String credits = metadata == null || metadata.cast.isEmpty() ? card.extra : metadata.cast;
        setTextOrHide(castLine, credits.isEmpty() ? "" : "Starring  " + credits);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The width is set on every start, once the window exists, to dialogWidth, with the height
        // wrapping the content.
        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus lands on the action row, so key input starts there.
        actionRow.requestFocus();
    }
}
