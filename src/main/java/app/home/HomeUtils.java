/*
 * Static helpers for the home screen. They read the screensaver settings and the installed dream
 * services, rank and label items, pick tile colours and the dominant colours of an image, keep
 * file paths inside the app's external files directory, and store a watch-next list for one fixed
 * package. syncWatchNext drives the cache: it selects live entries from that package and saves
 * them through writeWatchNextCache, or, when there are none, deletes the cache or appends what
 * readWatchNextCache restores. Image paths are saved relative to the external files directory by
 * relativePath and resolved by externalFile, so both must use the same root. syncWatchNext and
 * loadAppleWatchNext are synchronized on the class, so these two paths never touch the cache file
 * at the same time.
 */
package app.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HomeUtils {

    /**
     * Shared zero-length array that dominantColors returns when no colour qualifies, so callers
     * get an empty array and never null.
     */
    public static final int[] EMPTY_INTS = new int[0];

    /**
     * Every home-screen preference lives in the private file named "home"; hiddenApps and both
     * watch-next cache methods reach it through here.
     */
    public static SharedPreferences homePrefs(Context context) {
        return context.getSharedPreferences("home", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first component in the comma-separated screensaver setting, falls back to the
     * default-component setting when that gives nothing, and returns null if neither parses.
     */
    public static ComponentName getScreensaverComponent(Context context) {
        String current = Settings.Secure.getString(
                context.getContentResolver(),
                "screensaver_components");
        ComponentName component = current == null
                ? null
                : ComponentName.unflattenFromString(current.split(",", 2)[0]);
        if (component != null) {
            return component;
        }
        String fallback = Settings.Secure.getString(
                context.getContentResolver(),
                "screensaver_default_component");
        return fallback == null ? null : ComponentName.unflattenFromString(fallback);
    }

    /**
     * Maps each installed dream service component to its display label, in the order the package
     * manager returns them; the LinkedHashMap keeps that order for callers.
     */
    public static LinkedHashMap getDreamServices(Context context) {
        PackageManager pm = context.getPackageManager();
        LinkedHashMap services = new LinkedHashMap();
        for (ResolveInfo info : pm.queryIntentServices(
                new Intent("android.service.dreams.DreamService"), 0)) {
            ServiceInfo service = info.serviceInfo;
            // Services that lack the dream binding permission are skipped, so only components the
            // system can bind as a screensaver are listed.
            if (service == null
                    || !"android.permission.BIND_DREAM_SERVICE".equals(service.permission)) {
                continue;
            }
            ComponentName component = new ComponentName(
                    service.packageName, service.name);
            String label = info.loadLabel(pm).toString();
            // Friendlier labels for well-known screensavers
            switch (component.getPackageName()) {
                case "com.google.android.backdrop":
                    label = "Default Android TV Backdrop";
                    break;
                case "com.neilturner.aerialviews":
                    label = "Aerial Views";
                    break;
                case "com.mitv.dream":
                    label = "Xiaomi Screensaver";
                    break;
                default:
                    break;
            }
            // A package with several dream services gives one entry per component, and a component
            // seen twice overwrites its earlier label.
            services.put(component, label);
        }
        return services;
    }

    /**
     * Returns at most three items that survive FilterPredicate(8), ordered by SortKeyExtractor(3)
     * and then TimestampKey(1); the caller's list is untouched because all the work happens on a copy.
     */
    public static ArrayList topThree(List items) {
        ArrayList result = new ArrayList(items);
        // removeIf drops every item for which the predicate returns true.
        result.removeIf(new FilterPredicate(8));
        result.sort(Comparator
                .comparingInt(new SortKeyExtractor(3))
                .thenComparingLong(new TimestampKey(1)));
        // The sublist is copied into a new list so the result is not a view of the working list;
        // with two survivors, min(3, 2) returns both.
        return new ArrayList(result.subList(0, Math.min(3, result.size())));
    }

    /**
     * Chooses the line of text shown for a match, with a fixed placeholder when the match is
     * null.
     */
    public static String statusText(CricketMatch match) {
        if (match == null) {
            return "Live scores and upcoming fixtures will appear here.";
        }
        // The start time is used only when the match has neither ended nor paused and a start
        // text is set; otherwise the trimmed status is used, which is "" when the status is null.
        String text = match.ended || match.paused || match.start == null
                ? trimOrEmpty(match.status) : match.start;
        // A positive cachedAt adds a prefix, e.g. cachedAt 5 and start "Sat 3 May, 14:00" give
        // "Cached · Sat 3 May, 14:00".
        return match.cachedAt > 0 ? "Cached · " + text : text;
    }

    public static String trimOrEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /** Replaces control characters, collapses whitespace and caps the length at 24. */
    public static String cleanLabel(String text) {
        if (text == null) {
            return "";
        }
        // Control characters become spaces before trimming and collapsing, so "\tNews\n\nNow" ends
        // up as "News Now".
        String clean = text.replaceAll("[\\p{Cntrl}]", " ").trim()
                .replaceAll("\\s+", " ");
        // The cut happens after collapsing, so the 24 characters count words and single spaces
        // rather than runs of whitespace.
        return clean.length() > 24 ? clean.substring(0, 24) : clean;
    }

    /**
     * Picks a tile colour from the item id alone, so a given id always gets the same colour from
     * the same inputs.
     */
    public static int pickBackgroundColor(int[] colors, int fallback, long id) {
        if (colors != null && colors.length > 1) {
            // With two or more colours the id indexes the palette; floorMod keeps negative ids in
            // range, e.g. id -1 with 4 colours picks index 3.
            return colors[(int) Math.floorMod(id, (long) colors.length)];
        }
        // With one colour or none, that colour or the fallback becomes the base and is varied in
        // three shades instead.
        int base = colors == null || colors.length == 0 ? fallback : colors[0];
        // Transparent is returned unchanged for every id, so it gets no shade variants.
        if (base == Color.TRANSPARENT) {
            return Color.TRANSPARENT;
        }
        // id mod 3 picks the shade: id 7 gives 1, the base blended with black at 0.24; id 8 gives
        // 2, blended with white at 0.17; id 9 gives 0 and keeps the base.
        return switch ((int) Math.floorMod(id, 3L)) {
            case 1 -> TitleDataHelper.blendColor(base, Color.BLACK, 0.24f);
            case 2 -> TitleDataHelper.blendColor(base, Color.WHITE, 0.17f);
            default -> base;
        };
    }

    /**
     * Finds up to three distinct dominant colours in an ARGB pixel array. Each counted pixel adds
     * a weight to one bin and its channels to that bin's sums; bins are then picked by weight, and
     * each pick is the average colour of its bin.
     */
    public static int[] dominantColors(int[] pixels) {
        // Bins 0..23 are hue buckets of 15 degrees; bin 24 collects low-saturation pixels.
        float[] weights = new float[25];
        int[] red = new int[25];
        int[] green = new int[25];
        int[] blue = new int[25];
        int[] count = new int[25];
        float[] hsv = new float[3];
        for (int pixel : pixels) {
            // Pixels under half opacity and very dark pixels (value below 0.08) are ignored, so an
            // all-black or fully transparent image returns EMPTY_INTS.
            if (Color.alpha(pixel) < 128) continue;
            Color.colorToHSV(pixel, hsv);
            if (hsv[2] < 0.08f) continue;
            // Saturation below 0.12 goes to the grey bin 24; otherwise the hue is rounded to the
            // nearest 15 degrees and % 24 wraps 360 back to 0, e.g. hue 352 gives bin 23 and hue
            // 355 rounds to 24 and wraps to bin 0.
            int candidateBin = hsv[1] < 0.12f ? 24
                    : Math.round(hsv[0] / 15f) % 24;
            // The weight runs from 0.35 for grey up to 1.0 for full saturation, so a saturated bin
            // beats a grey bin with the same pixel count.
            weights[candidateBin] += 0.35f + hsv[1] * 0.65f;
            red[candidateBin] += Color.red(pixel);
            green[candidateBin] += Color.green(pixel);
            blue[candidateBin] += Color.blue(pixel);
            count[candidateBin]++;
        }
        int[] result = new int[3];
        int size = 0;
        float threshold = 0;
        // Each pass takes the heaviest remaining bin; the loop stops early when every bin is empty
        // or the best one falls below 15% of the first pick.
        for (; size < result.length; size++) {
            int strongest = 0;
            for (int bin = 1; bin < weights.length; bin++) {
                if (weights[bin] > weights[strongest]) strongest = bin;
            }
            // A zero weight means the bin has no pixels, which also keeps the division by count
            // below from reaching zero.
            if (weights[strongest] == 0 || weights[strongest] < threshold) break;
            // The threshold is set once, from the first winner, e.g. a weight of 200 means later
            // picks need at least 30.
            if (size == 0) threshold = weights[strongest] * 0.15f;
            result[size] = Color.rgb(
                    red[strongest] / count[strongest],
                    green[strongest] / count[strongest],
                    blue[strongest] / count[strongest]);
            // Zeroing the winner stops it from being picked twice.
            weights[strongest] = 0;
            // Clear the neighbouring hue buckets so picks stay distinct
            if (strongest < 24) {
                // Only hue bins clear neighbours; the modulo wraps, so bin 0 clears bins 1 and 23,
                // and bin 23 clears bins 22 and 0.
                weights[(strongest + 1) % 24] = 0;
                weights[(strongest + 23) % 24] = 0;
            }
        }
        // Trimmed to the number of picks, so a single pick gives a one-element array.
        return size == 0 ? EMPTY_INTS : Arrays.copyOf(result, size);
    }

    /**
     * Returns the file's path relative to the external files directory, or "" when the file is
     * null or lies outside it. Canonical paths resolve "..", and the trailing separator stops a
     * sibling such as "files2" from matching the root "files".
     */
    public static String relativePath(Context ctx, File f)
            throws IOException {
        if (f == null) return "";
        String root = ctx.getExternalFilesDir(null).getCanonicalPath()
                + File.separator;
        String p = f.getCanonicalPath();
        return p.startsWith(root) ? p.substring(root.length()) : "";
    }

    /**
     * Reverses relativePath: it resolves a stored relative path under the external files directory
     * and returns the file only if it stays inside that directory and is an existing regular file,
     * otherwise null. An empty path, which relativePath writes for a missing file, returns null at
     * once.
     */
    public static File externalFile(Context ctx, String path)
            throws IOException {
        if (path.isEmpty()) return null;
        File file = new File(ctx.getExternalFilesDir(null), path);
        String root = ctx.getExternalFilesDir(null).getCanonicalPath()
                + File.separator;
        // The canonical comparison rejects paths such as "../x" that would leave the root.
        return file.getCanonicalPath().startsWith(root) && file.isFile()
                ? file : null;
    }

    /**
     * Hidden apps are stored as one comma-separated string; an unset value gives an empty set, and
     * repeated names collapse to one.
     */
    public static HashSet hiddenApps(Context context) {
        String stored = homePrefs(context).getString("hidden_apps", "");
        return stored.isEmpty() ? new HashSet() : new HashSet(
                Arrays.asList(stored.split(",")));
    }

    /**
     * Turns the old single "meters" switch into per-widget flags once: the old key is removed in
     * the same edit, so later calls return at the first check.
     */
    public static void migrateMeterPrefs(SharedPreferences p) {
        if (!p.contains("meters")) return;
        var e = p.edit().remove("meters");
        // p still returns the old value here, because the edit is not applied yet; only a stored
        // false switches off every widget id from DeviceCapabilities.copyLevels(3).
        if (!p.getBoolean("meters", true)) {
            for (int id : DeviceCapabilities.copyLevels(3)) {
                e.putBoolean(DeviceCapabilities.getWidgetPrefKey(id), false);
            }
        }
        e.apply();
    }

    /**
     * Keeps the watch-next cache for one fixed package in step with the live entries, and returns
     * the entries unchanged when continuing is not allowed for that package.
     */
    public static synchronized List syncWatchNext(Context context,
                                                  List entries, boolean replaceCache, long now) {
        if (!ProgramTitles.isContinueAllowed(context, "com.apple.atve.androidtv.appletv")) {
            return entries;
        }
        ArrayList source = new ArrayList();
        // In these records the awayTeam field holds the source package, the same field
        // readWatchNextCache fills with it.
        for (CardState e : (List<CardState>) entries) {
            if ("com.apple.atve.androidtv.appletv".equals(e.awayTeam)) {
                source.add(e);
            }
        }
        File cache = new File(context.getExternalFilesDir(null),
                "recent/apple-watchnext.json");
        // When live entries exist, their covers are refreshed and resolved before the cache is
        // written, and the live list is returned as is.
        if (!source.isEmpty()) {
            PreviewCoverLoader.refreshPreviewCovers(context, source);
            LauncherUtils.resolveRegionalCovers(context, source);
            writeWatchNextCache(context, cache, source, now);
            return entries;
        }
        // With no live entries, replaceCache deletes the cache; otherwise the cached items are
        // appended to a copy of entries.
        if (replaceCache) {
            cache.delete();
            return entries;
        }
        ArrayList merged = new ArrayList(entries);
        merged.addAll(loadAppleWatchNext(context, now));
        return merged;
    }

    /**
     * Reads the fixed cache file and passes the fixed package, so every restored item takes that
     * package as its source.
     */
    public static synchronized ArrayList loadAppleWatchNext(Context context,
                                                            long now) {
        return readWatchNextCache(context,
                new File(context.getExternalFilesDir(null),
                        "recent/apple-watchnext.json"),
                "com.apple.atve.androidtv.appletv", now);
    }

    /**
     * Rebuilds up to 16 CardState entries from a cache file. Any I/O or JSON failure ends
     * reading and returns whatever was built so far, which may be nothing.
     */
    public static ArrayList readWatchNextCache(Context context, File cache,
                                               String pkg, long now) {
        ArrayList result = new ArrayList();
        // Missing files and files over 128 KiB are skipped before reading, which caps memory use.
        if (!cache.isFile() || cache.length() > 128 * 1024) return result;
        try (InputStream in = new FileInputStream(cache)) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                raw.write(buffer, 0, n);
            }
            JSONObject root = new JSONObject(raw.toString("UTF-8"));
            long savedAt = root.optLong("synced_at", 0);
            // The cache counts only if synced_at is positive, at most five minutes ahead of now
            // and at most seven days old; with now at 10:00, a save stamped 10:04 is accepted and
            // one stamped 10:06 is rejected.
            if (savedAt <= 0
                    || now < savedAt - 5 * 60_000
                    || now - savedAt > 7L * 24 * 60 * 60 * 1000) {
                return result;
            }
            JSONArray items = root.getJSONArray("items");
            for (int i = 0; i < Math.min(16, items.length()); i++) {
                JSONObject n = items.getJSONObject(i);
                // A non-null pkg overrides each item's stored pkg, and items whose source has no
                // leanback launch intent are skipped, so apps that cannot be launched drop out.
                String source = pkg == null ? n.optString("pkg") : pkg;
                if (source.isEmpty()
                        || context.getPackageManager()
                        .getLeanbackLaunchIntentForPackage(source) == null) {
                    continue;
                }
                CardState event = new CardState();
                // A missing id or title throws, which ends the loop and keeps only the items built
                // before it.
                event.sourceId = n.getInt("id");
                event.awayTeam = source;
                event.league = "watchnext";
                event.pickId = "recent";
                event.homeTeam = n.getString("title");
                event.status = n.optString("meta", "");
                event.venue = n.optString("service", "");
                event.updatedAt = n.optLong("at");
                event.releaseDate = n.optString("content_id", "");
                event.country = n.optString("year", "");
                event.cast = n.optString("media_kind", "");
                event.certificate = n.optString("genres", "");
                event.airDate = n.optString("release_date", "");
                event.score = (float) n.optDouble("progress", 0);
                // isNull is checked first so an explicit JSON null becomes a Java null.
                event.overview = n.isNull("intent")
                        ? null : n.optString("intent", null);
                event.cacheFile = externalFile(context,
                        n.optString("image", ""));
                event.thumbFile = externalFile(context,
                        n.optString("poster", ""));
                // Artwork is refreshed when either preference is on, using the title_artwork flag
                // saved with the whole cache, and this runs before the banner is attached.
                if (homePrefs(context).getBoolean("continue_title_artwork", false)
                        || homePrefs(context).getBoolean("hide_spoilers", false)) {
                    ArtworkHelper.refreshItemArtwork(context, event,
                            root.optBoolean("title_artwork", false));
                }
                event.dataFile = externalFile(context,
                        n.optString("banner", ""));
                // When the main image is not wide but the banner is, the banner takes the main
                // image slot.
                if (!ArtworkCache.isWide(event.cacheFile)
                        && ArtworkCache.isWide(event.dataFile)) {
                    event.cacheFile = event.dataFile;
                }
                event.watched = true;
                result.add(event);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Writes the entries as JSON together with the sync time and the current title-artwork
     * setting. The JSON goes to a .tmp file that is then renamed over the cache, so a complete old
     * file stays in place until the new one is finished. Every error is swallowed.
     */
    public static void writeWatchNextCache(Context context, File cache,
                                           ArrayList entries, long now) {
        try {
            JSONArray items = new JSONArray();
            for (CardState e : (ArrayList<CardState>) entries) {
                // Keys match those readWatchNextCache reads; awayTeam is saved as pkg, which the
                // reader uses only when it is called with a null pkg.
                items.put(new JSONObject()
                        .put("id", e.sourceId).put("pkg", e.awayTeam)
                        .put("title", e.homeTeam).put("meta", e.status)
                        .put("service", e.venue).put("at", e.updatedAt)
                        .put("intent", e.overview)
                        .put("progress", e.score)
                        .put("content_id", e.releaseDate)
                        .put("year", e.country).put("media_kind", e.cast)
                        .put("genres", e.certificate)
                        .put("release_date", e.airDate)
                        .put("image", relativePath(context, e.cacheFile))
                        .put("banner", relativePath(context, e.dataFile))
                        .put("poster", relativePath(context, e.thumbFile)));
            }
            JSONObject json = new JSONObject()
                    .put("synced_at", now)
                    .put("title_artwork", homePrefs(context)
                            .getBoolean("continue_title_artwork", false))
                    .put("items", items);
            // Creates the recent directory on the first write.
            cache.getParentFile().mkdirs();
            File tmp = new File(cache + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, the temp file is removed and the previous cache stays.
            if (!tmp.renameTo(cache)) tmp.delete();
        } catch (Exception ignored) {
        }
    }
}
