/*
 * Hands the result of a background load to the UI, chosen by kind. Kind 1 gives freshly fetched
 * cricket matches to the activity behind a ResultsApplier: they replace the held match list and the
 * home content is refreshed. Any other kind (BackgroundTask2 posts 14) shows a decoded thumbnail
 * in its ImageView.
 */
package app.home;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public UiTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                HomeActivity activity = ((ResultsApplier) target).activity;
                if (activity.isDestroyed()) {
                    return;
                }
                // Unlike the cached load (HomeUpdateTask2 kind 0), a fresh result always replaces
                // the list the activity holds.
                activity.cricketMatches = (ArrayList) payload;
                activity.hasPendingRefresh(activity.channelRows);
                activity.refreshHomeContent();
                return;
            }
            default:
                ((ImageView) target).setImageBitmap((Bitmap) payload);
                return;
        }
    }
}
