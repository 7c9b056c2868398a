/*
 * Turns a direction step from a settings row into a change of one dock preference, or into a
 * volume change. Actions 0 to 3 cast the context to HomeActivity, any other value casts it to
 * SleepService. Each preference branch saves its new value with apply and then calls the activity
 * method that redraws the affected part of the dock.
 */
package app.home;

import android.content.ContextWrapper;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

import java.util.function.IntConsumer;

public final class DockSettingListener implements IntConsumer {

    public final int action;
    public final ContextWrapper context;

    public DockSettingListener(ContextWrapper wrapper, int action) {
        this.action = action;
        this.context = wrapper;
    }

    @Override
    public void accept(int direction) {
        switch (action) {
        case 0: { // dock size
            HomeActivity activity = (HomeActivity) context;
            int i = activity.dockSize(), choices = 4;
            // Dock size is stored as a column count, so it becomes an index by subtracting
            // COLUMN_COUNTS[0], is stepped over four choices, and is mapped back through
            // COLUMN_COUNTS before saving.
            int current = i - HomeActivity.COLUMN_COUNTS[0];
            int next = HomeActivity.stepChoice(current, choices, direction);
            activity.prefs.edit().putInt("dock_size", HomeActivity.COLUMN_COUNTS[next]).apply();
            activity.applyDockSize();
            break;
        }
        case 1: { // dock icon shape
            HomeActivity activity = (HomeActivity) context;
            int i = activity.dockIconShape(), choices = 3;
            activity.prefs.edit().putInt("dock_icon_shape", HomeActivity.stepChoice(i, choices, direction)).apply();
            activity.rebuildDock(false);
            activity.refreshDockIcons();
            break;
        }
        case 2: { // dock background
            HomeActivity activity = (HomeActivity) context;
            int i = activity.dockBackground(), choices = 7;
            activity.prefs.edit().putInt("dock_background", HomeActivity.stepChoice(i, choices, direction)).apply();
            activity.applyDockBackground();
            break;
        }
        case 3: { // dock grayscale
            HomeActivity activity = (HomeActivity) context;
            // The stored flag is read with a default of false and inverted, then the focus ring is
            // re-applied to every dock view so it reflects the new value.
            activity.prefs.edit().putBoolean("dock_grayscale", !activity.prefs.getBoolean("dock_grayscale", false)).apply();
            for (View view : activity.dockViews) activity.applyFocusRing(view);
            break;
        }
        default: { // volume
            SleepService service = (SleepService) context;
            AudioManager audio = service.getSystemService(AudioManager.class);
            // A null AudioManager skips the change; a RuntimeException from adjustVolume is logged
            // with only its class name.
            if (audio != null) try {
                audio.adjustVolume(direction, AudioManager.FLAG_SHOW_UI);
            } catch (RuntimeException ex) {
                Log.w("GlassSleep", "Volume adjustment unavailable: "
                        + ex.getClass().getSimpleName());
            }
            break;
        }
        }
    }
}
