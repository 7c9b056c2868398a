/*
 * Runs one of two unrelated jobs, chosen by which constructor built it. Mode 0 applies background
 * load results to the activity, and mode 1 builds the rows of the picker screen for one platform.
 * What payload and generation mean depends on the mode: a list of banner items and a load token,
 * or a platform string and a count. Both modes change activity fields and views.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;
import java.util.List;

// Mode 0 applies a finished load if it is still the current generation;
// mode 1 fills the "opens" picker with its rows.
public final class LoadTask implements Runnable {

    public final ArrayList items;
    public final Object payload;
    public final HomeActivity activity;
    public final int generation;
    public final int mode;

    @Override
    public void run() {
        switch (this.mode) {
        case 0:
            // A result whose token no longer equals contentGeneration comes from a superseded load
            // and is dropped, as is any result arriving after the activity is destroyed.
            if (this.generation == this.activity.contentGeneration && !activity.isDestroyed()) {
                this.activity.bannerItems = (List) this.payload;
                List focused = this.activity.filterHomeItems(this.items);
                this.activity.startLoad();
                // The dock is replaced and refreshPicks runs only when the filtered list differs
                // from the current one.
                if (!HomeActivity.sameItems(this.activity.dockItems, focused)) {
                    this.activity.dockItems = focused;
                    this.activity.refreshPicks();
                }
            }

            return;
        default:
            String platform = (String) this.payload;
            this.activity.openScreen(this.activity.appSectionId,
                HomeActivity.networkLabels[0][1] + " opens…");

            this.activity.addInputRow(
                "TV default", null, new HomeAction(
                    this.activity, platform, 11), false);

            // Each item must be a String array whose second entry contains '/'; the subtitle is
            // the text before the first slash, so "abc/def" shows "abc".
            for (Object o : this.items) {
                String[] row = (String[]) o;
                this.activity.addInputRow(
                    row[0],
                    row[1].substring(0, row[1].indexOf('/')),
                    new SettingsAction(
                        this.activity, platform, row),
                    false);
            }

            // In this mode generation is a count shown as the subtitle, and the extra row appears
            // only when it is positive.
            if (this.generation > 0)
                this.activity.addInputRow(
                    "Show every screen", String.valueOf(this.generation),
                    new HomeActionTask2(this.activity, 21), false);

            this.activity.finishScreen(520);
            return;

        }
    }

    /**
     * The two constructors are told apart by parameter types and order; this one sets mode 0 and
     * the other sets mode 1.
     */
    public LoadTask(
        HomeActivity activity, int generation,
        List payload,
        ArrayList items) {
        this.mode = 0;
        this.activity = activity;
        this.generation = generation;
        this.payload = payload;
        this.items = items;
    }

    public LoadTask(
        HomeActivity activity, String payload,
        ArrayList items, int generation) {
        this.mode = 1;
        this.activity = activity;
        this.payload = payload;
        this.items = items;
        this.generation = generation;
    }
}
