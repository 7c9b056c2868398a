/*
 * Runs one of two background jobs chosen by taskType, writing its outcome into the objects passed
 * as arguments. Type 0 compares available memory in MB against a baseline held in value and shows
 * the difference on a view. Every other type fetches air quality for a place into a snapshot, with
 * value used as the request time in epoch milliseconds. That second job either fills the
 * snapshot's air field and clears its error, or sets an error message and leaves the previous
 * reading alone.
 */
package app.home;

import android.view.View;

import com.belbevik.launcher.HomeActivity;

import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

public final class HomeTask implements Runnable {
    public final int taskType;
    public final Object arg1;
    public final Object arg2;
    public final long value;

    public HomeTask(Object arg1, Object arg2, long value, int taskType) {
        this.taskType = taskType;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                final HomeActivity a = (HomeActivity) arg1;
                final View[] outView = (View[]) arg2;
                final View view = outView[0];
                final android.app.ActivityManager manager = a.getSystemService(android.app.ActivityManager.class);
                final android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
                manager.getMemoryInfo(info);
                // For example, a baseline of 900 MB and 1,150 MB now shows "Freed 250 MB". A drop
                // below the baseline is clamped to 0.
                final long availableMb = info.availMem / (1024L * 1024L);
                HomeActivity.setInputStatus(view, "Freed " + Math.max(0, availableMb - value) + " MB");
                break;
            }
            default: {
                final PlaceInfo selected = (PlaceInfo) arg1;
                final InsightSnapshot requestedSnapshot = (InsightSnapshot) arg2;
                final boolean delhi = InsightsRepository.isDelhi(selected);
                try {
                    if (delhi) {
                        // Asks for readings one minute before the requested time, formatted in the
                        // India zone with the repository's formatter and URL-encoded for the query
                        // string.
                        final JSONObject root = new JSONObject(InsightsRepository.fetchText(512_000, "https://aqi.delhi.gov.in/api/v1/aqi-analytics/public/live-aqi-at?at=" + URLEncoder.encode(Instant.ofEpochMilli(value).minus(1, ChronoUnit.MINUTES).atZone(InsightsRepository.indiaZone).format(InsightsRepository.localTimeFormat), "UTF-8"), "SweepTV/1.0"));
                        requestedSnapshot.air = InsightsRepository.parseDelhiAqi(root, value);
                    } else {
                        // Coordinates are formatted to two decimals with the US locale, so the
                        // decimal separator is always a dot.
                        JSONObject root = new JSONObject(InsightsRepository.fetchText(256_000, String.format(java.util.Locale.US, "https://air-quality-api.open-meteo.com/v1/air-quality?latitude=%.2f&longitude=%.2f&current=us_aqi,pm2_5&timezone=auto", selected.lat, selected.lon), "SweepTV/1.0"));
                        ZoneId zone;
                        try {
                            zone = java.time.ZoneId.of(selected.zone);
                        } catch (Exception ignored) {
                            // A null or unknown zone id falls back to the device zone.
                            zone = java.time.ZoneId.systemDefault();
                        }
                        Popularity estimate = InsightsRepository.parseAqi(root, zone);
                        // An estimate that is not recent for the requested time counts as a
                        // failure, the same as a network error.
                        if (!estimate.isRecent(value)) throw new java.io.IOException("No recent AQI estimate");
                        requestedSnapshot.air = estimate;
                    }
                    requestedSnapshot.airError = "";
                } catch (Exception ignored) {
                    // Any failure in either branch, whether network, parsing or staleness, ends
                    // here. The air field keeps whatever it held before, and only the message
                    // differs by branch.
                    requestedSnapshot.airError = delhi ? "Delhi government readings temporarily unavailable" : "Estimate service unavailable";
                }
                break;
            }
        }
    }
}
