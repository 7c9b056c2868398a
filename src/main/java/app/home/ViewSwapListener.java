/*
 * Finishes a transition between two views. When the animation ends, the outgoing view is hidden
 * and both views have their alpha and vertical offset reset, so a later animation starts from a
 * neutral state.
 */
package app.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.belbevik.launcher.HomeActivity;

public final class ViewSwapListener extends AnimatorListenerAdapter {

    public final HomeActivity activity;

    public final View fromView;

    public final View toView;

    @Override
    public void onAnimationEnd(Animator animation) {
        this.fromView.setVisibility(View.INVISIBLE);
        this.fromView.setAlpha(1.0f);
        this.fromView.setTranslationY(0f);
        this.toView.setAlpha(1.0f);
        this.toView.setTranslationY(0f);
        this.activity.applyCardWidth(this.toView);

        // Clearing the activity's animator field marks that no transition is running.
        this.activity.animator = null;
    }

    public ViewSwapListener(
        HomeActivity activity, View fromView, View toView) {
        this.activity = activity;
        this.fromView = fromView;
        this.toView = toView;
    }
}
