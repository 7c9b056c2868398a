/*
 * Two unrelated helpers that share one name. An instance is the sky reading the backdrop draws
 * from: an Open-Meteo forecast (as WeatherRepository fetches and stores it) parsed into its hourly
 * cloud cover, precipitation, weather code and day flag, with today's sunrise and sunset, for the
 * named city and the time it was fetched. The constructor throws when the payload has no hourly
 * block, for example the "{}" stored before any forecast. hourIndex picks the hourly slot that
 * covers a moment, or -1 when the forecast does not reach it, in which case only the clock can
 * drive the sky. The static isTopChartId tells whether a row id is one of the IMDb top-chart rows.
 */
package app.home;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImdbChart {
    public final String city;
    public final long fetchedAt;
    public final ZoneId zone;
    // Hourly slots: start time in epoch milliseconds, cloud cover in percent, precipitation in
    // millimetres, WMO weather code and whether the slot is in daylight.
    public final long[] hours;
    public final int[] cloudCover, weatherCode;
    public final double[] precipitation;
    public final boolean[] isDay;
    // Today's sunrise and sunset in epoch milliseconds, 0 when the forecast has none.
    public final long sunrise, sunset;

    public ImdbChart(JSONObject forecast, String city, long fetchedAt) throws JSONException {
        this.city = city;
        this.fetchedAt = fetchedAt;
        // Open-Meteo gives local times without an offset, in the zone named by "timezone".
        zone = ZoneId.of(forecast.optString("timezone", "UTC"));
        JSONObject hourly = forecast.getJSONObject("hourly");
        JSONArray time = hourly.getJSONArray("time");
        JSONArray cloud = hourly.optJSONArray("cloud_cover"), rain = hourly.optJSONArray("precipitation");
        JSONArray code = hourly.optJSONArray("weather_code"), day = hourly.optJSONArray("is_day");
        int n = time.length();
        hours = new long[n];
        cloudCover = new int[n];
        weatherCode = new int[n];
        precipitation = new double[n];
        isDay = new boolean[n];
        for (int i = 0; i < n; i++) {
            hours[i] = localMillis(time.getString(i));
            cloudCover[i] = cloud == null ? 0 : cloud.optInt(i);
            precipitation[i] = rain == null ? 0 : rain.optDouble(i, 0);
            weatherCode[i] = code == null ? 0 : code.optInt(i);
            // A missing day flag counts as day, as in WeatherRepository's hourly lines.
            isDay[i] = day == null || day.optInt(i, 1) == 1;
        }
        JSONObject daily = forecast.optJSONObject("daily");
        JSONArray rise = daily == null ? null : daily.optJSONArray("sunrise");
        JSONArray set = daily == null ? null : daily.optJSONArray("sunset");
        sunrise = rise == null || rise.length() == 0 ? 0 : localMillis(rise.getString(0));
        sunset = set == null || set.length() == 0 ? 0 : localMillis(set.getString(0));
    }

    public long localMillis(String value) {
        return LocalDateTime.parse(value).atZone(zone).toInstant().toEpochMilli();
    }

    // The slot whose hour contains now, or -1 before the first slot or after the last hour.
    public int hourIndex(long now) {
        for (int i = hours.length - 1; i >= 0; i--) {
            if (hours[i] <= now) return now - hours[i] < 3_600_000L ? i : -1;
        }
        return -1;
    }

    public static boolean isTopChartId(String rowId) {
        return "sweep_imdb_top_250".equals(rowId) || "sweep_imdb_top_tv".equals(rowId);
    }
}
