package scratch;
import static org.robolectric.Shadows.shadowOf;
import android.graphics.*; import android.os.Looper; import android.view.View;
import com.belbevik.launcher.HomeActivity;
import java.io.*;
import org.junit.Test; import org.junit.runner.RunWith;
import org.robolectric.*;
@RunWith(RobolectricTestRunner.class)
public class ShotTest {
  @Test public void shot() throws Exception {
    stubs.Device.setUp(new File("stubs/data"));
    stubs.WebStandIn.start(new File("stubs/data/web"));
    HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
    for (int i = 0; i < 200; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
    View root = a.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(b));
    try (OutputStream o = new FileOutputStream("/tmp/tw/s.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    Bitmap bb = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
    a.backdrop.draw(new Canvas(bb));
    System.out.println("BACKDROP px " + Integer.toHexString(bb.getPixel(500, 500)) + " root px " + Integer.toHexString(b.getPixel(500,500)) + " highlight " + a.highlight.getVisibility());
    Bitmap hb = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
    a.highlight.draw(new Canvas(hb));
    System.out.println("HIGHLIGHT px " + Integer.toHexString(hb.getPixel(500, 500)));
  }
}
