/*
 * Tells WatchService when the set of active media sessions changes, so it starts following the
 * new ones.
 */
package app.home;

import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import com.belbevik.launcher.WatchService;

import java.util.List;

public final class SessionsChangedListener
        implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final WatchService service;

    public SessionsChangedListener(WatchService service) {
        this.service = service;
    }

    @Override
    public final void onActiveSessionsChanged(List<MediaController> controllers) {
        service.watchControllers(controllers);
    }
}
