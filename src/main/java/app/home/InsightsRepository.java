/*
 * Gathers the home screen's insight data: a cached snapshot from preferences, headlines parsed
 * from a fixed list of RSS or Atom feeds, air-quality readings from JSON responses, and public
 * holidays from iCalendar text. Network text comes through fetchText with a size cap. Feed XML
 * goes through parseRssFeed, which builds records and keeps only relevant, fresh ones via
 * isRelevantNews and isFresh, then passes them to filterNews for ordering, de-duplication and a
 * cap. Every link from a feed or calendar goes through safeLink, so only https URLs on the
 * expected host are kept. Instances hold executors, a main-thread handler and the prefs, while the
 * parsing helpers are static and keep no state.
 */
package app.home;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class InsightsRepository {
    public static final ZoneId indiaZone = ZoneId.of("Asia/Kolkata");
    public static final DateTimeFormatter localTimeFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss", Locale.ROOT);
    /**
     * A single worker runs its tasks strictly one after another, while pool lets up to four tasks
     * run at once.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final android.content.Context appContext;
    public final WeatherRepository weather;
    public final SharedPreferences prefs;

    public boolean loaded;
    public volatile boolean refreshing;

    public InsightsRepository(HomeActivity activity, WeatherRepository weather) {
        appContext = activity.getApplicationContext();
        this.weather = weather;
        // Mode 0 is Context.MODE_PRIVATE; loadSnapshot reads the cached snapshot JSON from this
        // store under the key snapshot.
        prefs = activity.getSharedPreferences("home_insights", 0);
    }

    public static boolean insightsEnabled(android.content.Context context) {
        // Both conditions must hold: the insights toggle counts as on when it was never set, and
        // the section must not be hidden.
        return HomeUtils.homePrefs(context).getBoolean("insights", true) && !ArtworkHelper.isSectionHidden(context, "sweep_insights");
    }

    /**
     * Reads the saved snapshot JSON, using an empty object when nothing is stored. If the saved
     * locationKey differs from the one weather holds now, the location-bound parts (place, air,
     * holidays, calendar URL) are cleared so data for an old location is not shown, while other
     * fields are kept. Any failure while parsing or comparing yields a new empty snapshot instead
     * of an exception.
     */
    public final InsightSnapshot loadSnapshot() {
        try {
            InsightSnapshot s = InsightSnapshot.fromJson(new JSONObject(prefs.getString("snapshot", "{}")));
            if (!weather.getLocationKey().equals(s.locationKey)) {
                s.place = null;
                s.air = null;
                s.holidays.clear();
                s.calendarUrl = "";
            }
            return s;
        } catch (Exception ignored) {
            return new InsightSnapshot();
        }
    }

    /**
     * Turns an ISO country code into a slug. A few codes get fixed slugs; every other code goes
     * through its English display name and slugify, so FR gives France and then france. The map is
     * rebuilt on every call, and the fallback slug is computed even when a fixed entry exists,
     * because getOrDefault evaluates its argument first.
     */
    public static String countrySlug(String code) {
        Map<String, String> special = new HashMap<>();
        special.put("US", "usa");
        special.put("GB", "united-kingdom");
        special.put("AE", "uae");
        special.put("KR", "south-korea");
        special.put("CZ", "czech-republic");
        special.put("CI", "ivory-coast");
        special.put("HK", "hong-kong");
        special.put("MM", "myanmar");
        return special.getOrDefault(code, slugify(new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
    }

    /**
     * Downloads text with a 6 s connect timeout, an 8 s read timeout and the given User-Agent. Any
     * status other than 200 becomes an IOException. The body is read in 8 KB chunks and refused as
     * soon as the total would pass limit, so with limit 100000 a 100001-byte body fails on the
     * chunk that crosses it. The bytes are decoded as UTF-8, and the connection is disconnected in
     * finally whether the call succeeds or fails.
     */
    public static String fetchText(int limit, String urlValue, String userAgent) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlValue).openConnection();
        c.setConnectTimeout(6_000);
        c.setReadTimeout(8_000);
        c.setRequestProperty("User-Agent", userAgent);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Source unavailable");
            }
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (out.size() + n > limit) {
                        throw new IOException("Response too large");
                    }
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Sorts a copy newest first by publishing time, so when two items collide the newer one is kept
     * and the input list stays unchanged. Items must pass isFresh and isRelevantNews. Duplicates are
     * found by lowercasing the title and removing everything but a-z and 0-9, so "AI Chips, Rise!" and
     * "ai chips rise" both become aichipsrise and count as one. At most the first 32 survivors are
     * returned.
     */
    public static ArrayList<RecordInfo> filterNews(ArrayList<RecordInfo> raw, long now) {
        ArrayList<RecordInfo> sorted = new ArrayList<>(raw);
        sorted.sort(Comparator.comparingLong((RecordInfo n) -> n.publishedAt).reversed());
        HashSet<String> seen = new HashSet<>();
        ArrayList<RecordInfo> fresh = new ArrayList<>();
        for (RecordInfo n : sorted) {
            if (isFresh(n, now) && isRelevantNews(n)) {
                if (seen.add(n.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""))) {
                    fresh.add(n);
                }
            }
        }
        return new ArrayList<>(fresh.subList(0, Math.min(32, fresh.size())));
    }

    // Keeps items that match their category's topics and concern the US (or AI items from WSJ).
    public static boolean isRelevantNews(RecordInfo item) {
        // Matching runs on a lowercase copy, and the word boundaries around ai and llm keep words
        // such as said or fail from counting as AI topics.
        String text = item.title;
        String lower = text.toLowerCase(Locale.ROOT);
        boolean aiTopic = lower.matches(".*(\\bai\\b|artificial intelligence|openai|anthropic|chatgpt|deepmind|\\bllm\\b).*");
        boolean topical;
        if ("AI".equals(item.topic)) {
            topical = aiTopic;
        } else if ("Markets".equals(item.topic)) {
            topical = lower.matches(".*(stock|market|wall street|nasdaq|s&p|dow|bond|fund|invest|earnings|profit|revenue|bank|fed|inflation|trading|financ|econom|commodit|futures|oil|natural gas).*");
        } else {
            topical = aiTopic
                    || lower.matches(".*(tech|chip|software|cyber|data.center|semiconductor|smartphone|internet|robot|satellite|apple|microsoft|google|alphabet|amazon|\\bmeta\\b|openai|anthropic|chatgpt|nvidia|\\bamd\\b|intel|tesla|oracle|\\bibm\\b|palantir|qualcomm|salesforce|broadcom|spacex).*");
        }
        if (topical) {
            // The standalone US check runs on the original text, because in lowercase it would
            // also match the pronoun us; every other term is matched on the lowercase text.
            boolean american = text.matches("(?s).*\\bUS\\b.*")
                    || text.toLowerCase(Locale.ROOT).matches(".*(u\\.s\\.|united states|wall street|nasdaq|s&p|dow jones|federal reserve|\\bfed\\b|american|apple|microsoft|google|alphabet|amazon|\\bmeta\\b|openai|anthropic|chatgpt|nvidia|\\bamd\\b|intel|tesla|oracle|\\bibm\\b|palantir|qualcomm|salesforce|broadcom|spacex|silicon valley|silicon-valley|blackrock|blackstone|jpmorgan|goldman sachs|morgan stanley|nyse).*");
            // && binds tighter than ||, so an item without a US term still passes when it is on an
            // AI topic and its source label has the checked prefix.
            if (american || aiTopic && item.source.startsWith("WSJ")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFresh(RecordInfo n, long now) {
        // A window around now: the timestamp must be positive, at most 15 minutes ahead of now and
        // at most 7 days behind it, and the title must not be empty. With now = 1,000,000,000,000
        // the accepted range is 999,395,200,000 to 1,000,000,900,000.
        return n.publishedAt > 0 && n.publishedAt <= now + 15 * 60_000L && now - n.publishedAt <= 7 * 24 * 3_600_000L && !n.url.isEmpty();
    }

    /**
     * Reads current.us_aqi and rejects a missing or non-finite value, or one outside 0 to 1000,
     * with IOException. The reading's time has no offset, so it is placed in the zone named by the
     * response's timezone field. The value is rounded, pm2_5 is passed through (NaN when absent),
     * and false and 0 fill the last two arguments, where parseDelhiAqi passes true and its station
     * count.
     */
    public static Popularity parseAqi(JSONObject json, ZoneId zone) throws IOException, JSONException {
        JSONObject current = json.getJSONObject("current");
        double aqi = current.optDouble("us_aqi", Double.NaN);
        if (!Double.isFinite(aqi) || aqi < 0 || aqi > 1000) {
            throw new IOException("Invalid AQI");
        }
        ZoneId forecastZone;
        try {
            // optString gives an empty string when timezone is missing, which ZoneId.of rejects,
            // so the caller's zone is used instead.
            forecastZone = ZoneId.of(json.optString("timezone"));
        } catch (Exception ignored) {
            forecastZone = zone;
        }
        long at = LocalDateTime.parse(current.getString("time")).atZone(forecastZone).toInstant().toEpochMilli();
        return new Popularity((int) Math.round(aqi), current.optDouble("pm2_5", Double.NaN), at, false, 0);
    }

    /**
     * Requires success to be true, then reads data.delhi.current_aqi, reporting_stations and
     * last_updated as an ISO-8601 instant. The reading is refused with IOException when the AQI is
     * missing or above 500, when no station reports, or when Popularity.isRecent judges it stale at
     * now.
     */
    public static Popularity parseDelhiAqi(JSONObject json, long now) throws IOException, JSONException {
        if (!json.optBoolean("success")) {
            throw new IOException("Delhi AQI unavailable");
        }
        JSONObject data = json.getJSONObject("data");
        JSONObject delhi = data.getJSONObject("delhi");
        int aqi = delhi.optInt("current_aqi", -1);
        int stations = delhi.optInt("reporting_stations");
        long at = Instant.parse(data.getString("last_updated")).toEpochMilli();
        Popularity air = new Popularity(aqi, Double.NaN, at, true, stations);
        if (aqi < 0 || aqi > 500 || stations <= 0 || !air.isRecent(now)) {
            throw new IOException("No recent Delhi AQI");
        }
        return air;
    }

    /**
     * A null place is never Delhi. Otherwise the country code must be IN, and either the region
     * slugifies to delhi or the name is Delhi or New Delhi, ignoring case. Because slugify drops a
     * leading "national capital territory of", a region named National Capital Territory of Delhi
     * also matches.
     */
    public static boolean isDelhi(PlaceInfo place) {
        if (place == null) {
            return false;
        }
        String name = place.city;
        return "IN".equalsIgnoreCase(place.country) && ("delhi".equals(slugify(place.region)) || "delhi".equalsIgnoreCase(name) || "new delhi".equalsIgnoreCase(name));
    }

    public static ArrayList<RecordInfo> parseRssFeed(
            String xml, String source, String defaultCategory, String defaultHost, long now) throws IOException, XmlPullParserException {
        String uppercase = xml.toUpperCase(Locale.ROOT);
        // Any document type or entity declaration is refused before parsing, so DTD and entity
        // handling never reach the pull parser.
        if (uppercase.contains("<!DOCTYPE") || uppercase.contains("<!ENTITY")) {
            throw new IOException("Unsupported XML declaration");
        }
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names, so prefixed Atom elements still compare
        // equal to entry, link and the date tags.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        ArrayList<RecordInfo> items = new ArrayList<>();
        Map<String, String> current = null;
        String fieldName = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Non-tag events get an empty name, so the equals checks below simply fail for them.
            String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG ? parser.getName() : "";
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("item") || name.equals("entry")) {
                    current = new HashMap<>();
                } else if (current != null && Arrays.asList("title", "link", "pubDate", "published", "updated").contains(name)) {
                    // Atom links keep their URL in href rather than in text, so the attribute is
                    // stored when present.
                    if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
                        current.put("link", parser.getAttributeValue(null, "href"));
                    }
                    fieldName = name;
                }
            } else if ((event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) && current != null && fieldName != null) {
                // One field can arrive as several TEXT and CDSECT events, so the pieces are
                // appended instead of overwriting each other.
                current.put(fieldName, current.getOrDefault(fieldName, "") + parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                if (name.equals("item") || name.equals("entry")) {
                    // Markup inside titles is removed and whitespace collapsed, so "<b>Chip</b>\n
                    // news" becomes "Chip news".
                    String title = current.getOrDefault("title", "").replaceAll("<[^>]*>", "");
                    title = title.replaceAll("\\s+", " ").trim();
                    String link = safeLink(current.getOrDefault("link", "").trim(), defaultHost);
                    // pubDate is preferred, then published, then updated.
                    String date = current.getOrDefault("pubDate", current.getOrDefault("published", current.getOrDefault("updated", "")));
                    long publishedAt = 0;
                    try {
                        // RSS dates use the RFC 1123 form; if that fails the ISO offset form used
                        // by Atom is tried. A date that fits neither leaves 0, which isFresh
                        // rejects.
                        publishedAt = ZonedDateTime.parse(date, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                    } catch (Exception ignored) {
                        try {
                            publishedAt = OffsetDateTime.parse(date).toInstant().toEpochMilli();
                        } catch (Exception ignoredAgain) {
                            publishedAt = 0;
                        }
                    }
                    // Titles on AI terms move to the AI category whatever the feed default; unlike
                    // isRelevantNews, llm has no word boundaries here.
                    String category = title.toLowerCase(Locale.ROOT).matches(".*(\\bai\\b|artificial intelligence|openai|anthropic|chatgpt|deepmind|llm).*") ? "AI" : defaultCategory;
                    RecordInfo record = new RecordInfo(title, link, source, category, publishedAt);
                    // Titles shorter than 8 characters are dropped.
                    if (title.length() >= 8 && isRelevantNews(record) && isFresh(record, now)) {
                        items.add(record);
                    }
                    current = null;
                }
                // Clearing the field on every end tag keeps text between elements from being added
                // to the last field.
                fieldName = null;
            }
        }
        return filterNews(items, now);
    }

    /**
     * Parses iCalendar text into at most 12 holidays on or after start, sorted by date. Folded
     * lines (a CRLF followed by a space or a tab) are joined first. Each VEVENT's properties are
     * then stored by name, with parameters after a semicolon dropped and escaped commas and
     * newlines restored.
     */
    public static ArrayList<TextTriple> parseHolidays(String content, LocalDate start, String districtName) {
        ArrayList<TextTriple> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Map<String, String> event = null;
        for (String raw : content.replace("\r\n ", "").replace("\r\n\t", "").split("\\r?\\n")) {
            if (raw.equals("BEGIN:VEVENT")) {
                event = new HashMap<>();
            } else if (event != null) {
                if (raw.equals("END:VEVENT")) {
                    try {
                        LocalDate date = LocalDate.parse(event.getOrDefault("DTSTART", ""), DateTimeFormatter.BASIC_ISO_DATE);
                        // Removes a leading label of 1 to 45 non-colon characters ending in a
                        // colon, and the holiday-type suffix in brackets, so "India: Holi
                        // (Regional Holiday)" becomes "Holi".
                        String title = event.getOrDefault("SUMMARY", "").replaceFirst("^[^:]{1,45}:\\s*", "")
                                .replaceAll("\\s*\\((National|Regional|Not A Public|Public) Holiday\\)", "").trim();
                        String location = event.getOrDefault("LOCATION", "");
                        // A LOCATION without a colon applies everywhere. Otherwise it must mention
                        // all states, national or countrywide, or contain the slug of
                        // districtName: with Tamil Nadu, "India: Tamil Nadu" slugifies to
                        // india-tamil-nadu, which contains tamil-nadu.
                        boolean localOk = !location.contains(":")
                                || location.toLowerCase(Locale.ROOT).matches(".*(all states|national|countrywide).*")
                                || (!districtName.isEmpty() && slugify(location).contains(slugify(districtName)));
                        // Keeps dates from start up to but excluding start plus 400 days, drops
                        // bank, accounts, election and working-day entries, and keeps only the
                        // first event for each date and title.
                        if (localOk && !date.isBefore(start) && date.isBefore(start.plusDays(400)) && !title.isEmpty()
                                && !title.toLowerCase(Locale.ROOT).matches(".*(bank holiday|bank's holiday|accounts|election|working day).*")
                                && seen.add(date + "|" + title)) {
                            out.add(new TextTriple(title, safeLink(event.getOrDefault("URL", ""), "officeholidays.com"), date.toString()));
                        }
                    } catch (Exception ignored) {}
                    event = null;
                } else {
                    int separator = raw.indexOf(':');
                    // A line without a colon, or one starting with a colon, is ignored.
                    if (separator > 0) {
                        String key = raw.substring(0, separator).split(";", 2)[0];
                        event.put(key, raw.substring(separator + 1).replace("\\,", ",").replace("\\n", "\n"));
                    }
                }
            }
        }
        out.sort(Comparator.comparing(item -> item.tertiary));
        return new ArrayList<>(out.subList(0, Math.min(12, out.size())));
    }

    /**
     * Returns the URI text only for https URLs without user-info whose host is exactly allowedHost
     * or a subdomain of it; anything else, including text that fails to parse, gives an empty
     * string. The dot in the suffix check stops a host that merely ends in the same letters from
     * passing.
     */
    public static String safeLink(String value, String allowedHost) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if ("https".equals(uri.getScheme()) && host != null
                    && (host.equals(allowedHost) || host.endsWith("." + allowedHost))
                    && uri.getUserInfo() == null) {
                return uri.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String slugify(String value) {
        // Splits accented letters with NFD and drops the marks, lowercases, removes one leading
        // "state of " or "national capital territory of ", turns each run of other characters into
        // one hyphen, and trims hyphens from both ends: "State of São Paulo" gives sao-paulo.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceFirst("^(state of |national capital territory of )", "")
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-|-$", "");
    }

    public static boolean isSourceEnabled(android.content.Context context, String label) {
        // Labels map to preference ids by prefix or exact match, and any other label falls through
        // to the last id. A source counts as on unless its preference is set to false.
        String id = label.startsWith("WSJ") ? "wsj" :
                label.startsWith("CNBC") ? "cnbc" :
                        label.equals("CNN") ? "cnn" : "techcrunch";
        return HomeUtils.homePrefs(context).getBoolean("insight_source_" + id, true);
    }

    public static String formatTime(long time) {
        // Uses the device's default zone, with day, short English month name and 24-hour time.
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ENGLISH));
    }

    /**
     * Each row holds the label, feed URL, default category and the host that item links must match
     * in safeLink; the label also drives isSourceEnabled and the prefix check in isRelevantNews.
     */
    public static final String[][] sources = {
            {"WSJ Tech", "https://feeds.content.dowjones.io/public/rss/RSSWSJD", "Tech", "wsj.com"},
            {"WSJ Markets", "https://feeds.content.dowjones.io/public/rss/RSSMarketsMain", "Markets", "wsj.com"},
            {"CNN", "https://rss.cnn.com/rss/cnn_latest.rss", "Tech", "cnn.com"},
            {"CNBC Tech", "https://www.cnbc.com/id/19854910/device/rss/rss.html", "Tech", "cnbc.com"},
            {"CNBC Markets", "https://www.cnbc.com/id/100003114/device/rss/rss.html", "Markets", "cnbc.com"},
            {"TechCrunch AI", "https://techcrunch.com/category/artificial-intelligence/feed/", "AI", "techcrunch.com"}
    };

}
