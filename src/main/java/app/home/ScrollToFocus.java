/*
 * Runs later as a posted task and first checks that nothing has changed: the activity must still
 * be in mode 5 with the same scroll offset and focus index, and the target view must still be
 * attached, or nothing happens. It then finds the target's rectangle in sectionList coordinates
 * and compares it with the scroll view's visible band. viewTags supplies an owner view that may be
 * brought into view together with the target.
 */
package app.home;

import android.graphics.Rect;
import android.view.View;

import com.belbevik.launcher.HomeActivity;

import java.util.IdentityHashMap;

/** Scrolls the settings list so a focused view is visible, if the screen state still matches. */
public final class ScrollToFocus implements Runnable {
    public final HomeActivity activity;
    public final int expectedPosition, expectedState;
    public final View targetView, focusedView;

    public ScrollToFocus(HomeActivity activity, int expectedPosition, int expectedState,
                  View targetView, View focusedView) {
        this.activity = activity;
        this.expectedPosition = expectedPosition;
        this.expectedState = expectedState;
        this.targetView = targetView;
        this.focusedView = focusedView;
    }

    @Override
    public void run() {
        IdentityHashMap<View, View> viewTags = activity.viewTags;
        if (activity.mode == 5
                && activity.settingsGeneration == expectedPosition && activity.focusIndex == expectedState
                && targetView.getParent() != null) {
            Rect rect = new Rect(); View target = targetView;
            target.getDrawingRect(rect);
            activity.sectionList.offsetDescendantRectToMyCoords(target, rect);
            int visibleTop = rect.top, visibleBottom = rect.bottom;
            int top = activity.scrollView.getScrollY();
            int height = activity.scrollView.getHeight();
            View owner = viewTags.get(target); int follower = 0;
            // follower is set only when the target has an owner that the focused view does not
            // share.
            if (owner != null && owner != viewTags.get(focusedView)) follower = 1;
            // From here on rect holds the owner's bounds, while visibleTop and visibleBottom still
            // hold the target's.
            if (follower != 0) { owner.getDrawingRect(rect); activity.sectionList.offsetDescendantRectToMyCoords(owner, rect); }
            // When the target has its own owner view, show the owner together with the
            // target if both fit; on the Appearance screen this happens even when the
            // target is already visible.
            if (follower != 0
                    && ("Appearance".equals(activity.currentScreenName)
                        || visibleTop < top || visibleBottom > top + height)
                    && visibleBottom - rect.top <= height) {
                // The span from the owner's top to the target's bottom must fit the viewport: with
                // height 600, owner top 1000 and target bottom 1500 the span is 500, so the view
                // scrolls to 1000.
                activity.scrollView.scrollTo(0, rect.top);
            } else if (visibleTop < top || visibleBottom > top + height) {
                // Otherwise the view moves only when the target is partly off screen, and the
                // target's top is aligned with the top of the viewport.
                activity.scrollView.scrollTo(0, visibleTop);
            }
        }
    }
}
