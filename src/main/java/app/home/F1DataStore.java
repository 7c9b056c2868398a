/*
 * Holds Formula One data as one JSON root, loaded from formula-one.json in the app's external
 * files directory, with static helpers that fetch, cache and format it. Each fetch writes its
 * payload and the bookkeeping keys prefix_at, prefix_try and prefix_error into the root, and
 * isStale reads those same keys to decide when the next fetch is due. refreshOpenF1 chains three
 * requests: the session list, then results for a limited number of finished sessions, then the
 * driver list for one session. intervalFor picks a polling interval, using the cached calendar for
 * the status feed. A single-thread executor and a main-looper handler are exposed as public
 * fields, so work can run off the main thread and post back.
 */
package app.home;

import android.os.Handler;
import android.os.Looper;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps Formula One calendar, results and driver data, cached in formula-one.json.
public final class F1DataStore {
    /**
     * Caps how many session results one refreshOpenF1 call fetches. Due sessions past the cap keep
     * their cached entries and wait for a later refresh.
     */
    private static final int SESSIONS_PER_REFRESH = 5;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final File dataFile;
    public TitleDataHelper data;
    public boolean ready;

    public F1DataStore(HomeActivity activity) {
        dataFile = new File(activity.getExternalFilesDir(null), "formula-one.json");
        // Starts from an empty root so data is never null. A missing, unreadable or malformed file
        // is swallowed and leaves this empty root in place.
        data = new TitleDataHelper(new JSONObject());
        try (InputStream in = new FileInputStream(dataFile)) {
            data = new TitleDataHelper(new JSONObject(readStream(in)));
        } catch (Exception ignored) {}
    }

    public static CardData createRecord(String key, String primary, String secondary) {
        final CardData record = new CardData();
        record.key = key;
        record.label = primary;
        record.points = secondary;
        return record;
    }

    /**
     * Joins the given and family names. The trim drops the space when one name is absent, so
     * {"givenName":"Max"} gives "Max", and a wrapper with neither name gives an empty string.
     */
    public static String driverName(JSONObject wrapper) {
        if (wrapper == null) return "Unknown driver";
        String name = wrapper.optString("givenName") + " " + wrapper.optString("familyName");
        return name.trim();
    }

    public static String formatCountdown(long startAt, long now) {
        if (startAt <= now) return "Start time reached";
        // Rounds the remaining milliseconds up to whole seconds, so a start still in the future
        // never shows as 00s. For example, 90,061,001 ms becomes 90,062 s, which is 1 day and
        // prints "1d 01h 01m 02s". Hours wrap at 24 because whole days are printed separately.
        long seconds = (startAt - now + 999) / 1000, days = seconds / 86_400;
        return (days > 0 ? days + "d " : "") + String.format(Locale.US, "%02dh %02dm %02ds", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
    }

    public static boolean isStale(JSONObject root, String prefix, long ttl, long now) {
        // A failed attempt blocks retries for 5 minutes. After a clean attempt, the block is 5
        // minutes or the ttl, whichever is smaller. A timestamp later than now counts as not
        // fresh, so a clock moved backwards makes the data stale.
        final long fetchedAt = root.optLong(prefix + "_at"), attemptedAt = root.optLong(prefix + "_try"), retry = !root.optBoolean(prefix + "_error") ? Math.min(ttl, 5 * 60_000L) : 5 * 60_000L;
        boolean freshFetch = fetchedAt > 0 && now >= fetchedAt && now - fetchedAt < ttl, freshAttempt = attemptedAt > 0 && now >= attemptedAt && now - attemptedAt < retry;
        // Stale only when neither window holds. For example, with ttl 30 min, data fetched 40 min
        // ago and an attempt 2 min ago, freshAttempt is true and nothing is fetched.
        return !freshFetch && !freshAttempt;
    }

    /**
     * For an array, formats the last non-null element, recursing into nested arrays, so [83.1,
     * null] gives 83.1. A missing, non-numeric or non-positive value prints a dash.
     */
    public static String formatResult(Object value) {
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = values.length() - 1; i >= 0; i--) if (!values.isNull(i)) return formatResult(values.opt(i));
            return "—";
        }
        if (!(value instanceof Number)) return "—";
        double seconds = ((Number) value).doubleValue();
        // The seconds part is zero-padded to width 6 with three decimals. So 83.1 becomes
        // "1:23.100", and 65.5 becomes "1:05.500".
        return seconds <= 0 ? "—" : String.format(Locale.US, "%d:%06.3f", (int) (seconds / 60), seconds % 60);
    }

    /**
     * Records the attempt time before fetching, so even a failing request starts the retry window
     * that isStale checks.
     */
    public static void fetchInto(JSONObject root, String prefix, String url, long now) throws JSONException {
        root.put(prefix + "_try", now);
        try {
            JSONObject object = new JSONObject(fetchUrl(url));
            // The status feed must contain "events" and every other feed must contain "MRData".
            // Any other reply is treated as an error.
            if (!(prefix.equals("status") ? object.has("events") : object.has("MRData"))) throw new IOException("Unexpected F1 response");
            // Only a valid reply replaces the payload and the _at time. On any failure, the
            // previous payload stays and only the error flag is set.
            root.put(prefix, object).put(prefix + "_at", now).put(prefix + "_error", false);
        } catch (Exception ignored) { root.put(prefix + "_error", true); }
    }

    /**
     * Throws IOException for any status other than 200. Connect and read are bounded at 10 s and
     * 15 s. The connection is disconnected in the finally block, even when reading fails.
     */
    public static String fetchUrl(String url) throws IOException {
        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("User-Agent", "SweepTV/1.2.4 F1-dashboard Android-TV");
        con.setRequestProperty("Accept", "application/json");
        con.setConnectTimeout(10_000);
        con.setReadTimeout(15_000);
        try {
            if (con.getResponseCode() != 200) throw new IOException("F1 source unavailable");
            try (InputStream in = con.getInputStream()) { return readStream(in); }
        } finally {
            con.disconnect();
        }
    }

    public static String formatDate(long millis, TimeZone zone) {
        // Zero or negative means an unknown time, which is what sessionTime and parseIsoMillis
        // return on failure.
        if (millis <= 0) return "Time TBC";
        return DateTimeFormatter.ofPattern("EEE d MMM · HH:mm z", Locale.ENGLISH)
                .withZone(zone.toZoneId())
                .format(Instant.ofEpochMilli(millis));
    }

    public static long sessionTime(JSONObject session) {
        if (session == null) return 0;
        // Builds date + "T" + time. A missing time leaves a string ending in "T", and a time
        // without an offset also fails OffsetDateTime parsing; either way the result is 0.
        return parseIsoMillis(session.optString("date") + "T" + session.optString("time"));
    }

    public static String readStream(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        // Reads until read returns -1 (or 0). The size check runs before each write, so a reply
        // over 2,000,000 bytes is rejected rather than truncated.
        while ((count = in.read(buffer)) > 0) {
            if (out.size() + count > 2_000_000) throw new IOException("F1 reply too large");
            out.write(buffer, 0, count);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static void refreshOpenF1(JSONObject root, long now) throws JSONException {
        // Session data uses a 30-minute TTL. The try time is stamped immediately, so a failure
        // anywhere below still delays the next attempt.
        if (!isStale(root, "open_sessions", 30 * 60_000L, now)) return;
        root.put("open_sessions_try", now);
        try {
            // The request window covers sessions starting between the UTC dates four days before
            // and four days after now. %3E and %3C in the query are URL-encoded > and <.
            final String from = Instant.ofEpochMilli(now - 4 * 86_400_000L).atZone(ZoneId.of("UTC")).toLocalDate().toString(), to = Instant.ofEpochMilli(now + 4 * 86_400_000L).atZone(ZoneId.of("UTC")).toLocalDate().toString();
            final JSONArray sessions = new JSONArray(fetchUrl("https://api.openf1.org/v1/sessions?date_start%3E=" + from + "&date_start%3C=" + to));
            root.put("open_sessions", sessions).put("open_sessions_at", now).put("open_sessions_error", false);
            JSONObject results = root.optJSONObject("open_results");
            if (results == null) results = new JSONObject();
            // Results are rebuilt into a fresh object holding only the currently due sessions.
            // Entries for sessions that have left the window are dropped.
            final JSONObject updated = new JSONObject();
            final List<JSONObject> due = new ArrayList<>();
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                // A null or cancelled session, or one whose end time fails to parse, gets 0 and is
                // never due. Otherwise a session is due 31 minutes after it ends.
                long finished = session == null || session.optBoolean("is_cancelled") ? 0 : parseIsoMillis(session.optString("date_end"));
                if (finished > 0 && finished + 31 * 60_000L <= now) due.add(session);
            }
            // This order decides which sessions take the limited fetch slots, and which session
            // key is read from index 0 for the driver request.
            due.sort(new SortComparator(6));
            int fetched = 0;
            for (JSONObject session : due) {
                String key = session.optString("session_key");
                // Non-numeric keys are skipped, so they never reach a URL or the results map.
                if (!key.matches("\\d+")) continue;
                JSONObject entry = results.optJSONObject(key);
                if (entry == null) entry = new JSONObject();
                long fetchedAt = entry.optLong("at"), attemptedAt = entry.optLong("try");
                // A fetch needs a free slot, a result that is missing, older than 24 h or
                // timestamped in the future, and a last attempt at least 5 minutes ago. An attempt
                // time later than now gives a negative gap, which blocks the fetch.
                if (fetched < SESSIONS_PER_REFRESH && (fetchedAt == 0 || now < fetchedAt || now - fetchedAt > 24 * 60 * 60_000L) && (attemptedAt == 0 || now - attemptedAt >= 5 * 60_000L)) {
                    fetched++;
                    entry.put("try", now);
                    try {
                        JSONArray values = new JSONArray(fetchUrl("https://api.openf1.org/v1/session_result?session_key=" + key));
                        // An empty array counts as a failure, so the entry is flagged and retried
                        // after 5 minutes.
                        if (values.length() == 0) throw new IOException("Results not yet published");
                        entry.put("rows", values).put("at", now).put("error", false);
                    } catch (Exception ignored) { entry.put("error", true); }
                }
                // Every due entry is copied into the new map, whether or not it was fetched on
                // this pass.
                updated.put(key, entry);
            }
            root.put("open_results", updated);
            // With no due sessions, the cached driver list is left untouched.
            if (due.isEmpty()) return;
            final String newest = due.get(0).optString("session_key");
            // Skips the driver fetch when the same session was already fetched within the last 24
            // hours.
            if (newest.equals(root.optString("open_driver_session")) && now - root.optLong("open_drivers_at") <= 24 * 60 * 60_000L) return;
            try {
                final JSONArray drivers = new JSONArray(fetchUrl("https://api.openf1.org/v1/drivers?session_key=" + newest));
                // An empty or failed driver reply never overwrites the previous list.
                if (drivers.length() > 0) root.put("open_drivers", drivers).put("open_driver_session", newest).put("open_drivers_at", now);
            } catch (Exception ignored) {}
        } catch (Exception ignored) { root.put("open_sessions_error", true); }
    }

    public static long parseIsoMillis(String value) {
        // Requires an explicit offset. Any unparseable or null input returns 0, which the callers
        // treat as an unknown time.
        try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * The calendar refreshes every 6 h, the status feed every 15 min (or every minute near a
     * session), and every other prefix every 30 min. For example, a session two days ahead puts
     * the status feed on 60 s, while one that started 7 h ago does not.
     */
    public final long intervalFor(String prefix, long now) {
        if (prefix.equals("calendar")) return 6 * 60 * 60_000L;
        if (!prefix.equals("status")) return 30 * 60_000L;
        JSONArray calendar = data.getRaceTable("calendar");
        for (int i = 0; i < calendar.length(); i++) {
            long time = sessionTime(calendar.optJSONObject(i));
            // Poll the status every minute around a race weekend.
            if (time > now - 6 * 60 * 60_000L && time < now + 3 * 24 * 60 * 60_000L) return 60_000L;
        }
        return 15 * 60_000L;
    }
}
