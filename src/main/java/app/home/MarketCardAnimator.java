/*
 * Update listener that drives a MarketCard's slide transition from a running ValueAnimator.
 */
package app.home;

import android.animation.ValueAnimator;

import com.belbevik.launcher.MarketCard;

/**
 * Advances the card's slide progress from the animation value, drops the
 * outgoing content once it is done and repaints the card.
 */
public final class MarketCardAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final MarketCard marketCard;

    public MarketCardAnimator(MarketCard marketCard) {
        super();
        this.marketCard = marketCard;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        MarketCard card = marketCard;
        // The animated value is unboxed as a Float, so the animator must produce floats; any other
        // type fails with ClassCastException.
        card.slideProgress = (Float) animator.getAnimatedValue();
        // Testing >= rather than == releases the outgoing card whenever the value reaches or
        // passes 1.
        if (card.slideProgress >= 1.0f) {
            card.outgoingCard = null;
        }
        card.invalidate();

    }
}
