/*
 * Stores a sleep deadline in the home preferences and schedules two broadcasts to Sleep$Alarm
 * around it: a warning a minute ahead and the sleep alarm just after. getRemainingMinutes reads
 * the same sleep_at value back, so both methods must keep the preference name and key in step.
 */
package app.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.belbevik.launcher.Sleep$Alarm;
import com.belbevik.launcher.SleepService;

public abstract class SleepTimer {
    /** Sleep timer presets. */
    public static final int[] minuteOptions = { 30, 60, 90 };

    /**
     * True from API 28; scheduleSleep checks exact-alarm permission separately, from API 31.
     */
    public static final boolean canScheduleExactAlarms = Build.VERSION.SDK_INT >= 28;

    /** Whole minutes left until the stored sleep deadline, or 0 if none is pending. */
    public static int getRemainingMinutes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
        long deadline = prefs.getLong("sleep_at", 0);
        long remaining = deadline - System.currentTimeMillis();
        // Rounds up, so 61 seconds left reports 2 minutes; a past deadline gives 0 even though the
        // key stays stored.
        return remaining > 0 ? (int) Math.ceil(remaining / 60000.0) : 0;
    }

    /**
     * Cancels any pending sleep alarms; for a positive minute count, stores the deadline and schedules
     * a warning one minute before it and the sleep alarm five seconds after it. Falls back to
     * inexact alarms when exact ones are not allowed.
     */
    public static void scheduleSleep(Context context, int minutes) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent dimIntent = new Intent(context, Sleep$Alarm.class);
        Intent warnIntent = new Intent("com.belbevik.launcher.SLEEP_WARN")
                .setClass(context, Sleep$Alarm.class);
        // The request codes 0 and 1 and these intents must match the ones used when the alarms
        // were set, or cancel won't find them.
        PendingIntent dim = PendingIntent.getBroadcast(context, 0, dimIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent warn = PendingIntent.getBroadcast(context, 1, warnIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarms != null) {
            alarms.cancel(dim);
            alarms.cancel(warn);
        }
        SleepService service = SleepService.instance;
        // A running service is told through its handler on every call, including cancel-only calls
        // with zero minutes.
        if (service != null) service.handler.post(new SleepAction(service, 5));
        if (minutes <= 0) {
            context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().remove("sleep_at").apply();
            return;
        }
        // The long literal keeps minutes * 60,000 from overflowing int.
        long at = System.currentTimeMillis() + minutes * 60_000L;
        context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putLong("sleep_at", at).apply();
        if (alarms == null) return;

        // With minutes = 1, warnAt is about now, so the warning fires at once.
        long warnAt = at - 60_000L;
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms())
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, warnAt, warn);
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, warnAt, warn);
        long atWithGuard = at + 5_000L;
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms())
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atWithGuard, dim);
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atWithGuard, dim);
    }
}
