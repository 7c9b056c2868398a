/*
 * Runs one of two jobs, chosen by which constructor built it. Mode 0 scans installed system
 * packages whose name contains settings and keeps their exported, enabled activities that need no
 * permission. Those whose class name matches a network keyword go first, and the label and
 * package/class pairs go to the UI thread as a LoadTask, together with a count of hidden entries.
 * Mode 1 just calls onPictureSaved on the activity from whatever thread runs the task.
 */
package app.home;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class AppListTask implements Runnable {
    public final int mode;
    public final HomeActivity activity;
    public final String title;
    public final boolean includeUnmatched;

    /**
     * Argument order selects the mode: title before the flag gives mode 1, the flag before title
     * (below) gives mode 0, so swapping arguments changes behaviour.
     */
    public AppListTask(HomeActivity activity, String title, boolean includeUnmatched) {
        this.mode = 1;
        this.activity = activity;
        this.title = title;
        this.includeUnmatched = includeUnmatched;
    }

    public AppListTask(HomeActivity activity, boolean includeUnmatched, String title) {
        this.mode = 0;
        this.activity = activity;
        this.includeUnmatched = includeUnmatched;
        this.title = title;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Collects the exported, unprotected activities of system settings packages off the
                // main thread; keyword matches are listed first, the rest only when includeUnmatched is set.
                ArrayList<ActivityInfo> settings = new ArrayList<>();
                for (PackageInfo pkg : activity.packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
                    if (pkg.activities != null && pkg.applicationInfo != null
                            && (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            && pkg.packageName.toLowerCase(Locale.ROOT).contains("settings")) {
                        for (ActivityInfo act : pkg.activities)
                            if (act.exported && act.enabled && act.permission == null)
                                settings.add(act);
                    }
                }
                ArrayList<ActivityInfo> network = new ArrayList<>(), rest = new ArrayList<>();
                for (ActivityInfo act : settings) {
                    // Names are lowercased but keywords are not, so a keyword must be lowercase to
                    // match; one hit is enough to move the activity from rest to network.
                    String name = act.name.toLowerCase(Locale.ROOT);
                    ArrayList<ActivityInfo> bucket = rest;
                    for (String k : HomeActivity.NETWORK_KEYWORDS[0])
                        if (name.contains(k)) {
                            bucket = network;
                            break;
                        }
                    bucket.add(act);
                }

                ArrayList<String[]> list = new ArrayList<>();
                for (ActivityInfo act : network)
                    list.add(new String[] { activity.getAppLabel(act), act.packageName + "/" + act.name });
                if (includeUnmatched)
                    for (ActivityInfo act : rest)
                        list.add(new String[] { activity.getAppLabel(act), act.packageName + "/" + act.name });
                // hidden counts entries left out: with 4 network and 9 other activities and
                // includeUnmatched false, the list has 4 rows and hidden is 9; when they are
                // included it is 0.
                int hidden = includeUnmatched ? 0 : rest.size();
                activity.runOnUiThread(new LoadTask(activity, title, list, hidden));
                break;
            }
            default:
                activity.onPictureSaved(title, includeUnmatched);
                break;
        }
    }
}
