/*
 * The start: runs the app under Robolectric as a TV would and plays the host's part only. It sets
 * up the device stand-in (installed apps, TV input, TV provider, photo store, network) and the
 * web stand-in from stubs/data, builds HomeActivity through Robolectric's ActivityController on a
 * 1920x1080 TV screen (create, start, resume, visible, window focus), connects the app's
 * accessibility service and notification listener as Android does, then runs the commands given
 * in the system property "start" (or the file named by "start.file"), separated by spaces:
 *   DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK, MENU, HOME, ...  a key press
 *   long:NAME            a long press (held 1 s)
 *   wait:MS              runs the main looper and clock for MS milliseconds (background threads run meanwhile)
 *   shot:FILE.png        writes a screenshot of every window on screen
 *   dump                 prints the texts on screen (and content descriptions of drawn views)
 *   broadcast:ACTION     sends a system broadcast (e.g. android.intent.action.SCREEN_ON)
 * An app that the launcher starts comes to the front for the accessibility service: a window of
 * that package with a search bar (view id <package>:id/search_bar); what is typed there is printed.
 * Run it with: mvn -q test -Dtest=Start -Dstart="wait:3000 DPAD_RIGHT shot:target/home.png dump"
 */
package stubs;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;
import com.belbevik.launcher.WatchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TvResources.class)
public class Start {
    private ActivityController<HomeActivity> controller;
    private SleepService sleepService;
    /** The started app in front, and its search bar. */
    private String foreground;
    private AccessibilityNodeInfo searchBar;

    @Test
    public void start() throws Exception {
        String script = System.getProperty("start.file") != null
                ? new String(Files.readAllBytes(new File(System.getProperty("start.file")).toPath()),
                        StandardCharsets.UTF_8)
                : System.getProperty("start", "wait:3000 shot:target/start.png dump");
        File data = new File(System.getProperty("start.data", "stubs/data"));
        Device.setUp(data);
        WebStandIn.start(new File(data, "web"));
        controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        controller.setup();
        controller.windowFocusChanged(true);
        // From here frames come at the display's rate as the clock moves, not back to back: the
        // picks row times its scroll by the real clock between frames.
        ShadowChoreographer.setPaused(true);
        connectServices();
        for (String command : script.trim().split("\\s+")) {
            if (!command.isEmpty()) run(command);
        }
        WebStandIn.stop();
    }

    private void connectServices() throws Exception {
        sleepService = Robolectric.buildService(SleepService.class).create().get();
        // The system's connection to the accessibility service keeps the settings it asks for
        // (key filtering on or off), then the service is told it is connected.
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                Start.class.getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getServiceInfo")) return info[0];
                    if (method.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
                    if (method.getName().equals("asBinder")) return new Binder();
                    if (method.getName().equals("findAccessibilityNodeInfosByViewId")) {
                        ((IAccessibilityInteractionConnectionCallback) args[4]).setFindAccessibilityNodeInfosResult(
                                args[2].equals(foreground + ":id/search_bar") ? List.of(searchBar) : List.of(),
                                (int) args[3]);
                        return new String[] {foreground};
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : null;
                });
        IAccessibilityServiceClient.Stub.asInterface(sleepService.onBind(new Intent()))
                .init(connection, 1, new Binder());
        WatchService watch = Robolectric.buildService(WatchService.class).create().get();
        watch.onListenerConnected();
        idle(500);
    }

    private void run(String command) throws Exception {
        System.out.println("> " + command);
        if (command.startsWith("wait:")) {
            idle(Long.parseLong(command.substring(5)));
        } else if (command.startsWith("shot:")) {
            screenshot(new File(command.substring(5)));
        } else if (command.equals("dump")) {
            dump();
        } else if (command.startsWith("broadcast:")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(command.substring(10)));
            idle(100);
        } else if (command.startsWith("long:")) {
            press(KeyEvent.keyCodeFromString("KEYCODE_" + command.substring(5)), true);
        } else {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + command);
            if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown command " + command);
            press(code, false);
        }
        showStartedApps();
    }

    /** Each app the launcher started comes to the front: the accessibility service sees its window. */
    private void showStartedApps() {
        Intent started;
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started " + started);
            ComponentName component = started.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            if (component == null) continue;
            foreground = component.getPackageName();
            searchBar = AccessibilityNodeInfo.obtain();
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
            root.setPackageName(foreground);
            root.setConnectionId(1);
            root.setSourceNodeId(1, 1);
            root.setSealed(true);
            Shadows.shadowOf(sleepService).setRootInActiveWindow(root);
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(foreground);
            event.setClassName(component.getClassName());
            sleepService.onAccessibilityEvent(event);
            for (Pair<Integer, Bundle> action : Shadows.shadowOf(searchBar).getPerformedActionsWithArgs()) {
                System.out.println("typed into " + foreground + "'s search bar: "
                        + action.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            }
        }
    }

    /** Runs the main looper and the clock in 50 ms steps, letting background threads work. */
    private static void idle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(5);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - done)));
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a key as a TV does: to the accessibility service's filter first, then to the focused window. */
    private void press(int code, boolean hold) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        deliver(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (hold) {
            for (int repeat = 1; repeat <= 20; repeat++) {
                idle(50);
                deliver(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat,
                        0, -1, 0, repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
            }
        }
        deliver(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        idle(100);
    }

    private void deliver(KeyEvent event) {
        if (sleepService != null && sleepService.onKeyEvent(event)) return;
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            // Nothing took Home: the system opens the default home, this app.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            }
            return;
        }
        List<View> roots = rootViews();
        View top = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        if (top == null || top == controller.get().getWindow().getDecorView()) {
            controller.get().dispatchKeyEvent(event);
        } else {
            // A dialog's window has the focus; as its view root does, a D-pad key the views leave
            // moves the focus to the next control that way.
            if (!top.hasWindowFocus()) {
                ((ShadowViewRootImpl) Shadow.extract(top.getViewRootImpl())).callWindowFocusChanged(true);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            int direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focused = top.findFocus();
            if (!top.dispatchKeyEvent(event) && direction != 0 && focused != null
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                View next = focused.focusSearch(direction);
                if (next != null) next.requestFocus(direction);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Start.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        return (List<View>) ReflectionHelpers.getField(global, "mViews");
    }

    @SuppressWarnings("unchecked")
    private static List<WindowManager.LayoutParams> rootParams() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Start.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        return (List<WindowManager.LayoutParams>) ReflectionHelpers.getField(global, "mParams");
    }

    /** Draws every window, in order, onto one 1920x1080 picture. */
    private static void screenshot(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        List<View> roots = rootViews();
        List<WindowManager.LayoutParams> params = rootParams();
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            WindowManager.LayoutParams lp = params.get(i);
            int gravity = Gravity.getAbsoluteGravity(lp.gravity, View.LAYOUT_DIRECTION_LTR);
            int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 1920 - root.getWidth() - lp.x
                    : (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? lp.x
                    : (1920 - root.getWidth()) / 2 + lp.x;
            int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? 1080 - root.getHeight() - lp.y
                    : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? lp.y
                    : (1080 - root.getHeight()) / 2 + lp.y;
            if (root.getWidth() >= 1920) x = 0;
            if (root.getHeight() >= 1080) y = 0;
            if (lp.dimAmount > 0 && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getAbsolutePath());
    }

    /** Prints the visible texts of every window, and the content descriptions of drawn views. */
    private static void dump() {
        for (View root : rootViews()) {
            if (root.getVisibility() != View.VISIBLE) continue;
            System.out.println("-- window " + root.getClass().getSimpleName());
            dump(root, "");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("-- latest toast: " + toast);
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String mark = view.isFocused() ? " [focused]" : view.isSelected() ? " [selected]" : "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text + mark);
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup
                && ((ViewGroup) view).getChildCount() > 0)) {
            System.out.println(indent + "[" + view.getContentDescription() + "]" + mark);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }
}
