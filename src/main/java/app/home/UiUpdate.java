/*
 * Runs one of three UI follow-ups chosen by kind; BingWallpaperTask posts kind 0 to the main
 * looper. Kind 0 finishes a Bing download, kind 1 stores a team logo on a ScoreCardView, and kind
 * 2 updates a QR code dialog. The success flag means something different for each kind.
 */
package app.home;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;

public final class UiUpdate implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean success;

    public UiUpdate(Object target, boolean success, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.success = success;
        this.payload = payload;
    }

    /**
     * Fixes kind to 2, the QR dialog path.
     */
    public UiUpdate(ArtworkSource activityRef, QrCodeDialog[] qrCodeDialogs, boolean success) {
        this.kind = 2;
        this.target = activityRef;
        this.payload = qrCodeDialogs;
        this.success = success;
    }

    @Override
    public final void run() {
        boolean flag = this.success;
        switch (kind) {
            case 0:
                BingDownloader downloader = (BingDownloader) target;
                HomeActionTask4 onDone = (HomeActionTask4) payload;
                // The loading flag is cleared on every outcome; the callback runs only when a new
                // picture replaced the old one.
                downloader.loading = false;
                if (flag) {
                    onDone.run();
                    return;
                }
                return;
            case 1:
                ScoreCardView scoreCardView = (ScoreCardView) target;
                Bitmap bitmap = (Bitmap) payload;
                // The flag picks the side: true sets the home logo and false the away logo. The
                // view is redrawn either way.
                if (flag) {
                    scoreCardView.homeLogo = bitmap;
                } else {
                    scoreCardView.awayLogo = bitmap;
                }
                scoreCardView.invalidate();
                return;
            default:
                ArtworkSource ref = (ArtworkSource) target;
                QrCodeDialog[] dialogs = (QrCodeDialog[]) payload;
                // Nothing happens unless dialogs[0] is non-null and is still the activity's
                // currentDialog, so a result for a dismissed or replaced dialog is dropped.
                QrCodeDialog current = ((HomeActivity) ref.first).currentDialog;
                QrCodeDialog dialog = dialogs[0];
                if (current == dialog && dialog != null) {
                    // With the flag set, the dialog stays open in an expired state. The QR image
                    // and its container are removed, the hint says the code expired, and the close
                    // button becomes a Get a new code action via DialogClick kind 1. With the flag
                    // clear, the dialog is dismissed.
                    if (flag) {
                        dialog.qrImage.setImageDrawable(null);
                        dialog.qrContainer.setVisibility(View.GONE);
                        dialog.hintView.setText("This code has expired.");
                        dialog.expiryView.setVisibility(View.INVISIBLE);
                        TextView textView = dialog.closeButton;
                        textView.setText("Get a new code");
                        textView.setOnClickListener(new DialogClick(dialog, 1));
                        return;
                    }
                    dialog.dismiss();
                    return;
                }
                return;
        }
    }
}
