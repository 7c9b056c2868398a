/*
 * Does nothing for code 0; any other code runs the current UpdateNotifications listener if one is
 * set.
 */
package app.home;

public final class PostedTask implements Runnable {
    public final int kind;

    public PostedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    return;
                }
            default:
                {
                    // Read once into a local, so the null check and the call use the same listener
                    // even if the static field changes in between.
                    Runnable listener = UpdateNotifications.listener;
                    if (listener != null) {
                        listener.run();
                    }
                    return;
                }
        }
    }
}
