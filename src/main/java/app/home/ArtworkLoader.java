/*
 * The two constructors differ only in parameter order, and that order picks the mode: (File,
 * String) gives 0 and (String, File) gives 1. A mode 1 loader runs on the caller's thread and
 * passes the decoding to ioExecutor. The mode 0 loader then stores the colors in colorCache and
 * posts a DispatchTask to rootView, so the callback runs on that view's thread.
 */
package app.home;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.belbevik.launcher.HomeActivity;

import java.io.File;

/**
 * Mode 0 decodes a 48px bitmap, extracts its colors, caches them under the key and posts
 * the result; mode 1 records the key and queues a mode 0 loader on the I/O executor.
 */
public final class ArtworkLoader implements Runnable {
    public final int mode;
    public final HomeActivity activity;
    public final File file;
    public final String key;
    public final AppArtwork callback;

    public ArtworkLoader(HomeActivity activity, File file, String key, AppArtwork callback) {
        mode = 0;
        this.activity = activity;
        this.file = file;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                Bitmap bitmap = ImageLoader.decodeScaled(file, 48, 48, false);
                // A failed decode stores and posts HomeUtils.EMPTY_INTS rather than null.
                int[] colors = bitmap == null ? HomeUtils.EMPTY_INTS : null;
                if (bitmap != null) {
                    try {
                        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        colors = HomeUtils.dominantColors(pixels);
                    } finally { bitmap.recycle(); }
                }
                LruCache<String, int[]> colorCache = activity.colorCache;
                // The cache is filled before the post, so the key is already cached when
                // DispatchTask runs.
                colorCache.put(key, colors);
                activity.rootView.post(
                        new DispatchTask(activity, key, colors, callback, 4));
            }
            default -> {
                activity.pickerModel = null;
                // Records the key as pendingColorKey and clears pickerModel before the work is
                // queued.
                String key = activity.pendingColorKey = this.key;
                // The argument order (File, String) makes the queued loader mode 0.
                activity.ioExecutor.execute(new ArtworkLoader(activity, file, key, callback));
            }
        }
    }

    public ArtworkLoader(HomeActivity activity, String key, File file, AppArtwork callback) {
        mode = 1;
        this.activity = activity;
        this.key = key;
        this.file = file;
        this.callback = callback;
    }
}
