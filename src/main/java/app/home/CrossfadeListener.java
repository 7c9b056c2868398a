/*
 * Cross-fades two views as the animator's Float value runs from 0 to 1: outView fades and rises by
 * up to offset pixels, while inView fades in from offset pixels below.
 */
package app.home;

import android.animation.ValueAnimator;
import android.view.View;

public final class CrossfadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final View outView;
    public final int offset;
    public final View inView;

    public CrossfadeListener(View outView, int offset, View inView) {
        this.outView = outView;
        this.offset = offset;
        this.inView = inView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float value = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.outView.setAlpha(1.0f - value);
        // At value 0.5 with offset 40, both views sit at alpha 0.5, with outView at -20 and inView
        // at +20.
        this.outView.setTranslationY(-this.offset * value);
        this.inView.setAlpha(value);
        this.inView.setTranslationY((1.0f - value) * this.offset);
    }
}
