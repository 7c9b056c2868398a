/*
 * Runnable that calls back into HomeActivity to select a dock entry or an app row, using indices
 * captured at construction, so the selection can be posted and run later.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

// Deferred selection: mode 3 selects a dock item, any other mode an app row.
public final class HomeRunnable implements Runnable {
    public final HomeActivity activity;
    public final int mode;
    public final int dockIndex;
    public final int rowIndex;

    public HomeRunnable(HomeActivity activity, int mode, int dockIndex, int rowIndex) {
        this.activity = activity;
        this.mode = mode;
        this.dockIndex = dockIndex;
        this.rowIndex = rowIndex;
    }

    @Override
    public final void run() {
        if (mode == 3) {
            activity.selectDockItem(dockIndex);
        } else {
            activity.selectAppRow(rowIndex);
        }
    }
}
