/*
 * Decodes small images from the f1/ asset folder at a bounded display size and keeps them in a
 * shared memory cache keyed by size. It also turns display names into lowercase ASCII keys that
 * are used to look those images up. loadAssetBitmap first validates the key, then checks the
 * failure set and the cache. For each extension it reads the bounds only, then does a subsampled
 * decode, then a final exact scale. putAssetBitmap wraps it to fill a map, and teamKeyOf builds on
 * normalizeKey; all state is static and shared by every caller.
 */
package app.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

// Loads the bundled f1/ asset bitmaps scaled to a requested size, caching both
// the decoded bitmaps and the keys that failed, plus name and team key helpers.
public abstract class ImageUtils {

    // Memory cache of decoded bitmaps, keyed by "<key>@<size>".
    public static final BitmapCache bitmapCache = new BitmapCache(4194304, 1);
    /**
     * Single background worker; tasks submitted here run one at a time, in the order they were
     * submitted.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Posts work back onto the main looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Shared JSON array; null until assigned.
    public static JSONArray cachedJson;
    // Keys whose decode failed (missing or corrupt asset), so they are not retried.
    public static final Set<String> failedKeys = Collections.synchronizedSet(new HashSet<>());

    // Decode f1/<key>.webp (falling back to .png) scaled to fit targetSize, which is
    // clamped to 1..512. Returns null if the asset is missing/corrupt and remembers
    // that for the key.
    public static Bitmap loadAssetBitmap(Context ctx, String key, int targetSize) {
        // Only plain names are accepted, so the key can't leave the asset folder.
        if (key == null || key.isEmpty() || !key.matches("[A-Za-z0-9_-]+")) return null;
        // Failures are recorded per key, not per size, so one bad asset blocks every requested
        // size for that key.
        if (failedKeys.contains(key)) return null;
        // A request of 0 becomes 1 and a request of 1000 becomes 512, so sizes in the cache key
        // always fall in that range.
        final int displaySize = Math.max(1, Math.min(512, targetSize));
        final String cacheKey = key + "@" + displaySize;
        // A hit skips both asset reads; the same key at a different size is a separate entry and
        // is decoded again.
        Bitmap cached = (Bitmap) bitmapCache.get(cacheKey);
        if (cached != null) return cached;
        // The .webp file is tried first; a missing file throws from open, the catch below swallows
        // it, and the loop moves on to .png.
        for (String ext : new String[]{".webp", ".png"}) {
            try {
                // Measure the source bounds first so the real decode can
                // downsample while streaming instead of pulling the full image
                // into the heap and throwing it away.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream is = ctx.getAssets().open("f1/" + key + ext)) {
                    BitmapFactory.decodeStream(is, null, bounds);
                }
                int sourceWidth = bounds.outWidth;
                int sourceHeight = bounds.outHeight;
                // A header that yields no positive size skips to the next extension without a full
                // decode.
                if (sourceWidth < 1 || sourceHeight < 1) continue;
                // The scale fits the longer side to displaySize and is capped at 1, so small
                // sources are never enlarged. A 1024x768 source at size 256 gives 0.25 and a
                // 256x192 render size, while a 100x50 source stays 100x50.
                float targetScale = Math.min(1f, displaySize / (float) Math.max(sourceWidth, sourceHeight));
                int renderWidth = Math.max(1, Math.round(sourceWidth * targetScale));
                int renderHeight = Math.max(1, Math.round(sourceHeight * targetScale));
                // BitmapFactory sample sizes are powers of two. Pick the largest
                // one that still decodes at or above the target so final
                // scaling only smooths the image instead of blurring it.
                int sampleSize = 1;
                // Trace for scale 0.25: 1/2 and 1/4 both reach 0.25 and 1/8 does not, so the
                // sample size stops at 4 and the decode lands on 256x192. For scale 0.3 it stops
                // at 2, decodes 512x384, and scales that down afterwards.
                while (sampleSize < 128 && (1f / (sampleSize * 2)) >= targetScale) {
                    sampleSize *= 2;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The stream is reopened because the bounds pass already consumed the first one.
                try (InputStream is = ctx.getAssets().open("f1/" + key + ext)) {
                    Bitmap decoded = BitmapFactory.decodeStream(is, null, opts);
                    // continue leaves this try-with-resources, closing the stream, and tries the
                    // next extension.
                    if (decoded == null) continue;
                    Bitmap result = decoded;
                    // Power-of-two sampling rarely hits the render size exactly, so a filtered
                    // scale makes up the difference.
                    if (decoded.getWidth() != renderWidth || decoded.getHeight() != renderHeight) {
                        Bitmap scaled = Bitmap.createScaledBitmap(decoded, renderWidth, renderHeight, true);
                        // createScaledBitmap can return the same object, so the source is recycled
                        // only when a new bitmap was made.
                        if (scaled != decoded) decoded.recycle();
                        result = scaled;
                    }
                    // Prepare the bitmap for drawing ahead of its first use.
                    result.prepareToDraw();
                    // The instance returned is the same one stored, so every caller for this key
                    // and size shares it.
                    bitmapCache.put(cacheKey, result);
                    return result;
                }
            } catch (Exception ignored) {
            }
        }
        // Neither asset decoded: remember the key (bounded) so it is not retried.
        if (failedKeys.size() < 256) failedKeys.add(key);
        return null;
    }

    /**
     * Stores under the bare key, not the size-qualified cache key; on failure the map is left
     * untouched, so an older entry for that key stays.
     */
    public static void putAssetBitmap(Context ctx, HashMap<String, Bitmap> out, String key, int targetSize) {
        Bitmap b = loadAssetBitmap(ctx, key, targetSize);
        if (b != null) out.put(key, b);
    }

    // Folds accents (NFD splits a letter into base + combining mark, the marks are
    // stripped), lower-cases, and drops everything but a-z and 0-9.
    public static String normalizeKey(String name) {
        // For example "Ölå-X 9" becomes "olax9": NFD splits off the marks, they are removed, then
        // the hyphen and space are dropped.
        String folded = Normalizer.normalize(name, Normalizer.Form.NFD);
        return folded.replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    // Last word of the value with its first character upper-cased and the rest lower-cased.
    public static String toTitleCase(String value) {
        // Splitting the trimmed value on whitespace makes "the QUICK fox" yield "Fox"; a blank
        // value trims to "" and the check below returns it unchanged.
        String[] parts = value.trim().split("\\s+");
        String result = parts.length != 0 ? parts[parts.length - 1] : value;
        if (result.isEmpty()) {
            return result;
        }
        return result.substring(0, 1).toUpperCase(Locale.ROOT)
                + result.substring(1).toLowerCase(Locale.ROOT);
    }

    // Normalised team key for a constructor name, or "" if none matches.
    public static String teamKeyOf(String team) {
        String key = normalizeKey(team);
        // Branch order matters: a key holding both marker substrings must skip this branch so that
        // it reaches the next one. The short aliases there match only as whole keys.
        if (key.contains("redbull") && !key.contains("racingbull")) {
            return "redbullracing";
        }
        if (key.contains("racingbull") || key.equals("rb")
                || key.equals("rbf1team") || key.contains("alphatauri")) {
            return "racingbulls";
        }
        if (key.contains("haas")) {
            return "haasf1team";
        }
        // The first listed substring found in the key wins, so a key containing two of them maps
        // to the earlier one.
        for (String known : new String[]{"mercedes", "ferrari", "mclaren", "alpine",
                "astonmartin", "audi", "cadillac", "williams"}) {
            if (key.contains(known)) {
                return known;
            }
        }
        // An empty or symbol-only name also ends here, because normalizeKey leaves nothing to
        // match.
        return "";
    }
}
