/*
 * Holds the key, device and scan code and the timestamps of the press being tracked. isShortTap
 * accepts only a key-up (action 1) that was not cancelled and was held for 0 to 599 ms.
 */
package app.home;

import android.view.KeyEvent;

public final class TapTracker {
    public int keyCode;
    public long downTime;
    public int deviceId;
    public boolean pending;
    public int scanCode;
    public long upTime;

    public static boolean isShortTap(KeyEvent keyEvent) {
        long heldTime = keyEvent.getEventTime() - keyEvent.getDownTime();
        return keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled() && heldTime >= 0 && heldTime < 600;
    }
}
