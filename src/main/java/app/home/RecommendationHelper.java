/*
 * Builds the launcher's home rows and channel list. It reads preview channels from the TV provider
 * and orders them by saved preferences, then filters and deduplicates recommendation entries,
 * groups them into per-package rows and picks items by rotation or by balanced scores. It also
 * caches and blurs artwork on disk, keeps profile ids and avatars in the "profiles" preferences,
 * and checks or restores accessibility services in secure settings. Entries are matched by
 * cacheKey() and by isDuplicate, which relies on normalizeTitle. saveChannelOrder persists the
 * channel order and shown flags that loadChannels later reads back.
 */
package app.home;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Only static members are declared, so no instance state is shared between calls.
 */
public abstract class RecommendationHelper {

    /**
     * Each entry uses the same "package|display name" key format that loadChannels builds. On the
     * "first" defaults path these keys become both the shown set and the starting order.
     */
    public static final String[] defaultRows = {
            "in.startv.hotstar|Top Picks For You",
            "com.netflix.ninja|Netflix",
            "com.google.android.youtube.tv|Recommended for you"
    };

    /**
     * Writes the ids of every section, newline-joined in list order, to "order", and the ids of
     * sections whose stale flag is set to "shown". loadChannels splits both back on '\n', so ids
     * must not contain newlines.
     */
    public static void saveChannelOrder(HomeActivity activity, ArrayList sections) {
        StringBuilder order = new StringBuilder();
        StringBuilder shown = new StringBuilder();
        Iterator it = sections.iterator();
        while (it.hasNext()) {
            Section section = (Section) it.next();
            order.append(section.id);
            order.append('\n');
            if (section.stale) {
                shown.append(section.id);
                shown.append('\n');
            }
        }
        // apply() writes asynchronously, so a read made right after may still see the previous
        // values in memory only if the editor has not committed yet.
        activity.getSharedPreferences("channels", 0).edit()
                .putString("order", order.toString())
                .putString("shown", shown.toString())
                .apply();
    }

    // Picks up to rowCount candidates by score, mixing in English titles and spreading picks across packages.
    public static Section buildRow(String rowId, String rowMarker, ArrayList candidates, HashMap scores, int rowCount) {
        Section row = new Section();
        row.id = rowId;
        row.summary = rowMarker;

        // Works on a copy so that removing picked candidates never alters the caller's list.
        ArrayList pool = new ArrayList(candidates);
        HashMap appSelections = new HashMap();
        HashSet distinctApps = new HashSet();
        int englishCount = 0;
        Iterator poolIt = pool.iterator();
        while (poolIt.hasNext()) {
            CardState cand = (CardState) poolIt.next();
            distinctApps.add(cand.awayTeam);
            if ("en".equals(cand.title)) {
                englishCount++;
            }
        }

        // The English quota is at most 6, at most half the row rounded up, and never more than the
        // English candidates available. Example: rowCount 10 with 8 English candidates gives
        // min(min(6,5),8) = 5.
        int maxEnglish = Math.min(Math.min(6, (rowCount + 1) / 2), englishCount);
        // Per-package cap is the ceiling of rowCount over the number of packages, but never below
        // 4. Math.max(1, ...) avoids dividing by zero on an empty pool. Example: 3 packages and
        // rowCount 20 give (3+19)/3 = 7.
        int maxPerApp = Math.max(4, (Math.max(1, distinctApps.size()) + rowCount - 1) / Math.max(1, distinctApps.size()));
        int selectedEnglish = 0;

        while (row.items.size() < rowCount && !pool.isEmpty()) {
            // While under quota, English is forced on even slots, or whenever the remaining slots
            // only just cover the remaining quota. Example: rowCount 10 and quota 5 force slots 0,
            // 2, 4, 6 and 8.
            boolean prioritizeEnglish = selectedEnglish < maxEnglish && (row.items.size() % 2 == 0 || rowCount - row.items.size() <= maxEnglish - selectedEnglish);
            CardState best = null;
            // Starts at the lowest float, so any candidate's score beats it.
            float bestScore = -Float.MAX_VALUE;

            // The first pass respects the per-package cap. The second pass runs only if the first
            // found nothing, and it drops the cap so slots still fill when every package has
            // reached its limit.
            for (int attempt = 0; attempt < 2 && best == null; attempt++) {
                Iterator candIt = pool.iterator();
                while (candIt.hasNext()) {
                    CardState cand = (CardState) candIt.next();
                    if (prioritizeEnglish && !"en".equals(cand.title)) {
                        continue;
                    }
                    int appCount = (Integer) appSelections.getOrDefault(cand.awayTeam, 0);
                    if (attempt == 0 && !prioritizeEnglish && appCount >= maxPerApp) {
                        continue;
                    }
                    // A missing score counts as 0, and each earlier pick from the same package
                    // costs 0.55. Example: a score of 2.0 with two earlier picks from that package
                    // ranks as 0.9.
                    float score = (Float) scores.getOrDefault(cand.cacheKey(), 0.0f) - appCount * 0.55f;
                    if (score > bestScore) {
                        bestScore = score;
                        best = cand;
                    }
                }
            }
            // Nothing eligible in either pass ends the row early, so row.count can be below
            // rowCount.
            if (best == null) {
                break;
            }
            pool.remove(best);
            row.items.add(best);
            // Counts picks per package, feeding both the cap check and the score penalty on later
            // slots.
            appSelections.merge(best.awayTeam, 1, (a, b) -> (Integer) a + (Integer) b);
            if ("en".equals(best.title)) {
                selectedEnglish++;
            }
        }

        row.count = row.items.size();
        return row;
    }

    /**
     * A negative index, such as the -1 a missing column yields, an SQL NULL, or the literal text
     * "null" all become "". Otherwise the value is trimmed.
     */
    public static String readCursorString(Cursor cursor, int index) {
        String value = (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
        return (value == null || value.equals("null")) ? "" : value.trim();
    }

    /**
     * Unlike readCursorString, there is no index check, so the index must be a valid column.
     */
    public static String readCursorTrimmed(Cursor cursor, int index) {
        String value = cursor.isNull(index) ? null : cursor.getString(index);
        return value == null ? "" : value.trim();
    }

    /**
     * Filters entries and keeps one per cacheKey. LinkedHashMap keeps the position where a key
     * first appeared even when a later entry replaces its value.
     */
    public static LinkedHashMap dedupeEntries(ArrayList entries, boolean isTvRecommendations) {
        LinkedHashMap resultMap = new LinkedHashMap();
        Iterator it = entries.iterator();

        while (it.hasNext()) {
            CardState entry = (CardState) it.next();
            // Skips invalid packages, and entries that are not ready and have no cached file on
            // disk.
            if (!isValidPackage(entry.awayTeam) || (!entry.ready && (entry.cacheFile == null || !entry.cacheFile.isFile()))) {
                continue;
            }

            // Because && binds tighter than ||, the ready app-row alternative applies only when
            // isTvRecommendations is true. Every accepted entry must also be a movie or a tv
            // league.
            boolean isLeagueValid = ("trending".equals(entry.pickId) || "india".equals(entry.pickId) || "english_discovery".equals(entry.pickId) ||
                    "new_releases".equals(entry.pickId) || isTvRecommendations && entry.ready && isAppRowKey(entry.pickId)) &&
                    ("movie".equals(entry.league) || "tv".equals(entry.league));

            if (isLeagueValid && entry.homeTeam != null && !entry.homeTeam.trim().isEmpty()) {
                CardState existing = (CardState) resultMap.get(entry.cacheKey());
                // A later entry replaces the kept one when it has a positive count and the kept
                // one has 0 or a larger count, or when it is hidden and the kept one is neither
                // hidden nor counted. Example: kept count 0 and new count 3 means replace; kept 2
                // and new 3 means keep.
                if (existing == null || (entry.count > 0 && (existing.count == 0 || entry.count < existing.count)) ||
                        (entry.hidden && !existing.hidden && existing.count == 0)) {
                    resultMap.put(entry.cacheKey(), entry);
                }
            }
        }

        // For TV recommendations, any entry that isDuplicate matches against a ready, labeled
        // entry is dropped. removeIf on the values view removes it from the map itself.
        if (isTvRecommendations) {
            ArrayList labeledList = new ArrayList();
            Iterator mapIt = resultMap.values().iterator();
            while (mapIt.hasNext()) {
                CardState entry = (CardState) mapIt.next();
                if (entry.ready && !entry.label.isEmpty()) {
                    labeledList.add(entry);
                }
            }
            resultMap.values().removeIf(entryToRemove -> {
                Iterator labeledIt = labeledList.iterator();

                while (labeledIt.hasNext()) {
                    CardState labeled = (CardState) labeledIt.next();
                    if (labeled != entryToRemove && isDuplicate((CardState) entryToRemove, labeled)) {
                        return true;
                    }
                }
                return false;
            });
        }
        return resultMap;
    }

    /**
     * Avatars are the indexes 0 to 35. Stored values outside that range are ignored. The method
     * throws once all 36 are in use; otherwise it picks uniformly among the free ones.
     */
    public static int pickUnusedAvatar(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profiles", 0);
        HashSet used = new HashSet();
        String[] ids = prefs.getString("ids", "").split(",");

        for (String id : ids) {
            if (!id.isEmpty()) {
                int avatar = prefs.getInt("avatar." + id, -1);
                if (avatar >= 0 && avatar < 36) {
                    used.add(avatar);
                }
            }
        }

        ArrayList free = new ArrayList();
        for (int index = 0; index < 36; index++) {
            if (!used.contains(index)) {
                free.add(index);
            }
        }

        if (free.isEmpty()) {
            throw new IllegalStateException("No unused avatar available");
        }
        return (Integer) free.get(new SecureRandom().nextInt(free.size()));
    }

    /**
     * Adds the default zone's offset at that instant, so buckets start at local 00:00, 06:00,
     * 12:00 and 18:00 (21600000 ms is six hours). floorDiv keeps pre-epoch times in the right
     * bucket. Example: local 13:30 on day d gives d*4+2.
     */
    public static long getSixHourIndex(long now) {
        int offsetMs = TimeZone.getDefault().getOffset(now);
        return Math.floorDiv(now + offsetMs, 21600000L);
    }

    /**
     * synchronized on the class, so concurrent first calls cannot create two profiles. When no
     * active id exists, a new one is made, and "ids" is overwritten to hold only that id.
     */
    public static synchronized String getActiveProfileId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profiles", 0);
        String activeId = prefs.getString("active", "");
        if (!activeId.isEmpty()) {
            return activeId;
        }

        String newId = UUID.randomUUID().toString();
        // pickUnusedAvatar runs before commit, while the new id is not yet stored. commit() is
        // synchronous, so the profile is saved before its id is returned.
        context.getSharedPreferences("profiles", 0).edit()
                .putString("active", newId)
                .putString("ids", newId)
                .putString("name." + newId, HomeUtils.cleanLabel(ArtworkHelper.readKeyFile(context, "profile_name.txt")))
                .putString("languages." + newId, String.join(",", LanguageFilter.savedLanguages(context)))
                .putInt("avatar." + newId, pickUnusedAvatar(context))
                .commit();
        return newId;
    }

    /**
     * Adds entries into per-package rows keyed by buildRowKey. An entry needs to pass the filter,
     * belong to an allowed package in the set, and be ready or have a thumbnail file. The first
     * entry that creates a row supplies, through RecommendationMapper, its package (title) and
     * its service name (summary).
     */
    public static void addEligibleItems(List list, HashSet packages, LinkedHashMap rows, LocalDate threshold, Predicate filter) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            CardState entry = (CardState) it.next();
            if (filter.test(entry) && packages.contains(entry.awayTeam) && isAllowedPackage(entry.awayTeam) &&
                    (entry.ready || entry.thumbFile != null && entry.thumbFile.isFile())) {

                LocalDate releaseDate = parseReleaseDate(entry);
                // A missing or unparseable date counts as eligible. Dates after the threshold are
                // left out.
                if (releaseDate == null || !releaseDate.isAfter(threshold)) {

                    String rowKey = buildRowKey(entry.awayTeam);
                    Section row = (Section) rows.computeIfAbsent(rowKey, new RecommendationMapper(entry, rowKey));

                    // Skips entries that isDuplicate matches against something already in the row,
                    // so the first one in input order wins.
                    if (row.items.stream().noneMatch(item -> isDuplicate((CardState) item, entry))) {
                        row.items.add(entry);
                    }
                }
            }
        }
    }

    /**
     * Groups entries by package in first-seen order, then takes one per group per pass, starting
     * at the group chosen by offsetKey. With a non-zero limit the source must be non-empty;
     * otherwise the modulo divisor is zero and ArithmeticException is thrown.
     */
    public static void pickRoundRobin(ArrayList target, ArrayList source, int limit, long offsetKey) {
        if (limit == 0) return;

        LinkedHashMap grouped = new LinkedHashMap();
        Iterator sourceIt = source.iterator();
        while (sourceIt.hasNext()) {
            CardState entry = (CardState) sourceIt.next();
            ((List) grouped.computeIfAbsent(entry.awayTeam, k -> new ArrayList())).add(entry);
        }

        ArrayList groups = new ArrayList(grouped.values());
        int startGroup = (int) Math.floorMod(offsetKey, (long) groups.size());
        // Ceiling of limit over group count, at least 1. Example: 3 groups with limit 5 give
        // (3+4)/3 = 2.
        int perGroup = Math.max(1, (groups.size() + limit - 1) / groups.size());
        int[] usedCounts = new int[groups.size()];
        int selected = 0;

        while (selected < limit) {
            boolean foundAny = false;
            for (int i = 0; i < groups.size() && selected < limit; i++) {
                int groupIdx = (startGroup + i) % groups.size();
                List group = (List) groups.get(groupIdx);
                if (usedCounts[groupIdx] < group.size()) {
                    // Each group starts reading at a rotation derived from offsetKey, then
                    // advances by its own used count and wraps. Example: perGroup 2, offsetKey 7
                    // and a group of 5 start at index 4, then read 0, 1 and so on.
                    int rotation = (int) Math.floorMod(perGroup * offsetKey, (long) group.size());
                    int selectedIdx = usedCounts[groupIdx]++;
                    target.add(group.get((rotation + selectedIdx) % group.size()));
                    selected++;
                    foundAny = true;
                }
            }
            // A pass that takes nothing means every group is exhausted, so fewer than limit
            // entries may be added.
            if (!foundAny) {
                break;
            }
        }
    }

    /**
     * isAppRowKey recognizes this prefix, and isSystemRow treats such rows as system rows.
     */
    public static String buildRowKey(String rowId) {
        return "sweep_app_recommendations|" + rowId;
    }

    /**
     * Applies the isValidPackage rules and excludes one more package.
     */
    public static boolean isAllowedPackage(String packageName) {
        return isValidPackage(packageName) && !"com.fancode.tv".equals(packageName);
    }

    /**
     * The output name drops a trailing .jpg or .png and adds "_blur.jpg". An existing output file
     * is returned without any work.
     */
    public static File blurArtwork(File artworkFile) {
        File blurredFile = new File(artworkFile.getParentFile(), artworkFile.getName().replaceAll("\\.(jpg|png)$", "") + "_blur.jpg");
        if (blurredFile.isFile()) {
            return blurredFile;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(artworkFile.getPath());
            if (bitmap == null) {
                return null;
            }
            // Blurs by shrinking to 32 px wide and enlarging in doubling steps. The loop stops
            // after the 512 px step because 1024 exceeds 640. Example: 1920x1080 gives a height of
            // 18, then a final size of 512x288.
            int scaledHeight = Math.max(1, bitmap.getHeight() * 32 / bitmap.getWidth());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 32, scaledHeight, true);
            for (int multiplier = 2; 32 * multiplier <= 640; multiplier *= 2) {
                scaled = Bitmap.createScaledBitmap(scaled, 32 * multiplier, scaledHeight * multiplier, true);
            }
            // Writes to a .part file and renames it, so the isFile check above never finds a
            // half-written image. Any failure, including running out of memory, returns null.
            File partFile = new File(blurredFile.getPath() + ".part");
            try (OutputStream os = new FileOutputStream(partFile)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, os);
            }
            return partFile.renameTo(blurredFile) ? blurredFile : null;
        } catch (Exception | OutOfMemoryError err) {
            Log.w("GlassWatchNext", "Blur failed: " + err.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The cache name is built from the URL's hashCode in hex plus maxWidth. A cached JPEG or PNG
     * is returned before any download.
     */
    public static File cacheArtwork(Context context, File targetDir, String url, int maxWidth) {
        try {
            String hash = Integer.toHexString(url.hashCode());
            File cacheJpg = new File(targetDir, hash + "_" + maxWidth + ".jpg");
            File cachePng = new File(targetDir, hash + "_" + maxWidth + ".png");

            if (cacheJpg.isFile()) return cacheJpg;
            if (cachePng.isFile()) return cachePng;
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) return null;

            InputStream is;
            // http and https URLs are fetched with 15 s connect and 20 s read timeouts. Anything
            // else is opened as a content-resolver URI.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                is = conn.getInputStream();
            } else {
                ContentResolver cr = context.getContentResolver();
                is = cr.openInputStream(Uri.parse(url));
            }
            if (is == null) return null;

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
                if (bitmap == null) return null;
                // Only downscales, keeping the aspect ratio with a height of at least 1. Narrower
                // images keep their size.
                if (bitmap.getWidth() > maxWidth) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth()), true);
                }
                // Images with alpha are saved as PNG, which ignores the quality value; the rest
                // are saved as JPEG at quality 85. The .part file and rename keep partial files
                // out of the cache.
                File target = bitmap.hasAlpha() ? cachePng : cacheJpg;
                File partFile = new File(targetDir, target.getName() + ".part");
                try (OutputStream os = new FileOutputStream(partFile)) {
                    bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, os);
                }
                return partFile.renameTo(target) ? target : null;
            } finally {
                is.close();
            }
        } catch (Exception err) {
            Log.w("GlassWatchNext", "Artwork failed: " + err.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Copies every listed field, then puts the entry in section sectionName and rewrites status to
     * lead with rowTitle.
     */
    public static CardState copyWithRow(CardState source, String rowTitle, String sectionName) {
        CardState copy = new CardState();
        copy.sourceId = source.sourceId;
        copy.league = source.league;
        copy.homeTeam = source.homeTeam;
        copy.awayTeam = source.awayTeam;
        copy.venue = source.venue;
        copy.pickId = sectionName;
        copy.title = source.title;
        copy.genres = source.genres;
        copy.cacheFile = source.cacheFile;
        copy.thumbFile = source.thumbFile;
        copy.cachedPath = source.cachedPath;
        copy.cachedUrl = source.cachedUrl;
        copy.logoFile = source.logoFile;
        copy.posterFile = source.posterFile;
        copy.backdropFile = source.backdropFile;
        copy.stillFile = source.stillFile;
        copy.localPath = source.localPath;
        copy.localUrl = source.localUrl;

        // Removes the venue from the status, either as a trailing " · venue" or as the whole text.
        // Example: venue "X", status "Drama · X" and rowTitle "Trending" give "Trending · Drama".
        // A status of just "X" gives "Trending".
        String baseStatus = source.status == null ? "" : source.status;
        String venueSuffix = " · " + source.venue;
        if (!baseStatus.equals(source.venue) && baseStatus.endsWith(venueSuffix)) {
            baseStatus = baseStatus.substring(0, baseStatus.length() - venueSuffix.length());
        } else if (baseStatus.equals(source.venue)) {
            baseStatus = "";
        }

        copy.overview = source.overview;
        copy.status = rowTitle.isEmpty() ? baseStatus : (baseStatus.isEmpty() ? rowTitle : rowTitle + " · " + baseStatus);
        copy.network = source.network;
        copy.country = source.country;
        copy.progress = source.progress;
        copy.airDate = source.airDate;
        copy.hidden = source.hidden;
        copy.label = source.label;
        copy.extra = source.extra;
        copy.provider = source.provider;
        copy.subtitle = source.subtitle;
        copy.ready = source.ready;
        copy.count = source.count;
        return copy;
    }

    /**
     * Returns up to limit entries as a wrapping window over source, starting at an index derived
     * from offsetKey.
     */
    public static ArrayList selectRotated(ArrayList source, int limit, long offsetKey) {
        ArrayList rotated = new ArrayList();
        int size = source.size();
        if (size == 0 || limit <= 0) return rotated;

        // Each run of 4 consecutive keys shares one base step of min(limit, size-limit), at least
        // 1, and the key mod 4 adds 0 to 3. Example: size 20, limit 8, key 9 give 2*8 + 1 = 17, so
        // items 17, 18, 19, 0 to 4.
        long keySeed = Math.floorDiv(offsetKey, 4L) * Math.max(1, Math.min(limit, size - limit));
        int startIndex = (int) Math.floorMod(keySeed + Math.floorMod(offsetKey, 4L), (long) size);
        for (int i = 0; i < Math.min(size, limit); i++) {
            rotated.add(source.get((startIndex + i) % size));
        }
        return rotated;
    }

    /**
     * Returns the second " · " part of status only if it is in the fixed genre list, otherwise "".
     * The pipe delimiters force a whole-name match, so "Sci" alone does not match "Sci-Fi".
     */
    public static String extractGenre(CardState entry) {
        String[] parts = (entry.status == null ? "" : entry.status).split(" · ");
        if (parts.length >= 2) {
            String[] validGenres = {"Action", "Adventure", "Animation", "Comedy", "Crime", "Documentary", "Drama", "Family", "Fantasy", "History", "Horror", "Music", "Mystery", "Romance", "Science Fiction", "Sci-Fi", "TV Movie", "Thriller", "War", "Western", "Kids", "News", "Reality", "Soap", "Talk", "War & Politics"};

            if (("|" + String.join("|", validGenres) + "|").contains("|" + parts[1] + "|")) {
                return parts[1];
            }
        }
        return "";
    }

    /**
     * Maps decoded TV provider genre codes to display names, skipping codes with no mapping. It
     * stops after two distinct names. Example: codes DRAMA, COMEDY, ACTION give "Drama / Comedy".
     */
    public static String mapGenres(String genreString) {
        Set<String> mappedGenres = new LinkedHashSet<>();

        for (String code : TvContract.Programs.Genres.decode(genreString)) {
            switch (code) {
                case "ACTION":
                    mappedGenres.add("Action");
                    break;
                case "COMEDY":
                    mappedGenres.add("Comedy");
                    break;
                case "DRAMA":
                    mappedGenres.add("Drama");
                    break;
                case "THRILLER":
                    mappedGenres.add("Thriller");
                    break;
                case "HORROR":
                    mappedGenres.add("Horror");
                    break;
                case "SCI_FI":
                    mappedGenres.add("Sci-Fi");
                    break;
                case "DOCUMENTARY":
                    mappedGenres.add("Documentary");
                    break;
                case "FANTASY":
                    mappedGenres.add("Fantasy");
                    break;
                case "FAMILY_KIDS":
                    mappedGenres.add("Family");
                    break;
                case "MUSIC":
                    mappedGenres.add("Music");
                    break;
                case "SPORTS":
                    mappedGenres.add("Sports");
                    break;
                default:
                    break;
            }
            if (mappedGenres.size() == 2) {
                break;
            }
        }

        return String.join(" / ", mappedGenres);
    }

    public static boolean isAppRowKey(String key) {
        return key != null && key.startsWith("sweep_app_recommendations|");
    }

    public static boolean isSystemRow(String rowKey) {
        return "sweep_recommendations".equals(rowKey) ||
                "sweep_new_releases".equals(rowKey) ||
                "sweep_explore".equals(rowKey) ||
                ImdbChart.isTopChartId(rowKey) ||
                "sweep_rt_popular".equals(rowKey) ||
                isAppRowKey(rowKey);
    }

    /**
     * Any failure, including an uninstalled package, falls back to the package name itself.
     */
    public static String getAppLabel(PackageManager pm, String packageName) {
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString().trim();
        } catch (Exception ignored) {
            return packageName;
        }
    }

    /**
     * Builds one section per package and display-name pair from preview-type channels that have at
     * least one program. It then orders them by the saved order and marks which are shown.
     */
    public static ArrayList loadChannels(Context context) {
        PackageManager pm = context.getPackageManager();
        LinkedHashMap channels = new LinkedHashMap();
        String[] channelProjection = {"_id", "package_name", "display_name",
                "type", "browsable"};
        HashSet browsableIds = new HashSet();

        try (Cursor channelCursor = context.getContentResolver().query(TvContract.Channels.CONTENT_URI,
                channelProjection, null, null, null)) {
            while (channelCursor != null && channelCursor.moveToNext()) {
                if (!"TYPE_PREVIEW".equals(channelCursor.getString(3))) {
                    continue;
                }

                String packageName = channelCursor.getString(1);
                String channelDisplayName = channelCursor.getString(2);
                // Skips rows with null names, packages without a leanback launch intent, and one
                // specific package and display-name pair.
                if (packageName == null || channelDisplayName == null ||
                        pm.getLeanbackLaunchIntentForPackage(packageName) == null ||
                        "com.amazon.amazonvideo.livingroom".equals(packageName) && "Prime Video".equalsIgnoreCase(channelDisplayName.trim())) {
                    continue;
                }

                long channelId = channelCursor.getLong(0);
                int programCount = 0;
                // A failed program query counts as zero programs, so that channel is skipped.
                try (Cursor programCursor = context.getContentResolver().query(TvContract.buildPreviewProgramsUriForChannel(channelId),
                        new String[]{"_id"}, null, null, null)) {
                    if (programCursor != null) {
                        programCount = programCursor.getCount();
                    }
                } catch (Exception ignored) {
                    programCount = 0;
                }

                if (programCount == 0) {
                    continue;
                }

                String key = packageName + "|" + channelDisplayName;
                Section section = (Section) channels.get(key);
                // For a repeated package and name pair, keeps the channel id with the most
                // programs.
                if (section != null) {
                    if (programCount > section.count) {
                        section.updatedAt = channelId;
                        section.count = programCount;
                    }
                    continue;
                }

                section = new Section();
                section.id = key;
                section.title = packageName;
                section.updatedAt = channelId;
                section.count = programCount;

                String appLabel = getAppLabel(pm, packageName);
                // Appends the channel name to the app label unless it equals or is contained in
                // the label, ignoring case.
                if (!channelDisplayName.equalsIgnoreCase(appLabel) &&
                        !appLabel.toLowerCase(Locale.ROOT).contains(channelDisplayName.toLowerCase(Locale.ROOT))) {
                    appLabel = appLabel + " · " + channelDisplayName;
                }

                section.summary = appLabel;
                channels.put(key, section);
                if (channelCursor.getInt(4) == 1) {
                    browsableIds.add(key);
                }
            }
        } catch (Exception err) {
            Log.w("GlassChannels", "Couldn't read channels: " + err);
        }

        SharedPreferences prefs = context.getSharedPreferences("channels", 0);
        // The defaults mode is decided once and persisted. "first" is chosen when the install time
        // differs from the last update time, otherwise "browsable".
        String defaults = prefs.getString("defaults", null);
        if (defaults == null) {
            defaults = "browsable";
            try {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (pkgInfo.firstInstallTime != pkgInfo.lastUpdateTime) {
                    defaults = "first";
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // keeps "browsable"
            }
            prefs.edit().putString("defaults", defaults).apply();
        }

        boolean isFirstInstall = defaults.equals("first");
        if (!prefs.contains("shown")) {
            Log.i("GlassChannels", channels.size() + " channels, " + browsableIds.size() +
                    " browsable; starting rows: " + defaults);
        }

        HashSet shownIds = new HashSet();
        // "first" shows defaultRows. Otherwise browsable channels are shown, or, when none are
        // browsable, the first channel seen for each package.
        if (isFirstInstall) {
            shownIds.addAll(Arrays.asList(defaultRows));
        } else {
            shownIds.addAll(browsableIds);
            if (browsableIds.isEmpty()) {
                HashSet pkgSeen = new HashSet();
                Iterator it = channels.values().iterator();

                while (it.hasNext()) {
                    Section section = (Section) it.next();
                    if (section.title != null && pkgSeen.add(section.title)) {
                        shownIds.add(section.id);
                    }
                }
            }
        }

        shownIds.removeIf(id -> ((String) id).isEmpty());
        ArrayList<String> orderedKeys = new ArrayList<>(Arrays.asList(prefs.getString("order", "").split("\n")));
        // A saved "shown" list replaces the computed set entirely, so the computed defaults only
        // matter until saveChannelOrder has run.
        if (prefs.contains("shown")) {
            shownIds = new HashSet(Arrays.asList(prefs.getString("shown", "").split("\n")));
        }

        if (!prefs.contains("order") && isFirstInstall) {
            orderedKeys = new ArrayList<>(Arrays.asList(defaultRows));
        }

        ArrayList result = new ArrayList();
        // Saved order comes first. Keys with no current channel are skipped, and removing matched
        // keys keeps them out of the sorted remainder.
        for (String key : orderedKeys) {
            if (channels.containsKey(key)) {
                result.add(channels.remove(key));
            }
        }

        ArrayList remaining = new ArrayList(channels.values());
        // Channels not in the saved order follow, sorted by summary ignoring case.
        Collections.sort(remaining, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.summary.compareToIgnoreCase(b.summary);
            }
        });
        result.addAll(remaining);

        for (Iterator it = result.iterator(); it.hasNext(); ) {
            Section sec = (Section) it.next();
            // stale marks a section as shown; saveChannelOrder writes sections with this flag back
            // to "shown".
            sec.stale = shownIds.contains(sec.id);
        }
        return result;
    }

    public static boolean isSleepServiceEnabled(Context context) {
        // The setting is a colon-separated list of flattened component names. Comparing
        // unflattened ComponentName values lets short and full class forms match.
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        if (enabledServices == null) {
            return false;
        }

        ComponentName sleepService = new ComponentName(context, SleepService.class);
        String[] enabledArray = enabledServices.split(":");

        for (String flatService : enabledArray) {
            if (sleepService.equals(ComponentName.unflattenFromString(flatService))) {
                return true;
            }
        }

        return false;
    }

    public static LocalDate toLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static boolean matchesRow(CardState entry, String rowId) {
        return !entry.label.isEmpty() && rowId.equals(entry.pickId);
    }

    public static String typeName(int type) {
        if (type == 0) {
            return "movie";
        } else if (type == 1 || type == 2 || type == 3) {
            return "tv";
        }
        return "";
    }

    /**
     * A rating of 0 disables the filter, and only entries whose provider is IMDb are checked.
     * Their progress must lie between rating and 10. Example: rating 7 rejects 6.5.
     */
    public static boolean passesRatingFilter(CardState entry, int rating) {
        return rating == 0 || !"IMDb".equalsIgnoreCase(entry.provider) || entry.progress >= rating && entry.progress <= 10.0f;
    }

    /**
     * Cuts the title at the first season or episode marker, strips diacritics after NFKD
     * decomposition, lowercases it, and drops everything but letters and digits. Example: "Café
     * Noir Season 2" gives "cafenoir".
     */
    public static String normalizeTitle(String title) {
        if (title == null) {
            return "";
        } else {
            String episodePattern = "(?i)\\s+(?:season\\s+\\d+|s\\d+\\s*e\\d+|episode\\s+\\d+)";
            String baseTitle = title.split(episodePattern, 2)[0];
            String normalized = Normalizer.normalize(baseTitle, Normalizer.Form.NFKD);
            normalized = normalized.replaceAll("\\p{M}", "");
            normalized = normalized.toLowerCase(Locale.ROOT);
            return normalized.replaceAll("[^\\p{L}\\p{N}]", "");
        }
    }

    public static boolean isValidPackage(String packageName) {
        return packageName != null && !packageName.isEmpty() && !ProgramTitles.isYouTubePackage(packageName);
    }

    /**
     * Expects ISO yyyy-MM-dd text. Empty, missing or malformed dates all give null.
     */
    public static LocalDate parseReleaseDate(CardState entry) {
        if (entry.airDate != null && !entry.airDate.isEmpty()) {
            try {
                return LocalDate.parse(entry.airDate);
            } catch (DateTimeParseException unused) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Writes the replacement service list only when the current list matches the expected one.
     */
    public static boolean swapAccessibilityServices(ContentResolver resolver,
            String expectedCurrent, String replacement) {
        // A null setting and a null expected value both compare as "". The write happens only
        // after a match, but the read and write are two separate calls.
        String current = Settings.Secure.getString(resolver, "enabled_accessibility_services");
        return (current == null ? "" : current).equals(expectedCurrent == null ? "" : expectedCurrent)
                && Settings.Secure.putString(resolver, "enabled_accessibility_services", replacement);
    }

    /**
     * Puts this app's accessibility helpers back into the enabled services list when they are
     * missing from it; needs WRITE_SECURE_SETTINGS.
     */
    public static void repairAccessibilityServices(Context context) {
        // Returns without any change when the permission is not granted.
        if (context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            String current = Settings.Secure.getString(resolver, "enabled_accessibility_services");
            ArrayList<ComponentName> components = new ArrayList<>();
            if (current != null) {
                for (String flat : current.split(":")) {
                    ComponentName name = ComponentName.unflattenFromString(flat);
                    if (name != null) components.add(name);
                }
            }

            ArrayList<ComponentName> required = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("accessibility_helpers", 0);
            // Helper class names are the keys of the "accessibility_helpers" preferences; the
            // stored values are ignored. With no keys, nothing is done.
            for (String className : prefs.getAll().keySet()) {
                required.add(new ComponentName(context.getPackageName(), className));
            }
            if (required.isEmpty()) return;

            // Collects the current services minus the helpers, in short flattened form.
            StringBuilder protectedServices = new StringBuilder();
            for (ComponentName component : components) {
                if (required.contains(component)) continue;
                if (protectedServices.length() > 0) protectedServices.append(':');
                protectedServices.append(component.flattenToShortString());
            }
            StringBuilder repaired = new StringBuilder(protectedServices);
            boolean missing = false;
            // Appends every helper to that list. A repair is needed only if at least one helper is
            // absent.
            for (ComponentName component : required) {
                if (!components.contains(component)) missing = true;
                if (repaired.length() > 0) repaired.append(':');
                repaired.append(component.flattenToShortString());
            }
            if (!missing) return;

            Log.i("GlassRepair",
                    "Accessibility service was switched off (force stop?): putting it back");
            String expectedCurrent = protectedServices.toString();
            String replacement = repaired.toString();
            // On a background thread, first writes the list without helpers, but only if the
            // setting still equals what was read. Only if that succeeds does it write the full
            // list with the helpers appended.
            new Thread(() -> {
                if (swapAccessibilityServices(resolver, current, expectedCurrent)) {
                    swapAccessibilityServices(resolver, expectedCurrent, replacement);
                }
            }, "ServiceRepair").start();
        } catch (RuntimeException err) {
            Log.w("GlassRepair", "Couldn't check the service: " + err);
        }
    }

    /**
     * Two entries count as duplicates when their cacheKeys are equal. They also count when exactly
     * one is labeled, the leagues match, the countries match or either is empty, and the
     * normalized homeTeam titles are equal. league and country must be non-null for the second
     * test.
     */
    public static boolean isDuplicate(CardState a, CardState b) {
        if (a.cacheKey().equals(b.cacheKey())) {
            return true;
        }
        return a.label.isEmpty() != b.label.isEmpty() &&
                a.league.equals(b.league) &&
                (a.country.isEmpty() || b.country.isEmpty() || a.country.equals(b.country)) &&
                normalizeTitle(a.homeTeam).equals(normalizeTitle(b.homeTeam));
    }
}
