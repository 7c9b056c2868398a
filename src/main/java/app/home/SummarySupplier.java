/*
 * Computes the subtitle for one settings row on demand, reading the current value from the
 * activity on each get call so the text follows later changes.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.util.function.Supplier;

// Summary text for one settings row; kind selects the row.
public final class SummarySupplier implements Supplier<Object> {

    public final int kind;

    @Override
    public Object get() {
        // Kinds 0 to 4 index the activity's label arrays with the stored setting. Any other kind
        // shows the sleep timer, where 12 remaining minutes reads "12 min left" and zero or less
        // reads "Off".
        switch (this.kind) {
        case 0:
            return this.activity.dockSize() + " apps";
        case 1:
            return HomeActivity.SHAPE_NAMES[this.activity.dockIconShape()];
        case 2:
            return HomeActivity.AMBIENT_STYLES[this.activity.dockBackgroundMode()];
        case 3:
            return this.activity.prefs.getBoolean(
                "dock_grayscale", false)
                ? "Grayscale"
                : "Full colour";
        case 4:
            return HomeActivity.shuffleLabels[this.activity.wallShuffleIndex()];
        default:
            int mins = SleepTimer.getRemainingMinutes(this.activity);
            return mins > 0 ? (mins + " min left") : "Off";
        }

    }

    public SummarySupplier(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final HomeActivity activity;
}
