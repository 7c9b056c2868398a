/*
 * The settings panel's jobs, through the app's own classes: the panel and its D-pad focus, the
 * screens and their stored settings, the sub-screens, the dialogs, the release check and the
 * speed test.
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.home.ArtworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each key goes DOWN then UP through the activity, and the looper is idled after each one so
     * posted focus and screen changes settle before the next key.
     */
    static void press(HomeActivity activity, int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls up to 500 times with 20 ms real sleeps, about 10 s, idling the main looper each time
     * so results posted back from background work run; the closing assert fails the test on
     * timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The labels of the open screen's rows, in the order the D-pad meets them. */
    static List<TextView> labels(View view, List<TextView> found) {
        // A pre-order walk, so labels come out in layout order from top to bottom.
        if (view.getId() == R.id.input_label) found.add((TextView) view);
        // Only ViewGroups have children to walk; other views end the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            labels(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Finds the row by exact label text and returns the status view beside it under the same
     * parent, throwing when no row matches.
     */
    static TextView status(HomeActivity activity, String label) {
        for (TextView view : labels(activity.sectionList, new ArrayList<>())) {
            if (view.getText().toString().equals(label)) {
                return ((View) view.getParent()).findViewById(R.id.input_status);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Moves up or down to the row with this label, as a user would, and presses OK on it. */
    static void choose(HomeActivity activity, String label) {
        // When the section column holds the focus, RIGHT first moves into the rows.
        if (activity.settingsSheet.active) press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        List<TextView> rows = labels(activity.sectionList, new ArrayList<>());
        int target = 0;
        while (target < rows.size() && !rows.get(target).getText().toString().equals(label)) target++;
        assertTrue("no row " + label + " on " + activity.currentScreenName, target < rows.size());
        // Presses up or down until focusIndex reaches the target, at most 40 presses, so a row
        // focus cannot reach ends the loop and the final assertions fail instead.
        for (int i = 0; i < 40 && activity.focusIndex != target; i++) {
            press(activity, activity.focusIndex < target ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void panelOpensMovesAndCloses() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(5, activity.mode);
        assertEquals("Appearance", activity.currentScreenName);
        // Down the left column to Home page, into its rows, then OK on the greeting's switch.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Home page", activity.currentScreenName);
        assertTrue(activity.dateView.getText().toString().startsWith("Good "));
        // RIGHT moves from the section column into the rows, and OK toggles the greeting switch,
        // which stores header_greeting as false and drops the greeting from the header.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.prefs.getBoolean("header_greeting", true));
        assertFalse(activity.dateView.getText().toString().startsWith("Good "));
        // BACK closes the panel: mode returns to 1 and the scroll view is hidden.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, activity.mode);
        assertEquals(View.GONE, activity.scrollView.getVisibility());
    }

    @Test
    public void subScreensGoBackToTheirSection() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.showSettings(8);
        choose(activity, "About");
        choose(activity, "Included components");
        // The sub-screen's second row comes from the release file bundled with the app.
        assertEquals("Included in Sweep TV", activity.currentScreenName);
        // The rows come from the bundled sweep-release.json of this version.
        assertEquals("Android platform", labels(activity.sectionList, new ArrayList<>()).get(1).getText().toString());
        // BACK from a sub-screen returns to its section with focus restored on the row that opened
        // it.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("System", activity.currentScreenName);
        assertEquals("About", labels(activity.sectionList, new ArrayList<>()).get(activity.focusIndex).getText());
        choose(activity, "About");
        choose(activity, "Launcher licence");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The licence opens as a plain dialog with no settings rows; its first child holds the
        // licence text.
        assertTrue(labels(dialog.getWindow().getDecorView(), new ArrayList<>()).isEmpty());
        assertTrue(((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString()
                .startsWith("MIT License"));
    }

    @Test
    public void emptyTmdbKeyRemovesIt() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.prefs.edit().putString("catalog_engine", "tmdb").apply();
        ArtworkHelper.writeKeyFile(activity, "tmdb_key.txt", "abc123");
        activity.showSettings(4);
        choose(activity, "Recommendation engine");
        // A stored key file shows as Saved before the dialog is opened.
        assertEquals("Saved", status(activity, "TMDB key").getText().toString());
        choose(activity, "TMDB key");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ArtworkHelper.readKeyFile(activity, "tmdb_key.txt"));
        assertEquals("Not set", status(activity, "TMDB key").getText().toString());
    }

    @Test
    public void contentLanguagesAreStored() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.showSettings(4);
        choose(activity, "Content languages");
        // All languages, then English beside it in the grid.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("en", activity.catalog.prefs.getString("languages", null));
        // LEFT back to All languages and OK replaces the stored en.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("", activity.catalog.prefs.getString("languages", null));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("All languages", status(activity, "Content languages").getText().toString());
    }

    @Test
    public void releaseCheckAndSpeedTestAnswerOnTheSystemScreen() throws Exception {
        // Started before the activity so the release check and speed test reach it, and stopped in
        // finally so a failing assert does not leave it running.
        WebStandIn.start(new File("src/test/resources/settings/web"));
        try {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            activity.showSettings(8);
            choose(activity, "Updates");
            // The draft is skipped; the newest published release is newer than this build.
            waitFor(() -> "Update available · 1.0.1-sweep.2".equals(status(activity, "Updates").getText().toString()));
            choose(activity, "Internet speed");
            // The speed test finishes on a background thread, so this polls until the row shows a
            // download rate.
            waitFor(() -> status(activity, "Internet speed").getText().toString().endsWith(" Mbps ↓"));
        } finally {
            WebStandIn.stop();
        }
    }

    @Test
    public void screenSaverChoiceIsWrittenOrExplained() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With the permission granted, choosing the row writes the launcher's dream into
        // screensaver_components and the row reads Current.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        activity.showSettings(6);
        choose(activity, "Sweep TV");
        assertEquals("com.belbevik.launcher/com.belbevik.launcher.SweepDream", Settings.Secure.getString(activity.getContentResolver(),
                "screensaver_components"));
        assertEquals("Current", status(activity, "Sweep TV").getText().toString());
        // Without the permission and with no screen saver settings, a dialog says where to look
        // and opens the TV's settings.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings"));
        // Another screen saver is set so the launcher's row is no longer current when chosen
        // again.
        Settings.Secure.putString(activity.getContentResolver(), "screensaver_components", "a.b/.C");
        shadowOf(activity.getApplication()).denyPermissions("android.permission.WRITE_SECURE_SETTINGS");
        choose(activity, "Sweep TV");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Choose a screen saver", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.tv.settings.MainSettings",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void marketPricesMoveByGridAndHoldSwitchesCurrency() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.showSettings(1);
        choose(activity, "Market prices");
        // RIGHT enters the tile grid and DOWN moves one row of the grid, landing on the silver
        // tile.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
        List<TextView> tiles = labels(activity.sectionList, new ArrayList<>());
        assertEquals("Silver · XAG", tiles.get(activity.focusIndex).getText().toString());
        // OK on the tile turns its price on.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.prefs.getBoolean("market_xag", false));
        // Holding OK switches the unit and leaves the price on.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertEquals("INR", activity.prefs.getString("market_xag_currency", null));
        assertEquals("INR", status(activity, "Silver · XAG").getText().toString());
        assertTrue(activity.prefs.getBoolean("market_xag", false));
        // Down from the last Metals column lands on the Mag 7 line below it.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Microsoft · MSFT", labels(activity.sectionList, new ArrayList<>()).get(activity.focusIndex).getText());
    }

    @Test
    public void dockSettingsShapeTheDock() throws Exception {
        Device.setUp(new File("src/test/resources/settings"));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.showSettings(2);
        // The first RIGHT moves into the rows and the second steps Dock size up to 6, which
        // updates the stored size, both status texts and the visible dock count.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(6, activity.prefs.getInt("dock_size", 0));
        assertEquals("6 apps", status(activity, "Dock size").getText().toString());
        assertEquals(6, activity.dockVisibleCount);
        assertEquals("6 in Dock", status(activity, "Edit Dock apps").getText().toString());
        // Past the largest size the stepper wraps to the smallest.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two more steps past the largest size wrap back to the first entry of COLUMN_COUNTS.
        assertEquals(HomeActivity.COLUMN_COUNTS[0], activity.dockVisibleCount);
        // After DOWN and LEFT the Icon shape row reads Round, and the corner radius becomes 28 dp.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Round", status(activity, "Icon shape").getText().toString());
        assertEquals(activity.dp(28), activity.cornerRadius(), 0f);
    }
}
