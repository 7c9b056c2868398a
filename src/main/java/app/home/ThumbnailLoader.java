/*
 * Runs on a worker thread to produce one request's thumbnail and hands the result back through the
 * shared loader's mainHandler, so the callback lands on that handler's thread. The loader object
 * holds all the shared state: the closed flag, the memory cache, the disk directory and the
 * handler. Each new decode is written to disk through an AtomicFile, and the directory is trimmed
 * right after every write that succeeds. The closed and cancelled flags are read only on entry;
 * once work starts, a result is posted, null included.
 */
package app.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Loads one thumbnail: the memory cache, then the on-disk cache, else a scaled decode of the
 * source file that is also written to the disk cache. Posts the bitmap (or null) through the
 * loader's handler unless the loader was closed or the task cancelled before it started.
 */
public final class ThumbnailLoader implements Runnable {
    public final ImageLoader cache;
    public final ImageAttachListener request;
    /**
     * Volatile so that a cancel from another thread is seen, but it takes effect only if it is set
     * before run begins.
     */
    public volatile boolean cancelled;

    public ThumbnailLoader(ImageLoader cache, ImageAttachListener request) {
        this.cache = cache;
        this.request = request;
    }

    @Override
    public void run() {
        // Returning here posts nothing, so the requester gets no callback at all for a closed
        // loader or a cancelled task.
        if (cache.closed || cancelled) {
            return;
        }
        Bitmap bitmap = (Bitmap) cache.bitmapCache.get(request.key);
        if (bitmap == null) {
            File target = cache.cacheDir;
            String key = request.key;
            File localFile = request.file;
            int w = request.width;
            int h = request.height;
            boolean cropToFill = request.crop;

            // The disk name depends only on the request key, as the memory key does, so requests for
            // one key at different sizes or crop settings share one cached image.
            File cacheFile = new File(target, ArtworkCache.hashString(key) + ".img");
            // Accepts files from 1 byte up to 4 MiB; File.length is 0 for a missing file, so a
            // disk miss skips the decode.
            if (cacheFile.length() > 0 && cacheFile.length() <= 4194304L) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cacheFile.getPath(), bounds);
                // The bounds pass reads the size without allocating pixels; decoding goes ahead
                // only up to 4,000,000 pixels, so 2000×2000 passes and 2001×2000 does not, and the
                // long cast keeps the product from overflowing int.
                if (bounds.outWidth > 0 && bounds.outHeight > 0
                        && (long) bounds.outWidth * bounds.outHeight <= 4000000L) {
                    bounds.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(cacheFile.getPath(), bounds);
                    if (bitmap != null) {
                        cacheFile.setLastModified(System.currentTimeMillis());
                    }
                }
            }
            if (bitmap == null) {
                Bitmap decoded = ImageLoader.decodeScaled(localFile, w, h, cropToFill);
                if (decoded != null) {
                    AtomicFile atomicFile = new AtomicFile(cacheFile);
                    FileOutputStream out = null;
                    try {
                        out = atomicFile.startWrite();
                        // PNG keeps transparency for bitmaps with alpha and the rest go to JPEG at
                        // quality 92; a false return is turned into an exception so the catch
                        // handles it.
                        if (!decoded.compress(decoded.hasAlpha() ? Bitmap.CompressFormat.PNG
                                : Bitmap.CompressFormat.JPEG, 92, out)) {
                            throw new IOException("Thumbnail encoding failed");
                        }
                        atomicFile.finishWrite(out);

                        // Trim the cache directory: in sorted order, delete every file past the
                        // 192nd or once the running total exceeds 32 MiB.
                        File[] files = target.listFiles(new CacheFileFilter(3));
                        if (files != null) {
                            Arrays.sort(files, new SortComparator(3));
                            long total = 0;
                            for (int i = 0; i < files.length; i++) {
                                total += files[i].length();
                                // Deleted files still count toward total, so once 32 MiB is passed
                                // every later file goes too; with 200 KiB files the total first
                                // exceeds 33,554,432 at index 163, which leaves 163 files.
                                if (i >= 192 || total > 32 * 1024 * 1024) {
                                    files[i].delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (out != null) {
                            atomicFile.failWrite(out);
                        }
                    }
                    // The decoded bitmap is returned even when writing or trimming failed.
                    bitmap = decoded;
                }
            }
            if (bitmap != null && !cache.closed) {
                cache.bitmapCache.put(request.key, bitmap);
            }
        }
        cache.mainHandler.post(new ContinueAction(this, bitmap, 0));
    }
}
