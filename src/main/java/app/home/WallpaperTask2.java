/*
 * Runs a wallpaper change in two hops. Kind 0, built by the name-first constructor, shows a toast
 * when no current name is given and queues a kind 1 copy of itself on the activity's executor.
 * Kind 1 opens the Uri through a StreamSupplier, saves it with saveWallpaper, and posts the
 * success flag back through runOnUiThread inside an AppListTask.
 */
package app.home;

import android.net.Uri;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

public final class WallpaperTask2 implements Runnable {
    public WallpaperTask2(HomeActivity activity, String name, Uri uri) {
        this.activity = activity;
        this.name = name;
        this.uri = uri;
        this.kind = 0;
    }

    public WallpaperTask2(HomeActivity activity, Uri uri, String current) {
        this.activity = activity;
        this.uri = uri;
        this.name = current;
        this.kind = 1;
    }

    public final HomeActivity activity;
    public final String name;
    public final Uri uri;
    public final int kind;

    @Override public final void run() {
        switch (kind) {
            case 0: {
                String current = name;
                if (current == null) {
                    Toast.makeText(activity, "Setting the wallpaper…", Toast.LENGTH_SHORT).show();
                }
                // The swapped argument order selects the second constructor, which sets kind 1;
                // the same name and Uri travel on unchanged.
                activity.executor.execute(new WallpaperTask2(activity, uri, current));
                return;
            }
            default: {
                final String current = name;
                StreamSupplier source = new StreamSupplier(activity, uri, 1);
                boolean success = activity.saveWallpaper(source, current);
                activity.runOnUiThread(new AppListTask(activity, current, success));
            }
        }
    }
}
