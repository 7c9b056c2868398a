/*
 * Holds mutable counters and timestamps for tracking key presses. isShortTap accepts only a key-up
 * (action 1) that was not cancelled and was held for 0 to 599 ms.
 */
package app.home;

import android.view.KeyEvent;

public final class TapTracker {
    public int clicks;
    public long downTime;
    public int holds;
    public boolean pending;
    public int repeats;
    public long upTime;

    public static boolean isShortTap(KeyEvent keyEvent) {
        long eventTime = keyEvent.getEventTime() - keyEvent.getDownTime();
        return keyEvent.getAction() == 1 && !keyEvent.isCanceled() && eventTime >= 0 && eventTime < 600;
    }
}
