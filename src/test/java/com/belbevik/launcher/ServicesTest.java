package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.home.HomeActionTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Binds SleepService as Android does: the system's connection carries its settings, then it connects. */
    private SleepService connectSleepService() throws Exception {
        SleepService service = Robolectric.buildService(SleepService.class).create().get();
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServiceInfo": return info[0];
                        case "setServiceInfo": info[0] = (AccessibilityServiceInfo) args[0]; return null;
                        case "asBinder": return new Binder();
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : null;
                });
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent())).init(connection, 7, new Binder());
        idle();
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static KeyEvent key(int action, int code, long downTime) {
        return new KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, 0);
    }

    @After
    public void tearDown() {
        SleepService.instance = null;
        SleepService.remoteCapture = null;
    }

    @Test
    public void sleepTimerWarnsThenOkAddsFifteenMinutesThenLocks() throws Exception {
        SleepService service = connectSleepService();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        new HomeActionTask(activity, 22).run();
        assertEquals(30 * 60_000L, activity.prefs.getLong("sleep_at", 0) - System.currentTimeMillis(), 1000);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The clock can't be moved on, so the deadline is: a minute left when the warning fires.
        activity.prefs.edit().putLong("sleep_at", System.currentTimeMillis() + 60_000).commit();
        fire(alarms, "com.belbevik.launcher.SLEEP_WARN");
        assertEquals("Turning off in 60 s", service.overlayText.getText().toString());
        long down = SystemClock.uptimeMillis();
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, down)));
        assertTrue(service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, down)));
        idle();
        assertNull(service.overlayView);
        assertEquals(15 * 60_000L, activity.prefs.getLong("sleep_at", 0) - System.currentTimeMillis(), 1000);
        activity.prefs.edit().putLong("sleep_at", System.currentTimeMillis() - 5000).commit();
        fire(alarms, null);
        assertFalse(activity.prefs.contains("sleep_at"));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).getGlobalActionsPerformed());
    }

    private static void fire(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (Objects.equals(action, shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        idle();
    }
}
