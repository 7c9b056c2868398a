/*
 * Carries one list from a background load into HomeActivity and applies it in run. Kinds 0, 1, 2
 * and 13 are handled separately, and every other value falls into the catalogue branch. In kind 2 each
 * item is a String[]: index 0 holds the picture's uri, 1 its row label, 2 the folder label that
 * also serves as the row subtitle, and 3 and 4 together identify the folder.
 */
package app.home;

import android.net.Uri;
import android.view.View;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;
import java.util.HashSet;

/** Applies a background load's result to HomeActivity; {@code kind} selects which update runs. */
public final class HomeUpdateTask2 implements Runnable {
    public final int kind;
    public final HomeActivity activity;
    public final ArrayList items;

    public HomeUpdateTask2(HomeActivity activity, ArrayList items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Adopts the list only when nothing is pending and the list isn't empty, so an
                // empty result never clears rows already held; the refresh runs in every case.
                if (activity.cricketMatches.isEmpty() && !items.isEmpty()) {
                    activity.cricketMatches = items;
                    activity.hasPendingRefresh(activity.channelRows);
                }
                activity.refreshHomeContent();
                return;
            }
            case 1: {
                // Only this branch checks for a destroyed activity.
                if (activity.isDestroyed()) {
                    return;
                }
                activity.channelsLoading = false;
                activity.channelRows = items;
                activity.hasPendingRefresh(items);
                // loadPending acts as a one-shot flag here: it is cleared before startLoad, so one
                // stored flag triggers a single reload.
                if (activity.loadPending) {
                    activity.loadPending = false;
                    activity.startLoad();
                    return;
                }
                return;
            }
            case 13: {
                // Channel rows read so far, posted while the load goes on; kind 1 ends the load.
                if (activity.isDestroyed()) {
                    return;
                }
                activity.channelRows = items;
                activity.hasPendingRefresh(items);
                return;
            }
            case 2: {
                String stripLabel;
                boolean isRoot;
                String lastAction = activity.lastAction;
                // An empty list or a null lastAction both mean the root screen; a set lastAction
                // means a folder is open, and resolveName supplies its title.
                if (items.isEmpty()) {
                    stripLabel = "No pictures on this TV";
                    isRoot = true;
                } else if (lastAction == null) {
                    stripLabel = "Wallpaper  \u00b7  OK on a folder or a picture";
                    isRoot = true;
                } else {
                    stripLabel = activity.resolveName(lastAction) + "  \u00b7  OK on a picture to use it";
                    isRoot = false;
                }
                // From a dock tile's menu the panel is closed: it opens as MENU opens it, with the
                // focus on the list.
                if (activity.mode != 5) {
                    activity.showSettings(activity.appSectionId);
                    activity.settingsSheet.active = false;
                }
                activity.openScreen(activity.appSectionId, stripLabel);
                if (lastAction != null) {
                    activity.anchorView = activity.findViewByKey(lastAction);
                    activity.pendingAction = new HomeAction(activity, lastAction, 6);
                }
                if (items.isEmpty()) {
                    // An empty list shows one hint row, scrolls to 460 rather than 520, and
                    // returns before any picture rows are added.
                    activity.addInputRow("Copy pictures to Pictures or Downloads, or plug in a USB drive", null, new PostedTask(0), true);
                    activity.finishScreen(460);
                    return;
                }
                int count = 0;
                if (isRoot) {
                    // Up to six distinct folders, each shown once before the pictures.
                    HashSet<String> seenFolders = new HashSet<String>();
                    int n = items.size();
                    for (int i = 0; i < n; i++) {
                        String[] photo = (String[]) items.get(i);
                        // count < 6 is tested before add, so after six folders no more keys are
                        // recorded; only photos with a non-null photo[4] make folder rows, and the
                        // first photo met in each folder gives that row its thumbnail.
                        if (photo[4] != null && count < 6 && seenFolders.add(photo[3] + "/" + photo[4])) {
                            String folder = photo[2].isEmpty() ? "Pictures" : photo[2];
                            View row = activity.addInputRow(folder, "Rotate this folder", new SettingsAction(activity, photo, folder), false);
                            activity.addThumbnail(row, Uri.parse(photo[0]));
                            count++;
                        }
                    }
                }
                int itemCount = items.size();
                // Every item gets its own picture row, including the items that already supplied a
                // folder thumbnail.
                for (int i = 0; i < itemCount; i++) {
                    String[] photo = (String[]) items.get(i);
                    Uri photoUri = Uri.parse(photo[0]);
                    View pictureRow = activity.addInputRow(photo[1], photo[2], new WallpaperTask2(activity, lastAction, photoUri), false);
                    activity.addThumbnail(pictureRow, photoUri);
                }
                activity.finishScreen(520);
                return;
            }
            default: {
                // Filters the catalogue by the stored language, then rebuilds the lists against
                // the current time.
                activity.allMovies = LanguageFilter.filterByLanguage(items, activity.catalog.languageSet());
                activity.buildHomeLists(System.currentTimeMillis());
                activity.hasPendingRefresh(activity.channelRows);
                activity.refreshPicks();
                activity.refreshHomeContent();
                return;
            }
        }
    }
}
