/*
 * Follows one media session for WatchService. Whenever the session's state or metadata changes,
 * update looks at what is playing: a title that keeps playing for DWELL_MS is saved to the recent
 * list by updateTask (BackgroundTask kind 11, which saves only if the title is still the same).
 * Pausing, stopping or a blank title drops the pending save. When the session ends, the watcher
 * unregisters itself and leaves the service's map.
 */
package app.home;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.belbevik.launcher.WatchService;

public final class MediaSessionWatcher extends MediaController.Callback {
    /** How long a title must play before it counts as watched. */
    public static final long DWELL_MS = 30_000L;

    public final WatchService service;
    public final MediaController controller;
    /** Title waiting to be saved, or "" when nothing is. */
    public String lastTitle = "";
    public final Runnable updateTask = new BackgroundTask(this, 11);

    public MediaSessionWatcher(WatchService service, MediaController controller) {
        this.service = service;
        this.controller = controller;
    }

    public final void update() {
        PlaybackState state = controller.getPlaybackState();
        boolean playing = state != null && (state.getState() == PlaybackState.STATE_PLAYING
                || state.getState() == PlaybackState.STATE_BUFFERING);
        String title = WatchService.firstNonBlankText(controller.getMetadata(),
                MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MediaMetadata.METADATA_KEY_TITLE);
        if (playing && !title.isEmpty()) {
            // The same title playing on keeps its pending save; a new one starts the wait again.
            if (!title.equals(lastTitle)) {
                lastTitle = title;
                service.handler.removeCallbacks(updateTask);
                service.handler.postDelayed(updateTask, DWELL_MS);
            }
        } else {
            lastTitle = "";
            service.handler.removeCallbacks(updateTask);
        }
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        update();
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        update();
    }

    @Override
    public final void onSessionDestroyed() {
        service.handler.removeCallbacks(updateTask);
        controller.unregisterCallback(this);
        service.sessionCallbacks.remove(controller);
    }
}
