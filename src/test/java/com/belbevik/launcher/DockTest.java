/*
 * The dock's jobs through the running home screen: installed TV apps as banner tiles with the focus
 * ring and backdrop colour following the D-pad, OK launching (and a failed launch's message), the
 * long-OK app menu and the saved dock, Edit Dock and the All apps drawer, the OPEN extra's inputs and
 * recent apps, and package changes. The device (apps, an HDMI input) is src/test/resources/dock.
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.home.HomeMenuTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every test builds a HomeActivity over the dock device directory, drives it with synthetic key
 * events, and checks the dock's tile tags, saved preferences, started intents and toasts; the
 * controller field lets a test tear down the first screen before building a second one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockTest {
    /**
     * Set by start; longOkMenuUnpinsPinsAndHidesAndTheDockIsSaved pauses, stops and destroys it so
     * a fresh screen can prove the dock was saved.
     */
    private ActivityController<HomeActivity> controller;

    /** Installs a TV app with a red banner while the screen runs. */
    static void install(String pkg, String label) {
        // Registers both a package and its Main activity with a MAIN, LEANBACK_LAUNCHER and
        // DEFAULT filter, so the app resolves as a TV launcher entry; the running screen only
        // notices it once a package broadcast is sent, as anInstalledAppJoinsTheDock does.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.flags = ApplicationInfo.FLAG_INSTALLED;
        app.enabled = true;
        // This id must equal the one passed to addDrawableResolution below, which is how the
        // package manager hands back the 320×180 red bitmap as this app's banner.
        app.banner = 0x7e010001;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.exported = activity.enabled = true;
        activity.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        Bitmap banner = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        banner.eraseColor(0xFFD32F2F);
        pm.addDrawableResolution(pkg, 0x7e010001, new BitmapDrawable(banner));
    }

    /**
     * Device.setUp runs before the activity is built so its first load sees the directory's apps
     * and HDMI input; setup() takes it through create, start and resume before settling.
     */
    HomeActivity start(Intent intent) throws Exception {
        Device.setUp(new File("src/test/resources/dock"));
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return settle(controller.get());
    }

    /** Lets the banner and colour work finish and the screen lay out. */
    static HomeActivity settle(HomeActivity a) throws Exception {
        // Each of three rounds submits an empty task to ioExecutor and waits for it, then advances
        // the main looper 400 ms so posted results run; repeating lets work queued by one round's
        // results finish in the next.
        for (int i = 0; i < 3; i++) {
            a.ioExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        }
        return a;
    }

    /**
     * A down and an up with the same timestamps make one complete press, and settling afterwards
     * means the caller sees its effects.
     */
    static void key(HomeActivity a, int code) throws Exception {
        long now = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        settle(a);
    }

    static void longOk(HomeActivity a) throws Exception {
        long now = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // A second DOWN with repeat count 1 and FLAG_LONG_PRESS, 500 ms after the first, is how a
        // held key arrives, so long-press handling fires; the UP at 900 ms ends the press.
        a.dispatchKeyEvent(new KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1,
                0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(new KeyEvent(now, now + 900, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        settle(a);
    }

    static List<String> tags(List<View> views) {
        List<String> tags = new ArrayList<>();
        // String.valueOf turns a missing tag into "null" instead of throwing.
        for (View view : views) tags.add(String.valueOf(view.getTag()));
        return tags;
    }

    /** Clicks the menu item whose text starts with label. */
    static void choose(HomeActivity a, String label) throws Exception {
        for (int i = 0; i < a.overlayItems.size(); i++) {
            View item = a.overlayItems.get(i);
            String text = ((android.widget.TextView) ((android.view.ViewGroup) item).getChildAt(0)).getText().toString();
            if (text.replace("\u2713  ", "").startsWith(label)) {
                while (a.overlayIndex < i) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
                key(a, KeyEvent.KEYCODE_DPAD_CENTER);
                return;
            }
        }
        // No item's text starts with the label, so the test fails here.
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void dockShowsTvAppBannersAndTheRingAndColourFollowTheDpad() throws Exception {
        // Saved before start, so the first dock is built with tv.gamma already hidden.
        RuntimeEnvironment.getApplication().getSharedPreferences("home", 0).edit().putString("hidden_apps", "tv.gamma").commit();
        HomeActivity a = start(new Intent());
        assertEquals(List.of("tv.alpha", "tv.beta"), tags(a.dockViews));
        // The width check below works out to (1920 − 192 − 128) / 5 = 1600 / 5 = 320 px per tile.
        FrameLayout tile = (FrameLayout) a.dockViews.get(1);
        assertNotNull(((ImageView) tile.getChildAt(0)).getDrawable());
        // Five slots (dock_size 5) share the dock's width.
        assertEquals((1920 - 192 - 4 * 32) / 5, tile.getWidth());
        // One RIGHT from the first tile moves dockIndex from 0 to 1; the ring's centre must then
        // sit on that tile's window centre within 1 px.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, a.dockIndex);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        assertEquals(at[0] + tile.getWidth() / 2f, a.highlight.bounds.centerX(), 1f);
        // The backdrop glow must equal the accent colour resolved for the focused app under the
        // current theme.
        assertEquals(a.dockApps.get(1).resolveAccentColor(a.packageManager, a.themeDay), a.backdrop.focusGlow);
    }

    @Test
    public void okLaunchesTheAppAndAFailedLaunchShowsAMessage() throws Exception {
        HomeActivity a = start(new Intent());
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("tv.beta", started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        // One launch records just that package in the recent_apps preferences.
        assertEquals("tv.beta", a.getSharedPreferences("recent_apps", 0).getString("apps", ""));
        // Deleting tv.alpha after the dock was built leaves its tile in place, so OK on it tries a
        // launch that fails: nothing is started and the toast begins "Couldn't open".
        shadowOf(a.packageManager).deletePackage("tv.alpha");
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't open"));
    }

    @Test
    public void longOkMenuUnpinsPinsAndHidesAndTheDockIsSaved() throws Exception {
        HomeActivity a = start(new Intent());
        longOk(a);
        // Long OK switches mode to 8, and a menu choice returns it to 1.
        assertEquals(8, a.mode);
        choose(a, "Unpin from Dock");
        assertEquals(1, a.mode);
        // With tv.alpha unpinned, dock_apps keeps it after the shown apps and dock_visible is 2,
        // matching the two tiles.
        assertEquals(List.of("tv.beta", "tv.gamma"), tags(a.dockViews));
        assertEquals("tv.beta,tv.gamma,tv.alpha", a.prefs.getString("dock_apps", ""));
        assertEquals(2, a.prefs.getInt("dock_visible", 0));
        // RIGHT focuses tv.gamma, so hiding removes it from the dock and writes it to hidden_apps.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        longOk(a);
        choose(a, "Hide from Dock");
        assertEquals(List.of("tv.beta"), tags(a.dockViews));
        assertEquals("tv.gamma", a.prefs.getString("hidden_apps", ""));
        // The saved dock comes back on a new screen; Alpha, unpinned, is pinned again from All apps.
        controller.pause().stop().destroy();
        // Built without start, so Device.setUp is not repeated; the OPEN extra opens the drawer,
        // which lists tv.alpha and the non-TV phone.delta but leaves out the hidden tv.gamma.
        a = settle(Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("com.belbevik.launcher.OPEN", "app_drawer")).setup().get());
        assertEquals(List.of("tv.beta"), tags(a.dockViews));
        assertEquals(List.of("tv.alpha", "tv.beta", "phone.delta"), tags(a.overlayItems));
        // Long OK lands on the drawer's first entry, tv.alpha, and pinning adds it after tv.beta.
        longOk(a);
        choose(a, "Pin to Dock");
        assertEquals(List.of("tv.beta", "tv.alpha"), tags(a.dockViews));
    }

    @Test
    public void allAppsDrawerLaunchesAndRecentsListsLaunchedApps() throws Exception {
        // Drawer order here is tv.alpha, tv.beta, phone.delta, tv.gamma, so two RIGHTs from index
        // 0 reach index 2, phone.delta; launching it returns mode to 1.
        HomeActivity a = start(new Intent().putExtra("com.belbevik.launcher.OPEN", "app_drawer"));
        assertTrue(a.drawerOpen);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("phone.delta", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, a.mode);
        // A second OPEN extra arriving on the running screen switches the overlay to recents,
        // which lists only the app launched above.
        a.onNewIntent(new Intent().putExtra("com.belbevik.launcher.OPEN", "recents"));
        settle(a);
        assertEquals(List.of("phone.delta"), tags(a.overlayItems));
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.drawerOpen);
    }

    @Test
    public void aFullDockTakesTheNextAppWhenOneIsHiddenAndRefusesPins() throws Exception {
        // With dock_size 1 and the all-apps button on, the dock holds one app plus an "all_apps"
        // tile; hiding tv.alpha lets tv.beta take the single slot.
        RuntimeEnvironment.getApplication().getSharedPreferences("home", 0).edit()
                .putInt("dock_size", 1).putBoolean("dock_all_apps_button", true).commit();
        HomeActivity a = start(new Intent());
        assertEquals(List.of("tv.alpha", "all_apps"), tags(a.dockViews));
        longOk(a);
        choose(a, "Hide from Dock");
        assertEquals(List.of("tv.beta", "all_apps"), tags(a.dockViews));
        // All apps leaves the hidden app out; pinning another app to the full dock is refused.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("tv.beta", "phone.delta", "tv.gamma"), tags(a.overlayItems));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        longOk(a);
        choose(a, "Pin to Dock");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Dock is full"));
        assertEquals(List.of("tv.beta", "all_apps"), tags(a.dockViews));
        assertTrue(a.drawerOpen);
    }

    @Test
    public void editDockTakesAnAppOutAndPutsItBack() throws Exception {
        HomeActivity a = start(new Intent());
        // The settings screen followed by HomeMenuTask with 21 fills sectionList with tiles tagged
        // by package name, and the test works on the tv.gamma tile found there.
        a.showSettings(0);
        new HomeMenuTask(a, 21).run();
        FrameLayout gamma = a.sectionList.findViewWithTag("tv.gamma");
        // The first click takes tv.gamma out, leaving two visible and hiding its "pin" child; the
        // second click, checked without a settle, puts it back at the end and shows the pin.
        gamma.performClick();
        settle(a);
        assertEquals(List.of("tv.alpha", "tv.beta"), tags(a.dockViews));
        assertEquals(2, a.prefs.getInt("dock_visible", 0));
        assertEquals(View.GONE, gamma.findViewWithTag("pin").getVisibility());
        gamma.performClick();
        assertEquals(List.of("tv.alpha", "tv.beta", "tv.gamma"), tags(a.dockViews));
        assertEquals(View.VISIBLE, gamma.findViewWithTag("pin").getVisibility());
    }

    @Test
    public void openExtraInputsListsTheTvInputsAndOkOpensOne() throws Exception {
        ComponentName tv = new ComponentName("tv.live", "tv.live.Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A tv.live activity that handles VIEW for the channel item type must exist for an input
        // to have something to open.
        pm.addActivityIfNotPresent(tv);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "vnd.android.cursor.item/channel");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(tv, filter);
        // The OPEN extra "inputs" opens a menu titled Inputs listing the directory's HDMI input;
        // OK starts an intent whose data is the passthrough channel URI built from that input's
        // id.
        HomeActivity a = start(new Intent().putExtra("com.belbevik.launcher.OPEN", "inputs"));
        assertEquals("Inputs", a.menuTitle);
        choose(a, "HDMI 1");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(TvContract.buildChannelUriForPassthroughInput("tv.input/.Hdmi/HW1"), started.getData());
    }

    @Test
    public void anInstalledAppJoinsTheDock() throws Exception {
        HomeActivity a = start(new Intent());
        // Installing alone does not change the dock; the PACKAGE_CHANGED broadcast for tv.epsilon
        // makes the screen reload, and the new tile lands between tv.beta and tv.gamma rather than
        // at the end.
        install("tv.epsilon", "Epsilon");
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:tv.epsilon")));
        settle(a);
        assertEquals(List.of("tv.alpha", "tv.beta", "tv.epsilon", "tv.gamma"), tags(a.dockViews));
    }
}
