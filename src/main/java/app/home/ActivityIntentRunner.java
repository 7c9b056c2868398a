/*
 * Defers an intent launch to HomeActivity, for example to be posted to a handler. The kind chosen
 * at construction picks which activity method runs.
 */
package app.home;

import android.content.Intent;

import com.belbevik.launcher.HomeActivity;

public final class ActivityIntentRunner implements Runnable {
    public final int kind;
    public final HomeActivity activity;
    public final Intent intent;

    public ActivityIntentRunner(HomeActivity activity, Intent intent, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.launchIntent(intent);
                break;
            case 1:
                // Only kind 1 falls back to the recovery screen when tryStartActivity reports
                // failure; kind 5 ignores the result.
                if (!activity.tryStartActivity(intent)) activity.showHomeRecovery();
                break;
            case 2:
                activity.startIntent(intent);
                break;
            case 3:
                activity.launchIntent(intent);
                break;
            case 4:
                activity.launchIntent(intent);
                break;
            case 5:
                activity.tryStartActivity(intent);
                break;
            case 6:
                activity.startIntent(intent);
                break;
            // Unknown kinds behave like kinds 0, 3 and 4.
            default:
                activity.launchIntent(intent);
                break;
        }
    }
}
