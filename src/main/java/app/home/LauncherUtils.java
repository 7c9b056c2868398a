/*
 * Collects static helpers for three jobs: remote-key remapping kept in the "remote_keys"
 * preferences, regional cover art taken from a bundled zip pack, and QR symbol building. For cover
 * art, resolveRegionalCovers installs the pack once through getRegionalZip and installRegionalZip.
 * It reads the pack's index through a cache keyed on the index entry's CRC and size, then copies
 * verified images out with loadCover. Pack installation, the index cache and the pack lookup all
 * hold the LauncherUtils class lock. The QR helpers write into paired module and reserved grids
 * indexed row first, and masking skips every reserved module.
 */
package app.home;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LauncherUtils {
    public static final int[] qrBitOffsets = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    public static final int[] qrBitCounts = {0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
    /**
     * Eleven-module sequence that matchesPattern compares against consecutive modules in a row or
     * column, read backwards when reversed is set.
     */
    public static final boolean[] finderPattern = {
            true, false, true, true, true, false, true, false, false, false, false
    };
    /**
     * Parsed index shared by every caller of loadIndex; indexCrc and indexSize record the CRC and
     * size of the index.json entry it was built from, so a changed pack forces a rebuild.
     */
    public static RegionalIndex indexCache;
    public static long indexCrc;
    public static long indexSize;
    public static long cacheStamp;

    /**
     * Rebuilds the code-to-action map from every preference whose key starts with "k", taking the
     * rest of the key as the integer code. Keys whose suffix isn't an integer are skipped by the
     * catch, and values of any stored type become text through String.valueOf. The TreeMap sorts
     * by code, so "k-255" lands before "k4". "h" keys for hold actions are not included.
     */
    public static TreeMap getRemoteKeys(Context context) {
        TreeMap keys = new TreeMap();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("remote_keys", 0).getAll().entrySet()) {
            if (entry.getKey().startsWith("k")) {
                try {
                    keys.put(Integer.parseInt(entry.getKey().substring(1)), String.valueOf(entry.getValue()));
                } catch (RuntimeException ignored) {
                }
            }
        }
        return keys;
    }

    /**
     * Returns the action stored under "k" plus the code, or null when the key has no mapping;
     * getHoldKey does the same lookup with the "h" prefix.
     */
    public static String getRemoteKey(Context context, int remoteCode) {
        return context.getSharedPreferences("remote_keys", 0).getString("k" + remoteCode, null);
    }

    public static String getHoldKey(ContextWrapper contextWrapper, int remoteCode) {
        return contextWrapper.getSharedPreferences("remote_keys", 0).getString("h" + remoteCode, null);
    }

    public static SharedPreferences getRemoteKeyPrefs(Context context) {
        return context.getSharedPreferences("remote_keys", 0);
    }

    /**
     * Runs one stored action: "home" delegates to the service, and four named panel actions open
     * HomeActivity with the action name as an extra. "app:" plus a package name launches that
     * package, and other values such as "none" do nothing. Failures thrown as RuntimeException,
     * including a missing activity, are logged under "GlassKeys" instead of reaching the caller.
     */
    public static void launchAction(SleepService sleepService, String action) {
        Intent launchIntent;
        try {
            if (action.equals("home")) {
                sleepService.maybeOpenSweepTv();
                return;
            }
            if (action.equals("inputs") || action.equals("recents") || action.equals("app_drawer") || action.equals("app_drawer_gesture")) {
                Intent standaloneIntent = new Intent("android.intent.action.MAIN").setClass(sleepService, HomeActivity.class).putExtra("com.belbevik.launcher.OPEN", action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                sleepService.startActivity(standaloneIntent);
                return;
            }
            if (action.startsWith("app:")) {
                PackageManager packageManager = sleepService.getPackageManager();
                String packageName = action.substring(4);
                // The TV-specific launch intent is tried first, with the regular launcher intent
                // as fallback; a package with neither is ignored and is not added to recent apps.
                Intent intent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                if (intent != null) {
                    launchIntent = intent;
                } else {
                    launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                }
                if (launchIntent != null) {
                    sleepService.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    ArtworkHelper.addRecentApp(sleepService, packageName);
                }
            }
        } catch (RuntimeException e) {
            Log.w("GlassKeys", "Couldn't run " + action + ": " + e);
        }
    }

    /**
     * Negative codes are always mappable; a non-negative code is mappable unless it is in the
     * fixed exclusion list, which includes 0.
     */
    public static boolean isMappableKey(int keyCode) {
        return keyCode < 0 || !(keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_TV_POWER || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SLEEP || keyCode == KeyEvent.KEYCODE_WAKEUP || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    /**
     * Builds a display label. Negative codes become "Button 0x" plus the hex of the negated value,
     * so -255 gives "Button 0xff". Named codes lose the "KEYCODE_" prefix and are title-cased word
     * by word, so "KEYCODE_MEDIA_PLAY" gives "Media Play". Codes KeyEvent can't name come back
     * without the prefix and are shown as "Key " plus the number.
     */
    public static String keyCodeLabel(int keyCode) {
        if (keyCode < 0) {
            return "Button 0x" + Integer.toHexString(-keyCode);
        }
        String name = KeyEvent.keyCodeToString(keyCode);
        if (!name.startsWith("KEYCODE_")) {
            return "Key " + keyCode;
        }
        StringBuilder label = new StringBuilder();
        for (String word : name.substring(8).toLowerCase(Locale.ROOT).split("_")) {
            // Empty pieces from doubled or trailing underscores are skipped, so no stray spaces
            // appear in the label.
            if (!word.isEmpty()) {
                if (label.length() > 0) {
                    label.append(' ');
                }
                label.append(Character.toUpperCase(word.charAt(0)));
                label.append(word.substring(1));
            }
        }
        return label.toString();
    }

    /**
     * Maps stored actions to menu text; null means the key keeps its normal behaviour, and any
     * action not recognised here is shown verbatim.
     */
    public static String actionLabel(Context context, String action) {
        if (action == null) {
            return "Normal";
        }
        if (action.equals("inputs")) {
            return "Inputs";
        }
        if (action.equals("recents")) {
            return "Recent apps";
        }
        if (action.equals("app_drawer")) {
            return "App drawer";
        }
        if (action.equals("home")) {
            return "Sweep TV";
        }
        if (action.equals("none")) {
            return "Nothing";
        }
        if (action.startsWith("app:")) {
            return "Open " + RecommendationHelper.getAppLabel(context.getPackageManager(), action.substring(4));
        }
        return action;
    }

    /**
     * Returns the installed regional pack, copying it from the bundled asset on first use. Being
     * static synchronized, it holds the same class lock as installRegionalZip's move and
     * loadIndex, so concurrent callers never install twice. An install failure closes the asset
     * stream, attaches any close error as suppressed and rethrows. No file is then at the target,
     * so the next call retries. The other pack file in the files directory is removed only after a
     * successful install.
     */
    public static synchronized File getRegionalZip(Context context) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), "regional-covers-v1-IN.zip");
        if (!file.isFile()) {
            InputStream stream = context.getAssets().open("portraits/IN.zip");
            try {
                installRegionalZip(stream, file);
            } catch (Throwable e) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            stream.close();
            new File(context.getFilesDir(), "portraits-v1-IN.zip").delete();
        }
        return file;
    }

    /**
     * Extracts one image named by its sha256 field into dir, or reuses a copy already there, and
     * returns it only when its pixel size and orientation match the JSON. The field must be 64
     * lowercase hex characters, so the file name is always that hash plus ".jpg". A missing zip
     * entry, a wrong hash, a size mismatch, an entry over 262144 bytes or any IOException gives
     * null.
     */
    public static File loadCover(ZipFile zipFile, File dir, JSONObject cover, boolean portrait) {
        String sha256 = cover.optString("sha256");
        if (sha256.matches("[a-f0-9]{64}")) {
            File target = new File(dir, sha256 + ".jpg");
            try {
                if (!target.isFile()) {
                    ZipEntry entry = zipFile.getEntry(target.getName());
                    if (entry == null) {
                        return null;
                    }
                    // The temp file is created in dir so the move below stays within one
                    // directory; the finally deletes it after a failed check, and after a
                    // successful move there is nothing left to delete.
                    File tmp = File.createTempFile("cover-", ".tmp", dir);
                    try {
                        try (InputStream inputStream = zipFile.getInputStream(entry);
                                OutputStream outputStream = new FileOutputStream(tmp)) {
                            copyLimited(inputStream, outputStream, 262144);
                        }
                        if (!sha256.equals(ArtworkCache.hashFile(tmp)) || !coverMatches(tmp, cover, portrait)) {
                            return null;
                        }
                        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        tmp.delete();
                    }
                }
                // A cached copy is rechecked on every call, so a file whose dimensions don't match
                // the index entry is not returned.
                return coverMatches(target, cover, portrait) ? target : null;
            } catch (IOException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Fills in artwork on cards in place, but only for region "IN" with the "sweep" catalog
     * engine. The first pass marks every card with a known provider as a favourite and promotes a
     * portrait cacheFile to thumbFile. It queues cards still lacking a portrait thumbnail or a
     * wide cacheFile. The second pass opens the pack once and looks up each queued card's index
     * entry for a portrait cover and a wide banner. Any exception ends the pass silently, leaving
     * cards with whatever was set before it.
     */
    public static void resolveRegionalCovers(Context context, List cards) {
        if (cards.isEmpty() || !"IN".equals(RegionLocale.detectRegion(context)) || !"sweep".equals(ArtworkHelper.getCatalogEngine(context))) {
            return;
        }
        ArrayList pending = new ArrayList();
        Iterator it = cards.iterator();
        while (it.hasNext()) {
            CardState cardState = (CardState) it.next();
            if (!CatalogUtils.providerSlug(cardState.awayTeam).isEmpty()) {
                cardState.favorite = true;
                if (!ArtworkCache.isPortrait(cardState.thumbFile) && ArtworkCache.isPortrait(cardState.cacheFile)) {
                    cardState.thumbFile = cardState.cacheFile;
                }
                if (!ArtworkCache.isPortrait(cardState.thumbFile) || !ArtworkCache.isWide(cardState.cacheFile)) {
                    pending.add(cardState);
                }
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        try {
            File regionalZip = getRegionalZip(context);
            try (ZipFile zipFile = new ZipFile(regionalZip)) {
                RegionalIndex index = loadIndex(zipFile);
                File coverDir = new File(context.getExternalFilesDir(null), "recent/regional-portraits");
                coverDir.mkdirs();
                Iterator pendingIt = pending.iterator();
                while (pendingIt.hasNext()) {
                    CardState card = (CardState) pendingIt.next();
                    RegionalTitle titleRecord = buildCoverRecord(index, card);
                    if (titleRecord != null) {
                        JSONObject match = titleRecord.findMatch(index, card.homeTeam);
                        // Without an index match, a TV record with an empty title can still use
                        // cached artwork for the card's fixed artwork URL, provided the index says
                        // that URL is unambiguous for this provider and title. The asset is found
                        // through the metadata JSON named after the URL's hash and is used only if
                        // it is portrait.
                        if (match == null && titleRecord.title.isEmpty() && "tv".equals(titleRecord.kind)) {
                            String fixedArtworkUrl = ArtworkHelper.fixedArtworkUrl(card);
                            if (fixedArtworkUrl != null && index.isUnambiguous(titleRecord.providerKey, card.homeTeam, fixedArtworkUrl)) {
                                File artworkDir = ArtworkCache.getArtworkDir(context);
                                File asset = ArtworkCache.findAsset(artworkDir, ArtworkCache.readMeta(new File(artworkDir, "url_" + ArtworkCache.hashString(fixedArtworkUrl) + ".json")).optString("file"));
                                if (ArtworkCache.isPortrait(asset)) {
                                    card.thumbFile = asset;
                                }
                            }
                        }
                        if (match != null) {
                            if (!ArtworkCache.isPortrait(card.thumbFile) && match.has("sha256")) {
                                File coverFile = loadCover(zipFile, coverDir, match, true);
                                if (coverFile != null) {
                                    card.thumbFile = coverFile;
                                }
                            }
                            // The banner replaces dataFile whenever dataFile is not wide, but
                            // replaces cacheFile only when cacheFile is not already wide.
                            if (!ArtworkCache.isWide(card.dataFile) && match.optJSONObject("banner") != null) {
                                File bannerFile = loadCover(zipFile, coverDir, match.getJSONObject("banner"), false);
                                if (bannerFile != null) {
                                    card.dataFile = bannerFile;
                                    if (!ArtworkCache.isWide(card.cacheFile)) {
                                        card.cacheFile = bannerFile;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies until end of stream without closing either stream, throwing once the running total
     * passes limit. The total is checked before writing, so the chunk that crosses the limit is
     * never written. With limit 262144, exactly 262144 bytes pass, while 262145 throw after 262144
     * were written, leaving a partial output that callers discard.
     */
    public static void copyLimited(InputStream inputStream, OutputStream outputStream, int limit) throws IOException {
        byte[] buffer = new byte[16384];
        int total = 0;
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return;
            }
            total += read;
            if (total > limit) {
                throw new IOException("Portrait limit exceeded");
            }
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * The first and second values from readImageSize are compared with the JSON width and height,
     * which default to 0 when absent. The file must also have the requested orientation.
     */
    public static boolean coverMatches(File file, JSONObject cover, boolean portrait) {
        int[] size = ArtworkCache.readImageSize(file);
        return size[0] == cover.optInt("width") && size[1] == cover.optInt("height") && (portrait ? ArtworkCache.isPortrait(file) : ArtworkCache.isWide(file));
    }

    /**
     * Copies the stream into a .part temp file beside target, capped at 25165824 bytes (24 MiB),
     * then checks the pack before it becomes visible. The index must be non-empty, and every title
     * carrying sha256 needs its .jpg entry. Every banner needs its own entry too, so a banner
     * without sha256 fails with JSONException. Titles without sha256 pass if their banner checks
     * out.
     */
    public static void installRegionalZip(InputStream inputStream, File target) throws IOException, JSONException {
        File partFile = File.createTempFile("portraits-", ".part", target.getParentFile());
        try {
            try (OutputStream outputStream = new FileOutputStream(partFile)) {
                copyLimited(inputStream, outputStream, 25165824);
            }
            try (ZipFile zipFile = new ZipFile(partFile)) {
                JSONArray titles = readIndexArray(zipFile);
                if (titles.length() == 0) {
                    throw new IOException("Empty index");
                }
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject title = titles.getJSONObject(i);
                    if (!title.has("sha256") || zipFile.getEntry(title.getString("sha256") + ".jpg") != null) {
                        JSONObject banner = title.optJSONObject("banner");
                        if (banner != null && zipFile.getEntry(banner.getString("sha256") + ".jpg") == null) {
                            throw new IOException("Incomplete banner pack");
                        }
                    } else {
                        throw new IOException("Incomplete pack");
                    }
                }
            }
            // The atomic replace runs under the class lock that getRegionalZip and loadIndex also
            // hold, so they never observe a partly written pack; the finally's delete only has an
            // effect when the move didn't run.
            synchronized (LauncherUtils.class) {
                Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            partFile.delete();
        }
    }

    /**
     * Builds the lookup record for one card, or null when its package maps to no provider. kind is
     * "tv" when cast is empty and a season and episode parse from the card; otherwise it is the
     * cast value itself. year is the card's country when that is exactly four digits, or for
     * movies the first four characters of airDate when those are digits. The season number, or 0,
     * comes from the parsed episode.
     */
    public static RegionalTitle buildCoverRecord(RegionalIndex index, CardState cardState) {
        String kind;
        String provider = CatalogUtils.providerSlug(cardState.awayTeam);
        if (provider.isEmpty()) {
            return null;
        }
        IntTriple episode = ProgramTitles.parseSeasonEpisode(cardState);
        if (cardState.cast.isEmpty() && episode != null) {
            kind = "tv";
        } else {
            kind = cardState.cast;
        }
        String year = matchOrEmpty(cardState.country, "[0-9]{4}");
        if (year.isEmpty() && "movie".equals(kind) && cardState.airDate != null && cardState.airDate.matches("[0-9]{4}.*")) {
            year = cardState.airDate.substring(0, 4);
        }
        String titleId = extractTitleId(provider, cardState.overview);
        // A releaseDate that the index knows for this provider, keyed as provider, newline, id,
        // overrides the id parsed from the overview URI. When both are non-empty and differ, the
        // card is skipped: parsed "123" with releaseDate "456" gives null, while matching values
        // keep "123".
        if (!cardState.releaseDate.isEmpty() && index.byProviderId.containsKey(provider + '\n' + cardState.releaseDate)) {
            if (!titleId.isEmpty() && !titleId.equals(cardState.releaseDate)) {
                return null;
            }
            titleId = cardState.releaseDate;
        }
        return new RegionalTitle(provider, titleId, kind, year, episode != null ? episode.first : 0);
    }

    /**
     * Parses uri as an Intent URI and pulls a provider-specific title id from its data URI. Each
     * provider accepts only certain hosts and path shapes, then checks the id against a regex. Any
     * mismatch, a missing data URI, host or path, or a parse failure gives "". For example, a path
     * "/xx/title/81234" for the provider using the title pattern yields "81234".
     */
    public static String extractTitleId(String provider, String uri) {
        if (uri == null) {
            return "";
        }
        try {
            Intent intent = Intent.parseUri(uri, 0);
            Uri data = intent.getData();
            if (data == null) {
                return "";
            }
            String host = data.getHost();
            String path = data.getPath();
            String lastPathSegment = data.getLastPathSegment();
            if (host != null && path != null) {
                if ("prime".equals(provider) && "app.primevideo.com".equals(host) && "/detail".equals(path)) {
                    return matchOrEmpty(data.getQueryParameter("gti"), "[A-Z0-9]{10,26}");
                }
                if ("prime".equals(provider) && ("www.primevideo.com".equals(host) || "primevideo.com".equals(host)) && path.contains("/detail/")) {
                    return matchOrEmpty(lastPathSegment, "[A-Z0-9]{10,26}");
                }
                if ("netflix".equals(provider) && ("www.netflix.com".equals(host) || "netflix.com".equals(host)) && path.matches("/(?:[a-z]{2}/)?title/[0-9]+/?")) {
                    return matchOrEmpty(lastPathSegment, "[0-9]+");
                }
                if ("jiohotstar".equals(provider) && ("www.hotstar.com".equals(host) || "www.jiohotstar.com".equals(host)) && path.matches("/(?:in/)?(?:movies|shows)/.+/[0-9]+/?")) {
                    return matchOrEmpty(lastPathSegment, "[0-9]+");
                }
                if ("apple-tv-plus".equals(provider) && "tv.apple.com".equals(host)) {
                    return matchOrEmpty(lastPathSegment, "umc[.]cmc[.][a-z0-9]+");
                }
                if ("sony-liv".equals(provider) && "www.sonyliv.com".equals(host) && path.matches("/(?:movies|shows)/.+-[0-9]+/?")) {
                    // Takes everything after the last hyphen of the final segment, so
                    // "/shows/some-show-1000123" yields "1000123"; the path regex already requires
                    // digits there.
                    return lastPathSegment.substring(lastPathSegment.lastIndexOf('-') + 1);
                }
                if ("zee5".equals(provider) && "www.zee5.com".equals(host) && path.contains("/details/")) {
                    return matchOrEmpty(lastPathSegment, "[0-9]+-[0-9A-Za-z-]+");
                }
                return "";
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    // Downloads for up to four seconds and returns the throughput in Mbit/s.
    public static double measureDownloadSpeed() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://speed.cloudflare.com/__down?bytes=90000000").openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            // Any non-2xx status fails before the body is read, and the clock starts just before
            // the body stream is opened.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            byte[] buffer = new byte[65536];
            long start = System.nanoTime();
            InputStream inputStream = connection.getInputStream();
            long totalBytes = 0;
            try {
                while (true) {
                    // The deadline is checked before each read, so a slow read can carry the run
                    // past four seconds. Elapsed time is taken after the loop and close, so that
                    // overrun still counts toward the time.
                    if (System.nanoTime() - start >= 4000000000L) {
                        break;
                    }
                    int read = inputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    totalBytes += read;
                }
            } catch (Throwable e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            if (inputStream != null) {
                inputStream.close();
            }
            long elapsed = System.nanoTime() - start;
            double seconds = ((double) elapsed) / 1.0E9d;
            // Bits over seconds over a million: 50,000,000 bytes in 4 s gives 400,000,000 / 4 /
            // 1e6 = 100 Mbit/s. Receiving no bytes throws instead of returning 0.
            if (elapsed > 0 && totalBytes != 0) {
                return (totalBytes * 8) / seconds / 1000000.0d;
            }
            throw new IOException("No data received");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads index.json from the pack and returns its "titles" array. The 2097152-byte (2 MiB) cap
     * applies both to the entry's declared size and to the bytes actually read, since a declared
     * size can be unknown. The text is decoded as UTF-8 and accepted only with version 1 and
     * region "IN". Malformed JSON or missing fields surface as JSONException.
     */
    public static JSONArray readIndexArray(ZipFile zipFile) throws IOException, JSONException {
        ZipEntry entry = zipFile.getEntry("index.json");
        if (entry == null || entry.getSize() > 2097152) {
            throw new IOException("Missing index");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream inputStream = zipFile.getInputStream(entry);
        try {
            copyLimited(inputStream, out, 2097152);
        } catch (Throwable e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }
        inputStream.close();
        JSONObject index = new JSONObject(out.toString("UTF-8"));
        if (index.getInt("version") == 1 && "IN".equals(index.getString("region"))) {
            return index.getJSONArray("titles");
        }
        throw new IOException("Unsupported index");
    }

    /**
     * Returns the shared parsed index, rebuilding it only when the pack's index.json entry differs
     * in CRC or size from the cached one; otherwise every caller gets the same RegionalIndex
     * instance. The class lock keeps a rebuild and its cache key updated together.
     */
    public static synchronized RegionalIndex loadIndex(ZipFile zipFile) throws IOException, JSONException {
        ZipEntry entry = zipFile.getEntry("index.json");
        if (entry == null) {
            throw new IOException("Missing index");
        }
        if (indexCache == null || entry.getCrc() != indexCrc || entry.getSize() != indexSize) {
            indexCache = new RegionalIndex(readIndexArray(zipFile));
            indexCrc = entry.getCrc();
            indexSize = entry.getSize();
        }
        return indexCache;
    }

    /**
     * Looks up index entries by provider and normalized title, joined by a newline. It returns the
     * first entry whose id equals the card's label, whose kind equals its league and which carries
     * sha256, or null when none does or the key is absent.
     */
    public static JSONObject findCoverEntry(ZipFile zipFile, CardState cardState) throws IOException, JSONException {
        for (JSONObject entry : loadIndex(zipFile).byTitle.getOrDefault(CatalogUtils.providerSlug(cardState.awayTeam) + '\n' + ArtworkHelper.normalizeTitle(cardState.homeTeam), Collections.emptyList())) {
            if (cardState.label.equals(entry.optString("id")) && cardState.league.equals(entry.optString("kind")) && entry.has("sha256")) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The whole value must match, as String.matches requires: ("2019", "[0-9]{4}") returns "2019",
     * while "2019-05" or null returns "".
     */
    public static String matchOrEmpty(String value, String regex) {
        return (value != null && value.matches(regex)) ? value : "";
    }

    /**
     * Grids are indexed [y][x], row first; marking the module reserved keeps applyMask from ever
     * inverting it.
     */
    public static void setModule(boolean[][] modules, boolean[][] reserved, int x, int y, boolean dark) {
        modules[y][x] = dark;
        reserved[y][x] = true;
    }

    /**
     * Draws a 9-by-9 block around the center, clipped at the grid edges so a block near a corner
     * can overhang. A module is dark when the larger of |dx| and |dy| is 0, 1 or 3 and light at 2
     * and 4. This gives a solid 3x3 core, a light ring, a dark ring and a light border.
     */
    public static void setFinderPattern(boolean[][] modules, boolean[][] reserved, int centerX, int centerY) {
        int length = modules.length;
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = centerX + dx;
                int y = centerY + dy;
                int max = Math.max(Math.abs(dx), Math.abs(dy));
                if (x >= 0 && x < length && y >= 0 && y < length) {
                    setModule(modules, reserved, x, y, max != 2 && max != 4);
                }
            }
        }
    }

    // Appends the BCH remainder to the format bits, applies the fixed format mask and places both copies.
    public static void drawFormatInfo(int formatBits, boolean[][] modules, boolean[][] reserved) {
        // Each step shifts left and, when bit 9 was set, XORs in the constant, whose top bit
        // cancels the shifted-out bit, so remainder ends within ten bits and fits below formatBits
        // << 10.
        int remainder = formatBits;
        for (int step = 0; step < 10; step++) {
            remainder = (remainder << 1) ^ ((remainder >>> 9) * 1335);
        }
        int bits = ((formatBits << 10) | remainder) ^ 0x5412;
        // First copy wraps the top-left corner: bits 0–5 go down column 8 at rows 0–5, and bits 6
        // and 7 at rows 7 and 8, skipping row 6. Bit 8 goes at column 7, and bits 9–14 run
        // leftward along row 8 from column 5 to 0, skipping column 6.
        for (int bit = 0; bit <= 5; bit++) {
            setModule(modules, reserved, 8, bit, getBit(bits, bit));
        }
        setModule(modules, reserved, 8, 7, getBit(bits, 6));
        setModule(modules, reserved, 8, 8, getBit(bits, 7));
        setModule(modules, reserved, 7, 8, getBit(bits, 8));
        for (int bit = 9; bit < 15; bit++) {
            setModule(modules, reserved, 14 - bit, 8, getBit(bits, bit));
        }
        // Second copy: bits 0–7 run along row 8 from the right edge inward and bits 8–14 down
        // column 8 over the bottom seven rows, then the module at column 8, row length-8 is set
        // dark.
        int length = modules.length;
        for (int bit = 0; bit < 8; bit++) {
            setModule(modules, reserved, (length - 1) - bit, 8, getBit(bits, bit));
        }
        for (int bit = 8; bit < 15; bit++) {
            setModule(modules, reserved, 8, (length - 15) + bit, getBit(bits, bit));
        }
        setModule(modules, reserved, 8, length - 8, true);
    }

    /**
     * Compares 11 consecutive modules with finderPattern: direction 0 walks row line from column
     * start, and any other direction walks column line from row start. Callers must keep start+10
     * inside the grid. reversed compares against the pattern read from its end.
     */
    public static boolean matchesPattern(boolean[][] modules, int direction, int line, int start, boolean reversed) {
        for (int offset = 0; offset < 11; offset++) {
            int pos = start + offset;
            boolean dark = direction == 0 ? modules[line][pos] : modules[pos][line];
            if (dark != finderPattern[reversed ? 10 - offset : offset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a bit count for a symbol version from a closed formula: version 1 gives
     * (16+128)*1+64 = 208. From version 2 an amount depending on (version/7)+2 is subtracted, and
     * from version 7 another 36. Version 2 gives 384-25 = 359, and version 7 gives 1744-140-36 =
     * 1568.
     */
    public static int qrBitCapacity(int version) {
        int capacity = (((version * 16) + 128) * version) + 64;
        if (version >= 2) {
            int alignCount = (version / 7) + 2;
            capacity -= (((alignCount * 25) - 10) * alignCount) - 55;
            if (version >= 7) {
                capacity -= 36;
            }
        }
        return capacity;
    }

    // Multiplication in GF(256) reduced by x^8 + x^4 + x^3 + x^2 + 1.
    public static int gfMultiply(int x, int y) {
        // Walks y's bits from the top: each step doubles product, reducing with 285 when bit 7 was
        // set, then XORs in x if the bit is set. gfMultiply(2, 128) builds 2, 4, ... 128, then 256
        // XOR 285 = 29.
        int product = 0;
        for (int bit = 7; bit >= 0; bit--) {
            product = ((product >>> 7) * 285) ^ ((product << 1) ^ (((y >>> bit) & 1) * x));
        }
        return product;
    }

    public static boolean getBit(int value, int bit) {
        return ((value >>> bit) & 1) != 0;
    }

    /**
     * Writes count bits of value, most significant first, at the cursor held in bitPos[0]; the
     * one-element array lets the caller see the advanced cursor. Bits are only ORed in, so buffer
     * must start zeroed. Appending 5 with count 3 at position 0 sets 0x80 and 0x20, making byte 0
     * 0xA0 and the cursor 3.
     */
    public static void appendBits(byte[] buffer, int[] bitPos, int value, int count) {
        for (int bit = count - 1; bit >= 0; bit--) {
            if (((value >>> bit) & 1) != 0) {
                int index = bitPos[0] >>> 3;
                buffer[index] = (byte) ((128 >>> (bitPos[0] & 7)) | buffer[index]);
            }
            bitPos[0] = bitPos[0] + 1;
        }
    }

    // Inverts every module that is not reserved wherever the chosen mask pattern applies.
    public static void applyMask(int mask, boolean[][] modules, boolean[][] reserved) {
        // Each case clears invert when its condition fails, so a module flips only where the
        // mask's expression is zero; any mask outside 0–6 uses the default formula.
        int length = modules.length;
        for (int row = 0; row < length; row++) {
            for (int col = 0; col < length; col++) {
                boolean invert = true;
                switch (mask) {
                    case 0:
                        if ((col + row) % 2 != 0) {
                            invert = false;
                            break;
                        }
                        break;
                    case 1:
                        if (row % 2 != 0) {
                            invert = false;
                            break;
                        }
                        break;
                    case 2:
                        if (col % 3 != 0) {
                            invert = false;
                            break;
                        }
                        break;
                    case 3:
                        if ((col + row) % 3 != 0) {
                            invert = false;
                            break;
                        }
                        break;
                    case 4:
                        if (((col / 3) + (row / 2)) % 2 != 0) {
                            invert = false;
                            break;
                        }
                        break;
                    case 5:
                        if (((col * row) % 2) + ((col * row) % 3) != 0) {
                            invert = false;
                            break;
                        }
                        break;
                    case 6:
                        if (((((col * row) % 2) + ((col * row) % 3)) % 2) != 0) {
                            invert = false;
                            break;
                        }
                        break;
                    default:
                        if ((((col * row) % 3) + ((col + row) % 2)) % 2 != 0) {
                            invert = false;
                            break;
                        }
                        break;
                }
                if (invert && !reserved[row][col]) {
                    modules[row][col] = !modules[row][col];
                }
            }
        }
    }
}
