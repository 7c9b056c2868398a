/*
 * Listens for notifications and media sessions. Once connected, it registers for active-session
 * changes and follows each session's controller with a MediaSessionWatcher, and every posted or
 * removed notification triggers a fresh scan handed to UpdateNotifications.refresh. Registration
 * needs notification access; without it the attempt is retried every 30 s through retryTask.
 * sessionCallbacks holds the followed controllers, so a session isn't followed twice and
 * disconnecting can unregister every callback.
 */
package com.belbevik.launcher;

import app.home.BackgroundTask;
import app.home.MediaSessionWatcher;
import app.home.SessionsChangedListener;
import app.home.UpdateNotifications;

import android.content.ComponentName;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

/** Notification listener that follows the media sessions of video apps for the launcher and
 *  passes the active notifications on to the update check. */
public class WatchService extends NotificationListenerService {

    /** Media sessions from these apps are not followed. */
    public static final String[] ignoredPackages = {
            "com.spotify.tv.android",
            "com.google.android.youtube.tvmusic",
            "com.android.bluetooth",
            "com.google.android.katniss",
            "com.belbevik.launcher",
    };

    /**
     * Main-looper handler used for session callbacks, the change listener and the retry task.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaSessionManager sessionManager;
    /** Followed sessions and their callbacks. */
    public final HashMap<MediaController, MediaSessionWatcher> sessionCallbacks =
            new HashMap<MediaController, MediaSessionWatcher>();
    public final SessionsChangedListener sessionsListener = new SessionsChangedListener(this);
    public final BackgroundTask retryTask = new BackgroundTask(this, 10);

    /** Returns the first non-blank text of {@code keys} in {@code metadata}, trimmed, or "". */
    public static String firstNonBlankText(MediaMetadata metadata, String... keys) {
        // Null metadata or no non-blank value yields "" rather than null; keys are tried in order,
        // so the first key that has text wins.
        if (metadata == null) {
            return "";
        }
        for (String key: keys) {
            CharSequence text = metadata.getText(key);
            if (text != null && text.toString().trim().length() > 0) {
                return text.toString().trim();
            }
        }
        return "";
    }

    public final void watchMediaSessions() {
        // Any pending retry is dropped first, so a call from the retry itself or from a reconnect
        // leaves at most one scheduled.
        handler.removeCallbacks(retryTask);
        MediaSessionManager mgr = getSystemService(MediaSessionManager.class);
        ComponentName me = new ComponentName(this, WatchService.class);
        try {
            // The listener is registered before sessionManager is set, so if registration throws,
            // onListenerDisconnected skips the removal.
            mgr.addOnActiveSessionsChangedListener(sessionsListener, me, handler);
            sessionManager = mgr;
            // Follow the sessions that are already active.
            watchControllers(mgr.getActiveSessions(me));
        } catch (SecurityException e) {
            // Notification access not granted yet; try again later.
            Log.w("GlassRecent", "Media sessions not allowed yet, trying again in 30 s: "
                    + e.getMessage());
            // A SecurityException schedules another full attempt in 30 s through retryTask.
            handler.postDelayed(retryTask, 30_000);
        }
    }

    /** Starts following each new session whose app is not ignored. */
    public final void watchControllers(List<MediaController> controllers) {
        // A null list is ignored.
        if (controllers == null) {
            return;
        }
        nextController:
        for (MediaController controller : controllers) {
            String packageName = controller.getPackageName();
            for (String ignored : ignoredPackages) {
                // Ignored packages must match exactly.
                if (ignored.equals(packageName)) {
                    continue nextController;
                }
            }
            // Sessions are compared by token, because each getActiveSessions call may return new
            // controller objects for the same session.
            boolean known = false;
            for (MediaController watched : sessionCallbacks.keySet()) {
                if (watched.getSessionToken().equals(controller.getSessionToken())) {
                    known = true;
                }
            }
            if (known) {
                continue;
            }
            Log.i("GlassRecent", "Listening to " + controller.getPackageName());
            MediaSessionWatcher watcher = new MediaSessionWatcher(this, controller);
            sessionCallbacks.put(controller, watcher);
            controller.registerCallback(watcher, handler);
            // The callback is registered on the main handler, then the watcher updates once so the
            // current state is read without waiting for a change.
            watcher.update();
        }
    }

    public final void scanNotifications() {
        try {
            // Any failure reading the active notifications is logged and skipped.
            UpdateNotifications.refresh(getActiveNotifications());
        } catch (Exception e) {
            Log.w("GlassUpdates", "Couldn't read: " + e);
        }
    }

    @Override
    public final void onListenerConnected() {
        Log.i("GlassRecent", "Notification access on; watching video apps");
        watchMediaSessions();
        scanNotifications();
    }

    @Override
    public final void onListenerDisconnected() {
        handler.removeCallbacks(retryTask);
        if (sessionManager != null) {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        }
        // Iterates over a copy, because entries are removed from sessionCallbacks inside the loop;
        // each watcher's pending update task is removed along with its callback.
        for (MediaSessionWatcher watcher : sessionCallbacks.values().toArray(new MediaSessionWatcher[0])) {
            handler.removeCallbacks(watcher.updateTask);
            MediaController controller = watcher.controller;
            controller.unregisterCallback(watcher);
            sessionCallbacks.remove(controller);
        }
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        scanNotifications();
    }

    @Override
    public final void onNotificationRemoved(StatusBarNotification sbn) {
        scanNotifications();
    }
}
