/*
 * Calls RecommendationHelper.repairAccessibilityServices on every broadcast it receives, without
 * checking the intent's action or extras.
 */
package com.belbevik.launcher;

import app.home.RecommendationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceRepair$Starter extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        RecommendationHelper.repairAccessibilityServices(context);
    }
}
