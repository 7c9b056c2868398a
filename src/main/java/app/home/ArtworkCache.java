/*
 * Downloads title artwork from web or local content URIs into an app directory, stores each image
 * once by content hash, and answers shape questions about image files. fetchArtwork takes a
 * per-directory lock and calls downloadArtwork. downloadArtwork maps each source URL to a small
 * JSON record naming the current asset and the last check and attempt times. It streams the source
 * into a temp file while hashing it, validates the image bounds, renames the file to asset_ plus
 * the hex hash, and trims the directory. isWide, isPortrait and readImageSize share a bounds
 * cache, so repeated shape checks do not decode the file again.
 */
package app.home;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class ArtworkCache {
    /**
     * Units are bytes and milliseconds: 12 MiB per artwork, 16 KiB per record, 30 minutes between
     * attempts, 7 days before an asset is checked again, and at most 48 assets, 64 MiB and 192
     * bucket directories after trimming.
     */
    private static final long ARTWORK_MAX_BYTES = 12582912;
    private static final long ARTWORK_META_MAX_BYTES = 16384;
    private static final long ARTWORK_RETRY_MS = 1800000;
    private static final long ARTWORK_TTL_MS = 604800000;
    private static final int ARTWORK_CACHE_MAX_FILES = 48;
    private static final long ARTWORK_CACHE_MAX_BYTES = 67108864;
    private static final int ARTWORK_CACHE_MAX_BUCKETS = 192;
    // Image bounds keyed by absolute path plus mtime and length, so an unchanged
    // artwork file is decoded only once.
    public static final LruCache<String, int[]> dimensionCache = new LruCache<String, int[]>(512);
    // One lock per artwork directory serializes downloads into it.
    public static final ConcurrentHashMap<String, Object> downloadLocks
            = new ConcurrentHashMap<String, Object>();
    public static File getArtworkDir(Context context) {
        return new File(context.getExternalFilesDir(null), "recent/title-artwork-v2");
    }
    public static File fetchArtwork(Context context, String url, File dir) {
        // Locks are keyed by absolute path, so two File objects for the same directory share one
        // lock and their record reads and writes never interleave.
        synchronized (downloadLocks.computeIfAbsent(dir.getAbsolutePath(),
                ignored -> new Object())) {
            return downloadArtwork(context, url, dir);
        }
    }
    public static File downloadArtwork(Context context, String url, File dir) {
        if (url == null || url.isEmpty()) return null;
        // The record name depends only on the URL text, so a URL always finds its own record,
        // while different URLs can share one asset when their bytes are identical.
        File meta = new File(dir, "url_" + hashString(url) + ".json");
        JSONObject record = readMeta(meta);
        File cached = findAsset(dir, record.optString("file", ""));
        long now = System.currentTimeMillis();
        // An asset checked within the 7-day TTL is returned without touching the source; for
        // example, one checked 3 days ago comes straight back.
        if (cached != null && now - record.optLong("checked", 0) < ARTWORK_TTL_MS) return cached;
        // Past the TTL, a new attempt starts only 30 minutes after the previous one. Inside that
        // window the stale asset, or null if there is none, is returned, so a failing URL is not
        // fetched on every call.
        if (now - record.optLong("attempt", 0) < ARTWORK_RETRY_MS) return cached;
        // The finally block deletes temp on every path; after a successful rename the file no
        // longer exists, so that delete does nothing.
        File temp = null;
        try {
            dir.mkdirs();
            temp = File.createTempFile("download_", ".part", dir);
            MessageDigest digest;
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (Exception error) { throw new IllegalStateException(error); }
            InputStream input = openArtworkStream(context, url);
            try (OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long size = 0;
                if (input == null) throw new IOException();
                int read;
                while ((read = input.read(buffer)) != -1) {
                    size += read;
                    // The cap is enforced while streaming, so a source with a missing or false
                    // declared length still cannot write more than 12 MiB.
                    if (size > ARTWORK_MAX_BYTES) throw new IOException("Artwork too large");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            } finally { if (input != null) input.close(); }
            int[] size = readImageSize(temp);
            // Rejects files whose bounds could not be read, images under 16 pixels on a side, and
            // images over 50 million pixels. For example, 8000x7000 is 56 million and fails; the
            // long cast keeps that product from overflowing int.
            if (size[0] < 16 || size[1] < 16 || (long) size[0] * size[1] > 50000000L) {
                throw new IOException("Invalid artwork");
            }
            File asset = new File(dir, "asset_" + toHex(digest.digest()) + ".img");
            // Identical bytes give the same asset name, so an existing asset is kept and the new
            // copy dropped; setting its mtime next makes it newest for trimCache.
            if (asset.isFile()) temp.delete();
            else if (!temp.renameTo(asset)) throw new IOException();
            asset.setLastModified(now);
            writeMeta(meta, new JSONObject().put("file", asset.getName())
                    .put("checked", now).put("attempt", now));
            trimCache(dir);
            return asset;
        } catch (Exception ignored) {
            // On any failure only the attempt time is recorded, keeping the old file name and
            // checked time, and the previous asset is returned as a stale fallback.
            try { writeMeta(meta, record.put("attempt", now)); } catch (Exception ignore) {}
            return cached;
        } finally { if (temp != null) temp.delete(); }
    }
    public static boolean isWide(File file) {
        int[] size = readImageSize(file);
        // Wide means width at least 1.2 times height: 1920x1080 gives 1.78 and passes, 1000x1000
        // does not, and a null or missing file reads as 0x0 and is never wide.
        return size[1] > 0 && (float) size[0] / size[1] >= 1.2f;
    }
    public static boolean isPortrait(File file) {
        int[] size = readImageSize(file);
        // Portrait means width at most 0.85 of height; for example, 600x900 gives 0.67 and passes.
        return size[0] > 0 && size[1] > 0 && (float) size[0] / size[1] <= 0.85f;
    }
    public static File findAsset(File dir, String name) {
        // Only names in the exact form downloadArtwork writes are accepted; any other name from a
        // record, including an empty one, yields null.
        return name.matches("asset_[a-f0-9]{64}\\.img") && new File(dir, name).isFile() ? new File(dir, name) : null;
    }
    public static void trimCache(File dir) {
        // Assets are sorted newest first and their sizes summed in that order. One is deleted once
        // its index reaches 48 or the running total passes 64 MiB; with 50 small files, the two
        // oldest go.
        File[] files = dir.listFiles(file -> file.isFile() && file.getName().startsWith("asset_"));
        if (files != null) {
            Arrays.sort(files, (first, second) -> Long.compare(
                    second.lastModified(), first.lastModified()));
            long bytes = 0;
            for (int index = 0; index < files.length; index++) {
                bytes += files[index].length();
                if (index >= ARTWORK_CACHE_MAX_FILES || bytes > ARTWORK_CACHE_MAX_BYTES) files[index].delete();
            }
            // Two-hex-character subdirectories beyond the 192 most recently modified are deleted
            // too.
            files = dir.listFiles(file -> file.isDirectory() && file.getName().matches("[a-f0-9]{2}"));
            if (files != null && files.length > ARTWORK_CACHE_MAX_BUCKETS) {
                Arrays.sort(files, (first, second) -> Long.compare(
                        second.lastModified(), first.lastModified()));
                for (int index = ARTWORK_CACHE_MAX_BUCKETS; index < files.length; index++)
                    files[index].delete();
            }
        }
    }
    public static JSONObject readMeta(File file) {
        // Missing, oversized or unparsable records all read as an empty object, so callers fall
        // back to the optString and optLong defaults.
        try { return file.isFile() && file.length() <= ARTWORK_META_MAX_BYTES
                ? new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)) : new JSONObject(); }
        catch (Exception ignored) { return new JSONObject(); }
    }
    public static void writeMeta(File file, JSONObject data) {
        try {
            file.getParentFile().mkdirs();
            // Writing a sibling .part file and then renaming it means readers never see a
            // half-written record. Failures are swallowed, so the old record may simply remain.
            File temp = new File(file + ".part");
            try (OutputStream output = new FileOutputStream(temp)) {
                output.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) temp.delete();
        } catch (Exception ignored) {}
    }
    public static int[] readImageSize(File file) {
        if (file == null || !file.isFile()) return new int[] { 0, 0 };
        // Putting mtime and length in the key makes a rewritten file miss the cache instead of
        // returning its old bounds; a copy of the cached array is returned.
        String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
        int[] size = dimensionCache.get(key);
        if (size == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            size = new int[] { options.outWidth, options.outHeight };
            dimensionCache.put(key, size);
        }
        return size.clone();
    }
    public static String hashFile(File file) {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (Exception error) { throw new IllegalStateException(error); }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            long size = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                size += read;
                if (size > ARTWORK_MAX_BYTES) return null;
                digest.update(buffer, 0, read);
            }
        } catch (IOException ignored) { return null; }
        return toHex(digest.digest());
    }
    public static File pickArtwork(CardState card) {
        if (isPortrait(card.thumbFile)) return card.thumbFile;
        if (isPortrait(card.cacheFile)) return card.cacheFile;
        return null;
    }
    public static InputStream openArtworkStream(Context context, String reference)
            throws IOException {
        Uri uri = Uri.parse(reference);
        String scheme = uri.getScheme();
        if ("https".equals(scheme) || "http".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(reference)
                    .openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            try {
                // A declared length above the cap fails early. An undeclared length of -1 passes
                // here and is caught by the streaming cap in downloadArtwork.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > ARTWORK_MAX_BYTES)
                    throw new IOException();
                InputStream input = connection.getInputStream();
                return new ConnectionInputStream(input, connection);
            } catch (Exception error) {
                connection.disconnect();
                throw error;
            }
        }
        // Other schemes, and references with no scheme at all, are rejected; content,
        // android.resource and file URIs open through the content resolver.
        if (!Arrays.asList(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_ANDROID_RESOURCE,
                ContentResolver.SCHEME_FILE).contains(scheme))
            throw new IOException("Unsupported artwork URI");
        return context.getContentResolver().openInputStream(uri);
    }
    public static String hashString(String value) {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (Exception error) { throw new IllegalStateException(error); }
        return toHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
    }
    public static String toHex(byte[] bytes) {
        char[] hex = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 255 removes sign extension: byte -81 becomes 175 and is written as af.
            // A SHA-256 digest therefore becomes the 64 lowercase characters that findAsset
            // expects.
            int value = bytes[index] & 255;
            output[index * 2] = hex[value >>> 4];
            output[index * 2 + 1] = hex[value & 15];
        }
        return new String(output);
    }
}
