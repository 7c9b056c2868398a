/*
 * Handles a dialog click by running one of several HomeActivity actions, chosen by the code it was
 * built with; it ignores which button or item was clicked. Codes 0, 3 and 6 open system settings
 * screens and fall back when the system cannot open them. The other codes each pass on to a single
 * activity method.
 */
package app.home;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Codes above 6 fall to the default, which shows the location dialog.
     */
    public final int action;
    public final HomeActivity activity;

    public DialogClickListener2(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (action) {
            case 0:
                {
                    Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                    // Tries the home settings screen only if some activity resolves the intent;
                    // request code 302 marks this request when its result comes back.
                    if (activity.canResolve(intent)) {
                        try {
                            activity.startActivityForResult(intent, 302);
                            return;
                        } catch (ActivityNotFoundException | SecurityException e) {
                        }
                    }
                    // Reached when nothing resolves the intent or starting it throws, so the user
                    // still gets a way to recover home.
                    activity.showHomeRecovery();
                    return;
                }
            case 1:
                {
                    // Reached from the Free memory confirmation in HomeActionTask; the toast only
                    // confirms that the cleanup was requested.
                    activity.killBackgroundApps();
                    Toast.makeText(activity, "Requested background app cleanup", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                {
                    activity.showHomeButtonSteps();
                    return;
                }
            case 3:
                {
                    // Opens the details page for this app's own package; if tryStartActivity
                    // reports failure, a long toast is shown instead.
                    if (!activity.tryStartActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())))) {
                        Toast.makeText(activity, "This TV could not open Sweep TV’s app permissions", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            case 4:
                {
                    activity.showHomeButtonHelper(true);
                    return;
                }
            case 5:
                {
                    activity.openAccessibilitySettings();
                    return;
                }
            case 6:
                {
                    // The "Open TV settings" button of the screen saver dialog: the TV's own
                    // settings, or a message when none opens.
                    new HomeMenuTask(activity, 25).run();
                    return;
                }
            default:
                {
                    activity.showLocationDialog();
                    return;
                }
        }
    }
}
