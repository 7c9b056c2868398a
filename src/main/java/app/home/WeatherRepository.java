/*
 * Turns a location setting into coordinates and then into a current temperature with sky wording,
 * caching each step in the "weather" preferences. readLocationSetting yields a place string,
 * "@auto" or null. resolveLocation maps that string to latitude and longitude from typed
 * coordinates, the Open-Meteo geocoder or an IP lookup, and records city, country, region and
 * zone. refreshForecast fetches the Open-Meteo forecast for those coordinates, stores hourly and
 * daily text plus sunrise and sunset, replaces sky, and prefers a nearby aviation report's
 * temperature. getWeatherLocation reads back keys that resolveLocation has just written, so
 * resolution must come first; all network calls block.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belbevik.launcher.HomeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherRepository {
    private static final String TAG = "GlassWeather";

    public final Context appContext;
    public final SharedPreferences prefs;
    /**
     * Runs submitted tasks one at a time on a single background thread, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work back to the main thread's looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean refreshing;
    /**
     * Holds the latest parsed forecast; volatile so a reference replaced by refreshForecast on one
     * thread is seen by readers on another.
     */
    public volatile ImdbChart sky;

    /**
     * Keeps only the application context rather than the activity, and restores the last stored
     * forecast so sky can be shown before any network call.
     */
    public WeatherRepository(HomeActivity host) {
        appContext = host.getApplicationContext();
        prefs = host.getSharedPreferences("weather", Context.MODE_PRIVATE);
        try {
            // With nothing stored the payload is "{}", the city "" and the time 0; any exception
            // from parsing or from the ImdbChart constructor is swallowed, and sky then stays
            // null.
            sky = new ImdbChart(new JSONObject(
                    prefs.getString("sky_forecast", "{}")),
                    prefs.getString("city", ""),
                    prefs.getLong("sky_at", 0));
        } catch (Exception ignored) {
        }
    }

    // Plain GET; returns the body as UTF-8 and throws on any non-200 response.
    public static String download(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Fails fast: a 15 s limit to connect and a 20 s limit between reads.
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent",
                    "Nimbus Home/1.0 (Android TV launcher)");
            // Any status other than 200, even another 2xx, raises an IOException that names only
            // the host, not the full URL.
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode()
                        + " from " + new URL(url).getHost());
            }
            try (InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream buf
                        = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            c.disconnect();
        }
    }

    // Open-Meteo WMO weather-interpretation codes.
    public static String describeWeatherCode(int code, boolean day) {
        // Only codes 0 and 1 have separate day and night wording: (0, false) gives "Clear", 63
        // gives "Rain" either way, and a code outside the listed ranges, such as 4 or 60, gives
        // the dash.
        if (code == 0) return day ? "Sunny" : "Clear";
        if (code == 1) return day ? "Mostly sunny" : "Mostly clear";
        if (code == 2) return "Partly cloudy";
        if (code == 3) return "Overcast";
        if (code == 45 || code == 48) return "Fog";
        if (code >= 51 && code <= 57) return "Drizzle";
        if (code >= 61 && code <= 67) return "Rain";
        if (code >= 71 && code <= 77) return "Snow";
        if (code >= 80 && code <= 82) return "Showers";
        if (code >= 95) return "Thunderstorm";
        return "—";
    }

    public final String readLocationSetting() {
        java.io.File f = new java.io.File(
                appContext.getExternalFilesDir(null), "location.txt");
        try (InputStream in = new java.io.FileInputStream(f)) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) b.write(buffer, 0, count);
            String v = new String(b.toByteArray(), StandardCharsets.UTF_8).trim();
            return v.isEmpty() ? (isAutomaticCity() ? "@auto" : null) : v;
        } catch (java.io.IOException ignored) {
            return isAutomaticCity() ? "@auto" : null;
        }
    }

    /**
     * Read from the separate "home" preferences; an absent key counts as enabled.
     */
    public final boolean isAutomaticCity() {
        return appContext.getSharedPreferences("home", Context.MODE_PRIVATE)
                .getBoolean("automatic_city", true);
    }

    public final String formatTemperature(double celsius) {
        String country = RegionLocale.detectRegion(appContext);
        // Converts to Fahrenheit when the detected region is in IMPERIAL_UNIT_REGIONS, then rounds
        // half up: 21.5 °C gives 70.7 and "71°", while -0.5 °C in Celsius gives "0°".
        double value = RegionLocale.IMPERIAL_UNIT_REGIONS.contains(country)
                ? celsius * 9 / 5 + 32 : celsius;
        return Math.round(value) + "°";
    }

    public final String formatTemperatureWithSky(double celsius, String sky) {
        String country = RegionLocale.detectRegion(appContext);
        double value = RegionLocale.IMPERIAL_UNIT_REGIONS.contains(country)
                ? celsius * 9 / 5 + 32 : celsius;
        // Same conversion and rounding as formatTemperature, then a space and the sky text, so 20
        // °C with "Rain" in an imperial region gives "68° Rain".
        return Math.round(value) + "° " + sky;
    }

    /**
     * Synchronized so the check of the cached keys and the later write of them cannot interleave
     * between two threads using this instance.
     */
    public final synchronized double[] resolveLocation(String setting) throws IOException, JSONException {
        if ("@auto".equals(setting)) return resolveAutoLocation();
        // Cache hit: if this same setting was resolved last time and lat and location_country
        // exist, the stored coordinates return without network; doubles are kept as raw long bits
        // because SharedPreferences has no double type, so they round-trip exactly.
        if (setting.equals(prefs.getString("area", null))
                && prefs.contains("lat")
                && prefs.contains("location_country")) {
            return new double[]{
                    Double.longBitsToDouble(prefs.getLong("lat", 0)),
                    Double.longBitsToDouble(prefs.getLong("lon", 0))
            };
        }
        double[] coords = null;
        String label = setting;
        // Defaults that stand when the setting is typed coordinates: device region, empty region
        // and device zone.
        String country = RegionLocale.detectRegion(appContext);
        String region = "";
        String zone = ZoneId.systemDefault().getId();
        // "48.85, 2.35" splits into two numbers and becomes coordinates directly with no lookup;
        // "Springfield, Ohio" fails to parse and falls through to geocoding.
        String[] pair = setting.split(",");
        if (pair.length == 2) {
            try {
                coords = new double[]{Double.parseDouble(pair[0].trim()),
                        Double.parseDouble(pair[1].trim())};
            } catch (NumberFormatException ignored) {
            }
        }
        if (coords == null) {
            // Tries the full text first and then each non-empty comma part: "Springfield", then
            // "Ohio", stopping at the first query with a result; a download failure throws out of
            // the method instead of moving on to the next query.
            java.util.ArrayList<String> queries = new java.util.ArrayList<>();
            queries.add(setting);
            for (String part : pair) {
                if (!part.trim().isEmpty()) queries.add(part.trim());
            }
            for (String query : queries) {
                JSONObject hit = new JSONObject(download(
                        "https://geocoding-api.open-meteo.com/v1/search?count=1&language=en"
                                + "&format=json&name=" + java.net.URLEncoder.encode(query, "UTF-8")));
                JSONArray results = hit.optJSONArray("results");
                if (results != null && results.length() > 0) {
                    JSONObject r = results.getJSONObject(0);
                    coords = new double[]{r.getDouble("latitude"), r.getDouble("longitude")};
                    // The label is only logged; missing parts give empty segments, and country,
                    // region and zone keep their defaults when the hit lacks them.
                    label = r.optString("name") + ", " + r.optString("admin1")
                            + ", " + r.optString("country");
                    country = r.optString("country_code", country);
                    region = r.optString("admin1", "");
                    zone = r.optString("timezone", zone);
                    break;
                }
            }
        }
        // Reached only when typed coordinates did not parse and every query returned no results.
        if (coords == null) throw new IOException("Couldn't find \"" + setting + "\"");
        // The setting goes under "area", the cache key checked above; apply updates the in-memory
        // values at once, so later reads in this process see them.
        prefs.edit()
                .putString("area", setting)
                .putLong("lat", Double.doubleToLongBits(coords[0]))
                .putLong("lon", Double.doubleToLongBits(coords[1]))
                .putString("city", setting)
                .putString("location_source", "manual")
                .putString("location_country", country)
                .putString("location_region", region)
                .putString("location_zone", zone)
                .apply();
        // Locale.US keeps a dot as the decimal separator in the log line.
        Log.i(TAG, String.format(Locale.US, "Location \"%s\" → %s (%.3f, %.3f)",
                setting, label, coords[0], coords[1]));
        return coords;
    }

    public final double[] resolveAutoLocation() throws IOException, JSONException {
        long now = System.currentTimeMillis();
        // Reuses the last IP result while it is under a day old (86,400,000 ms), not dated in the
        // future, has coordinates and a country, and the device zone is unchanged; a zone change
        // forces a new lookup.
        if (now >= prefs.getLong("auto_geo_at", 0)
                && now - prefs.getLong("auto_geo_at", 0) < 86_400_000L
                && prefs.contains("auto_lat")
                && prefs.contains("auto_country")
                && ZoneId.systemDefault().getId()
                .equals(prefs.getString("auto_device_zone", ""))) {
            double lat = Double.longBitsToDouble(prefs.getLong("auto_lat", 0));
            double lon = Double.longBitsToDouble(prefs.getLong("auto_lon", 0));
            // Republishes the cached values into the shared location keys, because resolveLocation
            // may have overwritten them with a manual place since.
            prefs.edit().putString("area", "@auto")
                    .putString("city", prefs.getString("auto_city", "Approximate city"))
                    .putString("location_source", "ip")
                    .putString("location_country", prefs.getString("auto_country",
                            RegionLocale.detectRegion(appContext)))
                    .putString("location_region", prefs.getString("auto_region", ""))
                    .putString("location_zone", prefs.getString("auto_zone",
                            ZoneId.systemDefault().getId()))
                    .apply();
            return new double[]{lat, lon};
        }
        // If the last attempt was under a day ago and no lookup has ever succeeded (auto_geo_at
        // still 0), it fails without touching the network.
        if (now - prefs.getLong("auto_geo_try_at", 0) < 86_400_000L
                && prefs.getLong("auto_geo_at", 0) == 0) {
            throw new IOException("Automatic city unavailable; using clock-only sky");
        }
        // Recorded before the request, so a failed or rejected lookup still counts toward the
        // one-day throttle.
        prefs.edit().putLong("auto_geo_try_at", now).apply();
        // Approximate location from the public IP: city, coordinates,
        // country code, state/region and IANA timezone.
        JSONObject geo = new JSONObject(download("https://api.ipapi.is/"));
        Metadata trusted = null;
        ZoneId systemZone = ZoneId.systemDefault();
        // Bogon or error responses are skipped; a nested "location" object is used when present,
        // and lat and lon are accepted under either key name.
        if (!geo.optBoolean("is_bogon", false) && !geo.has("error")) {
            JSONObject location = geo.optJSONObject("location");
            if (location != null) geo = location;
            String name = geo.optString("city", "");
            String timezone = geo.optString("timezone", "");
            double lat = geo.optDouble("lat", geo.optDouble("latitude", Double.NaN));
            double lon = geo.optDouble("lon", geo.optDouble("longitude", Double.NaN));
            // Requires a non-empty city that is not the text "null", plus finite coordinates
            // within ±90 and ±180.
            if (!name.isEmpty() && !name.equals("null")
                    && Double.isFinite(lat) && Double.isFinite(lon)
                    && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                try {
                    // ZoneId.of throws for an empty or unknown zone; the catch below leaves
                    // trusted null.
                    long providerOffset = ZoneId.of(timezone).getRules()
                            .getOffset(java.time.Instant.ofEpochMilli(now)).getTotalSeconds();
                    long deviceOffset = systemZone.getRules()
                            .getOffset(java.time.Instant.ofEpochMilli(now)).getTotalSeconds();
                    // Accepts the IP result only if its zone's current UTC offset is within an
                    // hour of the device's: +3600 against +7200 passes, +3600 against +10800
                    // fails.
                    if (Math.abs(providerOffset - deviceOffset) <= 3_600) {
                        // Coordinates are rounded to two decimals, for example 48.8566 to 48.86.
                        trusted = new Metadata(name, timezone,
                                Math.round(lat * 100) / 100d,
                                Math.round(lon * 100) / 100d,
                                geo.optString("country_code", ""),
                                geo.optString("state", geo.optString("region", "")));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (trusted == null) {
            throw new IOException("Automatic city uncertain; optional city override is available");
        }
        String name = trusted.name;
        String country = trusted.country;
        String region = trusted.region;
        String zone = trusted.zone;

        // Writes the auto_* cache and the shared location keys in a single edit.
        prefs.edit()
                .putString("auto_city", name)
                .putLong("auto_lat", Double.doubleToLongBits(trusted.latitude))
                .putLong("auto_lon", Double.doubleToLongBits(trusted.longitude))
                .putString("auto_country", country)
                .putString("auto_region", region)
                .putString("auto_zone", zone)
                .putLong("auto_geo_at", now)
                .putString("auto_device_zone", ZoneId.systemDefault().getId())
                .putString("area", "@auto")
                .putString("city", name)
                .putString("location_source", "ip")
                .putString("location_country", country)
                .putString("location_region", region)
                .putString("location_zone", zone)
                .apply();
        return new double[]{trusted.latitude, trusted.longitude};
    }

    public final String getLocationLabel() {
        String s = ArtworkHelper.readKeyFile(appContext, "location.txt");
        if (s != null) {
            // Text made only of digits, signs, dots, commas and whitespace, such as "48.85, 2.35",
            // is shown as "Coordinates".
            return s.matches("[-+0-9.,\\s]+") ? "Coordinates" : s;
        }
        if (isAutomaticCity()) {
            // In automatic mode it shows the last IP city, or a placeholder before any lookup has
            // succeeded.
            return "Auto · " + prefs.getString("auto_city", "approximate IP city");
        }
        return "Off";
    }

    public final String refreshForecast(double lat, double lon, String area)
            throws IOException, JSONException {
        // Open-Meteo forecast: current conditions plus hourly and daily data.
        String url = String.format(Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                        + "&current=temperature_2m,weather_code,is_day,cloud_cover,precipitation"
                        + "&hourly=temperature_2m,weather_code,is_day,cloud_cover,precipitation"
                        + "&forecast_hours=48&daily=sunrise,sunset,weather_code,"
                        + "temperature_2m_max,temperature_2m_min"
                        + "&timezone=auto&forecast_days=6",
                lat, lon);
        JSONObject forecastPayload = new JSONObject(download(url));
        JSONObject current = forecastPayload.getJSONObject("current");

        long now = System.currentTimeMillis();
        // The city is whatever resolveLocation last stored, so resolution should run before this
        // call.
        sky = new ImdbChart(forecastPayload,
                prefs.getString("city", ""), now);
        prefs.edit().putString("sky_forecast", forecastPayload.toString())
                .putString("sky_area", area).putLong("sky_at", now)
                .putInt("sky_version", 1).apply();
        // The same payload carries hourly and daily weather; is_day selects
        // day or night wording for the hourly conditions.
        StringBuilder hours = new StringBuilder();
        StringBuilder days = new StringBuilder();
        try {
            // Times are parsed in the forecast's own zone, so each hourly line starts with an
            // absolute epoch-millisecond value.
            java.text.SimpleDateFormat localTime = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm", Locale.US);
            localTime.setTimeZone(TimeZone.getTimeZone(
                    forecastPayload.optString("timezone", "UTC")));
            JSONObject h = forecastPayload.getJSONObject("hourly");
            JSONArray ht = h.getJSONArray("time");
            JSONArray hTemp = h.getJSONArray("temperature_2m");
            JSONArray hCode = h.getJSONArray("weather_code");
            JSONArray hDay = h.getJSONArray("is_day");
            // Each hourly line is epoch millis, tab, temperature, space and description; a missing
            // is_day counts as day.
            for (int i = 0; i < ht.length(); i++) {
                hours.append(localTime.parse(ht.getString(i)).getTime())
                     .append('\t')
                     .append(formatTemperature(hTemp.getDouble(i)))
                     .append(' ')
                     .append(describeWeatherCode(hCode.getInt(i),
                             hDay.optInt(i, 1) == 1))
                     .append('\n');
            }
            JSONObject d = forecastPayload.getJSONObject("daily");
            JSONArray dt = d.getJSONArray("time");
            JSONArray dMax = d.getJSONArray("temperature_2m_max");
            JSONArray dMin = d.getJSONArray("temperature_2m_min");
            JSONArray dCode = d.getJSONArray("weather_code");
            // Each daily line is date, tab, "max / min", two spaces and the daytime wording.
            for (int i = 0; i < dt.length(); i++) {
                days.append(dt.getString(i)).append('\t')
                    .append(formatTemperature(dMax.getDouble(i))).append(" / ")
                    .append(formatTemperature(dMin.getDouble(i))).append("  ")
                    .append(describeWeatherCode(dCode.getInt(i), true))
                    .append('\n');
            }
        } catch (Exception e) {
            // A parse failure stops the loops, but lines already appended are still stored below,
            // so hours or days may be partial or empty.
            Log.w(TAG, "No forecast: " + e);
        }
        prefs.edit().putString("hours", hours.toString())
                .putString("days", days.toString())
                .putString("forecast_zone", forecastPayload.optString("timezone", "UTC"))
                .putBoolean("hours_at", true).apply();

        // Today's sunrise and sunset as HH:mm.
        JSONObject daily = forecastPayload.optJSONObject("daily");
        if (daily != null) {
            // Characters 11 to 15 of a "yyyy-MM-ddTHH:mm" value are the HH:mm part; shorter values
            // leave the earlier stored times, and a missing array throws out of the method after
            // the forecast is already saved.
            String sunrise = daily.getJSONArray("sunrise").optString(0, "");
            String sunset = daily.getJSONArray("sunset").optString(0, "");
            if (sunrise.length() >= 16 && sunset.length() >= 16) {
                prefs.edit()
                        .putString("sunrise", sunrise.substring(11, 16))
                        .putString("sunset", sunset.substring(11, 16))
                        .apply();
            }
        }

        // Open-Meteo supplies the condition description. Observed
        // temperature comes from a nearby aviation report when one is available.
        String condition = describeWeatherCode(current.getInt("weather_code"),
                current.optInt("is_day", 1) == 1);

        JSONObject nearestReport = null;
        // Searches a box of ±1 degree first and widens to ±2 only if no usable report was found; a
        // failed or unparsable request ends the search and keeps the forecast temperature.
        for (double degree : new double[]{1.0, 2.0}) {
            String metarUrl = String.format(Locale.US,
                    "https://aviationweather.gov/api/data/metar?format=json&hours=2"
                            + "&bbox=%.3f,%.3f,%.3f,%.3f",
                    lat - degree, lon - degree, lat + degree, lon + degree);
            JSONArray reports;
            try {
                String reportBody = download(metarUrl).trim();
                // An empty body means no reports rather than a parse error.
                reports = reportBody.isEmpty() ? new JSONArray()
                        : new JSONArray(reportBody);
            } catch (Exception e) {
                Log.w(TAG, "Airport reports unavailable: "
                        + e.getClass().getSimpleName());
                break;
            }
            long reportsNow = System.currentTimeMillis() / 1000;
            double nearestDistance = Double.MAX_VALUE;
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                // Reports without a temperature are skipped, as are those older than 7200 s or
                // lacking obsTime, which defaults to 0.
                if (report.isNull("temp")) continue;
                // Reject demonstrably stale observations before selecting the
                // nearest station by great-circle distance.
                if (reportsNow - report.optLong("obsTime", 0) > 7200) continue;
                double stationLat = report.getDouble("lat");
                double stationLon = report.getDouble("lon");
                double deltaLat = Math.toRadians(stationLat - lat);
                double deltaLon = Math.toRadians(stationLon - lon);
                // Haversine great-circle formula; scaling by 12_742 gives the distance that is
                // logged in km.
                double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2)
                        + Math.cos(Math.toRadians(lat))
                        * Math.cos(Math.toRadians(stationLat))
                        * Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
                double distance = 12_742 * Math.asin(Math.sqrt(a));
                // The nearer station wins, and an exact tie goes to the newer observation.
                if (distance < nearestDistance || distance == nearestDistance
                        && report.optLong("obsTime")
                        > nearestReport.optLong("obsTime")) {
                    nearestDistance = distance;
                    nearestReport = report;
                }
            }
            if (nearestReport != null) {
                // Cleans the name for the log only, for example "Springfield/Ace Field, OH, US" to
                // "Ace Field", then "ACE Field", then "ACE Field Airport": keeps the text before
                // the first comma and after the last slash, turns Intl, International, Arpt or Apt
                // into Airport, upper-cases words of three letters or fewer except "the" and "of",
                // and appends Airport if it is absent.
                String stationName = nearestReport.optString("name")
                        .split(",")[0].trim();
                if (stationName.contains("/")) {
                    stationName = stationName.substring(
                            stationName.lastIndexOf('/') + 1).trim();
                }
                stationName = stationName
                        .replaceAll("\\b(Intl|International|Arpt|Apt)\\b",
                                "Airport").replaceAll("\\s+", " ").trim();
                StringBuilder title = new StringBuilder();
                for (String w : stationName.split(" ")) {
                    if (title.length() > 0) title.append(' ');
                    title.append(w.length() <= 3
                            && !w.equalsIgnoreCase("the")
                            && !w.equalsIgnoreCase("of")
                            ? w.toUpperCase(Locale.ROOT) : w);
                }
                stationName = title.toString().replace("Airport Airport", "Airport");
                if (!stationName.toLowerCase(Locale.ROOT).contains("airport")
                        && !stationName.isEmpty()) {
                    stationName += " Airport";
                }
                Log.i(TAG, String.format(Locale.US,
                        "Nearest report: %s (%s), %.0f km",
                        nearestReport.optString("icaoId"),
                        stationName.isEmpty()
                                ? nearestReport.optString("icaoId") : stationName,
                        nearestDistance));
                break;
            }
        }

        // The station temperature is preferred when found; the condition wording always comes from
        // the forecast.
        return nearestReport == null
                ? formatTemperatureWithSky(
                        current.getDouble("temperature_2m"), condition)
                : formatTemperatureWithSky(
                        nearestReport.getDouble("temp"), condition);
    }

    // Key built from the location setting and the device time zone.
    public final String getLocationKey() {
        String location = readLocationSetting();
        // A setting of "@auto" in zone Europe/Paris gives "@auto|Europe/Paris", so the key changes
        // when either the setting text or the device zone changes.
        return location == null
                ? "off" : location + "|" + ZoneId.systemDefault().getId();
    }

    /**
     * Returns null when weather is off; it may hit the network through resolveLocation.
     */
    public final PlaceInfo getWeatherLocation() throws IOException, JSONException {
        String location = readLocationSetting();
        if (location == null) return null;
        double[] coordinates = resolveLocation(location);
        String deviceCountry = RegionLocale.detectRegion(appContext);
        String country = prefs.getString("location_country", deviceCountry);
        // A stored country that is not two letters, such as an empty code from the geocoder or the
        // IP lookup, is replaced by the device region.
        if (!country.matches("[A-Za-z]{2}")) {
            country = RegionLocale.detectRegion(appContext);
        }
        return new PlaceInfo(prefs.getString("city", location),
                country.toUpperCase(Locale.ROOT),
                prefs.getString("location_region", ""),
                prefs.getString("location_zone", ZoneId.systemDefault().getId()),
                coordinates[0], coordinates[1], "@auto".equals(location));
    }

}
