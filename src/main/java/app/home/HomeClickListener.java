/*
 * Click handler for a home button: a nonzero kind opens the accessibility settings, and
 * only zero opens the recent-apps screen.
 */
package app.home;

import android.view.View;

import com.belbevik.launcher.HomeActivity;

public final class HomeClickListener implements View.OnClickListener {
    public final int kind;

    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View button) {
        if (this.kind != 0) {
            activity.openAccessibilitySettings();
            return;
        }
        activity.openRecentApps();

    }
}
