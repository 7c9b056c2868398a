/*
 * Handles a dialog choice. It reads the package at options[selection[0]] instead of using the
 * clicked position which, saves it with saveRemoteKey, refreshes through HomeActionTask id 6, then
 * restores the earlier focus.
 */
package app.home;

import android.content.DialogInterface;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;

/** A dialog choice click: saves the chosen item and restores the focus after the refresh. */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final HomeActivity activity;
    public final int index;
    public final boolean replaceExisting;
    public final ArrayList options;
    /**
     * A one-element array, so the current choice is read when the click happens, not when the
     * listener was built.
     */
    public final int[] selection;

    public ChoiceClickListener(HomeActivity activity, int index, boolean replaceExisting,
                               ArrayList options, int[] selection) {
        this.activity = activity;
        this.index = index;
        this.replaceExisting = replaceExisting;
        this.options = options;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        String pkg = (String) options.get(selection[0]);
        activity.saveRemoteKey(index, replaceExisting, pkg);
        // focusIndex is captured before the refresh and then reselected.
        int followed = activity.focusIndex;
        activity.runWithGuard(new HomeActionTask(activity, 6));
        activity.selectCard(followed);
    }
}
