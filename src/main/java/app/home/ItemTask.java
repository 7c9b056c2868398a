/*
 * Runs one of two actions on a Section for the activity. Code 0 toggles its stale flag, saves it
 * and reloads the rows; any other code hides the section from the dock and shows a toast.
 */
package app.home;

import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

public final class ItemTask implements Runnable {
    public final int kind;
    public final HomeActivity activity;
    public final Section item;

    public ItemTask(HomeActivity activity, Section item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    // Flips stale in place and saves the new value as the hidden setting, so
                    // running this twice restores the section.
                    boolean nowStale = item.stale ^= true;
                    ArtworkHelper.setSectionHidden(activity, item.id, nowStale);
                    // deferredLoad is set before reloadRows, so the reload sees it.
                    activity.deferredLoad = true;
                    RecommendationHelper.saveChannelOrder(activity, activity.appRows);
                    activity.reloadRows();
                    return;
                }
            default:
                activity.selectDockItem(activity.cardIndex);
                // The dock selection is reset to cardIndex before the section is disabled.
                activity.setSectionEnabled(item.id, false);
                Toast.makeText(activity, item.summary + " hidden", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
