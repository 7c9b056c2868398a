package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.belbevik.launcher.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DebugShot {
    @Test
    public void shot() throws Exception {
        Device.setUp(new File("stubs/data"));
        WebStandIn.start(new File("stubs/data/web"));
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 60; i++) { Thread.sleep(5); Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
        walk(a.findViewById(com.belbevik.launcher.R.id.home_content), "");
        WebStandIn.stop();
    }
    static void walk(View v, String ind) {
        if (v.getWidth() > 0 && v.getHeight() > 0 && ind.length() < 16) {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), Math.min(2000, v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            int op = 0, n = 0;
            for (int y = 0; y < b.getHeight(); y += 3) for (int x = 0; x < b.getWidth(); x += 3) { n++; if ((b.getPixel(x, y) >>> 24) > 0) op++; }
            System.out.println(ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " opaque=" + (1000 * op / Math.max(1, n)) + "permil");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < Math.min(3, ((ViewGroup) v).getChildCount()); i++) walk(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
