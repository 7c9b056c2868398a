/*
 * Holds one launchable activity and the artwork for its launcher tile, loaded when first needed.
 * loadBanner fills banner at most once per instance. It tries a JPEG in CACHE_DIR, then the
 * activity's or application's banner resource, then the platform banner loaders, and finally an
 * icon-plus-title render. cropToFit brings each bitmap to POSTER_WIDTH×POSTER_HEIGHT.
 * resolveAccentColor calls loadBanner, then samples the banner or icon to derive accentColor and
 * palette, and hands both to HomeUtils.pickBackgroundColor.
 */
package app.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * One app in the Leanback launcher. It keeps a reference to its {@link ActivityInfo} (used when
 * the user launches it) and caches its banner and icon.
 */
public final class AppArtwork {
    /** The default Android TV banner frame size (320×180 at 160 dpi). */
    public static int POSTER_WIDTH = 320;
    /**
     * These are mutable statics read at call time by every crop, render and fallback draw, so a
     * change only affects banners loaded after it.
     */
    public static int POSTER_HEIGHT = 180;

    /** The file cache directory for banner images. */
    public static File CACHE_DIR;

    public final String packageName;
    public final String title;
    /**
     * The explicit target of createLaunchIntent, built from the package and the activity class
     * name.
     */
    public final ComponentName component;
    public final ActivityInfo activityInfo;

    public Drawable banner;
    /**
     * Filled by getIcon or by the last fallback of loadBanner; until then it stays null.
     */
    public Drawable icon;
    public Bitmap cachedBitmap;
    public boolean thumbnailReady;
    public Bitmap thumbnail;
    /**
     * Set before any loading starts, so a failed attempt is never retried and banner can stay
     * null.
     */
    public boolean bannerLoaded; // loaded only once
    /**
     * True only when banner was decoded from the disk JPEG.
     */
    public boolean hasCachedImage;

    public AppArtwork(ActivityInfo info, String label) {
        this.activityInfo = info;
        this.packageName = info.packageName;
        this.title = label;
        this.component = new ComponentName(info.packageName, info.name);
    }

    /** Pixel colours sampled from the banner or icon, used to work out the background colour. */
    public int[] palette;

    /** The .jpg cache file for {@code name}, or {@code null} without a cache directory. */
    public static File cacheFile(String name) {
        // For example, the name "a.b" maps to CACHE_DIR/a.b.jpg.
        return CACHE_DIR == null ? null : new File(CACHE_DIR, name + ".jpg");
    }

    /**
     * Centre-crops the image and scales it to {@code w}×{@code h}, filling the target rectangle
     * without stretching. Below a scale of 0.5 the source is halved repeatedly before drawing.
     */
    public static Bitmap cropToFit(Bitmap s, int w, int h) {
        // Taking the larger ratio makes the scaled source cover both target dimensions. A 1280×720
        // source aimed at 320×180 gives scale 0.25.
        float scale = Math.max(w / (float) s.getWidth(), h / (float) s.getHeight());
        Bitmap src = s;
        // Each filtered halving doubles scale. In the 0.25 example the source becomes 640×360 at
        // scale 0.5, and the loop stops because 0.5 is not below 0.5.
        while (scale < 0.5f) {
            src = Bitmap.createScaledBitmap(src,
                    Math.max(1, src.getWidth() / 2),
                    Math.max(1, src.getHeight() / 2), true);
            scale *= 2f;
        }
        // This is the source region that maps onto w×h. In the example it is 640×360, so the crop
        // offsets are 0.
        int cw = Math.round(w / scale);
        int ch = Math.round(h / scale);
        // Centres the crop, and clamps at 0 when the crop is larger than the source. For example,
        // a 100×100 source gives scale 3.2, a crop of 100×56 and cy 22.
        int cx = Math.max(0, (src.getWidth() - cw) / 2);
        int cy = Math.max(0, (src.getHeight() - ch) / 2);
        // Rounding can push the crop one pixel past the edge, so it is clamped to stay inside src.
        cw = Math.min(cw, src.getWidth() - cx);
        ch = Math.min(ch, src.getHeight() - cy);
        // The output is always exactly w×h. Neither s nor the halved copies are recycled here.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, new Rect(cx, cy, cx + cw, cy + ch),
                new Rect(0, 0, w, h), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * 0 means not computed yet. HSVToColor always yields full alpha, so a computed value is never
     * 0.
     */
    public int accentColor = 0;

    public int resolveAccentColor(PackageManager pm, long now) {
        if (accentColor == 0) {
            // The banner is loaded first; without one, the loaded icon is used.
            loadBanner(pm);
            // The banner is preferred. With no banner and no loaded icon, src is null and the
            // fallback colour is used.
            Drawable src = banner != null ? banner : icon;
            int argb = 0xFF8E8E93;
            if (src != null) {
                // Drawing into a 12×7 bitmap downsamples the artwork to 84 pixels at about 16:9.
                Bitmap tiny = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
                // Drawing with new bounds would change the shared drawable, so a mutated copy from
                // its constant state is drawn. Without a constant state, the original's bounds are
                // changed.
                Drawable d = src.getConstantState() != null
                        ? src.getConstantState().newDrawable().mutate() : src;
                d.setBounds(0, 0, 12, 7);
                d.draw(new Canvas(tiny));
                // Collects pixels saturated and bright enough, and averages their colour weighted by
                // saturation and brightness.
                int[] colors = new int[12 * 7];
                float[] hsv = new float[3];
                long r = 0, g = 0, bl = 0, wt = 0;
                for (int ty = 0; ty < 7; ty++) {
                    for (int tx = 0; tx < 12; tx++) {
                        int c = tiny.getPixel(tx, ty);
                        // Skips pixels below half alpha, low-saturation pixels (under 0.35) and
                        // dark pixels (under 0.25). Skipped slots in colors stay 0.
                        if (Color.alpha(c) < 0x80) continue;
                        Color.colorToHSV(c, hsv);
                        if (hsv[1] < 0.35f || hsv[2] < 0.25f) continue;
                        colors[ty * 12 + tx] = c;
                        // The weight ranges from 1 to 9. For example, s=1 and v=1 give 9, while
                        // s=0.35 and v=0.25 give 1+(int)0.7=1.
                        long w = 1 + (int) (hsv[1] * hsv[2] * 8f);
                        r += Color.red(c) * w; g += Color.green(c) * w; bl += Color.blue(c) * w;
                        wt += w;
                    }
                }
                tiny.recycle();
                palette = HomeUtils.dominantColors(colors);
                // wt stays 0 when no pixel passes the filters, which keeps the fallback colour.
                if (wt > 0) argb = Color.rgb((int) (r / wt), (int) (g / wt), (int) (bl / wt));
            }
            float[] hsv = new float[3];
            Color.colorToHSV(argb, hsv);
            // Only a sampled colour is strengthened. For example, HSV (200°, 0.5, 0.6) becomes
            // (200°, 0.8, 0.9).
            if (argb != 0xFF8E8E93) {
                hsv[1] = Math.min(1f, Math.max(hsv[1], 0.80f));
                hsv[2] = Math.max(hsv[2], 0.90f);
            }
            accentColor = Color.HSVToColor(hsv);
        }
        // A palette with fewer than two colours is passed as null. Later calls skip sampling and
        // reuse accentColor.
        int[] pal = palette;
        return HomeUtils.pickBackgroundColor(
                pal != null && pal.length > 1 ? pal : null, accentColor, now);
    }

    /** Returns the app's icon, loading it on the first call. */
    public Drawable getIcon(PackageManager pm) {
        if (icon == null) icon = activityInfo.loadIcon(pm);
        return icon;
    }

    /** Builds an intent the launcher can use to start this app's activity. */
    public Intent createLaunchIntent() {
        // The explicit component targets only this activity. RESET_TASK_IF_NEEDED works together
        // with NEW_TASK when the app already has a running task.
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setComponent(component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /**
     * Loads the banner, trying in turn the disk cache, the app's banner resource and
     * {@code loadBanner}, and finally rendering a banner from the icon and the title.
     */
    @SuppressWarnings("deprecation")
    public void loadBanner(PackageManager pm) {
        if (bannerLoaded) return;
        bannerLoaded = true; // tried only once, whatever the result
        File cached = cacheFile(packageName);
        BitmapDrawable fromCache = null;
        // Decode errors, including OutOfMemoryError, are swallowed and leave fromCache null, so
        // the resource path runs instead.
        if (cached != null && cached.isFile()) {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(cached.getPath());
                if (bmp != null) {
                    Bitmap scaled = cropToFit(bmp, POSTER_WIDTH, POSTER_HEIGHT);
                    // DENSITY_DEFAULT (160) makes the intrinsic size equal the pixel size,
                    // 320×180. Mipmaps help when the tile is drawn smaller.
                    scaled.setHasMipMap(true);
                    scaled.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    fromCache = new BitmapDrawable(null, scaled);
                }
            } catch (RuntimeException | OutOfMemoryError ignored) {}
        }
        banner = fromCache;
        hasCachedImage = banner != null;
        ActivityInfo info = activityInfo;
        if (banner == null) {
            try {
                // A banner declared on the activity wins over the application's banner.
                int res = info.banner != 0 ? info.banner : info.applicationInfo.banner;
                if (res != 0) {
                    Resources res2 = pm.getResourcesForApplication(info.applicationInfo);
                    // Asking for the highest density gives the largest variant, so cropToFit
                    // mostly scales down.
                    Drawable raw = res2.getDrawableForDensity(res,
                            DisplayMetrics.DENSITY_XXXHIGH, null);
                    if (raw != null) {
                        Bitmap dst;
                        // Bitmap drawables keep their own size. Any other drawable is rasterised
                        // straight to poster size, and cropToFit then copies it at scale 1.
                        if (raw instanceof BitmapDrawable) {
                            dst = ((BitmapDrawable) raw).getBitmap();
                        } else {
                            dst = Bitmap.createBitmap(POSTER_WIDTH, POSTER_HEIGHT,
                                    Bitmap.Config.ARGB_8888);
                            raw.setBounds(0, 0, POSTER_WIDTH, POSTER_HEIGHT);
                            raw.draw(new Canvas(dst));
                        }
                        Bitmap scaled = cropToFit(dst, POSTER_WIDTH, POSTER_HEIGHT);
                        scaled.setHasMipMap(true);
                        scaled.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                        banner = new BitmapDrawable(res2, scaled);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (banner == null) banner = info.loadBanner(pm);
        if (banner == null) banner = info.applicationInfo.loadBanner(pm);
        if (banner == null) {
            // Loads a fresh icon even if getIcon had already cached one.
            icon = info.loadIcon(pm);
            try {
                // If rendering throws, banner stays null, and because bannerLoaded is already true
                // there is no retry.
                Bitmap bmp = IconRenderer.renderIcon(icon, title, POSTER_WIDTH, POSTER_HEIGHT);
                bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                banner = new BitmapDrawable(null, bmp);
            } catch (RuntimeException ignored) {}
        }
    }
}
