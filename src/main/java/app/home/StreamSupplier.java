/*
 * Opens a picture for HomeActivity.saveWallpaper or decodeScaledToFile through the activity's
 * content resolver. Kind 0 holds the content URI as a string (WallpaperTask's folder pick), kind 1
 * as a Uri (WallpaperTask2's chosen picture). Each get opens a new stream; it is null when the
 * picture can't be opened.
 */
package app.home;

import android.net.Uri;

import com.belbevik.launcher.HomeActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.function.Supplier;

public final class StreamSupplier implements Supplier<InputStream> {
    public final HomeActivity activity;
    public final Object source;
    public final int kind;

    public StreamSupplier(HomeActivity activity, Object source, int kind) {
        this.activity = activity;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public final InputStream get() {
        Uri uri = kind == 0 ? Uri.parse((String) source) : (Uri) source;
        try {
            return activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException | SecurityException e) {
            return null;
        }
    }
}
