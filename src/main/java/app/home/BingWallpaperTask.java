/*
 * Checks Bing's daily picture for the device locale and, when it is new or caching is off,
 * downloads it as bing.jpg into the app's external files directory. It then records the outcome in
 * the downloader's SharedPreferences. The work makes blocking network calls and ends by posting a
 * kind-0 UiUpdate to the main looper. That update clears the downloader's loading flag and runs
 * the callback only when the file was actually replaced.
 */
package app.home;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public final class BingWallpaperTask implements Runnable {
    public final BingDownloader store;
    public final boolean useCache;
    public final boolean uhd;
    public final HomeActionTask4 callback;

    public BingWallpaperTask(BingDownloader store, boolean useCache, boolean uhd, HomeActionTask4 callback) {
        this.store = store;
        this.useCache = useCache;
        this.uhd = uhd;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BingDownloader downloader = this.store;
        SharedPreferences prefs = downloader.prefs;
        // replaced: a new picture was put in place; success: the check finished without an exception
        boolean replaced = false;
        boolean success = false;
        try {
            String lang = Locale.getDefault().toLanguageTag();
            // Only the first entry of the images array is read. A missing array or entry throws
            // JSONException, which the outer catch turns into a failed check.
            JSONObject result = new JSONObject(BingDownloader.fetchText("https://www.bing.com/HPImageArchive.aspx?format=js&idx=0&n=1&mkt=" + lang)).getJSONArray("images").getJSONObject(0);
            String day = result.optString("startdate");
            File dir = downloader.appContext.getExternalFilesDir(null);
            // With no external files directory, or a result whose wp flag is false (wp defaults to
            // true), nothing is downloaded, yet the check still counts as a success.
            File target = dir == null ? null : new File(dir, "bing.jpg");
            if (target != null && result.optBoolean("wp", true)) {
                // With useCache set, the download is skipped only when the stored day equals this
                // startdate and bing.jpg already exists as a file.
                if (!this.useCache || !day.equals(prefs.getString("day", "")) || !target.isFile()) {
                    // Writing to a .part file and then renaming keeps a half-written download from
                    // replacing a good bing.jpg.
                    File tmp = new File(target.getPath() + ".part");
                    String base = "https://www.bing.com" + result.getString("urlbase");
                    try {
                        // A failed HD download, including the fallback after UHD, is not caught
                        // here; it reaches the outer catch and marks the check failed.
                        if (uhd) {
                            try {
                                BingDownloader.downloadToFile(tmp, base + "_UHD.jpg");
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(tmp.getPath(), opts);
                                // Only the bounds are decoded. Anything under 3840×2160 is treated
                                // as having no UHD version and triggers the HD fallback, including
                                // an undecodable file, which leaves outWidth at -1.
                                if (opts.outWidth < 3840 || opts.outHeight < 2160) {
                                    throw new IOException("Bing UHD rendition unavailable");
                                }
                            } catch (IOException e) {
                                // Fall back to the full HD picture
                                BingDownloader.downloadToFile(tmp, base + "_1920x1080.jpg");
                            }
                        } else {
                            BingDownloader.downloadToFile(tmp, base + "_1920x1080.jpg");
                        }
                        replaced = tmp.renameTo(target);
                    } finally {
                        // After a successful rename tmp no longer exists, so this only removes a
                        // leftover part file.
                        tmp.delete();
                    }
                    if (replaced) {
                        prefs.edit().putString("day", day).putString("caption", result.optString("copyright", null)).apply();
                    }
                }
            }
            success = true;
        } catch (Exception e) {
            Log.w("GlassBing", "Couldn't get Bing's picture: " + e);
        }
        // The checked time, the failed flag and requested_uhd are written on every run, including
        // failed ones.
        prefs.edit().putLong("checked", System.currentTimeMillis()).putBoolean("failed", !success).putBoolean("requested_uhd", uhd).apply();
        new Handler(Looper.getMainLooper()).post(new UiUpdate(downloader, replaced, this.callback, 0));
    }
}
