/*
 * Routes each broadcast to its target by kind. Kind 0 refreshes a HomeActivity's clock, date,
 * status bar and insights and then reschedules. Kind 1 handles package changes by reloading apps
 * and resetting channel sync. Any other kind drives a SleepService on screen events.
 */
package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

public final class ActionReceiver extends BroadcastReceiver {
    public final int kind;
    public final ContextWrapper target;

    public ActionReceiver(ContextWrapper wrapper, int kind) {
        super();
        this.kind = kind;
        this.target = wrapper;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                HomeActivity activity = (HomeActivity) target;
                activity.updateClock();
                activity.updateDate();
                activity.updateStatusBar();
                if (activity.getLayoutMode() == 4) {
                    activity.refreshLayoutContent();
                }
                // Insights reload when the formula_one widget is present or the insights
                // preference is on (default true). They also reload when insightsDay differs from
                // today's day number, so a new day always forces a reload.
                if (activity.hasWidget("formula_one") || activity.prefs.getBoolean("insights", true)
                        || activity.insightsDay != RecommendationHelper.toLocalDate(System.currentTimeMillis()).toEpochDay()) {
                    activity.loadInsights(activity.cardsView);
                }
                activity.scheduleRefresh();
                return;
            }
            case 1: {
                HomeActivity activity = (HomeActivity) target;
                // While the activity is not resumed, the reload is deferred by marking appsStale
                // instead of rebuilding now.
                if (activity.resumed) {
                    activity.reloadApps();
                } else {
                    activity.appsStale = true;
                }
                // A real install or removal (not an update) invalidates the channel sync state
                if (("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())
                        || "android.intent.action.PACKAGE_REMOVED".equals(intent.getAction()))
                        && !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                    ProgressTracker sync = activity.catalog;
                    // Incrementing generation and removing the ok_at and try_at entries resets the
                    // sync state. A fresh sync starts only when channels are enabled.
                    sync.refreshGeneration++;
                    sync.prefs.edit().remove("ok_at").remove("try_at").apply();
                    if (activity.channelsEnabled) {
                        activity.catalog.scheduleRefresh(new ResultsApplier(activity));
                    }
                }
                return;
            }
            default: {
                SleepService service = (SleepService) target;
                // Screen-off stops a running volume repeat before the service handles it. Any other
                // action schedules a SleepTask 800 ms later, carrying the elapsedRealtime read when
                // the broadcast arrived.
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    service.volumeRepeatFilter.reset();
                    service.onScreenOff();
                } else {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    service.handler.postDelayed(new SleepTask(this, elapsedRealtime, 1), 800L);
                }
                return;
            }
        }
    }
}
