/*
 * Client of the CricketData.org cricket API, called with the user's API key (cricket_key.txt).
 * fetch reads the current matches; the caller keeps that raw reply as matches.json in dir, so the
 * cricket row can be rebuilt from it before the next refresh. parseMatches turns a reply into
 * CricketMatch items, matches of the viewer's country first. fetchScores asks for the live score
 * list only while a match is live or about to start, since every request counts against the key's
 * daily allowance, and applyScores lays a match's entry onto it. handleMatch picks the app that
 * opens the match and records the match's status (scores, state, target) in the "cricket"
 * preferences; mergeStatus lays a recorded status back onto a match read from the cache. dirty
 * is set while a refresh runs and cleared when it ends.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CricketRepository {
    public static final String API = "https://api.cricapi.com/v1/";
    // The cricket streaming app opened from a match card when it is installed.
    public static final String APP = "com.fancode.tv";

    public final Context appContext;
    public final SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final File dir;
    public volatile boolean dirty;

    public CricketRepository(HomeActivity activity) {
        appContext = activity.getApplicationContext();
        prefs = activity.getSharedPreferences("cricket", Context.MODE_PRIVATE);
        dir = new File(activity.getNoBackupFilesDir(), "cricket");
    }

    public static JSONObject fetch(String key) throws IOException, JSONException {
        JSONObject reply = get(API + "currentMatches?offset=0&apikey=" + URLEncoder.encode(key, "UTF-8"));
        // A refused key or an exhausted allowance still answers 200, with status "failure".
        if (!"success".equals(reply.optString("status"))) {
            throw new IOException(reply.optString("reason", "CricketData.org refused the request"));
        }
        return reply;
    }

    public static JSONObject get(String url) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8_000);
        c.setReadTimeout(10_000);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (c.getResponseCode() != 200) throw new IOException("Cricket scores unavailable");
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
        } finally {
            c.disconnect();
        }
    }

    // Reads the whole stream, refusing more than 2 MiB.
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            if (out.size() + n > 2 * 1024 * 1024) throw new IOException("Cricket reply too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Each entry of data names its two teams in teams and describes them in teamInfo (name,
     * shortname, img); dateTimeGMT is a UTC time without an offset, and score lists one line per
     * innings ({r, w, o, inning "India Inning 1"}). Entries without two teams or an id are
     * skipped.
     */
    public static ArrayList parseMatches(String region, JSONObject reply) {
        ArrayList<CricketMatch> out = new ArrayList<>();
        JSONArray data = reply.optJSONArray("data");
        long now = System.currentTimeMillis();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject m = data.optJSONObject(i);
            JSONArray teams = m == null ? null : m.optJSONArray("teams");
            if (teams == null || teams.length() != 2 || m.optString("id").isEmpty()) continue;
            CricketMatch c = new CricketMatch();
            c.id = m.optString("id");
            c.name = m.optString("name");
            c.kind = m.optString("matchType").toUpperCase(Locale.ROOT);
            c.status = m.optString("status");
            c.venue = m.optString("venue");
            c.fullName1 = teams.optString(0);
            c.fullName2 = teams.optString(1);
            c.shortName1 = c.fullName1;
            c.shortName2 = c.fullName2;
            JSONArray info = m.optJSONArray("teamInfo");
            for (int j = 0; info != null && j < info.length(); j++) {
                JSONObject t = info.optJSONObject(j);
                if (t == null) continue;
                if (t.optString("name").equals(c.fullName1)) {
                    c.shortName1 = t.optString("shortname", c.fullName1);
                    c.image1 = t.optString("img");
                } else if (t.optString("name").equals(c.fullName2)) {
                    c.shortName2 = t.optString("shortname", c.fullName2);
                    c.image2 = t.optString("img");
                }
            }
            c.team1 = c.shortName1;
            c.team2 = c.shortName2;
            try {
                c.scheduledAt = LocalDateTime.parse(m.optString("dateTimeGMT")).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (Exception ignored) {}
            boolean started = m.optBoolean("matchStarted");
            c.ended = m.optBoolean("matchEnded");
            c.live = started && !c.ended;
            c.liveSoon = !started && c.scheduledAt > now && c.scheduledAt - now <= 30 * 60_000L;
            if (!started && c.scheduledAt > 0) {
                c.start = Instant.ofEpochMilli(c.scheduledAt).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.getDefault()));
            }
            JSONArray score = m.optJSONArray("score");
            for (int j = 0; score != null && j < score.length(); j++) {
                JSONObject s = score.optJSONObject(j);
                if (s == null) continue;
                // For example {r 245, w 6, o 50} gives "245/6 (50)"; a second innings is joined
                // with " & ".
                String line = s.optInt("r") + "/" + s.optInt("w") + " (" + s.optString("o") + ")";
                String inning = s.optString("inning");
                if (inning.startsWith(c.fullName1 + " ")) c.score1 = c.score1.isEmpty() ? line : c.score1 + " & " + line;
                else if (inning.startsWith(c.fullName2 + " ")) c.score2 = c.score2.isEmpty() ? line : c.score2 + " & " + line;
            }
            out.add(c);
        }
        String country = new Locale("", region).getDisplayCountry(Locale.ENGLISH);
        out.sort(Comparator.comparing((CricketMatch c) -> !country.equals(c.fullName1) && !country.equals(c.fullName2))
                .thenComparingInt(CricketMatch::stateRank).thenComparingLong(CricketMatch::sortMillis));
        return out;
    }

    /**
     * Returns the live score list keyed by match id, or an empty object when no match is live or
     * about to start.
     */
    public JSONObject fetchScores(String key, ArrayList matches) throws IOException, JSONException {
        JSONObject scores = new JSONObject();
        boolean wanted = false;
        for (Object o : matches) wanted |= ((CricketMatch) o).live || ((CricketMatch) o).liveSoon;
        if (!wanted) return scores;
        JSONArray data = get(API + "cricScore?apikey=" + URLEncoder.encode(key, "UTF-8")).optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject entry = data.optJSONObject(i);
            if (entry != null && !entry.optString("id").isEmpty()) scores.put(entry.optString("id"), entry);
        }
        return scores;
    }

    /**
     * An entry names its sides as t1 and t2 ("India [IND]") with scores t1s and t2s, and its
     * state ms as fixture, live or result.
     */
    public static void applyScores(CricketMatch m, JSONObject scores) {
        JSONObject s = scores.optJSONObject(m.id);
        if (s == null) return;
        boolean swapped = s.optString("t1").startsWith(m.fullName2 + " ");
        String first = s.optString(swapped ? "t2s" : "t1s"), second = s.optString(swapped ? "t1s" : "t2s");
        if (!first.isEmpty() || !second.isEmpty()) {
            m.score1 = first;
            m.score2 = second;
        }
        if (!s.optString("status").isEmpty()) m.status = s.optString("status");
        String state = s.optString("ms");
        if ("live".equals(state) || "result".equals(state)) {
            m.live = "live".equals(state);
            m.ended = !m.live;
            m.liveSoon = false;
            m.start = null;
        }
    }

    public void handleMatch(CricketMatch m) {
        m.target = appContext.getPackageManager().getLaunchIntentForPackage(APP) != null ? APP : null;
        saveMatch(m);
    }

    // The cached reply, or null before the first successful refresh.
    public File exists() {
        File file = new File(dir, "matches.json");
        return file.isFile() ? file : null;
    }

    public synchronized JSONObject loadStatus() {
        try {
            return new JSONObject(prefs.getString("status", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Records under the match id; a match read from the cache keeps its recorded time. Records
     * older than seven days are dropped.
     */
    public synchronized void saveMatch(CricketMatch m) {
        JSONObject all = loadStatus();
        long now = System.currentTimeMillis();
        try {
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                JSONObject s = all.optJSONObject(keys.next());
                if (s == null || now - s.optLong("at") > 7 * 86_400_000L) keys.remove();
            }
            all.put(m.id, new JSONObject().put("s1", m.score1).put("s2", m.score2).put("status", m.status)
                    .put("live", m.live).put("ended", m.ended).put("target", m.target)
                    .put("link", m.matchLink).put("at", m.cachedAt > 0 ? m.cachedAt : now));
        } catch (JSONException ignored) {}
        prefs.edit().putString("status", all.toString()).apply();
    }

    public static void mergeStatus(CricketMatch m, JSONObject all) {
        JSONObject s = all.optJSONObject(m.id);
        if (s == null) return;
        m.score1 = s.optString("s1", m.score1);
        m.score2 = s.optString("s2", m.score2);
        m.status = s.optString("status", m.status);
        if (s.optBoolean("live") || s.optBoolean("ended")) {
            m.live = s.optBoolean("live");
            m.ended = s.optBoolean("ended");
            m.liveSoon = false;
            m.start = null;
        }
        m.target = s.optString("target", null);
        m.matchLink = s.optString("link", null);
        m.cachedAt = s.optLong("at");
    }
}
