/*
 * Ties an image view's loading to its window attachment. Attaching makes sure the owner's shared
 * pre-draw listener exists for the view's root and schedules a redraw. Detaching cancels the
 * request and clears the image. The owner's preDrawListeners map is shared by every listener of
 * that owner.
 */
package app.home;

import android.view.View;
import android.widget.ImageView;

import java.io.File;

/** Tracks one image view's load request while it is attached to a window. */
public final class ImageAttachListener implements View.OnAttachStateChangeListener {
    public final ImageLoader owner;
    public final String posterUrl;

    public final ImageView view;
    public final File file;
    public final String key;
    public final int width;
    public final int height;
    public final boolean crop;
    public final boolean circle;

    /**
     * Per-request mutable state; loaded and attached are both reset to false on detach.
     */
    public boolean loaded;
    public boolean attached;
    public BackgroundTask2 task;
    public ThumbnailLoader loader;
    public long startTime;

    public ImageAttachListener(ImageLoader owner, ImageView view, File file, String key,
                           int width, int height, boolean crop, boolean circle, String posterUrl) {
        this.owner = owner;
        this.posterUrl = posterUrl;
        this.view = view;
        this.file = file;
        this.key = key;
        this.width = width;
        this.height = height;
        this.crop = crop;
        this.circle = circle;
    }

    @Override
    public final void onViewAttachedToWindow(View attachedView) {
        // One shared pre-draw listener per root view.
        View root = attachedView.getRootView();
        // The map is keyed by root view, so many images under one root register a single pre-draw
        // listener.
        if (!owner.preDrawListeners.containsKey(root)) {
            ImagePreDrawListener preDraw = new ImagePreDrawListener(owner);
            root.getViewTreeObserver().addOnPreDrawListener(preDraw);
            owner.preDrawListeners.put(root, preDraw);
        }
        // Requests a redraw on the next animation frame so that a pre-draw pass follows and the
        // listener gets to run.
        attachedView.postInvalidateOnAnimation();
    }

    @Override
    public final void onViewDetachedFromWindow(View detachedView) {
        attached = false;
        // Detaching drops the load: the owner cancels this request, the drawable is cleared and
        // loaded goes back to false.
        owner.cancel(this);
        this.view.setImageDrawable(null);
        loaded = false;
        // Shared pre-draw entries are pruned with FilterPredicate2 on every detach.
        owner.preDrawListeners.entrySet().removeIf(new FilterPredicate2(owner, 0));
    }
}
