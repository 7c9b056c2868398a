/*
 * Holds one cached snapshot of the home screen's insight data (place, air reading, news stories,
 * holidays and per-source status) and turns it into a "sweep_insights" section of cards. fromJson
 * and toJson use the same keys, so a snapshot survives a save and reload. withLocationKey derives
 * a snapshot for a new location key. buildInsights reads this state, the preferences and the given
 * clock to build up to three ArtworkInfo cards, and addCard wraps each card in a CardState
 * item appended to the section.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InsightSnapshot {
    public PlaceInfo place;
    public Popularity air;
    /**
     * Empty strings mean no error or no link, and the card text tests isEmpty rather than null.
     */
    public String airError = "", holidayError = "", calendarUrl = "";
    /**
     * These are raw lists: stories holds RecordInfo and holidays holds TextTriple. buildInsights
     * and toJson cast every element, so any other type fails with ClassCastException.
     */
    public ArrayList stories = new ArrayList(), holidays = new ArrayList();
    /**
     * Insertion-ordered map from source name to a status string, and its order is the order of
     * lines in the news card body.
     */
    public final LinkedHashMap sources = new LinkedHashMap();
    public String locationKey = "";

    /**
     * Missing keys fall back to the org.json opt defaults of empty strings, false and 0. The aqi
     * default of -1 and the pm25 default of NaN are set explicitly, so an absent value differs
     * from a real zero. A JSON null place or air yields a null field.
     */
    public static InsightSnapshot fromJson(JSONObject o) {
        InsightSnapshot s = new InsightSnapshot();
        s.locationKey = o.optString("location_key");
        JSONObject p = o.optJSONObject("place");
        s.place = p == null ? null : new PlaceInfo(p.optString("city"), p.optString("country"), p.optString("region"), p.optString("zone"), p.optDouble("lat"), p.optDouble("lon"), p.optBoolean("approximate"));
        JSONObject a = o.optJSONObject("air");
        s.air = a == null ? null : new Popularity(a.optInt("aqi", -1), a.optDouble("pm25", Double.NaN), a.optLong("at"), a.optBoolean("official"), a.optInt("stations"));
        s.airError = o.optString("air_error");
        s.holidayError = o.optString("holiday_error");
        s.calendarUrl = o.optString("calendar_url");
        JSONArray st = o.optJSONArray("stories"), hs = o.optJSONArray("holidays");
        for (int i = 0; st != null && i < st.length(); i++) {
            JSONObject x = st.optJSONObject(i);
            // toJson writes the story's fields back under the same keys.
            s.stories.add(new RecordInfo(x.optString("title"), x.optString("url"), x.optString("source"), x.optString("topic"), x.optLong("published")));
        }
        for (int i = 0; hs != null && i < hs.length(); i++) {
            JSONObject x = hs.optJSONObject(i);
            // The url lands in secondary and the date string in tertiary, and buildInsights parses
            // tertiary as an ISO date.
            s.holidays.add(new TextTriple(x.optString("title"), x.optString("url"), x.optString("date")));
        }
        JSONObject counts = o.optJSONObject("sources");
        // Values are read with optString, so a numeric count such as 12 is stored as the string
        // "12".
        if (counts != null) for (Iterator i = counts.keys(); i.hasNext();) { String key = (String) i.next(); s.sources.put(key, counts.optString(key)); }
        return s;
    }

    // A new location keeps only the stories and the source list; place, air and holidays start empty.
    public final InsightSnapshot withLocationKey(String key) {
        // The same key returns this instance itself rather than a copy, so a caller must not
        // assume it owns the result.
        if (key.equals(locationKey)) return this;
        InsightSnapshot copy = new InsightSnapshot();
        copy.locationKey = key;
        // A new list means adding to the copy's stories leaves the original untouched, though the
        // RecordInfo elements are shared.
        copy.stories = new ArrayList(stories);
        copy.sources.putAll(sources);
        return copy;
    }

    public final JSONObject toJson() throws JSONException {
        // pm25 is written as JSON null when it is not finite, because org.json refuses NaN and
        // infinities, and fromJson reads that null back as NaN.
        JSONObject o = new JSONObject().put("location_key", locationKey).put("place", place == null ? JSONObject.NULL : new JSONObject().put("city", place.city).put("country", place.country).put("region", place.region).put("zone", place.zone).put("lat", place.lat).put("lon", place.lon).put("approximate", place.approximate)).put("air", air == null ? JSONObject.NULL : new JSONObject().put("aqi", air.rank).put("pm25", Double.isFinite(air.score) ? (Object) air.score : JSONObject.NULL).put("at", air.timestamp).put("official", air.flagged).put("stations", air.bucket)).put("air_error", airError).put("holiday_error", holidayError).put("calendar_url", calendarUrl).put("sources", new JSONObject(sources));
        JSONArray a = new JSONArray(), b = new JSONArray();
        for (Object item : stories) { RecordInfo x = (RecordInfo) item; a.put(new JSONObject().put("title", x.title).put("url", x.url).put("source", x.source).put("topic", x.topic).put("published", x.publishedAt)); }
        for (Object item : holidays) { TextTriple x = (TextTriple) item; b.put(new JSONObject().put("title", x.primary).put("url", x.secondary).put("date", x.tertiary)); }
        return o.put("stories", a).put("holidays", b);
    }

    /**
     * Each card is gated by its own boolean in the "home" preferences and is shown by default. now
     * is in epoch milliseconds and drives freshness, the headline rotation and the holiday
     * countdown.
     */
    public final Section buildInsights(Context c, long now) {
        Section sec = new Section(); sec.id = "sweep_insights"; sec.summary = "At a glance";
        SharedPreferences p = c.getSharedPreferences("home", 0);
        if (p.getBoolean("insight_air", true)) {
            boolean delhi = InsightsRepository.isDelhi(place);
            // A reading of the other kind than the place calls for, such as an estimate where an
            // official value is expected or the reverse, counts as no reading.
            boolean hasFreshAir = place != null && air != null && air.flagged == delhi && air.isRecent(now);
            // Older than three hours, or the last refresh failed.
            boolean stale = hasFreshAir && (now - air.timestamp > 10800000L || !airError.isEmpty());
            // This local shadows the air field, so the reading itself is reached through this.air
            // below.
            ArtworkInfo air = new ArtworkInfo();
            air.id = "air";
            air.subtitle = "AIR \u00b7 " + (place == null ? "YOUR LOCATION" : place.city.toUpperCase(Locale.ROOT));
            air.title = "Local air quality";
            air.link = delhi ? "https://aqi.delhi.gov.in/live" : "https://www.aqi.in/";
            air.primary = hasFreshAir ? String.valueOf(this.air.rank) : "\u2014";
            String band;
            if (hasFreshAir) {
                String[] official = {"Good", "Satisfactory", "Moderate", "Poor", "Very poor", "Severe"};
                String[] us = {"Good", "Moderate", "Unhealthy for sensitive groups", "Unhealthy", "Very unhealthy", "Hazardous"};
                // level() indexes both band tables and the palette, so it must return 0 to 5.
                band = (this.air.flagged ? official : us)[this.air.level()];
            } else band = place == null ? "Set a weather location" : "Reading unavailable";
            air.secondary = band;
            air.status = hasFreshAir && !delhi ? "US AQI estimate" : "";
            // For an estimate this gives "US AQI estimate · Last available", while for an official
            // reading the status is replaced outright.
            if (stale) air.status = delhi ? "Last available" : air.status + " \u00b7 Last available";
            int[] palette = {0xff9ed3a5, 0xffe9d48b, 0xfff4b16b, 0xfff28e85, 0xffcaa2df, 0xffdf93ad};
            // Without a usable reading the card gets a single neutral accent instead of a band
            // colour.
            air.accentColor = hasFreshAir ? palette[this.air.level()] : 0xffaab6cc;
            if (delhi) {
                air.body = "Delhi government citywide AQI \u00b7 CPCB / DPCC monitoring stations\nIndia\u2019s National AQI scale (0\u2013500).\n"
                        + (hasFreshAir ? "Observed: " + InsightsRepository.formatTime(this.air.timestamp) + "\nReporting stations: " + this.air.bucket + "\n" + air.secondary + (stale ? " \u00b7 Last available reading" : "")
                        : airError.isEmpty() ? "Waiting for an official reading" : airError);
            } else {
                air.body = "Open-Meteo / CAMS model estimate, not an AQI.in station reading.\nUS AQI scale; it is different from the Indian AQI scale.\n"
                        + (place == null ? "Choose a city in Connections \u2192 Keys and location.\n" : place.city + (place.approximate ? " \u00b7 Approximate IP location" : "") + "\n")
                        + (hasFreshAir ? "Estimate time: " + InsightsRepository.formatTime(this.air.timestamp) + "\nPM2.5: " + (Double.isFinite(this.air.score) ? String.format(Locale.US, "%.1f \u00b5g/m\u00b3", this.air.score) : "Unavailable")
                        : airError.isEmpty() ? "Waiting for an estimate" : airError);
            }
            addCard(sec, air);
        }

        if (p.getBoolean("insight_news", true)) {
            ArtworkInfo news = new ArtworkInfo();
            news.id = "news";
            news.subtitle = "US \u00b7 AI / TECH / MARKETS";
            news.title = "AI, tech & markets";
            // Eligible stories are collected directly into the card's own list, so the card
            // carries every headline that passed the filters.
            ArrayList eligible = news.stories;
            for (Object o : stories) {
                RecordInfo s = (RecordInfo) o;
                if (InsightsRepository.isFresh(s, now) && InsightsRepository.isRelevantNews(s) && InsightsRepository.isSourceEnabled(c, s.source)) eligible.add(s);
            }
            // Rotates through the eligible headlines every two minutes.
            RecordInfo s = eligible.isEmpty() ? null : (RecordInfo) eligible.get((int) Math.floorMod(now / 120000L, (long) eligible.size()));
            news.primary = s == null ? "No fresh headlines" : s.title;
            news.secondary = s == null ? "Connect to refresh publisher feeds" : s.source + " \u00b7 " + s.topic;
            news.status = s == null ? "Publisher headlines \u00b7 OK to browse" : InsightsRepository.formatTime(s.publishedAt) + " \u00b7 OK to browse";
            StringBuilder b = new StringBuilder();
            // The raw map is cast to a set of entries so each one can be written as a "name:
            // status" line.
            for (Map.Entry x : (Set<Map.Entry>) sources.entrySet()) b.append(x.getKey()).append(": ").append(x.getValue()).append('\n');
            news.body = b.toString();
            addCard(sec, news);
        }
        if (p.getBoolean("insight_festivals", true)) {
            ArtworkInfo d = new ArtworkInfo();
            d.id = "festival";
            d.subtitle = "NEXT HOLIDAY / FESTIVAL";
            d.title = "Upcoming celebrations";
            d.primary = "No calendar yet";
            d.secondary = place == null ? "Choose a weather location" : "Calendar unavailable";
            d.link = calendarUrl;
            d.status = place == null ? "Based on your location" : place.city + " \u00b7 Office Holidays";
            StringBuilder upcoming = new StringBuilder();
            ZoneId zone;
            // The place's zone, with the device zone as a fallback.
            try { zone = place == null ? ZoneId.systemDefault() : ZoneId.of(place.zone); } catch (Exception e) { zone = ZoneId.systemDefault(); }
            // Today is the calendar date in that zone, and it decides which holidays count as
            // past.
            LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
            for (Object o : holidays) {
                TextTriple h = (TextTriple) o;
                LocalDate day;
                // Dates must be ISO yyyy-MM-dd, and an unparsable entry is skipped entirely, both
                // from the headline and from the list.
                try { day = LocalDate.parse(h.tertiary); } catch (Exception e) { continue; }
                // Only dates before today are dropped, so a holiday falling today still shows.
                if (day.isBefore(today)) continue;
                // This relies on d.time being 0 until it is set here, so the headline is the first
                // upcoming entry in list order, not necessarily the earliest date.
                if (d.time == 0) {
                    d.title = d.primary = h.primary;
                    d.secondary = day.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH));
                    // For example, today 10 May and day 12 May give 2, which is shown as "In 2
                    // days".
                    long days = ChronoUnit.DAYS.between(today, day);
                    d.status = (days == 0 ? "Today" : days == 1 ? "Tomorrow" : "In " + days + " days")
                            + " \u00b7 " + (place == null ? "Local calendar" : place.city);
                    d.time = day.atStartOfDay(zone).toInstant().toEpochMilli();
                    d.link = h.secondary;
                }
                // Length is checked before appending, so the list can run one line past 3500
                // characters. Once that limit is reached, later holidays get no line.
                if (upcoming.length() < 3500) upcoming.append(day.format(DateTimeFormatter.ofPattern("d MMM uuuu", Locale.ENGLISH))).append(" \u00b7 ").append(h.primary).append('\n');
            }
            String country = "";
            if (place != null) {
                // Short English country name; long or unknown ones keep the code.
                String name = place.country;
                switch (name) {
                    case "AE": name = "the UAE"; break;
                    case "GB": name = "the UK"; break;
                    case "NL": name = "the Netherlands"; break;
                    case "PH": name = "the Philippines"; break;
                    case "US": name = "the US"; break;
                    default:
                        // An empty display name, or one longer than 14 characters, keeps the raw
                        // country value.
                        String displayCountry = new Locale("", name).getDisplayCountry(Locale.ENGLISH);
                        if (!displayCountry.isEmpty() && displayCountry.length() <= 14) name = displayCountry;
                        break;
                }
                country = place.city + ", " + name + "\n";
            }
            d.body = country
                    + upcoming + "\nCalendar: Office Holidays. Regional and religious dates can change.\n" + holidayError;
            addCard(sec, d);
        }
        // count matches the number of cards actually added, from 0 to 3.
        sec.count = sec.items.size();
        return sec;
    }

    /**
     * Each card becomes a CardState item. Its network field holds primary, secondary and body
     * on three lines, and its payload keeps the ArtworkInfo itself.
     */
    public static void addCard(Section sec, ArtworkInfo a) {
        // sourceId is the hash of the card id ("air", "news" or "festival"), so it stays the same
        // across builds.
        CardState item = new CardState(); item.sourceId = a.id.hashCode(); item.league = "insight";
        item.pickId = "sweep_insights"; item.homeTeam = a.title; item.status = a.status;
        item.network = a.primary + "\n" + a.secondary + "\n" + a.body; item.payload = a;
        sec.items.add(item);
    }

}
