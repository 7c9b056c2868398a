/*
 * Handles a remote key chosen in a picker dialog. The picker is dismissed once, and then one of
 * two paths follows. For the Home button, a confirmation is shown before the key is mapped to open
 * the launcher. Otherwise the key and chosen component go to the activity's button dialog.
 */
package app.home;

import android.app.AlertDialog;
import android.app.Dialog;

import com.belbevik.launcher.HomeActivity;

public final class HomeAppChoiceDialog {
    public final HomeActivity activity;
    public final AlertDialog dialog;
    public final boolean forHomeButton;

    public HomeAppChoiceDialog(HomeActivity a, AlertDialog dialog, boolean forHomeButton) {
        this.activity = a;
        this.dialog = dialog;
        this.forHomeButton = forHomeButton;
    }

    public final void onAppChosen(int keyCode, String component) {
        HomeActivity a = activity;
        Dialog openDialog = dialog;
        // Returns at once if the dialog is already gone, so a repeated callback after dismissal
        // has no effect.
        if (!openDialog.isShowing()) return;
        openDialog.dismiss();
        if (forHomeButton) {
            String existingAction = LauncherUtils.getRemoteKey(a, keyCode);
            String message = LauncherUtils.keyCodeLabel(keyCode)
                    + " will open Sweep TV.";
            // The replacement note is added only when the key already has a shortcut other than
            // home; null or home adds nothing.
            if (existingAction != null && !"home".equals(existingAction)) {
                message += " This replaces its "
                        + LauncherUtils.actionLabel(a, existingAction) + " shortcut.";
            }
            // Confirm before changing the Home button.
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Use this button for Home?")
                    .setMessage(message)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Use as Home", new DialogButtonListener(a, keyCode, 1))
                    .show();
        } else {
            a.showButtonDialog(keyCode, component);
        }
    }
}
