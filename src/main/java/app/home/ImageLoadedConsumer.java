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
    public final int expectedIndex;

    public ImageLoadedConsumer(RaceCardView view, int expectedIndex) {
        this.view = view;
        this.expectedIndex = expectedIndex;
    }

    @Override
    public final void accept(Object value) {
        ImageResult result = (ImageResult) value;
        RaceCardView target = view;
        int index = expectedIndex;
        // A result from a generation that is no longer current, or one that arrives after detach,
        // is dropped, so an older load cannot overwrite newer images.
        if (index == target.loadGeneration && target.isAttachedToWindow()) {
            target.bitmaps = result.values;
            target.heroBitmap = result.bitmap;
            target.loadFuture = null;
            target.invalidate();
        }
    }
}
