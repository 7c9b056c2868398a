/*
 * Builds a dark rounded dialog that shows a caller-supplied QR code image with a title, a hint
 * line, an expiry note and a single Close button. The constructor converts every size to pixels
 * through dp from the display density. It clamps the dialog width to the screen and the QR side to
 * both the dialog and the screen height, then stacks the rows with addRow. onStart applies the
 * stored width to the window and moves focus to Close, whose colours updateCloseButton swaps when
 * focus changes.
 */
package app.home;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.R;

public final class QrCodeDialog extends Dialog {
    public final HomeActionTask callback;
    public final float density;
    public final FrameLayout qrContainer;
    public final ImageView qrImage;
    public final TextView expiryView;
    public final TextView closeButton;
    public final TextView hintView;
    /**
     * Clamped window width in pixels, kept so onStart can apply it to the window.
     */
    public final int dialogWidth;

    public QrCodeDialog(HomeActivity activity, ImageView qrImage, HomeActionTask callback) {
        super(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        this.density = metrics.density;
        this.callback = callback;
        int dialogWidth = this.dp(444);
        int maxDialogWidth = metrics.widthPixels - this.dp(40);
        // Prefers 444dp but leaves at least 20dp of screen in total. At density 2 on a 720px-wide
        // screen this is min(888, 640) = 640px.
        this.dialogWidth = Math.min(dialogWidth, maxDialogWidth);
        int qrSize = this.dp(236);
        int maxQrWidth = this.dialogWidth - this.dp(72);
        int screenHeightLimit = metrics.heightPixels - this.dp(200);
        // The QR side is the smallest of 236dp, the dialog width minus 72dp, and the screen height
        // minus 200dp. At density 1 on a 640x480 screen: dialog 444, then min(236, 372, 280) =
        // 236.
        int actualQrSize = Math.min(qrSize, Math.min(maxQrWidth, screenHeightLimit));
        LinearLayout dialogLayout = new LinearLayout(activity);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogLayout.setPadding(this.dp(24), this.dp(20), this.dp(24), this.dp(20));
        GradientDrawable dialogBackground = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{-14208439, -15262422}
        );
        dialogBackground.setCornerRadius(this.dp(28));
        dialogBackground.setStroke(this.dp(1), -12299667);
        dialogLayout.setBackground(dialogBackground);
        TextView titleView = this.createText("Customize from phone", 28, -723464, 650);
        titleView.setGravity(Gravity.CENTER);
        // Heading semantics are applied only on API 28 and above, through TextStyles.
        if (Build.VERSION.SDK_INT >= 28) {
            TextStyles.markAsHeading(titleView);
        }
        this.addRow(dialogLayout, titleView, 0, -1, -2);
        TextView hintView = this.createText("Scan with your phone\u2019s camera on the same Wi\u2011Fi.", 15, -3549716, 500);
        this.hintView = hintView;
        hintView.setGravity(Gravity.CENTER);
        this.addRow(dialogLayout, this.hintView, 4, -1, -2);
        FrameLayout qrFrame = new FrameLayout(activity);
        this.qrContainer = qrFrame;
        this.qrContainer.setBackground(QrSettingsView.createRowBackground(-1, 0, 18.0f, this.density));
        this.qrImage = qrImage;
        qrImage.setContentDescription("QR code for Sweep TV phone settings");
        android.graphics.drawable.Drawable qrDrawable = this.qrImage.getDrawable();
        // Turning off bitmap filtering keeps the scaled QR modules hard-edged instead of blurred;
        // drawables that are not bitmaps are left as they are.
        if (qrDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable)qrDrawable).setFilterBitmap(false);
        }
        FrameLayout.LayoutParams qrParams = new FrameLayout.LayoutParams(actualQrSize, actualQrSize, Gravity.CENTER);
        this.qrContainer.addView(this.qrImage, qrParams);
        // The frame is 12dp larger than the image, so the centred code has a 6dp margin of the
        // rounded row background on every side.
        this.addRow(dialogLayout, this.qrContainer, 18, this.dp(12) + actualQrSize, this.dp(12) + actualQrSize);
        LinearLayout footerLayout = new LinearLayout(activity);
        footerLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView expiryText = this.createText("Code expires in 5 minutes", 13, -3549716, 500);
        this.expiryView = expiryText;
        // Zero width with weight 1 lets the expiry text take all the space left after the Close
        // button.
        LinearLayout.LayoutParams expiryParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        footerLayout.addView(this.expiryView, expiryParams);
        TextView closeBtn = this.createText("Close", 16, -15457207, 650);
        this.closeButton = closeBtn;
        this.closeButton.setGravity(Gravity.CENTER);
        this.closeButton.setMinWidth(this.dp(94));
        int closeHPad = this.dp(20);
        this.closeButton.setPadding(closeHPad, 0, closeHPad, 0);
        this.closeButton.setFocusable(true);
        this.closeButton.setOnClickListener(new DialogClick(this, 0));
        this.closeButton.setOnFocusChangeListener(new FocusChangeHandler(this, 2));
        // Paints the unfocused style once, so the button has a background before any focus change
        // arrives.
        this.updateCloseButton(false);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-2, this.dp(44));
        footerLayout.addView(this.closeButton, closeParams);
        this.addRow(dialogLayout, footerLayout, 16, -1, -2);
        this.setContentView(dialogLayout);
        // Touches outside the dialog do not dismiss it.
        this.setCanceledOnTouchOutside(false);
        Window window = this.getWindow();
        // A zero-colour window background leaves only the rounded gradient visible, while the
        // content behind is dimmed to 72%.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.72f);
    }

    public final void addRow(LinearLayout container, View child, int topDp, int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // Only the top margin is set, so the gap between two rows comes entirely from the lower
        // row's topDp.
        params.topMargin = this.dp(topDp);
        container.addView(child, params);
    }

    public final int dp(int value) {
        // Rounds instead of truncating, so 1dp at density 1.5 becomes 2px, not 1.
        return Math.round((float)value * this.density);
    }

    /**
     * Rebuilds the background on every call with the same 13dp-corner row style, swapping both the
     * fill and the text colour between a focused and an unfocused pair.
     */
    public final void updateCloseButton(boolean focused) {
        int fillColor = focused ? -3548673 : -13285792;
        int borderColor = 0;
        float cornerRadius = 13.0f;
        float dp = this.density;
        GradientDrawable background = QrSettingsView.createRowBackground(fillColor, borderColor, cornerRadius, dp);
        this.closeButton.setBackground(background);
        TextView textView = this.closeButton;
        int textColor = focused ? -15457207 : -723464;
        textView.setTextColor(textColor);
    }

    /**
     * Loads the bundled font and sets its weight axis from the int, so weight 650 yields the
     * settings string 'wght' 650. setTextSize(float) reads the size in sp.
     */
    public final TextView createText(String content, int sizeSp, int color, int weight) {
        TextView view = new TextView(this.getContext());
        view.setText(content);
        view.setTextSize((float)sizeSp);
        view.setTextColor(color);
        Context ctx = this.getContext();
        Resources resources = ctx.getResources();
        Typeface font = resources.getFont(R.font.outfit);
        view.setTypeface(font);
        StringBuilder builder = new StringBuilder();
        builder.append("'wght' ");
        builder.append(weight);
        String settings = builder.toString();
        view.setFontVariationSettings(settings);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Window window = this.getWindow();
        int widthParam = this.dialogWidth;
        int heightParam = -2;
        // Applies the clamped width with a wrap-content height each time the dialog starts, then
        // gives Close the initial focus.
        window.setLayout(widthParam, heightParam);
        this.closeButton.requestFocus();
    }
}
