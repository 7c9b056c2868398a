/*
 * Loads file-based images into ImageViews with downscaling, keeping one tracked request per view.
 * load derives a content-sensitive key, replaces any older request for the view, and registers an
 * ImageAttachListener as an attach-state listener. It also installs one pre-draw listener per root view.
 * Queued work on the two single-thread executors is dropped through cancel, which unregister calls
 * before detaching a request. close sets the closed flag, unregisters every request, removes
 * listeners, shuts both executors down and empties the bitmap cache.
 */
package app.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.belbevik.launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageLoader implements AutoCloseable {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is the decodeExecutor's work queue, kept as a field. It is unbounded, so with one core
     * and one max thread, extra tasks wait in the queue instead of adding threads or being
     * rejected.
     */
    public final LinkedBlockingDeque pendingLoads = new LinkedBlockingDeque();
    public final ThreadPoolExecutor decodeExecutor;
    public final ThreadPoolExecutor fetchExecutor;
    public final LinkedHashMap<View, ImageAttachListener> requests;
    /**
     * Keyed by root view identity, so each window root gets exactly one listener however many of
     * its images load.
     */
    public final IdentityHashMap preDrawListeners;
    public final Rect visibleRect;
    public final long startTime;
    public final BitmapCache bitmapCache;
    public boolean enabled;
    public volatile boolean closed;
    public File cacheDir;

    public ImageLoader() {
        TimeUnit unit = TimeUnit.MILLISECONDS;

        decodeExecutor = new ThreadPoolExecutor(1, 1, 0L, unit, pendingLoads, new NamedThreadFactory( 0));
        fetchExecutor = new ThreadPoolExecutor(1, 1, 0L, unit, new LinkedBlockingDeque(), new NamedThreadFactory( 1));
        requests = new LinkedHashMap();
        preDrawListeners = new IdentityHashMap();
        visibleRect = new Rect();
        startTime = SystemClock.elapsedRealtime();
        bitmapCache = new BitmapCache(8388608, 0);
    }

    // crop scales to cover the box, otherwise the image is scaled to fit inside it; never upscales
    public static Bitmap decodeScaled(File file, int width, int height, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions. A missing or undecodable file leaves them
        // non-positive, and the method returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        if (outWidth > 0 && outHeight > 0) {
            // Non-positive targets become 1 so the scale ratio never drops to zero.
            width = Math.max(1, width);
            height = Math.max(1, height);
            float scale = Math.min(1.0F, crop ? Math.max((float)width / (float)options.outWidth, (float)height / (float)options.outHeight) : Math.min((float)width / (float)options.outWidth, (float)height / (float)options.outHeight));
            int nextSample = 1;

            // Doubles inSampleSize while the next power of two still keeps the decode at or above
            // the final size. The check runs before each doubling, so the largest value reached is
            // 256. Example: fitting 4000x3000 into 400x300 gives scale 0.1. The sample steps
            // through 2, 4 and 8, then stops because 1/16 < 0.1, decoding near 500x375.
            for(options.inSampleSize = 1; options.inSampleSize <= 128 && 1.0F / (float)(nextSample *= 2) >= scale; options.inSampleSize = options.inSampleSize * 2) {
            }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
            if (decoded == null) {
                return null;
            } else {
                // The final size comes from the original dimensions times scale, so the example
                // ends at exactly 400x300.
                width = Math.max(1, Math.round((float)outWidth * scale));
                height = Math.max(1, Math.round((float)outHeight * scale));
                if (decoded.getWidth() == width && decoded.getHeight() == height) {
                    return decoded;
                } else {
                    Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
                    if (scaled != decoded) {
                        // The intermediate decode is recycled only when scaling produced a
                        // separate bitmap.
                        decoded.recycle();
                    }
                    return scaled;
                }
            }
        } else {
            return null;
        }
    }

    public final void load(ImageView view, File file, int width, int height, boolean crop, boolean fadeIn, String posterUrl) {
        StringBuilder builder = new StringBuilder();
        if (file == null) {
            builder.append("");
        } else {
            // Modification time and length are part of the key, so rewriting the file at the same
            // path yields a new key and a reload.
            builder.append(file.getAbsolutePath()).append(":").append(file.lastModified()).append(":").append(file.length());
        }
        String key = builder.append('@').append(width).append('x').append(height).append(':').append(crop).append(":").append(true).toString();

        if (posterUrl != null) {
            key = key + ":" + posterUrl;
        }

        ImageAttachListener request = this.requests.get(view);
        // A key equal to the live request's means the same image is already wanted; returning
        // avoids cancelling and restarting it.
        if (request != null && key.equals(request.key)) {
            return;
        }

        if (request != null) {
            this.unregister(request);
        }

        // The tag is set before the closed check, so the view records the latest key even after
        // close.
        view.setTag(R.id.img_state, key);
        if (this.closed) {
            return;
        }

        if (this.cacheDir == null) {
            // Resolved once from the first loading view's context, then reused by every later
            // request.
            this.cacheDir = new File(view.getContext().getCacheDir(), "card-artwork-v1");
        }

        request = new ImageAttachListener(this, view, file, key, width, height, crop, fadeIn, posterUrl);
        this.requests.put(view, request);
        view.addOnAttachStateChangeListener(request);
        // A detached view stops here with its request registered and listening for attach-state
        // changes; no pre-draw listener is added yet.
        if (!view.isAttachedToWindow()) {
            return;
        }

        View rootView = view.getRootView();
        if (!this.preDrawListeners.containsKey(rootView)) {
            ImagePreDrawListener listener = new ImagePreDrawListener(this);
            rootView.getViewTreeObserver().addOnPreDrawListener(listener);
            this.preDrawListeners.put(rootView, listener);
        }

        view.postInvalidateOnAnimation();
    }

    public final void cancel(ImageAttachListener req) {

        BackgroundTask2 task = req.task;
        ThreadPoolExecutor executor = fetchExecutor;

        // remove succeeds only while the fetch task is still queued; a task already running stays
        // referenced in req.task.
        if (task != null && executor.remove(task)) {
            req.task = null;
        }

        ThumbnailLoader loader = req.loader;
        if (loader != null) {
            // The loader is flagged cancelled even if it is already running, and it is dropped
            // from the decode queue if it has not started.
            loader.cancelled = true;
            this.decodeExecutor.remove(req.loader);
            req.loader = null;
        }
    }

    /**
     * Walks the view tree recursively, unregistering and blanking every ImageView and clearing its
     * key tag.
     */
    public final void clearImages(View view) {
        if (view instanceof ImageView) {
            ImageAttachListener request = this.requests.get(view);

            if (request != null) {
                this.unregister(request);
            }

            view.setTag(R.id.img_state, null);
            ((ImageView)view).setImageDrawable(null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;

            for(int index = 0; index < group.getChildCount(); ++index) {
                this.clearImages(group.getChildAt(index));
            }
        }

    }

    @Override
    public final void close() {
        this.closed = true;
        // Iterates over a copy because unregister removes entries from requests.
        ArrayList pending = new ArrayList(this.requests.values());
        Iterator requestIterator = pending.iterator();
        while (requestIterator.hasNext()) {
            ImageAttachListener request = (ImageAttachListener) requestIterator.next();
            this.unregister(request);
        }

        Iterator listenerIterator = this.preDrawListeners.entrySet().iterator();

        while (listenerIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)listenerIterator.next();
            ViewTreeObserver observer = ((View) entry.getKey()).getViewTreeObserver();

            // Removing a listener from an observer that is no longer alive throws
            // IllegalStateException, so dead observers are skipped.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)entry.getValue());
            }
        }

        this.preDrawListeners.clear();
        // shutdownNow interrupts running work and discards queued tasks on both executors.
        this.fetchExecutor.shutdownNow();
        this.decodeExecutor.shutdownNow();
        this.bitmapCache.evictAll();
    }

    public final void unregister(ImageAttachListener req) {
        this.cancel(req);
        View view = req.view;
        view.removeOnAttachStateChangeListener(req);
        this.requests.remove(view);
        // After the view leaves requests, listener entries matching FilterPredicate2 are pruned.
        this.preDrawListeners.entrySet().removeIf(new FilterPredicate2(this, 0));
    }

}
