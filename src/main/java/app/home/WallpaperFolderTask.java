/*
 * Completes one attempt to produce the folder wallpaper. If the attempt is still current, it moves
 * the temp file into place, records the attempt in preferences and applies the image. Otherwise it
 * deletes the file and, if a newer attempt has replaced this one, asks the activity to refresh.
 */
package app.home;

import android.content.SharedPreferences;

import com.belbevik.launcher.HomeActivity;

import java.io.File;

public final class WallpaperFolderTask implements Runnable {
    public final HomeActivity activity;
    public final int attemptId;
    public final File tempFile;
    public final File folder;
    public final int day;
    public final long attemptTime;
    public final String wallpaperName;

    public WallpaperFolderTask(HomeActivity activity, int attemptId, File tempFile, File folder, int day, long attemptTime, String wallpaperName) {
        this.activity = activity;
        this.attemptId = attemptId;
        this.tempFile = tempFile;
        this.folder = folder;
        this.day = day;
        this.attemptTime = attemptTime;
        this.wallpaperName = wallpaperName;
    }

    @Override
    public final void run() {
        // The pending flag is cleared on every path, including stale attempts.
        activity.wallpaperFolderPending = false;
        // Proceeds only when attemptId matches the current generation, the wallpaper is not paused
        // (or the activity ignores the pause), and the activity is alive.
        if (attemptId == activity.wallpaperFolderGeneration && (activity.ignoresWallpaperPause() || !activity.prefs.getBoolean("wallpaper_paused", false)) && !activity.isDestroyed()) {
            File file = new File(folder, "wallpaper-folder.jpg");
            boolean hasRenamed = tempFile != null && tempFile.renameTo(file);
            if (!hasRenamed && tempFile != null) {
                tempFile.delete();
            }
            // Day and attempt time are saved even when the rename failed, so a failed attempt is
            // still recorded. wall_folder_last changes only on success.
            SharedPreferences.Editor editor = activity.prefs.edit().putInt("wall_folder_day", day).putLong("wall_folder_attempt", attemptTime);
            if (hasRenamed) {
                editor.putString("wall_folder_last", wallpaperName);
            }
            editor.apply();
            if (hasRenamed) {
                activity.applyFolderWallpaper();
            }
            return;
        }
        if (tempFile != null) {
            tempFile.delete();
        }
        // If the generation matches but the wallpaper is paused, or the activity is destroyed,
        // nothing is refreshed.
        if (!activity.isDestroyed() && attemptId != activity.wallpaperFolderGeneration) {
            activity.refreshFolderWallpaper();
        }
    }
}
