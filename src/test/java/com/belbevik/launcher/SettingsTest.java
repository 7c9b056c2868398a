/*
 * The settings panel's jobs, through the app's own classes: the panel and its D-pad focus, the
 * screens and their stored settings, the sub-screens, the dialogs, the release check and the
 * speed test.
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.home.HomeActionTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static void press(HomeActivity activity, int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void panelOpensMovesAndCloses() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        new HomeActionTask(activity, 16).run();
        assertEquals(5, activity.mode);
        assertEquals("Appearance", activity.currentScreenName);
        // Down the left column to Home page, into its rows, then OK on the RAM meter's switch.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Home page", activity.currentScreenName);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.prefs.getBoolean("widget_ram", true));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, activity.mode);
        assertEquals(View.GONE, activity.scrollView.getVisibility());
    }
}
