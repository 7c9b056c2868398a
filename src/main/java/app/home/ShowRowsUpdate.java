/*
 * Main-thread task that applies a fetched row to the home activity, unless its loader has been
 * shut down. It reopens the loader, records the update time and then asks the activity to refresh.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

public final class ShowRowsUpdate implements Runnable {
    public final PlaylistLoader host;
    public final long scheduledAt;
    public final long offset;
    public final ResultsApplier activityRef;
    public final Section row;

    public ShowRowsUpdate(PlaylistLoader host, long scheduledAt, long offset, ResultsApplier activityRef, Section row) {
        this.host = host;
        this.scheduledAt = scheduledAt;
        this.offset = offset;
        this.activityRef = activityRef;
        this.row = row;
    }

    @Override
    public void run() {
        // close is cleared even when the loader is shut down, because this happens before the
        // shutdown check.
        host.close = false;
        if (host.shutdown) return;
        // The recorded update time is the scheduled time plus the offset.
        host.lastUpdated = scheduledAt + offset;
        HomeActivity activity = activityRef.activity;
        activity.activeFragment = row;
        activity.hasPendingRefresh(activity.channelRows);
    }
}
