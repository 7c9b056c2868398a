/*
 * Layout listener that, once the anchor view is laid out, moves the activity's highlight onto it,
 * but only if the activity's state still matches the moment the listener was registered.
 */
package app.home;

import android.view.View;

import com.belbevik.launcher.HomeActivity;

// One-shot layout listener: moves the highlight onto the anchor view if it is still
// the current one for the captured index.
public final class LayoutChangeHandler implements View.OnLayoutChangeListener {
    public final HomeActivity host;
    public final int capturedIndex;

    public LayoutChangeHandler(HomeActivity host, int capturedIndex) {
        this.host = host;
        this.capturedIndex = capturedIndex;
    }

    @Override
    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // Removed first so it fires only once, even when the checks below fail.
        view.removeOnLayoutChangeListener(this);
        HomeActivity activity = this.host;
        // Any change of mode, anchor flag, scroll offset or anchor view since registration makes
        // this layout stale, so nothing moves.
        if (activity.mode == 5 && activity.centerAnchor && activity.settingsGeneration == capturedIndex && activity.anchorView == view) {
            activity.moveHighlight(view, 1.0f, activity.cornerRadius(), true);
        }
    }
}
