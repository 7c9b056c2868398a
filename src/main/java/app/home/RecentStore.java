/*
 * Keeps the recently used list as a JSON array in recent.json under the app's external files
 * directory, and turns its entries into recent cards only for packages that still have a leanback
 * launch intent. Writes replace the whole file through a temporary file and a rename, and a
 * missing file reads as an empty array. Also loads a size-capped release config asset and grants
 * twice-daily slots recorded in preferences.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecentStore {
    public static File recentDir(Context context) {
        return new File(context.getExternalFilesDir(null), "recent");
    }

    /**
     * Synchronized on the class. Entries whose package has no leanback launch intent are skipped.
     * The hex id is parsed as a long and cast to int, so ffffffff becomes -1. One bad entry ends
     * the loop, and the cards built before it are returned.
     */
    public static synchronized ArrayList<CardState> loadRecent(Context context) {
        ArrayList<CardState> list = new ArrayList<>();
        try {
            JSONArray items = readRecentJson(context);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String pkg = item.getString("pkg");
                if (context.getPackageManager().getLeanbackLaunchIntentForPackage(pkg) == null) continue;
                CardState card = new CardState();
                card.sourceId = (int) Long.parseLong(item.getString("id"), 16);
                card.pickId = "recent";
                card.league = "recent";
                card.awayTeam = pkg;
                card.homeTeam = item.getString("title");
                String label = pkg;
                // When the package's label cannot be read, the package name is used instead.
                try {
                    label = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(pkg, 0)).toString().trim();
                } catch (Exception ignored) {}
                card.venue = label;
                card.updatedAt = item.optLong("at", 0);
                String legacyMeta = item.optString("subtitle", "").trim();
                // An older subtitle, if present, is joined to the label with a middle dot, giving
                // for example "S1 E2 · Player".
                card.status = (legacyMeta.isEmpty() ? "" : legacyMeta + " · ") + label;
                String image = item.optString("image");
                // When title artwork is turned on, ArtworkHelper.refreshArtwork fills the card;
                // otherwise a stored image name points to a file in the recent directory.
                if (context.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("continue_title_artwork", false)) {
                    ArtworkHelper.refreshArtwork(context, card);
                } else {
                    card.cacheFile = image.isEmpty() ? null : new File(recentDir(context), image);
                }
                list.add(card);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public static JSONArray readRecentJson(Context context) throws IOException, JSONException {
        File file = new File(recentDir(context), "recent.json");
        // A missing file reads as an empty list rather than an error.
        if (!file.isFile()) return new JSONArray();
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

// Returns the bundled release config only when its version matches the installed app.
    public static JSONObject loadBundledConfig(Context context) {
        try (InputStream input = context.getAssets().open("sweep-release.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Assets over 64 KB give an empty object instead of being parsed.
                if (out.size() + count > 65536) {
                    return new JSONObject();
                }
                out.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return ReleaseVersions.getInstalledVersionName(context)
                    .equals(json.optString("version"))
                    ? json
                    : new JSONObject();
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Writes the whole array to recent.json.tmp, then renames it over recent.json, so a reader
     * finds either the old file or the complete new one. A failed rename raises IOException and
     * leaves the temporary file in place.
     */
    public static void saveRecent(Context context, JSONArray items) throws IOException {
        File out = new File(recentDir(context), "recent.json.tmp");
        try (OutputStream stream = new FileOutputStream(out)) {
            stream.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!out.renameTo(new File(recentDir(context), "recent.json"))) {
            throw new IOException("Cannot save");
        }
    }

    /**
     * Splits each day into two slots, 09:00–17:59 and 18:00 onward; before 09:00 nothing can be
     * claimed. The slot is epochDay * 2 plus 0 or 1, so day 19000 gives 38000 at 10:00 and 38001
     * at 20:00. A slot is granted only when it is above the stored last_slot, which is then
     * updated with apply, so each slot is granted once.
     */
    public static boolean claimSlot(SharedPreferences prefs, LocalDateTime now) {
        if (now.getHour() < 9) {
            return false;
        }
        long slot = now.toLocalDate().toEpochDay() * 2 + (now.getHour() < 18 ? 0 : 1);
        if (slot <= prefs.getLong("last_slot", Long.MIN_VALUE)) {
            return false;
        }
        prefs.edit().putLong("last_slot", slot).apply();
        return true;
    }

    public static final int[][] tileBounds = {
            {40, 8, 268, 308}, {322, 8, 306, 178}, {642, 8, 278, 178},
            {322, 200, 146, 116}, {482, 200, 146, 116}, {642, 200, 278, 116}
    };

    public static boolean initialized;
}
