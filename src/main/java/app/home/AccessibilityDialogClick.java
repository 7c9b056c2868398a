/*
 * Button handler for a setup dialog that requires the accessibility service before showing the
 * home-button help.
 */
package app.home;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

/**
 * Closes the dialog and continues once the accessibility service is on;
 * until then, the dialog is left open and the user is asked to turn it on.
 */
public final class AccessibilityDialogClick implements View.OnClickListener {
    public final HomeActivity activity;
    public final AlertDialog dialog;

    public AccessibilityDialogClick(HomeActivity activity, AlertDialog dialog) {
        super();
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View button) {
        // The service state is read on every click, so the user can turn it on in settings, come
        // back and press the button again without reopening the dialog.
        if (SleepService.isRunning()) {
            dialog.dismiss();
            activity.showHomeButtonHelp();
        } else {
            Toast.makeText(activity, "Turn on Sweep TV in Accessibility first.",
                           Toast.LENGTH_SHORT).show();
        }
    }
}
