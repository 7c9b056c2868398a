/*
 * Backend of the phone page that takes a TMDB key (HomeActionTask2 case 14). parseList runs on the
 * page's thread: it shows that the key is being checked, saves it through saveTmdbKey and hands
 * the message back to the phone, while HomeAction 12 toasts it on the TV and redraws the
 * Recommendation Engine page. A page that runs out shows the expired line; one that stops
 * otherwise closes the dialog in dialog[0], which run does on the UI thread.
 */
package app.home;

import android.app.AlertDialog;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class ProgressListener implements DataParser, Runnable {
    public final HomeActivity activity;
    public final TextView statusView;
    public final AlertDialog[] dialog;

    public ProgressListener(HomeActivity activity, TextView statusView, AlertDialog[] dialog) {
        this.activity = activity;
        this.statusView = statusView;
        this.dialog = dialog;
    }

    @Override
    public final List parseList(LinkedHashMap values) {
        activity.runOnUiThread(new StatusTextUpdater(statusView, 0));
        String message = activity.saveTmdbKey((String) values.get("tmdb"));
        activity.runOnUiThread(this);
        activity.runOnUiThread(new HomeAction(activity, message, 12));
        return Collections.singletonList(message);
    }

    @Override
    public final void setEnabled(boolean expired) {
        activity.runOnUiThread(expired ? new StatusTextUpdater(statusView, 3) : this);
    }

    // The status line changes only once a key is known to be there, in parseList.
    @Override
    public final void reset() {
    }

    @Override
    public final void run() {
        AlertDialog shown = dialog[0];
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
    }
}
