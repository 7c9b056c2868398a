/*
 * Compares the installed app version with a JSON array of release records and returns a one-line
 * status. Releases are filtered first and the highest matching tag is kept. That tag is then
 * compared with the installed version, and both must fit the same four-number format.
 */
package app.home;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReleaseVersions {
    /**
     * The whole string must match: an optional "v", three dot-separated numbers, "-sweep." and a
     * build number. Each part has at most six digits, so Integer.parseInt cannot overflow.
     */
    public static final Pattern versionPattern =
        Pattern.compile("v?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})-sweep\\.(\\d{1,6})");

    public static String getInstalledVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty name, which the pattern rejects, so
            // checkForUpdate returns "Installed version unavailable".
            return "";
        }
    }

    public static String checkForUpdate(String versionName, JSONArray releases) {
        Matcher installed = versionPattern.matcher(versionName);
        Matcher newestMatcher = null;
        if (!installed.matches()) return "Installed version unavailable";
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            // optBoolean defaults to true here, so a release with no "draft" field is skipped like
            // a draft; releases with a null or empty published_at are skipped too.
            if (release == null
                || release.optBoolean("draft", true)
                || release.isNull("published_at")
                || release.optString("published_at").isEmpty()) continue;
            Matcher m = versionPattern.matcher(release.optString("tag_name"));
            if (!m.matches()) continue;
            if (newestMatcher == null) {
                newestMatcher = m;
                continue;
            }
            int result = 0;
            // Parts compare numerically from left to right, so 1.10.0-sweep.1 beats 1.9.9-sweep.8;
            // on a full tie the earlier release is kept.
            for (int g = 1; g <= 4; g++) {
                result = Integer.compare(
                    Integer.parseInt(m.group(g)),
                    Integer.parseInt(newestMatcher.group(g)));
                if (result != 0) break;
            }
            if (result > 0) newestMatcher = m;
        }
        if (newestMatcher == null) return "No Sweep TV releases published";
        int result = 0;
        for (int g = 1; g <= 4; g++) {
            result = Integer.compare(
                Integer.parseInt(newestMatcher.group(g)),
                Integer.parseInt(installed.group(g)));
            if (result != 0) break;
        }
        // A leading "v" is dropped from the label, so tag v2.0.1-sweep.3 shows as 2.0.1-sweep.3.
        String version = newestMatcher.group().replaceFirst("^v", "");
        return result > 0 ? "Update available · " + version
            : result < 0 ? "Installed build is newer than the published release · " + version
            : "Up to date · " + version;
    }

}
