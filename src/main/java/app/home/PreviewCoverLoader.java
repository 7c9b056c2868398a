/*
 * Fills missing title artwork on home cards from the system's TV preview programs.
 * refreshPreviewCovers picks cards whose package may continue and that lack a portrait or wide
 * image. It reuses cached match results or queries the provider once, scores each row against the
 * cards of its package in matchCursorRows, then downloads the winning poster and thumbnail and
 * assigns them in applyArtwork. Cached matches are tied to a generation counter that
 * ensureObserver and invalidate bump when the resolver changes, every five minutes, or on demand.
 */
package app.home;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PreviewCoverLoader {
    /**
     * Column order sets the cursor indexes used in matchCursorRows: 0 package, 1 title, 2 type, 3
     * content id, 4 intent URI, 5 release date, 6 season, 7 poster, 8 thumbnail, 9 row id.
     */
    public static final String[] projection = {
            TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME,
            TvContract.PreviewPrograms.COLUMN_TITLE,
            TvContract.PreviewPrograms.COLUMN_TYPE,
            TvContract.PreviewPrograms.COLUMN_CONTENT_ID,
            TvContract.PreviewPrograms.COLUMN_INTENT_URI,
            TvContract.PreviewPrograms.COLUMN_RELEASE_DATE,
            TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER,
            TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
            TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI,
            TvContract.PreviewPrograms._ID};
    public static final SettingsObserver observer = new SettingsObserver(null);
    /**
     * Five minutes; once it lapses, the next ensureObserver call bumps the generation and empties
     * resultCache.
     */
    private static final long PREVIEW_REFRESH_MS = 300000;
    /**
     * resolver, lastRefresh and generation are guarded by the class lock in the methods here.
     */
    public static ContentResolver resolver;
    public static long lastRefresh;
    public static long generation;
    // Match results per item key, dropped whenever the generation changes.
    public static final LruCache<List, SettingsRecord>
            resultCache = new LruCache<List, SettingsRecord>(64);
    /** Fills missing poster or wide artwork of the given cards from matching
        preview programs of their packages. */
    public static void refreshPreviewCovers(Context context, List<CardState> cards) {
        List<ItemInfo> candidates = new ArrayList<ItemInfo>();
        for (CardState entry : cards) {
            // Skips cards with no package in awayTeam, YouTube packages and packages not allowed
            // to continue; only cards still missing portrait or wide artwork become candidates.
            if (entry.awayTeam == null || ProgramTitles.isYouTubePackage(entry.awayTeam)
                    || !ProgramTitles.isContinueAllowed(context, entry.awayTeam)) continue;
            if (needsArtwork(entry)) candidates.add(new ItemInfo(entry));
        }
        if (candidates.isEmpty()) return;
        ContentResolver resolver =
                context.getApplicationContext().getContentResolver();
        try {
            long generation = ensureObserver(resolver);
            ArrayList<ItemInfo> unresolved = new ArrayList<ItemInfo>();
            synchronized (PreviewCoverLoader.class) {
                for (ItemInfo item : candidates) {
                    // A negative generation means the observer could not be registered, so the
                    // cache is bypassed and every candidate is queried again.
                    item.details = generation < 0 ? null
                            : resultCache.get(item.fields);
                    if (item.details == null) unresolved.add(item);
                }
            }
            int rowCount = 0;
            if (!unresolved.isEmpty()) {
                // The provider query runs outside the lock, so an invalidate from another thread
                // can happen meanwhile; the generation check below catches it.
                try (Cursor cursor = resolver.query(
                        TvContract.PreviewPrograms.CONTENT_URI, projection,
                        null, null, null)) {
                    // A null cursor ends the call without applying anything, even matches already
                    // found in the cache.
                    if (cursor == null) return;
                    matchCursorRows(unresolved, cursor);
                    rowCount = cursor.getCount();
                }
            }
            synchronized (PreviewCoverLoader.class) {
                if (generation >= 0) {
                    // Results read under an older generation are discarded.
                    if (generation != PreviewCoverLoader.generation) return;
                    for (ItemInfo item : unresolved)
                        resultCache.put(item.fields, item.details);
                }
            }
            for (ItemInfo item : candidates) {
                SettingsRecord details = item.details;
                CardState entry = item.entry;
                // Artwork is applied only for a match with code above 0 that no equally strong,
                // different row contradicts. The poster goes first; the thumbnail is fetched only
                // if it differs and the card still lacks a shape.
                if (details.code != 0 && !details.enabled) {
                    applyArtwork(context, entry, details.hint);
                    if (!details.detail.equals(details.hint) && needsArtwork(entry))
                        applyArtwork(context, entry, details.detail);
                }
            }
            Log.i("HomeProviderCovers", "Preview rows read "
                    + rowCount + "; reused matches or misses "
                    + (candidates.size() - unresolved.size()));
        } catch (RuntimeException ignored) {
            // Provider failures such as a SecurityException on query end the refresh quietly, and
            // cards keep any artwork already applied.
            Log.d("HomeProviderCovers", "Preview programs unavailable");
        }
    }
    // Scores each item against the preview rows of its package; the strongest
    // match keeps its poster and thumbnail, conflicting rows of equal strength mark it.
    public static void matchCursorRows(ArrayList<ItemInfo> items, Cursor cursor) {
        // Grouping by package means each row is compared only with items of its own package, and
        // every item starts from a fresh zero-strength result.
        Map<String, List<ItemInfo>> byPackage = new HashMap<String, List<ItemInfo>>();
            for (ItemInfo item : items) {
                item.details = new SettingsRecord();
                byPackage.computeIfAbsent(item.entry.awayTeam,
                        ignored -> new ArrayList<ItemInfo>()).add(item);
            }
            while (cursor.moveToNext()) {
                List<ItemInfo> bucket = byPackage.get(getStringOrEmpty(cursor, 0));
                // Rows of other packages, rows with no type, and types other than movie, series or
                // season are skipped.
                if (bucket == null || cursor.isNull(2)) continue;
                int type = cursor.getInt(2);
                if (type != TvContract.PreviewPrograms.TYPE_MOVIE
                        && type != TvContract.PreviewPrograms.TYPE_TV_SERIES
                        && type != TvContract.PreviewPrograms.TYPE_TV_SEASON) continue;
                String mediaType = RecommendationHelper.typeName(type);
                String normalizedTitle =
                        ArtworkHelper.normalizeTitle(getStringOrEmpty(cursor, 1));
                String contentId = getStringOrEmpty(cursor, 3);
                String titleId = LauncherUtils.extractTitleId(
                        bucket.get(0).provider,
                        getStringOrEmpty(cursor, 4));
                String released = getStringOrEmpty(cursor, 5);
                String seasonNumber = getStringOrEmpty(cursor, 6);
                String year = yearPrefix(released);
                for (ItemInfo item : bucket) {
                    // Season rows count only for items whose number equals the row's season
                    // number.
                    if (type == TvContract.PreviewPrograms.TYPE_TV_SEASON
                            && (item.number.isEmpty()
                            || !seasonNumber.equals(item.number))) continue;
                    int strength = 0;
                    // An attribute rejects the row only when both sides are non-empty and differ.
                    // Strength then comes from the first identifier present: 3 when key equals
                    // titleId, 2 when the content ids are equal, 1 when only the normalized
                    // titles are. Key abc against titleId xyz gives 0 even if the content
                    // ids match, because the key branch is chosen first.
                    if ((item.mediaType.isEmpty()
                            || item.mediaType.equals(mediaType))
                            && (item.year.isEmpty() || year.isEmpty()
                            || item.year.equals(year))
                            && (item.contentId.isEmpty() || contentId.isEmpty()
                            || item.contentId.equals(contentId))) {
                        if (!item.key.isEmpty() && !titleId.isEmpty())
                            strength = item.key.equals(titleId) ? 3 : 0;
                        else if (!item.contentId.isEmpty() && !contentId.isEmpty())
                            strength = item.contentId.equals(contentId) ? 2 : 0;
                        else if (item.key.isEmpty() && item.contentId.isEmpty()
                                && !item.mediaType.isEmpty() && !item.normalizedTitle.isEmpty())
                            strength = item.normalizedTitle.equals(normalizedTitle) ? 1 : 0;
                    }
                    if (strength == 0) continue;
                    // identity prefers the title id, then the content id, then the row _ID. value
                    // adds title, type, release and season, so duplicate rows for one program
                    // compare equal.
                    String identity = !titleId.isEmpty()
                            ? "link:" + titleId
                            : (!contentId.isEmpty() ? "content:" + contentId
                            : "row:" + getStringOrEmpty(cursor, 9));
                    SettingsRecord details = item.details;
                    String value = identity + "\n" + normalizedTitle + "\n"
                            + mediaType + "\n" + released + "\n" + seasonNumber;
                    String poster = getStringOrEmpty(cursor, 7);
                    String thumbnail = getStringOrEmpty(cursor, 8);
                    // Weaker rows are ignored and a stronger row resets the result. An
                    // equal-strength row with a different value sets enabled, which later blocks
                    // applying; the first non-empty poster and thumbnail are kept.
                    if (strength < details.code) continue;
                    if (strength > details.code) {
                        details.code = strength; details.label = value;
                        details.enabled = false; details.detail = ""; details.hint = "";
                    }
                    if (!details.label.equals(value)) details.enabled = true;
                    if (details.hint.isEmpty()) details.hint = poster;
                    if (details.detail.isEmpty()) details.detail = thumbnail;
                }
                }
    }
    public static String getStringOrEmpty(Cursor cursor, int index) {
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }
    public static String yearPrefix(String releaseDate) {
        // Returns the first four characters only when all are digits: 2019-05-01 gives 2019, while
        // 19-5 or a short date gives an empty string.
        if (releaseDate == null || releaseDate.length() < 4) return "";
            String value = releaseDate.substring(0, 4);
            for (int index = 0; index < 4; index++)
                if (value.charAt(index) < '0' || value.charAt(index) > '9') return "";
            return value;
    }
    public static void applyArtwork(Context context, CardState entry,
            String rawArtworkUri) {
        if (rawArtworkUri.isEmpty()) return;
            // fetchArtwork may return a cached file, a fresh download or null; null reads as 0x0
            // and changes nothing below.
            File cachedCover = ArtworkCache.fetchArtwork(
                    context, rawArtworkUri, ArtworkCache.getArtworkDir(context));
            if (!ArtworkCache.isPortrait(entry.thumbFile)
                    && ArtworkCache.isPortrait(cachedCover))
                entry.thumbFile = cachedCover;
            // A wide cover always replaces a non-wide dataFile. cacheFile is replaced only when it
            // is not already wide or the continue_title_artwork preference is on.
            if (!ArtworkCache.isWide(entry.dataFile) && ArtworkCache.isWide(cachedCover)) {
                entry.dataFile = cachedCover;
                    if (!ArtworkCache.isWide(entry.cacheFile) || context.getSharedPreferences("home", 0)
                            .getBoolean("continue_title_artwork", false))
                        entry.cacheFile = cachedCover;
            }
    }
    /**
     * Static synchronized, so it shares the class lock with the blocks above; bumping generation
     * makes any in-flight refresh drop its results.
     */
    public static synchronized void invalidate() {
        generation++;
        resultCache.evictAll();
    }
    public static long ensureObserver(ContentResolver resolver) {
        synchronized (PreviewCoverLoader.class) {
            // The field is cleared before registering, so a SecurityException leaves no resolver
            // recorded and the next call retries. The -1 then tells the caller to skip the cache.
            if (PreviewCoverLoader.resolver != resolver) {
                if (PreviewCoverLoader.resolver != null)
                    PreviewCoverLoader.resolver.unregisterContentObserver(observer);
                PreviewCoverLoader.resolver = null;
                invalidate();
                try {
                    resolver.registerContentObserver(
                            TvContract.PreviewPrograms.CONTENT_URI, true, observer);
                } catch (SecurityException ignored) { return -1; }
                PreviewCoverLoader.resolver = resolver;
            }
            long now = SystemClock.elapsedRealtime();
            // lastRefresh starts at 0, so the first call always invalidates; later calls
            // invalidate once per five-minute interval.
            if (now >= lastRefresh) {
                invalidate();
                lastRefresh = now + PREVIEW_REFRESH_MS;
            }
            return generation;
        }
    }
    public static boolean needsArtwork(CardState card) {
        // cacheFile counts toward both shapes; a wide cacheFile together with a portrait thumbFile
        // needs nothing.
        boolean hasPortrait = ArtworkCache.isPortrait(card.thumbFile)
                || ArtworkCache.isPortrait(card.cacheFile);
        boolean hasLandscape = ArtworkCache.isWide(card.cacheFile)
                || ArtworkCache.isWide(card.dataFile);
        return !hasPortrait || !hasLandscape;
    }
}
