/*
 * Turns uploaded picture bytes into an app's artwork and reports the outcome both to the caller
 * and on screen. decodeBytes does the save and returns a single message, while the other callbacks
 * only change the status text.
 */
package app.home;

import android.app.AlertDialog;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A DataParser that applies an uploaded picture for the given package and
 * reports the result; screen updates are posted to the UI thread.
 */
public final class UploadCallback implements DataParser {
    public final HomeActivity activity;
    public final TextView statusView;
    public final String packageName;
    public final AlertDialog[] dialogs;

    public UploadCallback(HomeActivity activity, TextView statusView,
                          String packageName, AlertDialog[] dialogs) {
        super();
        this.activity = activity;
        this.statusView = statusView;
        this.packageName = packageName;
        this.dialogs = dialogs;
    }

    @Override
    public final List decodeBytes(byte[] bytes) {
        // The boolean from saveWallpaper decides both the UI update posted next and which message
        // is returned.
        boolean ok = activity.saveWallpaper(new StreamSupplier2(bytes, 1), packageName);
        activity.runOnUiThread(new ColorPair(this, dialogs, packageName, ok));
        return Collections.singletonList(ok
            ? "Done: it's on your TV now."
            : "The TV couldn't use that picture. Try another one.");
    }

    @Override
    public final void setEnabled(boolean uploading) {
        // The page passes true when it ran out of time or connections, which shows the expired
        // text; setEnabled(false) does nothing.
        if (uploading) {
            activity.runOnUiThread(new StatusTextUpdater(statusView, 3));
        }
    }

    @Override
    public final List parseList(LinkedHashMap map) {
        // The map is ignored; this callback never produces items from it.
        return new ArrayList();
    }

    @Override
    public final void reset() {
        activity.runOnUiThread(new StatusTextUpdater(statusView, 2));
    }
}
