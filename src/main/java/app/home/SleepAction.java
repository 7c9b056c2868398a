/*
 * Dispatches one service action chosen by an integer code, presumably posted so it runs later.
 * Codes 0 to 4 each call into SleepService, and any other value removes the overlay. The instance
 * keeps only the code and the service, so the same kind of object carries every action.
 */
package app.home;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import com.belbevik.launcher.SleepService;

public final class SleepAction implements Runnable {
    public final int action;
    public final SleepService service;

    public SleepAction(SleepService s, int action) {
            this.action = action;
            this.service = s;
        }

    @Override
    public final void run() {
        SleepService s;
        s = service;
        switch (action) {
            case 0:
                s.updateServiceFlags();
                return;
            case 1:
                // homeConsumed is set before the notifications shade is opened.
                s.homeConsumed = true;
                s.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                return;
            case 2:
                // Forget any half-finished double tap.
                TapTracker t = s.doubleTapTracker;
                // -1 and false clear every stage of the double-tap tracker, so a tap after this
                // starts fresh.
                t.downTime = -1;
                t.upTime = -1;
                t.pending = false;
                // Nothing is opened while another home is active.
                if (!s.isOtherHomeActive()) {
                    s.openSweepTv();
                }
                return;
            case 3:
                s.updateSleepCountdown();
                return;
            case 4:
                AccessibilityNodeInfo root;
                root = s.getRootInActiveWindow();
                // Acts only when the active window's package is one of builtinHomePackages. A null
                // root or package name skips the call.
                if (root != null && root.getPackageName() != null
                    && s.builtinHomePackages.contains(root.getPackageName().toString() )) {
                    s.maybeOpenSweepTv();
                }
                return;
            default:
                s.removeOverlay();
                return;
        }
    }
}
