/*
 * Network callback for the home screen. When a network comes up or goes away it posts
 * BackgroundTask kind 4 to the UI thread, which tells the activity that the network changed.
 */
package app.home;

import android.net.ConnectivityManager;
import android.net.Network;

import com.belbevik.launcher.HomeActivity;

public final class RefreshRunnable extends ConnectivityManager.NetworkCallback {
    public final HomeActivity activity;

    public RefreshRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        activity.runOnUiThread(new BackgroundTask(this, 4));
    }

    @Override
    public final void onLost(Network network) {
        activity.runOnUiThread(new BackgroundTask(this, 4));
    }
}
