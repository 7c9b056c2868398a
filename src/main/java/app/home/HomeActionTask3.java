/*
 * Runs one home-screen command for a single app, chosen by the action code fixed at construction.
 * The commands are: pin or unpin it in the dock, open its artwork-source menu, hide it from the
 * dock, open the uninstall or app-details screen, toggle it in the continue row, or launch it.
 * Each branch changes shared HomeActivity state such as the dock list, visible count, menu fields
 * or continue items. It then calls the activity's save or refresh methods so the screen follows
 * the change.
 */
package app.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class HomeActionTask3 implements Runnable {
    public final int action;

    public final HomeActivity activity;
    public final AppArtwork item;

    public HomeActionTask3(HomeActivity activity, AppArtwork item, int action) {
        super();
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Codes 0 to 6 each select a command; any other value falls to default, which launches the
        // app and records it as recent.
        switch (action) {
            case 0:
                activity.pinToDock(item.packageName, true);
                return;
            case 1:
                activity.unpinFromDock(item.packageName, true);
                return;
            case 2: {
                String packageName = item.packageName;
                // The header, current artwork and back action (HomeAction code 6) are set before
                // the items are added, and the menu is shown last.
                activity.setMenuHeader(0, activity.appLabel(packageName) + "  \u00b7  image");
                activity.menuArtwork = activity.currentArtwork(packageName);
                activity.menuBackAction = new HomeAction(activity, packageName, 6);
                activity.addMenuItem("From your phone", "scan a QR code", new HomeAction(activity, packageName, 3), false);
                activity.addMenuItem("From this TV", "Pictures, Downloads, USB drives", new HomeAction(activity, packageName, 4), false);
                File file = AppArtwork.cacheFile(packageName);
                // The "Original image" item appears only when the saved original is an existing
                // regular file; a null path or missing file leaves just the two source choices.
                if (file != null && file.isFile()) {
                    activity.addMenuItem("Original image", null, new BackgroundTask2(activity, file, packageName, 4), false);
                }
                activity.showMenu(380);
                return;
            }
            case 3: {
                String packageName = item.packageName;
                ArrayList dockApps = activity.dockApps;
                // A negative index means the app is not in the dock; the whole branch is skipped,
                // so nothing is saved and no toast appears.
                int index = activity.dockIndexOf(packageName);
                if (index >= 0) {
                    AppArtwork removed = (AppArtwork) dockApps.remove(index);
                    // Only removing a visible app touches the visible count; removing an overflow
                    // app, at or past dockVisibleCount, leaves it unchanged.
                    if (index < activity.dockVisibleCount) {
                        if (!activity.prefs.getBoolean("dock_custom", false)) {
                            // Pull the first overflow app into the freed visible slot
                            int size = dockApps.size();
                            int visibleCount = activity.dockVisibleCount;
                            // Example with 4 visible apps out of 6, removing index 1: size becomes
                            // 5, which is at least 4, so the app now at index 3 (formerly the
                            // first overflow app at 4) moves into slot 1 and the count stays 4.
                            // With 4 out of 4, size 3 is below 4 and the count drops to 3.
                            if (size >= visibleCount) {
                                dockApps.add(index, (AppArtwork) dockApps.remove(visibleCount - 1));
                            } else {
                                activity.dockVisibleCount--;
                            }
                        } else {
                            // A custom dock never promotes overflow apps; its visible count simply
                            // shrinks by one.
                            activity.dockVisibleCount--;
                        }
                    }
                    // The dock is saved before the app is marked hidden and the dock is redrawn.
                    activity.saveDock(activity.prefs.edit());
                    activity.setHidden(packageName, true);
                    activity.refreshDock();
                    // Hiding this one package also affects the media row, so that row is refreshed
                    // as well.
                    if ("com.spotify.tv.android".equals(packageName)) {
                        activity.refreshRow(activity.mediaRow);
                    }
                    Toast.makeText(activity,
                            removed.title + " hidden. Sweep TV settings \u2192 Dock \u2192 Hidden apps brings it back",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 4:
                activity.launchIntent(new Intent("android.intent.action.DELETE", Uri.parse("package:" + item.packageName)));
                return;
            case 5: {
                String packageName = item.packageName;
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));

                activity.launchIntent(intent);
                return;
            }
            case 6: {
                String packageName = item.packageName;
                boolean shown = ProgramTitles.isContinueAllowed(activity, packageName);
                boolean enable = !shown;
                SharedPreferences prefs = activity.getSharedPreferences("home", 0);
                // One kind of package is switched by its own boolean; every other package is
                // tracked by membership in the excluded set.
                if (ProgramTitles.isYouTubePackage(packageName)) {
                    prefs.edit().putBoolean("continue_youtube", enable).apply();
                } else {
                    // The stored set is copied before editing because the instance returned by
                    // getStringSet must not be modified; the edited copy is written back whole.
                    HashSet<String> excluded = new HashSet<>(prefs.getStringSet("continue_excluded_apps",
                            Collections.EMPTY_SET));
                    // Enabling removes the package from the exclusions and disabling adds it; with
                    // a HashSet, a repeated add or remove changes nothing.
                    if (!shown) {
                        excluded.remove(packageName);
                    } else {
                        excluded.add(packageName);
                    }
                    prefs.edit().putStringSet("continue_excluded_apps", excluded).apply();
                }
                // With title artwork on, cached title art is cleared for every continue item so it
                // is rebuilt for the new set.
                if (activity.getSharedPreferences("home", 0).getBoolean("continue_title_artwork", false)) {
                    for (CardState entry : (List<CardState>) activity.continueItems) {
                        ArtworkHelper.clearTitleArtwork(activity, entry);
                    }
                }
                // Visible continue items are recomputed from a fresh query before any row refresh,
                // so the redraw sees the new filter.
                activity.visibleContinueItems = activity.filterContinueItems(activity.queryContinueItems());
                activity.restoreFocus(activity.focusTracker.current(), true);
                activity.refreshRow(activity.mediaRow);
                activity.refreshContinueRow();
                activity.runAfterLayout(new HomeActionTask(activity, 8));
                // Focus returns to the toggled app's tile; if the package has no tile, indexOf
                // passes -1.
                activity.focusTile(activity.tiles.indexOf(activity.tilesByPackage.get(packageName)));
                return;
            }
            default:
                activity.launchIntent(item.createLaunchIntent());
                ArtworkHelper.addRecentApp(activity, item.packageName);
                return;
        }
    }
}
