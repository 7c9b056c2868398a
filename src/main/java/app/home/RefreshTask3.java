/*
 * Runs one background job picked by the action code, unpacking the untyped target, payload, extra
 * and timestamp fields into the types that job needs, so each constructor's pairing of action and
 * field roles is what makes the casts in run hold. The wallpaper job applies a bitmap only if it
 * is still the activity's latest draw. The F1 and playlist jobs fetch remote data, persist it in a
 * cache file or directory, and post results back through a Handler. The holiday job writes
 * straight into the given snapshot and records its time in preferences.
 */
package app.home;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Runnable that performs one of several tasks, chosen by `action`:
// 0 refreshes the F1 cache, 1 applies a decoded wallpaper,
// 2 refreshes the holiday calendar, anything else refreshes playlists.
public final class RefreshTask3 implements Runnable {

    /**
     * Selects the branch in run: 0, 1 and 2 have their own cases and every other value, including
     * the 3 set by the playlist constructor, goes to the playlist branch.
     */
    public final int action;
    /**
     * Holds the activity, F1 store, playlist loader or insights repository, depending on the
     * action.
     */
    public final Object target;
    /**
     * Holds the bitmap, endpoint map, market code or place, depending on the action.
     */
    public final Object payload;

    /**
     * Milliseconds value used as the draw time to match for the wallpaper and as the current time
     * for staleness checks and stored check times elsewhere.
     */
    public final long timestamp;
    /**
     * Holds the contrast thresholds, result callback or output snapshot, depending on the action.
     */
    public final Object extra;

    // Wallpaper
    public RefreshTask3(HomeActivity activity, long drawTime, Bitmap wallpaper, ContrastThresholds thresholds) {
        this.action = 1;
        this.target = activity;
        this.timestamp = drawTime;
        this.payload = wallpaper;
        this.extra = thresholds;
    }

    // F1 cache refresh (0) and holiday calendar refresh (2)
    public RefreshTask3(Object target, Object payload, long timestamp, Object extra, int action) {
        // The caller supplies the action, and run casts the other fields per that action, so they
        // must have the types the 0 or 2 branch expects.
        this.action = action;
        this.target = target;
        this.payload = payload;
        this.timestamp = timestamp;
        this.extra = extra;
    }

    // Playlists
    public RefreshTask3(PlaylistLoader target, String payload, ResultsApplier extra, long timestamp) {
        this.action = 3;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    @Override @SuppressWarnings("unchecked")
    public void run() {
        switch (action) {
            case 1: {
                HomeActivity activity = (HomeActivity) target;
                long drawTime = timestamp;
                Bitmap wallpaper = (Bitmap) payload;
                ContrastThresholds thresholds = (ContrastThresholds) extra;
                // When the activity is gone or a newer draw has moved drawGeneration on, this bitmap
                // is out of date and is recycled instead of applied.
                if (activity.isDestroyed() || activity.drawGeneration != drawTime) {
                    if (wallpaper != null) wallpaper.recycle();
                    break;
                }
                // The flag is true only when a bitmap arrived; thresholds and wallpaper are stored
                // before syncSystemBars and refreshHighlights run so those calls see the new
                // values.
                activity.statusForegroundDecided = wallpaper != null;
                activity.scrimThresholds = thresholds;
                activity.backdrop.setWallpaper(wallpaper);
                activity.syncSystemBars();
                activity.refreshHighlights();
                break;
            }
            case 0: {
                F1DataStore store = (F1DataStore) target;
                LinkedHashMap<String, String> endpoints = (LinkedHashMap<String, String>) payload;
                ResultsApplier cb = (ResultsApplier) extra;
                Handler handler = store.mainHandler;
                File file = store.dataFile;
                try {
                    // Works on a copy made by serialising and reparsing the cached JSON, so
                    // fetches below change only the copy and never store.data itself.
                    JSONObject data = new JSONObject(((JSONObject) store.data.value).toString());
                    long refreshed = timestamp;
                    for (Map.Entry<String, String> e : endpoints.entrySet()) {
                        String key = e.getKey();
                        // Each endpoint has its own interval from the store and is refetched only
                        // when isStale reports its entry older than that.
                        long interval = store.intervalFor(key, refreshed);
                        if (F1DataStore.isStale(data, key, interval, refreshed))
                            F1DataStore.fetchInto(data, key, e.getValue(), refreshed);
                    }

                    // Fetch additional past races to get 3 latest races
                    JSONObject latestData = data.optJSONObject("latest");
                    // Every lookup falls back to null or an empty object or array, so a missing or
                    // malformed latest result skips the extra fetches instead of throwing.
                    JSONObject mrData = (latestData == null ? new JSONObject() : latestData)
                            .optJSONObject("MRData");
                    JSONObject raceTable = mrData == null ? null : mrData.optJSONObject("RaceTable");
                    JSONArray races = raceTable == null ? null : raceTable.optJSONArray("Races");
                    JSONObject latest = (races == null ? new JSONArray() : races).optJSONObject(0);
                    // Only a four-digit season string is used to build the request URL.
                    if (latest != null && latest.optString("season").matches("\\d{4}")) {
                        for (int back = 1; back <= 2; back++) {
                            // back 1 and 2 give the two rounds before the latest; for latest round
                            // 5 this fetches rounds 4 and 3 under keys previous1 and previous2,
                            // while round 1 fetches neither.
                            int round = latest.optInt("round") - back;
                            if (round < 1) continue;

                            String key = "previous" + back;
                            String endpoint = "https://api.jolpi.ca/ergast/f1/"
                                    + latest.optString("season") + "/" + round + "/results.json?limit=100";
                            // The stored _path is the URL last fetched without error, so a
                            // different endpoint means the latest race has moved on.
                            boolean changed = !endpoint.equals(data.optString(key + "_path"));
                            long interval = 24 * 60 * 60 * 1000L;
                            // Because && binds tighter than ||, this is due when the URL changed
                            // and the last try is at least five minutes old, or whenever the entry
                            // is older than one day; a changed URL tried two minutes ago is still
                            // due if its data is two days old.
                            boolean due = changed
                                    && refreshed - data.optLong(key + "_try") >= 300_000L
                                    || F1DataStore.isStale(data, key, interval, refreshed);
                            if (!due) continue;

                            F1DataStore.fetchInto(data, key, endpoint, refreshed);
                            // The path is stored only on success, so a failed fetch leaves the URL
                            // marked as changed and it is retried after the five-minute back-off.
                            if (!data.optBoolean(key + "_error")) data.put(key + "_path", endpoint);
                        }
                    }

                    F1DataStore.refreshOpenF1(data, refreshed);
                    // Writing to a sibling .tmp file and then renaming replaces the cache file
                    // whole; a failed rename throws and ends in the failure post below.
                    File temp = new File(file.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(temp)) {
                        out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    if (!temp.renameTo(file)) throw new IOException("Cannot save F1 cache");
                    TitleDataHelper titles = new TitleDataHelper(data);
                    // Success posts the titles and callback to the handler with code 2; any
                    // exception from fetching, parsing or saving instead posts only the store,
                    // also with code 2.
                    handler.post(new BackgroundTask2(store, titles, cb, 2));
                } catch (Exception ignored) {
                    handler.post(new BackgroundTask(store, 2));
                }
                break;
            }
            default: {
                PlaylistLoader loader = (PlaylistLoader) target;
                String market = (String) payload;
                ResultsApplier cb = (ResultsApplier) extra;
                Handler handler = loader.handler;
                File cacheDir = loader.cacheDir;
                long refreshed = timestamp;
                ArrayList<String[]> refs = new ArrayList<>();
                // India gets its extra playlists first, then featured ones are appended until six
                // are added or seven refs exist; no India list gives six refs, five India entries
                // leave room for two featured.
                if ("IN".equals(market)) Collections.addAll(refs, PlaylistLoader.INDIA_PLAYLISTS);
                for (int i = 0; i < 6 && refs.size() < 7; i++) refs.add(PlaylistLoader.FEATURED_PLAYLISTS[i]);
                // A first group is built from whatever is already cached and posted before any
                // fetching starts, then rebuilt and posted again at the end.
                Section modules = loader.buildPlaylistGroup(refs);
                handler.post(new BackgroundTask2(loader, cb, modules, 22));
                boolean complete = true;
                for (String[] ref : refs) {
                    // An interrupt returns at once, so the final group and delay are never posted.
                    if (Thread.currentThread().isInterrupted()) return;
                    String playlistId = ref[0];
                    File meta = new File(cacheDir, "playlist_" + playlistId + ".json");
                    JSONObject cached = ArtworkCache.readMeta(meta);
                    // optLong returns 0 for a missing key, so a playlist never checked has an age
                    // equal to refreshed and is always refetched.
                    long age = refreshed - cached.optLong("checked");
                    if (age < 86_400_000L
                            && ArtworkCache.findAsset(cacheDir, cached.optString("cover")) != null) continue;
                    try {
                        JSONObject data = PlaylistLoader.fetchOembed(playlistId);
                        String title = data.optString("title").trim();
                        String thumbnail = data.optString("thumbnail_url");
                        // The response is rejected unless the provider name matches and the
                        // trimmed title has 1 to 180 characters; the thrown IOException is caught
                        // below and marks the pass incomplete.
                        if (!"Spotify".equals(data.optString("provider_name"))
                                || title.isEmpty()
                                || title.length() > 180) throw new IOException();
                        Uri imageUrl = Uri.parse(thumbnail);
                        // Artwork is downloaded only for an https URL on one of three listed image
                        // hosts; any other thumbnail leaves art null.
                        File art = "https".equals(imageUrl.getScheme())
                                && ("i.scdn.co".equals(imageUrl.getHost())
                                || "charts-images.scdn.co".equals(imageUrl.getHost())
                                || "image-cdn-ak.spotifycdn.com".equals(imageUrl.getHost()))
                                ? ArtworkCache.fetchArtwork(loader.context, thumbnail, cacheDir) : null;
                        // Without new art the old cover name and checked time are kept, so the
                        // one-day skip is not renewed and the playlist is tried again next pass.
                        String artworkName = art != null ? art.getName()
                                : cached.optString("cover");
                        long checked = art != null ? refreshed : cached.optLong("checked");
                        ArtworkCache.writeMeta(meta, new JSONObject()
                                .put("title", title)
                                .put("cover", artworkName)
                                .put("checked", checked));
                        if (art == null) complete = false;
                    } catch (Exception ignored) {
                        complete = false;
                    }
                }
                // The next refresh waits one day when every playlist was skipped or got new art,
                // and fifteen minutes after any failure or missing art.
                long delay = complete ? 24 * 60 * 60 * 1000L : 15 * 60 * 1000L;
                Section updated = loader.buildPlaylistGroup(refs);
                handler.post(new ShowRowsUpdate(loader, refreshed, delay, cb, updated));
                break;
            }
            case 2: {
                InsightsRepository repo = (InsightsRepository) target;
                PlaceInfo location = (PlaceInfo) payload;
                InsightSnapshot out = (InsightSnapshot) extra;
                long refreshed = timestamp;
                try {
                    String country = InsightsRepository.countrySlug(location.country);
                    String regionSlug = InsightsRepository.slugify(location.region);
                    String scope = "https://www.officeholidays.com/ics/" + country;
                    String text;
                    // The regional feed is tried only for IN, US, CA and AU with a non-empty
                    // region slug; if it fails the national feed is fetched instead.
                    if (!regionSlug.isEmpty() && Arrays.asList("IN", "US", "CA", "AU")
                            .contains(location.country)) {
                        try {
                            text = InsightsRepository.fetchText(1_000_000,
                                    scope + "/" + regionSlug, "SweepTV/1.0");
                            // scope is extended only after the regional fetch succeeds, so
                            // calendarUrl always names the feed actually read.
                            scope += "/" + regionSlug;
                        } catch (Exception ignored) {
                            text = InsightsRepository.fetchText(1_000_000, scope, "SweepTV/1.0");
                        }
                    } else text = InsightsRepository.fetchText(1_000_000, scope, "SweepTV/1.0");
                    // An unparseable zone id falls back to the device zone, which decides which
                    // date counts as today.
                    ZoneId zone;
                    try {
                        zone = ZoneId.of(location.zone);
                    } catch (Exception invalidZone) {
                        zone = ZoneId.systemDefault();
                    }
                    // The date depends on the zone: an instant at 23:30 UTC is already the next
                    // day in any zone two hours ahead of UTC.
                    java.time.LocalDate today = Instant.ofEpochMilli(refreshed).atZone(zone).toLocalDate();
                    ArrayList<TextTriple> rows = InsightsRepository.parseHolidays(text, today, location.region);
                    // An empty parse counts as a failure, so the previous holidays stay in the
                    // snapshot and only the error text changes.
                    if (rows.isEmpty()) throw new IOException();
                    out.holidays = rows;
                    out.calendarUrl = scope;
                    out.holidayError = "";
                    // holidays_at is saved only after a successful refresh.
                    repo.prefs.edit().putLong("holidays_at", refreshed).apply();
                } catch (Exception ignored) {
                    out.holidayError = "Regional calendar could not be refreshed";
                }
                break;
            }
        }
    }
}
