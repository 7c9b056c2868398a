/*
 * Before each frame, walks every request of an ImageLoader and uses on-screen visibility to
 * decide whether to start its fetch, cancel it and clear the view, or show a cached bitmap or
 * queue a ThumbnailLoader to decode it. Later passes rely on the attached, loaded, task and loader
 * fields set here.
 */
package app.home;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public final class ImagePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ImageLoader loader;

    public ImagePreDrawListener(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public final boolean onPreDraw() {
        final ImageLoader l = this.loader;
        if (l.closed) return true;
        for (final ImageAttachListener req : l.requests.values()) {
            final ImageView v = req.view;
            // getGlobalVisibleRect writes into one scratch rect that all requests share. Alpha at
            // or below 0.01 counts as hidden.
            final boolean w = v.isAttachedToWindow() && v.getWindowVisibility() == View.VISIBLE && v.getAlpha() > 0.01f && v.getGlobalVisibleRect(l.visibleRect);
            req.attached = w;
            // A fetch starts only while task is null, so once per request, and not before
            // startTime.
            if (w && req.posterUrl != null && req.task == null && SystemClock.elapsedRealtime() >= req.startTime) {
                req.task = new BackgroundTask2(l, v, req, 0);
                l.fetchExecutor.execute(req.task);
            }
            if (!w) {
                l.cancel(req);
                // Clearing loaded lets the file branch load the image again when the view becomes
                // visible.
                if (req.loaded) {
                    v.setImageDrawable(null);
                    req.loaded = false;
                }
                continue;
            }
            if (req.file != null && !req.loaded && req.loader == null) {
                final Bitmap b = l.bitmapCache.get(req.key);
                if (b != null) {
                    v.setImageBitmap(b);
                    req.loaded = true;
                    continue;
                }
                final ThumbnailLoader t = new ThumbnailLoader(l, req);
                req.loader = t;
                // Circle requests go to the front of pendingLoads once the decode pool has
                // threads.
                if (req.circle && l.decodeExecutor.getPoolSize() > 0) {
                    l.pendingLoads.offerFirst(t);
                } else {
                    l.decodeExecutor.execute(t);
                }
            }
        }
        return true;
    }
}
