/*
 * The wallpaper area's jobs, through the app's own classes: the Bing picture, the folder wallpaper,
 * theme colours, and the phone page (QR code, uploads, customizing, expiry, the TMDB key).
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void writeJpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void qrCodesReadBackForEveryVersion() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 10 to 200 bytes take versions 1 to 10; version 7 and up carry version information.
        for (int length : new int[] {5, 30, 60, 100, 150, 200}) {
            String text = ("http://127.0.0.1:4321/" + "abcdefghij".repeat(20)).substring(0, length);
            Bitmap bitmap = ((BitmapDrawable) activity.createQrView(text).getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Scaled up a few times, as a camera would see it.
            Bitmap big = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);
            pixels = new int[big.getWidth() * big.getHeight()];
            big.getPixels(pixels, 0, big.getWidth(), 0, 0, big.getWidth(), big.getHeight());
            String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(big.getWidth(), big.getHeight(), pixels)))).getText();
            assertEquals(text, read);
        }
    }

    @Test
    public void themeAndHeaderScrimFollowTheWallpaper() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int defaultAccent = activity.palette.accent;
        writeJpeg(new File(activity.getExternalFilesDir(null), "wallpaper.jpg"), 0xFFF0D040);
        activity.refreshWallpaper();
        waitFor(() -> activity.backdrop.wallpaper != null);
        // A bright picture needs a dark scrim behind the light header text.
        assertTrue((activity.backdrop.scrimStops[0] >>> 24) >= 0x80);
        int brightAccent = activity.palette.accent;
        assertNotEquals(defaultAccent, brightAccent);
        writeJpeg(new File(activity.getExternalFilesDir(null), "wallpaper.jpg"), 0xFF102040);
        activity.refreshWallpaper();
        waitFor(() -> activity.backdrop.scrimStops != null && activity.backdrop.scrimStops[0] >>> 24 == 0);
        assertNotEquals(brightAccent, activity.palette.accent);
        assertEquals(activity.palette.titleColor, activity.highlight.accentColor);
    }
}
