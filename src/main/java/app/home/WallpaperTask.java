/*
 * Picks the next wallpaper from one media-store image bucket and hands it back to the activity.
 * run lists the bucket's image URIs in display-name order and picks either the one after the
 * current image or a random other one. It then decodes that image, scaled to 1920x1080, into the
 * cache directory. Finally it posts a WallpaperFolderTask to the UI thread with the file and the
 * chosen URI, or with nulls when nothing could be picked.
 */
package app.home;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

public final class WallpaperTask implements Runnable {
    public final HomeActivity activity;
    public final String folder;
    public final int mode;
    public final String currentPath;
    public final File cacheDir;
    /**
     * attemptId, day and attemptTime are not read here; they pass unchanged to the
     * WallpaperFolderTask.
     */
    public final int attemptId;
    public final int day;
    public final long attemptTime;

    public WallpaperTask(HomeActivity activity, String folder, int mode, String currentPath,
                              File cacheDir, int attemptId, int day, long attemptTime) {
        this.activity = activity;
        this.folder = folder;
        this.mode = mode;
        this.currentPath = currentPath;
        this.cacheDir = cacheDir;
        this.attemptId = attemptId;
        this.day = day;
        this.attemptTime = attemptTime;
    }

    @Override public void run() {

        // Enumerate only the picked folder's images by bucket.
        String path = null;
        try {
            // folder holds a volume name and a bucket id, split at the last slash; with no slash,
            // substring throws and the catch below leaves path null.
            int slash = folder.lastIndexOf('/');
            Uri collection = MediaStore.Images.Media.getContentUri(folder.substring(0, slash));
            ArrayList<String> uris = new ArrayList<>();
            ContentResolver cr = activity.getContentResolver();
            try (Cursor c = cr.query(collection, new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.BUCKET_ID + "=?",
                    new String[] { folder.substring(slash + 1) },
                    MediaStore.Images.Media.DISPLAY_NAME + " ASC")) {
                while (c != null && c.moveToNext())
                    uris.add(ContentUris.withAppendedId(collection, c.getLong(0)).toString());
            }
            // Mode 0 steps in order: indexOf gives -1 for a current URI that is not in the list,
            // so selection starts at index 0, and the modulo wraps, e.g. current at index 2 of 3
            // gives (2+1)%3 = 0.
            if (this.mode == 0 && !uris.isEmpty()) {
                path = uris.get((uris.indexOf(this.currentPath) + 1) % uris.size());
            } else {
                // Other modes, and an empty bucket, pick randomly among images other than the
                // current one; a bucket holding only the current image yields null.
                uris.remove(this.currentPath);
                path = uris.isEmpty() ? null
                        : uris.get(ThreadLocalRandom.current().nextInt(uris.size()));
            }
        } catch (RuntimeException e) {
            Log.w("GlassHome", "Couldn't read the wallpaper folder: " + e);
        }

        // Decode and scale the picked image off the main thread
        File file = path == null ? null : HomeActivity.decodeScaledToFile(new StreamSupplier(activity, path, 0),
                this.cacheDir, 1920, 1080);
        activity.runOnUiThread(new WallpaperFolderTask(activity, this.attemptId, file, this.cacheDir,
                this.day, this.attemptTime, path));
    }
}
