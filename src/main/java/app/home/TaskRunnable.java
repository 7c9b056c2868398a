/*
 * Bundles a target, an int, a payload and a kind code so one Runnable class can carry three
 * different deferred actions, chosen in run by kind. Kinds 0 and 1 hand results to a HomeActivity
 * only while it is alive and the int still equals its current request counter or scroll offset, so
 * stale results are dropped. Any other kind passes an index and label to a HomeAppChoiceDialog.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;

public final class TaskRunnable implements Runnable {
    public TaskRunnable(Object target, int value, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }
    public final int kind;
    public final Object target;
    public final int value;
    public final Object payload;

    @Override public final void run() {
        switch (kind) {
            case 0: {
                HomeActivity activity = (HomeActivity) target;
                int request = value;
                // Comparing against activeRequests means a result from a request that was
                // superseded before this ran never overwrites the decorator.
                if (activity.isDestroyed() || request != activity.activeRequests) {
                    return;
                }
                activity.appDecorator = (ArtworkSource) payload;
                activity.rootView.removeCallbacks(activity.focusRestorer);
                activity.focusRestorer.run();
                return;
            }
            case 1: {
                HomeActivity activity = (HomeActivity) target;
                if (activity.isDestroyed() || activity.mode != 5 || activity.settingsGeneration != value) {
                    return;
                }
                activity.appRows = (ArrayList<String>) payload;
                activity.deferredLoad = false;
                activity.runWithGuard(new HomeActionTask2(activity, 20));
                return;
            }
            default: {
                HomeAppChoiceDialog d = (HomeAppChoiceDialog) target;
                int index = value;
                String label = (String) payload;
                d.onAppChosen(index, label);
            }
        }
    }
}
