/*
 * Pairs a handler with a repeating task bound to this object and remembers the volume key being
 * held. reset clears the key and cancels any pending posts of that task.
 */
package app.home;

import android.os.Handler;

public final class ResetDebouncer {
    public final Handler handler;
    public final DockSettingListener listener;
    public final RepeatingTask resetTask = new RepeatingTask(this, 1);
    public long lastPostTime;
    public int heldKey;

    public ResetDebouncer(Handler handler, DockSettingListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public final void reset() {
        heldKey = 0;
        // Removes only posts still pending; a run already in progress is not interrupted.
        handler.removeCallbacks(resetTask);
    }
}
