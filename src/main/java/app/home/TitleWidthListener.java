/*
 * A layout listener that reads the activity's rootView and bigWeather fields directly and keeps
 * the activity referenced while it is attached.
 */
package app.home;

import android.view.View;

import com.belbevik.launcher.HomeActivity;

/** Limits the weather text to the root width left beside the laid-out view,
    minus a 96dp margin. */
public final class TitleWidthListener implements View.OnLayoutChangeListener {
    public final HomeActivity activity;
    public TitleWidthListener(HomeActivity activity) { this.activity = activity; }

    @Override public void onLayoutChange(View clock, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Clamped at zero: if dp(96) returns 192, a 1000px root and a 700px view give 108px, while
        // a 900px view gives 0 instead of a negative width.
        activity.bigWeather.setMaxWidth(Math.max(0, activity.rootView.getWidth() - clock.getWidth()
                - activity.dp(96.0f)));
    }
}
