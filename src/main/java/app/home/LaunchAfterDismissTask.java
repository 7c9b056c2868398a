/*
 * Finishes a launch chosen from a TitleDialog. With an intent, the dialog closes only after
 * tryLaunch succeeds. Without an intent, the dialog closes first and then the fallback intent is
 * started, if there is one.
 */
package app.home;

import android.content.Intent;

import com.belbevik.launcher.HomeActivity;

public final class LaunchAfterDismissTask implements Runnable {
    public final HomeActivity activity;
    public final Intent intent;
    public final CardState item;
    public final TitleDialog dialog;
    public final String label;
    public final Intent fallbackIntent;

    public LaunchAfterDismissTask(HomeActivity activity, Intent intent, CardState item, TitleDialog dialog, String label, Intent fallbackIntent) {
        this.activity = activity;
        this.intent = intent;
        this.item = item;
        this.dialog = dialog;
        this.label = label;
        this.fallbackIntent = fallbackIntent;
    }

    @Override
    public final void run() {
        if (intent != null) {
            if (activity.tryLaunch(item, intent)) {
                dialog.dismiss();
            } else {
                // The dialog is not dismissed on this path, so handleLaunchFailure receives it
                // still open, along with the label and the fallback intent.
                activity.handleLaunchFailure(dialog, item, label, null, fallbackIntent);
            }
        } else {
            dialog.dismiss();
            if (fallbackIntent != null) {
                activity.searchInApp(item);
                activity.startIntent(fallbackIntent);
            }
        }
    }
}
