/*
 * Callback for an image load started for a RaceCardView: it copies the loaded bitmaps into the
 * card and redraws it.
 */
package app.home;

import java.util.function.Consumer;

// Applies a loaded image result to the card, if the card is still attached and the
// result belongs to its current load generation.
public final class ImageLoadedConsumer implements Consumer {
    public final RaceCardView view;
    public final int expectedGeneration;

    public ImageLoadedConsumer(RaceCardView view, int expectedGeneration) {
        this.view = view;
        this.expectedGeneration = expectedGeneration;
    }

    @Override
    public final void accept(Object value) {
        ImageResult result = (ImageResult) value;
        RaceCardView target = view;
        int generation = expectedGeneration;
        // A result from a generation that is no longer current, or one that arrives after detach,
        // is dropped, so an older load cannot overwrite newer images.
        if (generation == target.loadGeneration && target.isAttachedToWindow()) {
            target.bitmaps = result.values;
            target.heroBitmap = result.bitmap;
            target.loadFuture = null;
            target.invalidate();
        }
    }
}
