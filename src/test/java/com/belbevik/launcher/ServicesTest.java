/*
 * Drives the launcher's background services under Robolectric: the accessibility service that
 * handles remote keys, window events and the sleep timer, the notification listener that records
 * playback and update notices, the screensaver, a content provider and the boot broadcast
 * handling. Most tests connect SleepService through connectSleepService, which hands it a dynamic
 * proxy implementing the system's accessibility connection. The main looper is paused, so tests
 * move it on with idle or sleep to run posted work and delayed callbacks. Started activities are
 * read back one intent at a time, so tests drain that queue before the step they check. tearDown
 * resets static fields of SleepService and UpdateNotifications, because those outlive each test
 * instance.
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.media.MediaMetadata;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionLegacyHelper;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;
import android.widget.TextClock;

import app.home.ArtworkHelper;
import app.home.HomeActionTask;
import app.home.LauncherUtils;
import app.home.MediaSessionWatcher;
import app.home.RecentStore;
import app.home.UpdateNotifications;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import stubs.Device;
import stubs.TvResources;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Fixture folder handed to Device.setUp by the tests that need installed apps and a dock.
     */
    private static final File DATA = new File("src/test/resources/services");
    private final Application app = RuntimeEnvironment.getApplication();
    /** The node the system finds by view id in the active window. */
    private final AccessibilityNodeInfo searchBar = AccessibilityNodeInfo.obtain();

    /** Binds SleepService as Android does: the system's connection carries its settings, then it connects. */
    private SleepService connectSleepService() throws Exception {
        // The service is only created here, not bound; the onBind call below returns the binder
        // that the system would talk to.
        SleepService service = Robolectric.buildService(SleepService.class).create().get();
        // A one-element array lets the proxy lambda replace the info when the service calls
        // setServiceInfo, so a later getServiceInfo returns what the service stored.
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    // The proxy dispatches on the method name; anything unmatched falls through to
                    // the default return below.
                    switch (method.getName()) {
                        case "getServiceInfo": return info[0];
                        case "setServiceInfo": info[0] = (AccessibilityServiceInfo) args[0]; return null;
                        case "asBinder": return new Binder();
                        // A search by view id is answered at once through the callback passed as
                        // args[4], using the interaction id from args[3], with the searchBar node
                        // as the single result; the search test later reads the actions performed
                        // on that node.
                        case "findAccessibilityNodeInfosByViewId":
                            ((IAccessibilityInteractionConnectionCallback) args[4])
                                    .setFindAccessibilityNodeInfosResult(List.of(searchBar), (int) args[3]);
                            return new String[] {"in.startv.hotstar"};
                    }
                    // Every other method returns the zero value for a boolean, int or long return
                    // type and null otherwise; returning null for a primitive return type would
                    // make the proxy call fail while unboxing.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : null;
                });
        // init gives the service this connection under connection id 7, the same id set on the
        // root node in the search test, so node lookups from that root route back to this proxy.
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent())).init(connection, 7, new Binder());
        // Runs the connection callbacks that init queued on the main looper, so the service is
        // fully connected before it is returned.
        idle();
        return service;
    }

    /**
     * Runs every task due now without moving the looper clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused looper's clock forward by ms, running each delayed task that comes due; no
     * real time passes.
     */
    private static void sleep(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Event time is the current uptime while downTime comes from the caller, so the DOWN and UP of
     * one press carry the same down time; repeat count is 0.
     */
    private static KeyEvent key(int action, int code, long downTime) {
        return new KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, 0);
    }

    @After
    public void tearDown() {
        // These statics survive the test instance, so they are reset here before the next test
        // reads them.
        SleepService.instance = null;
        SleepService.remoteCapture = null;
        UpdateNotifications.notifications = Collections.emptyList();
        UpdateNotifications.listener = null;
    }

    /** The TV's own home screen, a system app that Android has as the default Home. */
    private void installBuiltInHome() {
        // Registers a system package with one exported activity that answers MAIN with the HOME
        // and DEFAULT categories and makes it the preferred home, giving the device a built-in
        // home besides the launcher.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = "com.example.tvhome";
        // FLAG_SYSTEM marks the package as part of the system image rather than a user install.
        appInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        PackageInfo info = new PackageInfo();
        info.packageName = appInfo.packageName;
        info.applicationInfo = appInfo;
        packages.installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = appInfo.packageName;
        activity.name = "com.example.tvhome.HomeScreen";
        activity.applicationInfo = appInfo;
        activity.exported = true;
        packages.addOrUpdateActivity(activity);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName component = new ComponentName(appInfo.packageName, activity.name);
        packages.addIntentFilterForActivity(component, home);
        // The preferred-activity entry makes this component the default answer to the HOME intent
        // filter built above.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, component);
    }

    /** The next activity started from now on, or null. */
    private Intent nextStarted() {
        // Each call removes one intent from the shadow's queue, so repeated calls walk through
        // everything started so far and end at null.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sends DOWN then UP with one down time; a holdMs above zero advances the looper between them
     * so long-press timers can fire, and both events must be consumed, which onKeyEvent signals by
     * returning true.
     */
    private void press(SleepService service, int code, long holdMs) {
        long down = SystemClock.uptimeMillis();
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_DOWN, code, down)));
        if (holdMs > 0) sleep(holdMs);
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_UP, code, down)));
    }

    @Test
    public void homeOpensSweepTvTwiceOpensAllAppsHoldOpensNotifications() throws Exception {
        Device.setUp(DATA);
        installBuiltInHome();
        app.getSharedPreferences("home", 0).edit().putBoolean("remote_keys_on", true).commit();
        SleepService service = connectSleepService();
        while (nextStarted() != null) { }  // connecting just after boot opened Sweep TV already
        sleep(1000);
        press(service, KeyEvent.KEYCODE_HOME, 0);
        assertNull(nextStarted());  // waits to see whether a second press follows
        // 400 ms later the double-press window has ended, so the single press now starts
        // HomeActivity.
        sleep(400);
        assertEquals(new ComponentName(app, HomeActivity.class), nextStarted().getComponent());
        sleep(1000);
        // Two presses with no looper time between them: the second falls inside the window, so the
        // started intent carries the app_drawer_gesture value in the OPEN extra instead of a plain
        // home start.
        press(service, KeyEvent.KEYCODE_HOME, 0);
        press(service, KeyEvent.KEYCODE_HOME, 0);
        assertEquals("app_drawer_gesture", nextStarted().getStringExtra("com.belbevik.launcher.OPEN"));
        sleep(1000);
        // A 700 ms hold runs the long-press action instead of starting anything; it is recorded as
        // the notifications global action, the only global action since connecting.
        press(service, KeyEvent.KEYCODE_HOME, 700);
        idle();
        assertNull(nextStarted());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void builtInHomeWindowAndScreenOnBringSweepTvBack() throws Exception {
        Device.setUp(DATA);
        installBuiltInHome();
        SleepService service = connectSleepService();
        sleep(9000);
        // Drains whatever the connection and the 9 s of looper time started, so the next intent
        // read comes from the window event.
        while (nextStarted() != null) { }
        // A window-state change whose package and class match the built-in home activity is
        // answered by starting HomeActivity again.
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName("com.example.tvhome");
        window.setClassName("com.example.tvhome.HomeScreen");
        service.onAccessibilityEvent(window);
        assertEquals(new ComponentName(app, HomeActivity.class), nextStarted().getComponent());
        sleep(1000);
        // The screen-on broadcast also brings HomeActivity back, within 800 ms of looper time.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        sleep(800);
        assertEquals(new ComponentName(app, HomeActivity.class), nextStarted().getComponent());
    }

    @Test
    public void boundKeysRunTheirPressAndHoldActions() throws Exception {
        Device.setUp(DATA);
        SleepService service = connectSleepService();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The second argument picks the binding: false for a short press, true for a hold, so RED
        // gets a different action for each.
        activity.saveRemoteKey(KeyEvent.KEYCODE_PROG_RED, false, "app:com.example.films");
        activity.saveRemoteKey(KeyEvent.KEYCODE_PROG_RED, true, "recents");
        // A none binding still consumes the key but starts nothing, as the press on GREEN below
        // shows.
        activity.saveRemoteKey(KeyEvent.KEYCODE_PROG_GREEN, false, "none");
        // Runs anything the saves posted before the drain and the presses.
        idle();
        while (nextStarted() != null) { }
        press(service, KeyEvent.KEYCODE_PROG_RED, 0);
        assertEquals("com.example.films", nextStarted().getComponent().getPackageName());
        // Opening an app through a key also records it in the recent-apps list.
        assertEquals(List.of("com.example.films"), ArtworkHelper.getRecentApps(app));
        press(service, KeyEvent.KEYCODE_PROG_RED, 700);
        Intent held = nextStarted();
        assertEquals("recents", held.getStringExtra("com.belbevik.launcher.OPEN"));
        // Only the hold action starts; the short-press action does not also fire on release.
        assertNull(nextStarted());
        press(service, KeyEvent.KEYCODE_PROG_GREEN, 0);
        assertNull(nextStarted());
        // The key given back to the TV reaches it again.
        activity.saveRemoteKey(KeyEvent.KEYCODE_PROG_GREEN, false, null);
        // With the binding cleared to null, onKeyEvent returns false, so the event passes on to
        // the system.
        assertFalse(service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, SystemClock.uptimeMillis())));
    }

    @Test
    public void removedAppLeavesTheDockWhenTheScreenReturns() throws Exception {
        Device.setUp(DATA);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = home.get();
        // The fixture's first dock app, which the removal below takes away.
        assertEquals("com.example.films", activity.dockApps.get(0).packageName);
        // Counter read before the removal so the bump by exactly one can be checked.
        int generation = activity.catalog.refreshGeneration;
        // Paused, the activity is in the state it is in while the screen is elsewhere, so the dock
        // is not expected to change yet.
        home.pause();
        // The launcher activity and its filters first: Robolectric keeps a removed package's filters.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.films", "com.example.films.MainActivity"));
        shadowOf(app.getPackageManager()).removePackage("com.example.films");
        // The data URI carries the removed package's name in the form the platform broadcasts.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.films")));
        idle();
        // The broadcast received while paused sets appsStale and raises refreshGeneration by
        // exactly one.
        assertTrue(activity.appsStale);
        assertEquals(generation + 1, activity.catalog.refreshGeneration);
        // Resuming rebuilds the dock from the package manager, which no longer holds the app, so
        // the dock ends up empty.
        home.resume();
        assertTrue(activity.dockApps.isEmpty());
    }

    @Test
    public void sleepTimerWarnsThenOkAddsFifteenMinutesThenLocks() throws Exception {
        SleepService service = connectSleepService();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Running this action stores sleep_at 30 minutes ahead and schedules two alarms: the
        // warning and one whose intent has no action, fired later by fire(alarms, null).
        new HomeActionTask(activity, 22).run();
        // The 1000 ms delta allows for the wall time the test itself takes.
        assertEquals(30 * 60_000L, activity.prefs.getLong("sleep_at", 0) - System.currentTimeMillis(), 1000);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The clock can't be moved on, so the deadline is: a minute left when the warning fires.
        activity.prefs.edit().putLong("sleep_at", System.currentTimeMillis() + 60_000).commit();
        fire(alarms, "com.belbevik.launcher.SLEEP_WARN");
        // The countdown text reads 60 or 50 to 59 seconds, since a little wall time can pass
        // between writing the deadline and showing the overlay.
        assertTrue(service.overlayText.getText().toString().matches("Turning off in (60|5\\d) s"));
        long down = SystemClock.uptimeMillis();
        // OK while the warning shows is consumed, hides the overlay and sets the deadline.
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, down)));
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, down)));
        idle();
        assertNull(service.overlayView);
        // The new deadline is 15 minutes from now, not from the old deadline: adding to the old
        // one would give 16 minutes, outside the 1000 ms delta.
        assertEquals(15 * 60_000L, activity.prefs.getLong("sleep_at", 0) - System.currentTimeMillis(), 1000);
        // A deadline 5 s in the past makes the action-less alarm clear sleep_at and perform the
        // lock-screen global action.
        activity.prefs.edit().putLong("sleep_at", System.currentTimeMillis() - 5000).commit();
        fire(alarms, null);
        assertFalse(activity.prefs.contains("sleep_at"));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void learntKeyIsHandedToTheDialogsAndItsHoldActionSaved() throws Exception {
        SleepService service = connectSleepService();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opening the button dialog sets SleepService.remoteCapture and turns on filteringKeys, so
        // the next key reaches the dialog rather than any binding.
        activity.showButtonDialog(0, "");
        idle();
        assertNotNull(SleepService.remoteCapture);
        assertTrue(service.filteringKeys);
        long down = SystemClock.uptimeMillis();
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, down)));
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, down)));
        // The captured press uses up remoteCapture and opens a dialog titled with the key's label.
        idle();
        assertNull(SleepService.remoteCapture);
        AlertDialog keyDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String label = LauncherUtils.keyCodeLabel(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(label, shadowOf(keyDialog).getTitle().toString());
        // Item 1 opens the hold action list, whose title adds " · hold" to the label.
        shadowOf(keyDialog).clickOnItem(1);
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(label + " · hold", shadowOf(actions).getTitle().toString());
        // Item 3 confirmed with OK stores recents as the hold binding while the short-press
        // binding stays unset, as the asserts check.
        shadowOf(actions).clickOnItem(3);
        actions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("recents", LauncherUtils.getHoldKey(activity, KeyEvent.KEYCODE_PROG_RED));
        assertNull(LauncherUtils.getRemoteKey(activity, KeyEvent.KEYCODE_PROG_RED));
    }

    @Test
    @Config(shadows = TvResources.class)
    public void playThatOpensJioHotstarInsteadOfTheTitleTypesTheTitleIntoItsSearchBar() throws Exception {
        Device.setUp(ContentTest.DATA);  // JioHotstar takes no links, and Monsoon Letters waits in Watch Next
        SleepService service = connectSleepService();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The picks load in the background, so this polls until the title appears.
        ContentTest.waitFor(() -> ContentTest.pick(activity, "Monsoon Letters") != null);
        activity.showDetails(ContentTest.pick(activity, "Monsoon Letters"));
        idle();
        // OK at once reaches Play: the new dialog's action row has the focus, as on a TV.
        View window = activity.titleDialog.getWindow().getDecorView();
        // OK sent to the dialog's decor view reaches Play, because the new dialog's action row
        // holds the focus.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Play starts the title's app by package, since that app takes no links.
        assertEquals("in.startv.hotstar", nextStarted().getPackage());
        // A sealed root with the proxy's connection id 7, so a search by view id from it goes
        // through the proxy and returns searchBar.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("in.startv.hotstar");
        root.setConnectionId(7);
        root.setSourceNodeId(1, 1);
        root.setSealed(true);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("in.startv.hotstar");
        // A content change from that app's window makes the service type the pending query and
        // clear pendingSearchQuery.
        service.onAccessibilityEvent(event);
        assertNull(SleepService.pendingSearchQuery);
        // The first action performed on searchBar is SET_TEXT, with the title as its text
        // argument.
        Pair<Integer, Bundle> typed = shadowOf(searchBar).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) typed.first);
        assertEquals("Monsoon Letters", typed.second.getCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
    }

    @Test
    public void watchServiceSavesThePlayingTitleAndCollectsUpdateNotifications() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A controller whose shadow reports the player package, a title and artist, and a playing
        // state.
        MediaController controller = new MediaSession(app, "player").getController();
        shadowOf(controller).setPackageName("com.netflix.ninja");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Harbor Lights")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Night Ferry").build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        // Registered with the session manager's shadow so the watcher finds it among the active
        // sessions.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        WatchService watch = Robolectric.buildService(WatchService.class).create().get();
        watch.onListenerConnected();
        // The title is saved only after the session has kept playing for the dwell time.
        sleep(MediaSessionWatcher.DWELL_MS);
        // The first recent entry holds the package, the title from METADATA_KEY_TITLE and the
        // subtitle from METADATA_KEY_ARTIST.
        JSONObject saved = RecentStore.readRecentJson(app).getJSONObject(0);
        assertEquals("com.netflix.ninja", saved.getString("pkg"));
        assertEquals("Harbor Lights", saved.getString("title"));
        assertEquals("The Night Ferry", saved.getString("subtitle"));

        Notification update = new Notification.Builder(app, "updates")
                .setContentTitle("Netflix").setContentText("An update is ready").build();
        shadowOf(watch).addActiveNotification(new StatusBarNotification("com.android.shell",
                "com.android.shell", 1, "glass-update-test", 0, 0, update, Process.myUserHandle(), null, 0));
        // The posted notification is null here, so the service must read the active notifications
        // itself rather than its argument.
        watch.onNotificationPosted(null);
        idle();
        assertEquals("Netflix", UpdateNotifications.notifications.get(0).title);
        assertEquals("An update is ready", UpdateNotifications.notifications.get(0).text);
        // The home status line gains a count suffix for the one collected update.
        assertTrue(activity.statusView.getText().toString().endsWith("  ·  1 app update"));
    }

    @Test
    public void screensaverShowsAClockThatMovesEveryMinute() throws Exception {
        // The dream manager starts the dream's window as a DreamActivity, as Android does.
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class,
                (IDreamManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDreamManager.class},
                        (proxy, method, args) -> method.getName().equals("startDreamActivity")
                                ? Robolectric.buildActivity(DreamActivity.class, (Intent) args[0]).setup() : null));
        // The dream is created without binding; attach below goes through the binder as the dream
        // manager would.
        SweepDream dream = Robolectric.buildService(SweepDream.class).create().get();
        // Attaching makes the dream ask the dream manager for its window; the proxy above answers
        // startDreamActivity by building a DreamActivity from the given intent and returns null
        // for any other call.
        IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override public void sendResult(Bundle data) { }
                });
        idle();
        TextClock clock = dream.clockView;
        assertTrue(clock.isAttachedToWindow());
        // The clock's position before a minute of looper time passes; at least one of the two
        // offsets must differ afterwards.
        float x = clock.getTranslationX(), y = clock.getTranslationY();
        sleep(60_000);
        assertTrue(x != clock.getTranslationX() || y != clock.getTranslationY());
        assertEquals(0xffc1c8ce, clock.getCurrentTextColor());
    }

    @Test
    public void aerialPresetProviderAnswersEachQualityName() throws Exception {
        Properties uhd = new Properties();
        // The provider serves a properties file for each quality name in the URI path, read here
        // with Properties.load.
        try (InputStream in = app.getContentResolver().openInputStream(
                Uri.parse("content://com.belbevik.launcher.aerialpreset/UHD_DOLBY.avsettings"))) {
            uhd.load(in);
        }
        assertEquals("VIDEO_4K_HDR", uhd.getProperty("string_apple_videos_quality"));
        assertEquals("VIDEO_4K_SDR", uhd.getProperty("string_comm1_videos_quality"));
        Properties hd = new Properties();
        try (InputStream in = app.getContentResolver().openInputStream(
                Uri.parse("content://com.belbevik.launcher.aerialpreset/HD_H264.avsettings"))) {
            hd.load(in);
        }
        assertEquals("VIDEO_1080_H264", hd.getProperty("string_comm2_videos_quality"));
        assertEquals("VIDEO_1080_SDR", hd.getProperty("string_amazon_videos_quality"));
    }

    @Test
    public void bootBroadcastPutsTheHelperBackIntoTheEnabledServices() throws Exception {
        connectSleepService();
        // Writing secure settings requires this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // Another service is already enabled, so the repair has to keep it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "com.example/.Reader");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The repair runs on a thread named ServiceRepair; joining it waits for the write before
        // the setting is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("ServiceRepair")) t.join();
        // The launcher's service is appended after the existing entry, joined by a colon.
        assertEquals("com.example/.Reader:com.belbevik.launcher/.SleepService",
                Settings.Secure.getString(app.getContentResolver(), "enabled_accessibility_services"));
    }

    @Test
    public void heldVolumeKeyStepsEveryTenthOfASecondUntilReleased() throws Exception {
        // The system's media session service, which carries volume steps to the audio service.
        List<Integer> steps = new ArrayList<>();
        // Replaces the service inside the legacy helper's session manager with a proxy that
        // records the fourth argument of each dispatchAdjustVolume call, so a step up shows as 1.
        ReflectionHelpers.setField(ReflectionHelpers.getField(MediaSessionLegacyHelper.getHelper(app), "mSessionManager"),
                "mService", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISessionManager.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("dispatchAdjustVolume")) steps.add((Integer) args[3]);
                            return null;
                        }));
        LauncherUtils.getRemoteKeyPrefs(app).edit().putString("k183", "recents").commit();
        SleepService service = connectSleepService();
        long down = SystemClock.uptimeMillis();
        // The press itself steps once at once.
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, down)));
        assertEquals(List.of(1), steps);
        // The TV's own key repeats are swallowed; the service steps 400 ms after the press, then every 100 ms.
        assertTrue(service.onKeyEvent(KeyEvent.changeTimeRepeat(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, down),
                SystemClock.uptimeMillis(), 1)));
        // After 700 ms the steps are at 0, 400, 500, 600 and 700 ms, five in all.
        sleep(700);
        assertEquals(5, steps.size());
        // Releasing stops the stepping: a further second of looper time adds none.
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, down)));
        sleep(1000);
        assertEquals(5, steps.size());
    }

    /**
     * Fires each scheduled alarm whose saved intent action equals action; Objects.equals lets null
     * match an intent with no action, then idle runs what the receivers posted.
     */
    private static void fire(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (Objects.equals(action, shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        idle();
    }
}
