/*
 * Runs as an accessibility service that watches window changes and remote key events to bring the
 * launcher's HomeActivity up over built-in home screens, map remote keys to launcher actions and
 * drive a sleep countdown overlay. onServiceConnected publishes the running instance in a static
 * field, builds the sets of built-in home packages and activities, and narrows the watched
 * packages. onUnbind clears that field again, so the static helpers act only while the service is
 * bound. onKeyEvent sends each key through the volume repeat filter, then through either the Home
 * path or the remote-key path; these share the double-tap tracker and post delayed tasks on one
 * main-thread handler. Window events also type a pending search query, set elsewhere through
 * static fields, into one app's search bar before a deadline.
 */
package com.belbevik.launcher;

import app.home.ActionReceiver;
import app.home.ContinueAction;
import app.home.DockSettingListener;
import app.home.HomeAppChoiceDialog;
import app.home.HomeUtils;
import app.home.LauncherUtils;
import app.home.ResetDebouncer;
import app.home.SleepAction;
import app.home.SleepTimer;
import app.home.TapTracker;
import app.home.TaskRunnable;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

/** Accessibility service that brings Sweep TV up in place of the TV's built-in home screen,
 *  maps remote keys to launcher actions, shows the sleep timer countdown and types pending
 *  searches into JioHotstar. */
public class SleepService extends AccessibilityService {

    /**
     * Set in onServiceConnected and cleared in onUnbind; isRunning, lockScreen and refreshOverlay
     * reach the bound service through it and do nothing useful while it is null.
     */
    public static SleepService instance;

    /** Search text waiting to be typed into JioHotstar's search bar. */
    public static String pendingSearchQuery;
    /** Uptime after which the pending search is dropped. */
    public static long pendingSearchDeadline;

    /**
     * Set while the launcher is learning a remote key. The next remappable key is handed
     * to it instead of running its bound action.
     */
    public static HomeAppChoiceDialog remoteCapture;
    /** Tracks Home presses to detect a double tap. */
    public final TapTracker doubleTapTracker = new TapTracker();
    {
        // Negative times are the tracker's "no press recorded" state, which handleDoubleTapDrawer
        // tests with < 0 and >= 0, so the very first press can never be taken for a second tap.
        doubleTapTracker.downTime = -1L;
        doubleTapTracker.upTime = -1L;
    }
    /**
     * Posted when a Home press may start a double tap; handleHomePress, handleDoubleTapDrawer and
     * resetDoubleTap always remove it before rescheduling or running it, so at most one copy is
     * queued.
     */
    public final SleepAction doubleTapRunnable = new SleepAction(this, 2);

    /**
     * Main-looper handler on which every delayed task of this service is posted, so those tasks
     * run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Handles volume keys itself while volume repeat repair is on. */
    public final ResetDebouncer volumeRepeatFilter =
            new ResetDebouncer(handler, new DockSettingListener(this, 4));

    public static boolean isRunning() {
        return instance != null;
    }

    /** Locks the screen now. Returns true if it locked. */
    public static boolean lockScreen() {
        // The short-circuit order means performGlobalAction is never attempted unless
        // SleepTimer.canScheduleExactAlarms is set and a service is bound; otherwise false comes
        // back.
        return SleepTimer.canScheduleExactAlarms && instance != null
                && instance.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
    }

    /**
     * Created once in onServiceConnected for screen on/off broadcasts; the null check there keeps
     * a reconnect from registering a second receiver, and onUnbind unregisters it and sets it back
     * to null.
     */
    public ActionReceiver screenReceiver;

    /**
     * Posted 600 ms after a Home press on the HDMI path and removed on release; the release opens
     * the launcher only while homeConsumed is still false.
     */
    public final SleepAction homeLongPressTask = new SleepAction(this, 1);

    /** Long-press action waiting to run; null when nothing is pressed. */
    public ContinueAction pendingLongPress;
    /** True when the pressed key already ran its long-press action before the release. */
    public boolean longPressHandled, homeConsumed;

    /** Time of the last key press other than the power keys. */
    public long lastKeyTime;
    /** Wall-clock time at which the sleep timer turns the TV off. */
    public long sleepDeadline;
    /** Whether key events are currently filtered by this service. */
    public boolean filteringKeys;

    /** Whether remote key actions are on. Defaults to on when any remote keys are bound. */
    public static boolean isRemoteKeysEnabled(Context c) {
        // Mode 0 is the private preferences mode. An explicitly stored remote_keys_on always wins;
        // only when it was never stored does the default follow whether any keys are bound, so an
        // empty binding list means off.
        SharedPreferences p = c.getSharedPreferences("home", 0);
        return p.contains("remote_keys_on") ? p.getBoolean("remote_keys_on", true)
                : !LauncherUtils.getRemoteKeys(c).isEmpty();
    }

    /**
     * Returns the tracker to its no-press state and cancels the pending double-tap task, so the
     * next press starts a fresh sequence; called when filtering stops, when another launcher owns
     * Home, on destroy and on unbind.
     */
    public final void resetDoubleTap() {
        handler.removeCallbacks(doubleTapRunnable);
        doubleTapTracker.upTime = -1L;
        doubleTapTracker.downTime = -1L;
        doubleTapTracker.pending = false;
    }

    /**
     * Called when the screen goes off. No release follows a key held then, so the pending Home
     * and long-press tasks and a half-finished double tap are dropped.
     */
    public final void onScreenOff() {
        resetDoubleTap();
        handler.removeCallbacks(homeLongPressTask);
        if (pendingLongPress != null) {
            handler.removeCallbacks(pendingLongPress);
            pendingLongPress = null;
        }
        homeConsumed = false;
        longPressHandled = false;
    }

    /**
     * Returns true when the event belongs to a confirmed second tap and has been consumed; false
     * hands the event back to the caller's single-press handling. Nothing is tracked while remote
     * keys or the double_home_drawer setting (default on) are off.
     */
    public final boolean handleDoubleTapDrawer(KeyEvent event) {
        if (!isRemoteKeysEnabled(this)) return false;
        if (!HomeUtils.homePrefs(this).getBoolean("double_home_drawer", true)) return false;
        TapTracker tracker = doubleTapTracker;
        boolean track;
        // A fresh down decides whether it is a second tap, then records itself as the press being
        // held. Example: a short first tap released at event time 1000 leaves upTime 1000 and
        // downTime -1; a down at 1250 gives gap 250, which is within 320, so pending becomes true
        // if key code, device and scan code all match.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            long upTime = tracker.upTime;
            long gap = event.getEventTime() - upTime;
            // A second press of the same key within 320 ms of the last short press
            tracker.pending = tracker.downTime < 0L && upTime >= 0L && gap >= 0L && gap <= 320L
                    && event.getKeyCode() == tracker.keyCode
                    && event.getDeviceId() == tracker.deviceId
                    && event.getScanCode() == tracker.scanCode;
            // Later repeats and the release are matched to this press by an identical down time
            // plus the same key, device and scan code.
            tracker.upTime = -1L;
            tracker.downTime = event.getDownTime();
            tracker.keyCode = event.getKeyCode();
            tracker.deviceId = event.getDeviceId();
            tracker.scanCode = event.getScanCode();
            track = tracker.pending;
        } else if (tracker.downTime >= 0L && tracker.downTime == event.getDownTime()
                && event.getKeyCode() == tracker.keyCode
                && event.getDeviceId() == tracker.deviceId
                && event.getScanCode() == tracker.scanCode) {
            // Repeats and the release of the same physical press keep the decision made at its
            // down.
            track = tracker.pending;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Only a short first tap leaves an upTime for the next press to measure from; a
                // long press or the release of a second tap leaves -1. So three quick taps count
                // as one double tap followed by a new first tap.
                tracker.upTime = !track && TapTracker.isShortTap(event) ? event.getEventTime() : -1L;
                tracker.downTime = -1L;
                tracker.pending = false;
            }
        } else {
            // Events from any other press are not tracked and fall through to the caller.
            track = false;
        }
        if (!track) return false;
        // On the second tap's down, the double-tap task is moved to 600 ms after this event, so a
        // held second press runs it then unless the release removes it first.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            handler.removeCallbacks(doubleTapRunnable);
            handler.postAtTime(doubleTapRunnable, event.getEventTime() + 600L);
            return true;
        }
        // On release, a short second tap stamps lastHomeOpenTime before launching
        // app_drawer_gesture, so maybeOpenSweepTv's 1 s debounce skips a follow-up launch; a long
        // second tap runs the double-tap task immediately instead.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            handler.removeCallbacks(doubleTapRunnable);
            if (TapTracker.isShortTap(event)) {
                lastHomeOpenTime = SystemClock.elapsedRealtime();
                LauncherUtils.launchAction(this, "app_drawer_gesture");
                return true;
            } else {
                doubleTapRunnable.run();
            }
        }
        // Other events of a tracked second press, such as key repeats, are consumed.
        return true;
    }

    /**
     * Non-null exactly while the countdown is on screen; this keeps key filtering on in
     * updateServiceFlags and lets center/enter extend the timer in onKeyEvent.
     */
    public LinearLayout overlayView;
    public TextView overlayText;

    /**
     * Posted only by updateSleepCountdown; both removeOverlay and each update remove it first, so
     * only one tick is queued at a time.
     */
    public final SleepAction overlayTicker = new SleepAction(this, 3);

    /** Posts the running service's refresh task on the main thread. */
    public static void refreshOverlay() {
        SleepService s = instance;
        // Does nothing when no service is bound.
        if (s != null) s.handler.post(new SleepAction(s, 0));
    }

    public final void removeOverlay() {
        // The ticker is cancelled even when no overlay exists, so a stale tick can't run after
        // removal.
        handler.removeCallbacks(overlayTicker);
        if (overlayView == null) return;
        try {
            // WindowManager throws for a view that is not attached; that is swallowed so the
            // fields below are still cleared.
            getSystemService(WindowManager.class).removeView(overlayView);
        } catch (RuntimeException ignored) {
        }
        overlayView = null;
        overlayText = null;
        // Dropping the overlay may turn key filtering off when neither remote keys nor a capture
        // still need it.
        updateServiceFlags();
    }

    public final boolean isHomeDefaultApp() {
        // With no default home chosen, the system resolves to its chooser in the android package,
        // so this returns false then.
        ResolveInfo r = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        return r != null && r.activityInfo != null
                && getPackageName().equals(r.activityInfo.packageName);
    }

    /** Debounce (ms): min interval between two forced Home launches */
    private static final long FORCE_HOME_DEBOUNCE_MS = 1000;
    /**
     * Elapsed-realtime stamp of the last launcher open, set by openSweepTv and by the double-tap
     * drawer launch and read by maybeOpenSweepTv's debounce.
     */
    public long lastHomeOpenTime;

    public final void openSweepTv() {
        // The stamp is taken before starting the activity, so even a failed start counts for the
        // debounce.
        lastHomeOpenTime = SystemClock.elapsedRealtime();
        try {
            Intent i = new Intent(Intent.ACTION_MAIN)
                    .setClass(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The start is a home-category launch only while this app is the default home.
            if (isHomeDefaultApp()) i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } catch (Exception e) {
            // A failed start is logged, never propagated into the key or window callback that
            // called it.
            Log.w("GlassSleep", "Couldn't open Sweep TV: " + e);
        }
    }

    /**
     * Elapsed-realtime stamp renewed by onAccessibilityEvent when its first listed package comes
     * to the front, and again whenever a built-in home appears within 8 s of it; such homes are
     * left alone while the stamp is that recent.
     */
    public long lastWatchTime;

    /** Opens Sweep TV unless it was just opened or another launcher is the default home. */
    public final void maybeOpenSweepTv() {
        // Example: opened at 10 000 ms, a call at 10 600 ms is under the 1000 ms debounce, so
        // nothing starts; at 11 200 ms it proceeds unless another launcher is the default home.
        long now = SystemClock.elapsedRealtime();
        boolean skip = now - lastHomeOpenTime < FORCE_HOME_DEBOUNCE_MS
                || isOtherHomeActive();
        if (!skip) openSweepTv();
    }

    /** Whether the default home is a third-party launcher. */
    public final boolean isOtherHomeActive() {
        return isThirdPartyHome(getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY));
    }

    /** True when {@code home} is some other launcher, not us, Android or a built-in home screen. */
    public final boolean isThirdPartyHome(ResolveInfo home) {
        // Every test must pass: resolved, not this package, not the system chooser package
        // android, not in builtinHomePackages from onServiceConnected, and not flagged as a system
        // app.
        return home != null && home.activityInfo != null
                && !home.activityInfo.packageName.equals(getPackageName())
                && !home.activityInfo.packageName.equals("android")
                && !builtinHomePackages.contains(home.activityInfo.packageName)
                && (home.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /** Presses Home: waits for a possible double tap when that gesture is on, else opens Sweep TV. */
    public final void handleHomePress(KeyEvent event) {
        // A short tap with the gesture on only schedules the double-tap task 320 ms after the
        // event, the same window handleDoubleTapDrawer uses; a second press inside it reaches that
        // method, which removes this task.
        if (isRemoteKeysEnabled(this) && HomeUtils.homePrefs(this).getBoolean("double_home_drawer", true)
                && TapTracker.isShortTap(event)) {
            handler.removeCallbacks(doubleTapRunnable);
            handler.postAtTime(doubleTapRunnable, event.getEventTime() + 320L);
            return;
        }
        // Long presses, or the gesture being off, open the launcher at once, subject to the
        // debounce.
        maybeOpenSweepTv();
    }

    /** Updates the sleep countdown, turning the TV off once the time is up. */
    public final void updateSleepCountdown() {
        // Removing first keeps exactly one pending tick, whether this call came from the ticker or
        // from elsewhere.
        handler.removeCallbacks(overlayTicker);
        long left = sleepDeadline - System.currentTimeMillis();
        // Within 500 ms of the deadline the countdown ends. If the stored sleep_at is 0 or less,
        // only the overlay is removed; otherwise SleepTimer.scheduleSleep is called with 0 and the
        // screen is locked.
        if (left <= 500L) {
            removeOverlay();
            if (getSharedPreferences("home", 0).getLong("sleep_at", 0L) <= 0L) {
                return;
            }
            SleepTimer.scheduleSleep(this, 0);
            lockScreen();
            return;
        }
        if (overlayText != null) {
            // Seconds are rounded up: 4200 ms left shows (999 + 4200) / 1000 = 5 s, and 501 ms
            // shows 1 s.
            overlayText.setText("Turning off in " + (999L + left) / 1000L + " s");
        }
        // The next tick lands on the next whole second of remaining time, at least 50 ms away:
        // with 4200 ms left, rest is 200, so it runs when 4000 remain; an exact multiple waits a
        // full 1000 ms.
        long rest = left % 1000L;
        handler.postDelayed(overlayTicker, Math.max(50L, rest != 0L ? rest : 1000L));
    }

    /** Asks for key events only while remote keys, the countdown or a key capture need them. */
    public final void updateServiceFlags() {
        // Filtering is needed while remote key actions are on, while the countdown overlay is up
        // (for its center-key handling), or while a key capture waits.
        boolean filter = isRemoteKeysEnabled(this) || overlayView != null || remoteCapture != null;
        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        // Before the service is connected there is no info, so nothing changes and filteringKeys
        // keeps its old value.
        if (serviceInfo == null) return;
        int flags = serviceInfo.flags;
        boolean hasFlag = (flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0;
        // Acts when either the system flag or the cached filteringKeys disagrees with the wanted
        // state, so the cache is brought in line even when the flag was already right.
        if (hasFlag != filter || filteringKeys != filter) {
            serviceInfo.flags = filter ? flags | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                    : flags & ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            setServiceInfo(serviceInfo);
            filteringKeys = filter;
            // Once filtering stops no further key events arrive, so a held volume key or a
            // half-finished double tap would never see its release; both are reset here.
            if (!filter) {
                volumeRepeatFilter.reset();
                resetDoubleTap();
            }
            Log.i("GlassSleep", filter ? "Watching the remote's buttons" : "Remote's buttons left to the TV");
        }
    }

    /**
     * package/activity strings of system home activities, filled in onServiceConnected;
     * onAccessibilityEvent uses them to tell a built-in home window from other windows of the same
     * packages.
     */
    public final HashSet<String> builtinHomeActivities = new HashSet<String>();
    /**
     * Packages of those activities, also excluded by isThirdPartyHome and added to the watched
     * packages.
     */
    public final HashSet<String> builtinHomePackages = new HashSet<String>();

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence pkg = event.getPackageName();
        CharSequence cls = event.getClassName();
        // Only window-state changes drive home detection; every event type still reaches the
        // pending search step below.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && pkg != null) {
            // A window from this package only renews lastWatchTime, so a built-in home screen that
            // appears shortly afterwards is not replaced.
            if ("com.google.android.katniss".contentEquals(pkg)) {
                lastWatchTime = SystemClock.elapsedRealtime();
            } else if (cls != null) {
                // A built-in home screen came to the front: open Sweep TV over it.
                boolean quietHome = builtinHomePackages.contains(pkg.toString())
                        && (builtinHomeActivities.contains(pkg + "/" + cls)
                        || cls.toString().endsWith("ProfileChooserActivity"));
                if (quietHome || ("com.mitv.tvhome.atv".contentEquals(pkg)
                        && ("com.mitv.tvhome.atv.app.BannerLogoA".contentEquals(cls)
                        || "com.mitv.tvhome.atv.app.PatchWallActivity".contentEquals(cls))
                        // ...but only while the TV's home app is hidden.
                        && HomeUtils.hiddenApps(this).contains("com.mitv.tvhome.atv"))) {
                    // Example: stamp at 100 000 ms and a home window at 105 000 ms gives 5000, not
                    // over 8000, so the launcher isn't opened and the stamp moves to 105 000,
                    // extending the quiet period.
                    if (SystemClock.elapsedRealtime() - lastWatchTime > 8000) {
                        maybeOpenSweepTv();
                    } else {
                        lastWatchTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        }
        // Types a pending search into JioHotstar's search bar once it is on screen,
        // until the deadline passes.
        String query = pendingSearchQuery;
        // The field is read once into a local, so the checks and the typing use the same string.
        if (query == null) return;
        // The deadline is in uptime; once it passes, the query is dropped even if the search bar
        // never appeared.
        if (SystemClock.uptimeMillis() > pendingSearchDeadline) {
            pendingSearchQuery = null;
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // Only an active window of the target package is searched; any other window leaves the
        // query pending for a later event.
        if (root == null || !"in.startv.hotstar".contentEquals(root.getPackageName())) {
            return;
        }
        List<AccessibilityNodeInfo> box =
                root.findAccessibilityNodeInfosByViewId("in.startv.hotstar:id/search_bar");
        // With no search bar yet, the query stays pending and the next accessibility event tries
        // again.
        if (box.isEmpty()) return;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, query);
        // The query is cleared only when setting the text succeeds, so a refused action is retried
        // on a later event.
        if (box.get(0).performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
            pendingSearchQuery = null;
            Log.i("GlassSleep", "Searched JioHotstar for " + query);
        }
    }

    @Override
    public final void onInterrupt() {
        // The volume filter is reset so no held-key state outlives the interruption.
        volumeRepeatFilter.reset();
    }

    @Override
    public final void onDestroy() {
        // Double-tap and volume key state is reset before the service goes away.
        resetDoubleTap();
        volumeRepeatFilter.reset();
        super.onDestroy();
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // A real key-up, not a cancelled one; only such releases trigger actions. Returning true
        // from this method consumes the key, and false lets the system handle it.
        boolean released = event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
        // Power and wake keys don't count as activity for lastKeyTime.
        if (keyCode != KeyEvent.KEYCODE_POWER && keyCode != KeyEvent.KEYCODE_TV_POWER
                && keyCode != KeyEvent.KEYCODE_WAKEUP) {
            lastKeyTime = SystemClock.elapsedRealtime();
        }
        // Logs only the first down and the up of each volume press, not every repeat.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && (event.getRepeatCount() == 0 || event.getAction() == KeyEvent.ACTION_UP)) {
            Log.i("GlassSleep",
                    "Volume input code=" + keyCode + " action=" + event.getAction() + " scan=" + event.getScanCode()
                    + " repeat=" + event.getRepeatCount() + " ageMs="
                    + (SystemClock.uptimeMillis() - event.getEventTime()) + " filtering=" + filteringKeys
                    + " repair=" + getSharedPreferences("home", 0).getBoolean("volume_repeat_repair", true));
        }
        ResetDebouncer filter = volumeRepeatFilter;
        // With filtering on and volume_repeat_repair (default true) set, every volume up/down
        // event is consumed here, and the filter produces the steps itself.
        if (filteringKeys && getSharedPreferences("home", 0).getBoolean("volume_repeat_repair", true)) {
            int volumeKey = event.getKeyCode();
            if (volumeKey == KeyEvent.KEYCODE_VOLUME_UP || volumeKey == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // The filter is reset only when the released key is the one it is repeating,
                    // so releasing volume down doesn't stop a held volume up.
                    if (filter.heldKey == volumeKey) {
                        filter.reset();
                    }
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled()) {
                    // One step at once, then the filter repeats on its own while the key is held
                    if (filter.heldKey != volumeKey && event.getRepeatCount() == 0) {
                        // A new volume key takes over: the filter is reset and bound to it, steps
                        // once (+1 for up, -1 for down), and queues its repeat task 400 ms later.
                        // System repeats of the same key are swallowed without stepping.
                        filter.reset();
                        filter.heldKey = volumeKey;
                        filter.lastPostTime = SystemClock.uptimeMillis();
                        filter.listener.accept(volumeKey == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                        filter.handler.postDelayed(filter.resetTask, 400L);
                    }
                    return true;
                }
                // Any other action of a volume key is consumed after resetting the filter.
                filter.reset();
                return true;
            }
            // A down of any other key ends a running volume repeat.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                filter.reset();
            }
        } else {
            // With repair or filtering off, the filter is kept idle.
            filter.reset();
        }
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Home is taken over only when no third-party launcher is the default, this app isn't
            // the default home, and the TV lists an HDMI input; in every other case false lets the
            // system handle Home.
            if (isOtherHomeActive()) {
                resetDoubleTap();
                return false;
            }
            if (!isHomeDefaultApp()) {
                TvInputManager tvInputs = getSystemService(TvInputManager.class);
                if (tvInputs != null) {
                    // Only on TVs with an HDMI input
                    boolean hasHdmi = false;
                    for (TvInputInfo input : tvInputs.getTvInputList()) {
                        if (input.getType() == TvInputInfo.TYPE_HDMI) {
                            hasHdmi = true;
                            break;
                        }
                    }
                    if (!hasHdmi) {
                        return false;
                    }
                    // A confirmed double tap consumes the event; otherwise a first down starts the
                    // 600 ms long-press task and the release decides.
                    if (handleDoubleTapDrawer(event)) {
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        homeConsumed = false;
                        handler.postDelayed(homeLongPressTask, 600L);
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handler.removeCallbacks(homeLongPressTask);
                        // A real release handles Home as a short press only while homeConsumed is
                        // still false.
                        if (released && !homeConsumed) {
                            handleHomePress(event);
                        }
                        homeConsumed = false;
                        return true;
                    }
                    // Repeats while Home is held are consumed.
                    return true;
                }
            }
        } else {
            // Keys without a key code are told apart by their negated scan code
            int remoteKey;
            if (event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN) {
                remoteKey = event.getKeyCode();
            } else if (event.getScanCode() > 0) {
                // Example: key code 0 with scan code 113 becomes key -113; with no scan code
                // either, the value is 0, which never gets an action or a capture.
                remoteKey = -event.getScanCode();
            } else {
                remoteKey = 0;
            }
            HomeAppChoiceDialog capture = remoteCapture;
            String action;
            // No action is looked up while a capture waits, so a captured key never triggers its
            // bound action.
            if (capture == null && remoteKey != 0 && isRemoteKeysEnabled(this)) {
                action = LauncherUtils.getRemoteKey(this, remoteKey);
            } else {
                action = null;
            }
            // A home-bound key goes through the double-tap logic; a fresh press of any other key
            // clears the tracker, so a different key in between breaks a double tap.
            if ("home".equals(action)) {
                if (handleDoubleTapDrawer(event)) {
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                doubleTapTracker.upTime = -1L;
                doubleTapTracker.downTime = -1L;
                doubleTapTracker.pending = false;
            }
            // While the countdown shows, center or enter is consumed on both down and up, and only
            // the release removes the overlay and calls SleepTimer.scheduleSleep with 15.
            if (overlayView != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (released) {
                    removeOverlay();
                    SleepTimer.scheduleSleep(this, 15);
                }
                return true;
            }
            // Logs each key offered to a capture, marking keys that can't be remapped.
            if (capture != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                Log.i("GlassSleep", "Remote keys: " + KeyEvent.keyCodeToString(keyCode) + " scan "
                        + event.getScanCode()
                        + (LauncherUtils.isMappableKey(remoteKey) ? "" : " (can't be changed)"));
            }
            // A remappable key is consumed during capture. On release the capture is cleared
            // first, then the key and the name of a non-virtual input device (otherwise empty) are
            // posted to the capture dialog; non-remappable keys fall through to the system.
            if (capture != null && LauncherUtils.isMappableKey(remoteKey)) {
                if (released) {
                    remoteCapture = null;
                    InputDevice device = event.getDevice();
                    String deviceName = device != null && !device.isVirtual() ? device.getName() : "";
                    refreshOverlay();
                    handler.post(new TaskRunnable(capture, remoteKey, deviceName, 2));
                }
                return true;
            }
            if (action != null) {
                String longAction = LauncherUtils.getHoldKey(this, remoteKey);
                // Without a long-press binding, the action runs on a real release, and the down
                // and repeats are swallowed; home-bound keys go through handleHomePress.
                if (longAction == null) {
                    if (released) {
                        if ("home".equals(action)) {
                            handleHomePress(event);
                            return true;
                        }
                        LauncherUtils.launchAction(this, action);
                    }
                    return true;
                }
                // With a long-press binding, a fresh down replaces any pending long-press task
                // with a new one due in 600 ms.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (pendingLongPress != null) {
                        handler.removeCallbacks(pendingLongPress);
                    }
                    longPressHandled = false;
                    pendingLongPress = new ContinueAction(this, longAction, 21);
                    handler.postDelayed(pendingLongPress, 600L);
                    return true;
                }
                // On release the pending task is cancelled; the short action runs only while
                // longPressHandled is still false, and the flag is then cleared for the next
                // press.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (pendingLongPress != null) {
                        handler.removeCallbacks(pendingLongPress);
                        pendingLongPress = null;
                    }
                    if (released && !longPressHandled) {
                        if ("home".equals(action)) {
                            handleHomePress(event);
                        } else {
                            LauncherUtils.launchAction(this, action);
                        }
                    }
                    longPressHandled = false;
                }
                // Every event of a bound key is consumed, including repeats.
                return true;
            }
        }
        // Unbound keys and the Home cases not taken over reach the system.
        return false;
    }

    /** Delay (ms) before the first check after the service connects. */
    private static final int STARTUP_HOME_CHECK_DELAY_MS = 500;
    /** Within this long after boot (elapsedRealtime), Sweep TV is opened when the service connects. */
    private static final long TV_STARTUP_WINDOW_MS = 120_000;

    @Override
    public final void onServiceConnected() {
        // Published first, so the static helpers called by the steps below already see this
        // service.
        instance = this;
        builtinHomeActivities.clear();
        builtinHomePackages.clear();
        // Every HOME activity is queried, not just the default; system apps with a non-negative
        // priority count as built-in home screens, and this app is excluded.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_ALL)) {
            ActivityInfo activity = info.activityInfo;
            if (info.priority >= 0 && !activity.packageName.equals(getPackageName())
                    && (activity.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                builtinHomeActivities.add(activity.packageName + "/" + activity.name);
                builtinHomePackages.add(activity.packageName);
            }
        }
        // Accessibility events are limited to the built-in homes plus the three extra packages
        // onAccessibilityEvent checks, so window changes of other apps don't reach the service.
        HashSet<String> watchedPackages = new HashSet<String>(builtinHomePackages);
        watchedPackages.add("com.mitv.tvhome.atv");
        watchedPackages.add("in.startv.hotstar");
        watchedPackages.add("com.google.android.katniss");
        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo != null) {
            serviceInfo.packageNames = watchedPackages.toArray(new String[0]);
            setServiceInfo(serviceInfo);
        }
        // Runs after setServiceInfo above, so the key-filter flag is applied on top of the updated
        // package list.
        updateServiceFlags();
        Log.i("GlassSleep", "Built-in home screens: " + builtinHomeActivities);
        // Marks this service as bound under its class name; onUnbind removes the entry.
        getSharedPreferences("accessibility_helpers", 0).edit()
                .putBoolean(SleepService.class.getName(), true)
                .apply();
        // The launcher is opened on connect only within the first 120 000 ms of elapsed realtime
        // after boot.
        if (SystemClock.elapsedRealtime() < TV_STARTUP_WINDOW_MS) {
            maybeOpenSweepTv();
        }
        handler.postDelayed(new SleepAction(this, 4), STARTUP_HOME_CHECK_DELAY_MS);
        // The null check keeps a reconnect from registering a second receiver.
        if (screenReceiver == null) {
            screenReceiver = new ActionReceiver(this, 2);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);
        }
    }

    /** Cleans up the overlay, receiver and key state when the system unbinds the service. */
    @Override
    public final boolean onUnbind(Intent intent) {
        getSharedPreferences("accessibility_helpers", 0).edit()
                .remove(SleepService.class.getName())
                .apply();
        removeOverlay();
        if (screenReceiver != null) {
            // Unregistering a receiver that isn't registered throws; that is ignored so cleanup
            // continues.
            try { unregisterReceiver(screenReceiver); } catch (RuntimeException ignored) { }
            screenReceiver = null;
        }
        resetDoubleTap();
        volumeRepeatFilter.reset();
        // The instance is cleared last, after overlay, receiver and key state are gone, so the
        // static helpers stop reaching this service.
        instance = null;
        return super.onUnbind(intent);
    }
}
