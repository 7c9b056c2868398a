/*
 * Handles the sleep timer's alarms using the time stored under sleep_at in the home preferences,
 * and ignores them when no sleep is scheduled.
 */
package com.belbevik.launcher;

import app.home.SleepTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Sleep$Alarm extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        long sleepAt = context.getSharedPreferences("home", 0).getLong("sleep_at", 0);
        if (sleepAt <= 0) return;
        long now = System.currentTimeMillis();
        if ("com.belbevik.launcher.SLEEP_WARN".equals(intent.getAction())) {
            // A warning counts only if it arrives within two minutes of one minute before sleep,
            // and it reaches only a running SleepService.
            long diff = Math.abs(now - (sleepAt - 60000));
            if (diff < 120000) {
                SleepService sleepService = SleepService.instance;
                if (sleepService != null)
                    sleepService.handler.post(new SleepTask(sleepService, sleepAt, 0));
            }
        } else {
            // Any other action clears the schedule first, then locks the screen only if the alarm
            // fires within two minutes of the planned time, so a late alarm is dropped.
            context.getSharedPreferences("home", 0).edit().remove("sleep_at").apply();
            if (Math.abs(now - sleepAt) < 120000)
                SleepService.lockScreen();
        }
    }
}
