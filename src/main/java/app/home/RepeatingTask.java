/*
 * Self-reposting Runnable with two modes: mode 0 repaints a RaceCardView once a second, and any
 * other mode drives a ResetDebouncer's callback every 100 ms.
 */
package app.home;

import android.os.SystemClock;
import android.view.KeyEvent;

public final class RepeatingTask implements Runnable {
    public final int mode;
    public final Object target;

    public RepeatingTask(Object object, int mode) {
        super();
        this.mode = mode;
        this.target = object;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RaceCardView raceCardView = (RaceCardView) target;
                // The loop ends once the card loses focus, detaches or has no positive countdown;
                // only a new post starts it again.
                if (!raceCardView.focused || !raceCardView.isAttachedToWindow() || raceCardView.data.countdown <= 0L)
                    break;
                // Off-screen cards skip the repaint but keep rescheduling.
                if (raceCardView.isShown() && raceCardView.getGlobalVisibleRect(raceCardView.tmpRect)) {
                    raceCardView.invalidate();
                }
                raceCardView.postDelayed(this, 1000L);
                break;

            default:

            // With no key held the loop stops without calling reset.
            if (((ResetDebouncer) target).heldKey == 0) return;
            // stop repeating after 15 seconds
            if (SystemClock.uptimeMillis() - ((ResetDebouncer) target).lastPostTime >= 15000L) {
                ((ResetDebouncer) target).reset();
                return;
            }
            ((ResetDebouncer) target).listener.accept(((ResetDebouncer) target).heldKey == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
            ((ResetDebouncer) target).handler.postDelayed(this, 100L);
        }
    }
}
