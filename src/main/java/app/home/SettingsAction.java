/*
 * Runnable for two settings choices; the constructor chosen sets the mode. The (values, label)
 * constructor gives mode 0: reset the wallpaper state, save values[3] + "/" + values[4] as the
 * folder with label as its name, unpause it, refresh and show a toast. The (label, values)
 * constructor gives mode 1: save values[1] under "shortcut_" + label, name values[0] in a toast
 * and reopen the settings chooser.
 */
package app.home;

import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

public final class SettingsAction implements Runnable {
    public final int mode;
    public final HomeActivity activity;
    public final String label;
    public final String[] values;

    public SettingsAction(HomeActivity activity, String label, String[] values) {
        this.mode = 1;
        this.activity = activity;
        this.label = label;
        this.values = values;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Mode 0 needs at least five entries in values.
                String dir = values[3];
                String name = values[4];
                activity.resetWallpaperState();
                activity.prefs.edit().putBoolean("wallpaper_paused", false)
                        .putString("wall_folder", dir + "/" + name)
                        .putString("wall_folder_name", label).apply();
                // Runs after apply, whose changes are already visible in memory, so the refresh
                // reads the new folder.
                activity.refreshWallpaper();
                Toast.makeText(activity, "Wallpaper folder: " + label, Toast.LENGTH_SHORT)
                        .show();
                break;
            }
            default: {
                // Mode 1 needs at least two entries in values.
                activity.prefs.edit().putString("shortcut_" + label, values[1])
                        .apply();
                String app = HomeActivity.networkLabels[0][1];
                Toast.makeText(activity, app + " opens " + values[0]
                + ". Try it from Settings", Toast.LENGTH_LONG).show();
                activity.showSettingsChooser();
                break;
            }
        }
    }

    public SettingsAction(HomeActivity activity, String[] values, String label) {
        this.mode = 0;
        this.activity = activity;
        this.values = values;
        this.label = label;
    }
}
