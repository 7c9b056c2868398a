/*
 * Fetches cricket matches from a remote scorepanel JSON endpoint, turns each event into a
 * CricketMatch, and saves the result to a small on-disk cache. fetchMatches queries four calendar
 * days through fetchJson, hands every event to parseMatch, merges duplicates by id, then filters
 * and sorts the list. writeCache serializes up to a fixed number of items under the no-backup
 * files directory. Each instance owns a single background executor and a main-thread Handler, and
 * close marks the loader closed and stops the executor.
 */
package app.home;

import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CricketScoreLoader implements AutoCloseable {
    private static final String SCOREPANEL_ENDPOINT =
            "https://site.web.api.espn.com/apis/site/v2/sports/cricket/scorepanel";
    /**
     * Hard cap on one response body: 2 * 1024 * 1024 = 2,097,152 bytes, and fetchJson aborts a
     * download that would pass it.
     */
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    /**
     * Applied to every request, so each of the four day fetches can stall for up to these limits
     * per connect and per blocked read, not once overall.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 6_000;
    /**
     * Must equal the number of slots fetchMatches fills by hand; a larger value leaves null dates
     * that throw inside the loop and are skipped as failed days.
     */
    private static final int DAY_WINDOW = 4;
    /**
     * Only the first 64 items of the list as given are written to the cache.
     */
    private static final int CACHE_LIMIT = 64;
    /**
     * 256 * 1024 = 262,144 bytes; a serialized cache larger than this is not written at all.
     */
    private static final int CACHE_MAX_BYTES = 256 * 1024;
    private static final String CACHE_FILE = "cricket.json";

    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work back onto the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final File cacheDir;
    /**
     * Two parallel slots, one deadline and one flag per index.
     */
    public final long[] refreshBackoffUntil = new long[2];
    public final boolean[] refreshBackoffActive = new boolean[2];
    /**
     * Set to true by close; nothing here resets it.
     */
    public boolean closed;

    public CricketScoreLoader(HomeActivity owner) {
        // Kept in the app's no-backup files directory, so cached scores are left out of backups;
        // the directory itself is not created here.
        cacheDir = new File(owner.getNoBackupFilesDir(), "sports-scores");
    }

    @Override
    public final void close() {
        closed = true;
        // shutdownNow discards queued tasks and interrupts the running one, and the executor
        // accepts no new work afterwards, so a closed loader cannot be reused.
        executor.shutdownNow();
    }

    /**
     * Builds the match list for a four-day window around the day that contains now, in the
     * system zone. Each day is fetched on its own, and a failed day or a malformed event is
     * skipped. The method throws only when every day failed. twentyFourHour only affects the
     * start-time text that parseMatch writes.
     */
    public static ArrayList<CricketMatch> fetchMatches(boolean twentyFourHour, long now)
            throws IOException {
        // Insertion-ordered map keyed by item id. putIfAbsent keeps the first copy, so a match
        // listed under several days is kept from the earliest day in the dates order.
        LinkedHashMap<String, CricketMatch> seen = new LinkedHashMap<>();
        boolean success = false;
        ZoneId zone = ZoneId.systemDefault();
        // now is the reference instant that picks today, and the same value is passed to
        // StaleEntryFilter below.
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        LocalDate[] dates = new LocalDate[DAY_WINDOW];
        // The order matters: today, then the two following days, then yesterday, so today's copy
        // of a repeated event wins.
        dates[0] = today;
        dates[1] = today.plusDays(1);
        dates[2] = today.plusDays(2);
        dates[3] = today.minusDays(1);
        for (LocalDate date : dates) {
            try {
                // BASIC_ISO_DATE renders the date as yyyyMMdd with no separators.
                DateTimeFormatter dateFormat = DateTimeFormatter.BASIC_ISO_DATE;
                JSONObject panel = fetchJson(SCOREPANEL_ENDPOINT +
                        "?dates=" + date.format(dateFormat));
                JSONArray scores = panel.optJSONArray("scores");
                for (int pageIndex = 0;
                        scores != null && pageIndex < scores.length(); pageIndex++) {
                    JSONObject page = scores.optJSONObject(pageIndex);
                    if (page == null) {
                        continue;
                    }
                    JSONArray leagues = page.optJSONArray("leagues");
                    // Only the first league of a page names it; without one, every event on that
                    // page is labeled Cricket.
                    JSONObject league = leagues == null ? null : leagues.optJSONObject(0);
                    String kind = league == null ? "Cricket" : league.optString("name", "Cricket");
                    JSONArray events = page.optJSONArray("events");
                    for (int index = 0; events != null && index < events.length(); index++) {
                        try {
                            JSONObject match = events.getJSONObject(index);
                            // includeEnded is false here, so parseMatch reads the event-level
                            // status, uses the summary text and runs break detection.
                            CricketMatch item = parseMatch(match, kind, false, zone, twentyFourHour);
                            if (item != null) {
                                seen.putIfAbsent(item.id, item);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Reached once a day's panel was fetched and parsed, even if it had no scores or
                // every event was skipped, so an empty result still counts as success.
                success = true;
            } catch (Exception ignored) {
            }
        }
        // Reached only when all four fetches or parses failed, so the caller gets an IOException
        // instead of an empty list.
        if (!success) {
            throw new IOException("Cricket scores unavailable");
        }
        ArrayList<CricketMatch> result = new ArrayList<>(seen.values());
        // Items that StaleEntryFilter rejects for this time are dropped before sorting.
        result.removeIf(new StaleEntryFilter(now));
        // Orders by stateRank first and sortMillis second, both computed by CricketMatch.
        result.sort(Comparator.comparingInt(CricketMatch::stateRank)
                .thenComparingLong(CricketMatch::sortMillis));
        return result;
    }

    /**
     * Maps one event object to a CricketMatch, or returns null when the first competition lacks
     * exactly two competitors or the event id is empty. A missing competitions array, team,
     * status, type or date throws JSONException, which fetchMatches catches per event.
     * includeEnded selects between two layouts. With it, the home side moves first, status comes
     * from the competition, kind is the passed label and break detection is off. Without it,
     * status comes from the event and kind from the competition description.
     */
    public static CricketMatch parseMatch(JSONObject event, String kind,
            boolean includeEnded, ZoneId zone, boolean twentyFourHour) throws JSONException {
        JSONObject competition = event.getJSONArray("competitions").getJSONObject(0);
        JSONArray competitors = competition.getJSONArray("competitors");
        if (competitors.length() != 2 || event.optString("id").isEmpty()) {
            return null;
        }
        JSONObject first = competitors.getJSONObject(0);
        JSONObject second = competitors.getJSONObject(1);
        if (includeEnded && "away".equals(first.optString("homeAway"))) {
            JSONObject temporary = first;
            first = second;
            second = temporary;
        }
        JSONObject team1 = first.getJSONObject("team");
        JSONObject team2 = second.getJSONObject("team");
        JSONObject status = includeEnded ? competition.getJSONObject("status") :
                event.getJSONObject("status");
        JSONObject type = status.getJSONObject("type");
        String state = type.optString("state");
        String summaryText = status.optString("summary").trim();
        // A match reported as in progress with no score on either side and a summary such as
        // "Starts at ..." has not begun, so it is treated as pre. That blanks the scores and fills
        // the start text below.
        if (!includeEnded && "in".equals(state) && first.optString("score").isEmpty()
                && second.optString("score").isEmpty()
                && summaryText.toLowerCase(Locale.ROOT).startsWith("starts at ")) {
            state = "pre";
        }
        OffsetDateTime schedule = OffsetDateTime.parse(event.getString("date"));
        CricketMatch match = new CricketMatch();
        match.id = "espn-" + event.getString("id");
        // Epoch milliseconds of the scheduled start, taken from an ISO date-time with offset;
        // OffsetDateTime.parse throws on any other format.
        match.scheduledAt = schedule.toInstant().toEpochMilli();
        match.phase = type.optString("description");
        String combinedStatus = (type.optString("name") + " " + match.phase)
                .toUpperCase(Locale.ROOT);
        // Breaks are found by substring search in the uppercased name and description. A
        // description of "Stumps" gives a combined text containing STUMPS, so paused is true and
        // live below is false.
        match.paused = !includeEnded && "in".equals(state) && (combinedStatus.contains("STUMPS")
                || combinedStatus.contains("RAIN") || combinedStatus.contains("LUNCH")
                || combinedStatus.contains("TEA") || combinedStatus.contains("INNINGS BREAK")
                || combinedStatus.contains("DELAY") || combinedStatus.contains("INTERRUPTED"));
        // live, paused and ended all come from one state, so at most one of them is true.
        match.live = "in".equals(state) && !match.paused;
        match.ended = "post".equals(state);
        match.kind = includeEnded ? kind : competition.optString("description");
        match.league = kind;
        JSONObject venue = competition.optJSONObject("venue");
        JSONObject venueAddress = venue == null ? null : venue.optJSONObject("address");
        // Keeps the city only; an absent venue or address gives an empty string.
        match.venue = venueAddress == null ? "" : venueAddress.optString("city");
        match.session = status.optString("session");
        match.fullName1 = team1.optString("displayName");
        match.fullName2 = team2.optString("displayName");
        // Abbreviations fall back to the display names when they are missing.
        match.shortName1 = team1.optString("abbreviation", match.fullName1);
        match.shortName2 = team2.optString("abbreviation", match.fullName2);
        match.team1 = includeEnded ? team1.optString("shortDisplayName", match.shortName1) :
                match.shortName1;
        match.team2 = includeEnded ? team2.optString("shortDisplayName", match.shortName2) :
                match.shortName2;
        String logo1 = team1.optString("logo");
        // A logo outside one fixed CDN prefix is replaced by an empty string.
        match.image1 = logo1.startsWith("https://a.espncdn.com/") ? logo1 : "";
        String logo2 = team2.optString("logo");
        match.image2 = logo2.startsWith("https://a.espncdn.com/") ? logo2 : "";
        match.name = match.fullName1 + " vs " + match.fullName2;
        // Scores are blanked before the start, including the downgraded case above, even when the
        // feed sent one.
        match.score1 = "pre".equals(state) ? "" : first.optString("score", "");
        match.score2 = "pre".equals(state) ? "" : second.optString("score", "");
        // Uses shortDetail first, then description, then an empty string.
        String fallbackStatus = type.optString("shortDetail", type.optString("description", ""));
        // Without includeEnded the event summary is preferred, and its escaped ampersands are
        // turned back into plain ones.
        match.status = includeEnded ? fallbackStatus :
                status.optString("summary", fallbackStatus).replace("&amp;", "&");
        // Reachable only with includeEnded, because breaks are not detected then; the game clock
        // replaces the status text.
        if (match.live && includeEnded) {
            match.status = status.optString("displayClock", fallbackStatus);
        }
        if ("pre".equals(state)) {
            // Start text is set only for matches that have not begun, in the given zone and the
            // device locale. With includeEnded the shorter pattern, without day and month, is
            // used.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(includeEnded ?
                    (twentyFourHour ? "EEE, HH:mm" : "EEE, h:mm a") :
                    (twentyFourHour ? "EEE d MMM, HH:mm" : "EEE d MMM, h:mm a"),
                    Locale.getDefault());
            match.start = schedule.atZoneSameInstant(zone).format(formatter);
        }
        return match;
    }

    /**
     * Downloads one URL with the class timeouts and parses the body as a JSON object. For HTTP
     * status 400 and above getInputStream throws, so error bodies are never parsed. A body that is
     * not a JSON object throws JSONException.
     */
    public static JSONObject fetchJson(String endpoint) throws IOException, JSONException {
        var url = new URL(endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        try (InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the buffer never grows past the cap. With 2,090,000
                // bytes held and a full 8,192-byte read, the sum 2,098,192 exceeds 2,097,152 and
                // the download stops.
                if (output.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IOException("Scoreboard response too large");
                }
                output.write(buffer, 0, read);
            }
            // The whole body is decoded as UTF-8 whatever charset the response headers name.
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on every exception, after try-with-resources has closed both
            // streams.
            connection.disconnect();
        }
    }

    /**
     * Reads back what writeCache saved, each match marked with the cache's checked time in
     * cachedAt, so the cards can show it as cached until a fetch replaces it. A missing or
     * unreadable cache gives an empty list.
     */
    public final ArrayList<CricketMatch> readCache() {
        ArrayList<CricketMatch> items = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(new String(new AtomicFile(new File(cacheDir, CACHE_FILE))
                    .readFully(), StandardCharsets.UTF_8));
            JSONArray array = root.getJSONArray("matches");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CricketMatch item = new CricketMatch();
                item.id = o.optString("id");
                item.name = o.optString("name");
                item.scheduledAt = o.optLong("scheduled_at");
                item.live = o.optBoolean("live");
                item.paused = o.optBoolean("paused");
                item.ended = o.optBoolean("ended");
                item.intl = o.optBoolean("intl");
                item.status = o.optString("status");
                item.start = o.has("start") ? o.optString("start") : null;
                item.phase = o.optString("phase");
                item.session = o.optString("session");
                item.kind = o.optString("kind");
                item.league = o.optString("league");
                item.venue = o.optString("venue");
                item.fullName1 = o.optString("full1");
                item.fullName2 = o.optString("full2");
                item.shortName1 = o.optString("short1");
                item.shortName2 = o.optString("short2");
                item.team1 = o.optString("t1");
                item.team2 = o.optString("t2");
                item.score1 = o.optString("s1");
                item.score2 = o.optString("s2");
                item.image1 = o.optString("img1");
                item.image2 = o.optString("img2");
                item.cachedAt = root.optLong("checked_at");
                items.add(item);
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    /**
     * Saves at most CACHE_LIMIT items plus checkedAt as one JSON document that replaces the
     * previous cache file in one step. Any failure, including the size limit, leaves the old file
     * in place and is not reported to the caller.
     */
    public final void writeCache(ArrayList<CricketMatch> items, long checkedAt) {
        AtomicFile output = new AtomicFile(new File(cacheDir, CACHE_FILE));
        FileOutputStream stream = null;
        try {
            var array = new JSONArray();
            // A list of 100 items writes only the first 64; an empty list writes an empty matches
            // array.
            int count = Math.min(CACHE_LIMIT, items.size());
            for (CricketMatch item : items.subList(0, count)) {
                array.put(new JSONObject()
                        .put("id", item.id)
                        .put("name", item.name)
                        .put("scheduled_at", item.scheduledAt)
                        .put("live", item.live)
                        .put("paused", item.paused)
                        .put("ended", item.ended)
                        .put("intl", item.intl)
                        .put("status", item.status)
                        .put("start", item.start)
                        .put("phase", item.phase)
                        .put("session", item.session)
                        .put("kind", item.kind)
                        .put("league", item.league)
                        .put("venue", item.venue)
                        .put("full1", item.fullName1)
                        .put("full2", item.fullName2)
                        .put("short1", item.shortName1)
                        .put("short2", item.shortName2)
                        .put("t1", item.team1)
                        .put("t2", item.team2)
                        .put("s1", item.score1)
                        .put("s2", item.score2)
                        .put("img1", item.image1)
                        .put("img2", item.image2));
            }
            // checked_at stores the caller's timestamp unchanged, separate from each item's
            // scheduled_at.
            var root = new JSONObject()
                    .put("version", 1)
                    .put("checked_at", checkedAt)
                    .put("matches", array);
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            // The size check runs before startWrite, so an oversized document returns without
            // touching the existing file.
            if (bytes.length > CACHE_MAX_BYTES) {
                return;
            }
            stream = output.startWrite();
            stream.write(bytes);
            // finishWrite commits the new contents in place of the old file, and until then the
            // previous cache stays readable.
            output.finishWrite(stream);
        } catch (Exception ignored) {
            if (stream != null) {
                // failWrite discards the partly written new file and keeps the old one; a failure
                // before startWrite leaves nothing to discard.
                output.failWrite(stream);
            }
        }
    }
}
