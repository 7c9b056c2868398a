/*
 * The wallpaper area's jobs, through the app's own classes: the Bing picture, the folder wallpaper,
 * theme colours, a tile image from this TV, and the phone page (QR code, uploads, customizing,
 * expiry, the TMDB key).
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.home.AppArtwork;
import app.home.ArtworkHelper;
import app.home.HomeAction;
import app.home.HomeActionTask2;
import app.home.HomeSection;
import app.home.QrCodeDialog;
import app.home.SettingsAction;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * A relative path, resolved against the directory the tests run from; it holds the web folder,
     * phone.jpg and what Device.setUp reads.
     */
    static final File DATA = new File("src/test/resources/wallpaper");

    @Before
    public void setUp() throws Exception {
        WebStandIn.start(new File(DATA, "web"));
        Device.setUp(DATA);
    }

    @After
    public void tearDown() {
        WebStandIn.stop();
    }

    /** Reads the first QR code under root, as drawn (a clean picture of the symbol). */
    static String scan(View root) throws Exception {
        // Depth-first search: children are searched in order before the view itself, and the first
        // one that decodes wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String text = scan(((ViewGroup) root).getChildAt(i));
                if (text != null) return text;
            }
        }
        // Views that are not images, or whose drawable is not a BitmapDrawable, give null so the
        // search moves on to the next sibling.
        if (!(root instanceof ImageView) || !(((ImageView) root).getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) root).getDrawable()).getBitmap();
        // Scaled by 4 with filtering off (nearest neighbour), so each module stays a hard-edged
        // block of 4 by 4 pixels; for example, a 25 by 25 bitmap becomes 100 by 100.
        Bitmap big = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);
        int[] pixels = new int[big.getWidth() * big.getHeight()];
        big.getPixels(pixels, 0, big.getWidth(), 0, 0, big.getWidth(), big.getHeight());
        // PURE_BARCODE tells ZXing the image holds only the upright symbol, so it skips searching
        // for finder patterns. An unreadable image throws instead of returning null, which fails
        // the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                big.getWidth(), big.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** One request to the phone page from another thread, as a phone would send it; the main looper runs meanwhile. */
    static String send(String url, String method, String type, byte[] body) throws Exception {
        // The URL must carry an explicit port, because URI.getPort gives -1 when it has none and
        // the socket cannot connect to that.
        URI uri = URI.create(url);
        FutureTask<String> request = new FutureTask<>(() -> {
            try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                // The request is written by hand and carries no Connection header. readAllBytes
                // then reads until the page closes the socket, so the returned string holds the
                // status line and headers as well as the body.
                socket.getOutputStream().write((method + " " + uri.getPath() + " HTTP/1.1\r\nHost: " + uri.getHost()
                        + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().write(body);
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        // The request runs on its own thread so the test thread is free to keep idling the main
        // looper through waitFor while the page answers.
        new Thread(request).start();
        waitFor(request::isDone);
        // Any socket failure on the request thread comes back here wrapped in an
        // ExecutionException.
        return request.get();
    }

    /**
     * Joins the text of every TextView under root in depth-first order, one per line. Views that
     * are neither TextView nor ViewGroup add nothing, and an empty group gives an empty string.
     */
    static String text(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) all.append(text(((ViewGroup) root).getChildAt(i)));
        return all.toString();
    }
    /**
     * The condition is checked before each sleep, so one already true returns at once without
     * idling. Otherwise it polls up to 500 times at 20 ms, about ten seconds plus idling, and each
     * round runs what was posted to the main looper. The final assert turns a timeout into a
     * failure rather than a hang.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A solid 320 by 180 picture of one ARGB colour at JPEG quality 90, so its brightness is set
     * only by that colour.
     */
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
            // The 22-character prefix plus 200 letters is always longer than the largest length,
            // so substring never runs past the end; at length 5 the text is just "http:".
            String text = ("http://127.0.0.1:4321/" + "abcdefghij".repeat(20)).substring(0, length);
            assertEquals(text, scan(activity.createQrView(text)));
        }
    }

    /**
     * The first picture, 0xFFF0D040, is a bright yellow and the second, 0xFF102040, a dark blue,
     * so the two should give different accents and opposite scrims.
     */
    @Test
    public void themeAndHeaderScrimFollowTheWallpaper() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The theme follows the wallpaper while no dock app has the focus (a focused app lends its accent).
        activity.mode = 6;
        // The accent is recorded before any wallpaper is written, to compare against.
        int defaultAccent = activity.palette.accent;
        // The picture of the day may already be up; wait for the one written here.
        Bitmap shown = activity.backdrop.wallpaper;
        writeJpeg(new File(activity.getExternalFilesDir(null), "wallpaper.jpg"), 0xFFF0D040);
        activity.refreshWallpaper();
        waitFor(() -> activity.backdrop.wallpaper != null && activity.backdrop.wallpaper != shown);
        // A bright picture needs a dark scrim behind the light header text.
        assertTrue((activity.backdrop.scrimStops[0] >>> 24) >= 0x80);
        int brightAccent = activity.palette.accent;
        assertNotEquals(defaultAccent, brightAccent);
        writeJpeg(new File(activity.getExternalFilesDir(null), "wallpaper.jpg"), 0xFF102040);
        activity.refreshWallpaper();
        // For the dark picture the wait is on the first stop's alpha reaching zero, because the
        // bitmap reference alone would not show the theme has been recomputed.
        waitFor(() -> activity.backdrop.scrimStops != null && activity.backdrop.scrimStops[0] >>> 24 == 0);
        assertNotEquals(brightAccent, activity.palette.accent);
        assertEquals(activity.palette.titleColor, activity.highlight.accentColor);
        // A focused dock app lends its accent.
        int wallpaperAccent = activity.palette.accent;
        activity.mode = 1;
        // applyTheme is called after setting mode so the palette is worked out again under the new
        // mode.
        activity.applyTheme();
        assertNotEquals(wallpaperAccent, activity.palette.accent);
    }

    @Test
    public void bingPictureOfTheDayIsFetchedForTheMarketOnceAndShown() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        File bing = new File(activity.getExternalFilesDir(null), "bing.jpg");
        // All three must hold: the file is on disk, a wallpaper bitmap is shown, and the fetcher
        // has finished loading.
        waitFor(() -> bing.isFile() && activity.backdrop.wallpaper != null && !activity.bingFetcher.loading);
        // BASIC_ISO_DATE gives eight digits (year, month, day) with no separators, taken in UTC to
        // match the stored value.
        assertEquals(LocalDate.now(java.time.ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE),
                activity.bingFetcher.prefs.getString("day", null));
        // The same day's picture is not downloaded again, even when asked after the hour.
        bing.setLastModified(1_000_000_000L);
        // Removing "checked" makes requestWallpaper check again instead of skipping, and the wait
        // below relies on the key being written back once that check is done.
        activity.bingFetcher.prefs.edit().remove("checked").apply();
        activity.requestWallpaper();
        waitFor(() -> !activity.bingFetcher.loading && activity.bingFetcher.prefs.contains("checked"));
        assertEquals(1_000_000_000L, bing.lastModified());
    }

    @Test
    public void folderWallpaperTakesTheNextPictureDailyShufflesAndPauses() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String bucket;
        // The first image row in the photo store gives the bucket id that is then chosen as the
        // wallpaper folder.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.getContentUri("external"),
                new String[] {MediaStore.Images.Media.BUCKET_ID}, null, null, null)) {
            c.moveToFirst();
            bucket = c.getString(0);
        }
        new SettingsAction(activity, new String[] {null, null, "Trips", "external", bucket}, "Trips").run();
        // wall_folder_last ending in "/1" marks the first picture; the later steps expect "/2" and
        // then something else.
        waitFor(() -> activity.prefs.getString("wall_folder_last", "").endsWith("/1") && activity.backdrop.wallpaper != null);
        // A new day brings the next picture by name.
        activity.prefs.edit().putInt("wall_folder_day", 0).apply();
        activity.scheduleWallpaperRotation();
        waitFor(() -> activity.prefs.getString("wall_folder_last", "").endsWith("/2"));
        // Paused, the picture stays through a new day and a new shuffle interval.
        new HomeActionTask2(activity, 5).run();
        new HomeActionTask2(activity, 8).run();
        activity.scheduleWallpaperRotation();
        // When nothing should change there is nothing to wait for, so a fixed 300 ms sleep and one
        // idle give any pending rotation time to run before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.prefs.getString("wall_folder_last", "").endsWith("/2"));
        // Going on, every 15 minutes a random other picture.
        new HomeActionTask2(activity, 5).run();
        activity.scheduleWallpaperRotation();
        // It also waits for wallpaperFolderPending to clear, so the shuffle setting is read only
        // after that load has finished.
        waitFor(() -> !activity.prefs.getString("wall_folder_last", "").endsWith("/2") && !activity.wallpaperFolderPending);
        assertEquals(15, activity.prefs.getInt("wall_folder_shuffle_minutes", 0));
    }

    @Test
    public void phonePostSetsTheWallpaperAndAnAppTileAndThePageExpires() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        byte[] jpeg = Files.readAllBytes(new File(DATA, "phone.jpg").toPath());
        // With a null package the page sets the wallpaper; the same action with a package name
        // later targets that app's tile image.
        new HomeAction(activity, null, 3).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String url = scan(dialog.getWindow().getDecorView());
        // The page listens on the loopback address that Device.connectNetwork gives the Ethernet
        // link.
        assertTrue(url.startsWith("http://127.0.0.1:"));
        // A GET with an empty body fetches the upload form.
        assertTrue(send(url, "GET", "text/plain", new byte[0]).contains("Choose a photo"));
        assertTrue(send(url, "POST", "image/jpeg", jpeg).contains("on your TV now"));
        // Both the dialog closing and the wallpaper appearing happen on the main looper, which
        // waitFor idles.
        waitFor(() -> !dialog.isShowing() && activity.backdrop.wallpaper != null);
        assertTrue(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").isFile());

        new HomeAction(activity, "com.example.films", 3).run();
        url = scan(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(send(url, "POST", "image/jpeg", jpeg).contains("Done"));
        // The tile image lands in the app's artwork cache file, keyed by package name.
        assertTrue(AppArtwork.cacheFile("com.example.films").isFile());

        // A page that ran through its 100 connections says the code no longer works.
        new HomeAction(activity, null, 3).run();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        URI page = URI.create(scan(last.getWindow().getDecorView()));
        // The sockets connect and close without sending a request, yet these bare connections are
        // enough to use up the page.
        for (int i = 0; i < 100; i++) new Socket(page.getHost(), page.getPort()).close();
        // The expiry notice is a text change inside the same dialog, so its view tree is searched
        // rather than waiting for a new dialog.
        waitFor(() -> text(last.getWindow().getDecorView()).contains("This code has expired"));
    }

    @Test
    public void tileImageFromThisTvOpensThePicturesAndOkPutsOneOnTheTile() throws Exception {
        HomeActivity activity = DockTest.settle(Robolectric.buildActivity(HomeActivity.class).setup().get());
        DockTest.longOk(activity);
        DockTest.choose(activity, "Tile image");
        DockTest.choose(activity, "From this TV");
        // The panel opens on the pictures with the focus on the first: OK puts it on the tile.
        waitFor(() -> activity.mode == 5 && text(activity.settingsSheet.getRootView()).contains("a.jpg"));
        DockTest.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> AppArtwork.cacheFile("com.example.films").isFile());
        // After BACK, mode 1 with dockIndex 0 shows the focus back on the first dock tile, the one
        // whose cache file was just written.
        DockTest.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, activity.mode);
        assertEquals(0, activity.dockIndex);
    }

    @Test
    public void tmdbKeyFromThePhoneIsCheckedAndStored() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The catalog engine is set to tmdb before the key page is opened.
        activity.prefs.edit().putString("catalog_engine", "tmdb").apply();
        new HomeActionTask2(activity, 14).run();
        String url = scan(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // The rejected key must leave nothing stored, as the next line checks.
        assertTrue(send(url, "POST", "application/x-www-form-urlencoded", "tmdb=wrong-key".getBytes()).contains("accept that key"));
        assertEquals(null, ArtworkHelper.getTmdbKey(activity));
        // A fresh dialog and code are opened for the second attempt rather than reusing the first
        // URL.
        new HomeActionTask2(activity, 14).run();
        url = scan(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(send(url, "POST", "application/x-www-form-urlencoded", "tmdb=good-key".getBytes()).contains("TMDB key saved"));
        assertEquals("good-key", ArtworkHelper.getTmdbKey(activity));
    }

    @Test
    public void customizeFromPhoneSetsSectionsAndWallpaperAndGivesANewCode() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.showPhoneCustomizer();
        // currentDialog holds the dialog that showPhoneCustomizer just opened, and its QR image is
        // scanned directly.
        QrCodeDialog first = activity.currentDialog;
        String url = scan(first.qrImage);
        // Uploads go to the "/wallpaper" path under the page's URL, unlike the plain wallpaper
        // page, which takes the POST at its root.
        assertTrue(send(url + "/wallpaper", "POST", "image/jpeg", Files.readAllBytes(new File(DATA, "phone.jpg").toPath()))
                .contains("Wallpaper saved to your TV."));
        waitFor(() -> !first.isShowing() && activity.backdrop.wallpaper != null);
        assertTrue(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").isFile());

        activity.showPhoneCustomizer();
        QrCodeDialog second = activity.currentDialog;
        url = scan(second.qrImage);
        // The form is expected to carry a field named header_greeting.
        assertTrue(send(url, "GET", "text/plain", new byte[0]).contains("name=\"header_greeting\""));
        StringBuilder form = new StringBuilder();
        // Builds key=value pairs joined by "&", with "&" only between pairs: every section is set
        // to 1 except GREETING, which is set to 0.
        for (HomeSection section : HomeSection.values()) {
            form.append(form.length() == 0 ? "" : "&").append(section.key).append(section == HomeSection.GREETING ? "=0" : "=1");
        }
        assertTrue(send(url, "POST", "application/x-www-form-urlencoded", form.toString().getBytes()).contains("Home settings saved"));
        // The default passed is true, so reading false proves the form's 0 was stored.
        assertEquals(false, activity.prefs.getBoolean("header_greeting", true));

        // A code that ran out offers a new one, which is a working page again.
        activity.showPhoneCustomizer();
        QrCodeDialog third = activity.currentDialog;
        URI page = URI.create(scan(third.qrImage));
        for (int i = 0; i < 100; i++) new Socket(page.getHost(), page.getPort()).close();
        // contentEquals is used because getText returns a CharSequence, not necessarily a String.
        waitFor(() -> "This code has expired.".contentEquals(third.hintView.getText()));
        third.closeButton.performClick();
        // The new dialog is shown through the main looper, so it is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(third, activity.currentDialog);
        assertTrue(activity.currentDialog.isShowing() && !third.isShowing());
        // The new code's page answers a GET, proving it works after the old one ran out.
        assertTrue(send(scan(activity.currentDialog.qrImage), "GET", "text/plain", new byte[0]).contains("Customize Home"));
    }
}
