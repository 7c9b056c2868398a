/*
 * Packs a deferred call into a Runnable that can be posted and run later against the activity's
 * state at that moment.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

/** Runs one of several deferred HomeActivity operations, chosen by kind. */
public final class HomeUpdateTask implements Runnable {
    public final int kind;
    public final HomeActivity activity;
    public final int section;
    public final int slot;

    public HomeUpdateTask(HomeActivity activity, int section, int slot, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.section = section;
        this.slot = slot;
    }

    @Override
    public final void run() {
        int operation = kind;
        int item = slot;
        int target = section;
        HomeActivity owner = activity;
        // kind 0 refreshes the tile at slot plus one. kind 1 selects the card directly. Any other
        // kind first checks that section is still within sections; otherwise it selects the dock
        // item at the activity's current cardIndex.
        switch (operation) {
            case 0 -> owner.updateTile(target, item + 1);
            case 1 -> owner.selectCard(target, item, 0);
            default -> {
                if (target < owner.sections.size()) {
                    owner.selectCard(target, item, 0);
                } else {
                    owner.selectDockItem(owner.cardIndex);
                }
            }
        }
    }
}
