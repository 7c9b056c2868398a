/*
 * Calls PreviewCoverLoader.invalidate on every reported content change and ignores the selfChange
 * flag.
 */
package app.home;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
    @Override
    public final void onChange(boolean selfChange) {
        PreviewCoverLoader.invalidate();
    }

    public SettingsObserver(Handler handler) {
        super(handler);
    }
}
