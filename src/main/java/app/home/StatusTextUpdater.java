/*
 * Sets the status line under a phone-page QR code on the UI thread. Kind 0: a TMDB key arrived
 * and is being checked; kind 2: a picture arrived and is being saved; any other kind: the page
 * ran out of time or connections, so the code no longer works.
 */
package app.home;

import android.widget.TextView;

public final class StatusTextUpdater implements Runnable {
    public final TextView statusView;
    public final int kind;

    public StatusTextUpdater(TextView statusView, int kind) {
        this.statusView = statusView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                statusView.setText("Key received. Checking it with TMDB\u2026");
                break;
            case 2:
                statusView.setText("Picture received. Putting it on your TV\u2026");
                break;
            default:
                statusView.setText("This code has expired. Close this and open it again for a new one.");
                break;
        }
    }
}
