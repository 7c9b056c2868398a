/*
 * Routes one dialog's clicks to HomeActivity, with action choosing between applying a choice and
 * saving a remote-key setting.
 */
package app.home;

import android.content.DialogInterface;

import com.belbevik.launcher.HomeActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int action;
    public final HomeActivity activity;
    public final int position;

    public DialogButtonListener(HomeActivity activity, int position, int action) {
        this.action = action;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Button clicks pass negative constants, so the flag is true only for list index
                // 1.
                activity.applyDialogChoice(position, which == 1);
                break;
            default:
                // The position and the "home" tag are saved with false before help is shown.
                activity.saveRemoteKey(position, false, "home");
                activity.showHomeButtonHelp();
                break;
        }
    }
}
