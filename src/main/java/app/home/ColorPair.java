/*
 * Runs on the UI thread after a phone upload was saved (or not): closes the upload dialog held in
 * dialogs[0] when it is still showing, then has the activity report the result and reload the
 * wallpaper (package null) or that app's tile, as after a picture chosen on the TV.
 */
package app.home;

import android.app.AlertDialog;

public final class ColorPair implements Runnable {
    public final UploadCallback callback;
    public final AlertDialog[] dialogs;
    public final String packageName;
    public final boolean saved;

    public ColorPair(UploadCallback callback, AlertDialog[] dialogs, String packageName, boolean saved) {
        this.callback = callback;
        this.dialogs = dialogs;
        this.packageName = packageName;
        this.saved = saved;
    }

    @Override
    public final void run() {
        AlertDialog dialog = dialogs[0];
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        callback.activity.onPictureSaved(packageName, saved);
    }
}
