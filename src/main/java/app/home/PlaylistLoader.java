/*
 * Builds a launcher row of playlist cards from fixed id and name pairs, and fetches oEmbed JSON
 * for one playlist over HTTP. Card titles and cover art come from per-playlist metadata files
 * under cacheDir. When a file has no title, the pair's name is used. Each card stores a view
 * intent as a URI string, pinned to one package, so it can be launched later. The loader owns a
 * single-thread executor and a main-thread handler; close marks it shut down and stops the
 * executor.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistLoader implements AutoCloseable {
    /**
     * Each row is {playlist id, display name}; the id goes into URLs and cache file names, and the
     * name is only a fallback title.
     */
    public static final String[][] FEATURED_PLAYLISTS = {
            {"37i9dQZF1DXcBWIGoYBM5M", "Today’s Top Hits"},
            {"37i9dQZF1DX4JAvHpjipBk", "New Music Friday"},
            {"37i9dQZF1DWXRqgorJj26U", "Rock Classics"},
            {"37i9dQZF1DX4wta20PHgwo", "Late Night Jazz"},
            {"37i9dQZF1DX0XUsuxWHRQd", "RapCaviar"},
            {"37i9dQZF1DX4WYpdgoIcn6", "Chill Hits"}
    };
    public static final String[][] INDIA_PLAYLISTS = {
            {"37i9dQZEVXbLZ52XmnySJg", "Top 50 - India"},
            {"37i9dQZF1DX0ieekvzt1Ic", "Hot Hits India"},
            {"37i9dQZF1DXbVhgADFy3im", "Trending Now India"}
    };
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 7_000;
    /**
     * Cap on the response body: 16 * 1024 = 16384 bytes.
     */
    private static final int MAX_OEMBED_BYTES = 16 * 1024;

    public final Context context;
    public final File cacheDir;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs submitted tasks one at a time, in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean close;
    public boolean shutdown;
    public String statusText = "";
    public long lastUpdated;

    public PlaylistLoader(HomeActivity activity) {
        // Keeps the application context rather than the activity, so the loader holds no reference
        // to the activity itself.
        context = activity.getApplicationContext();
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // cache dir is used instead, with the same "spotify" subfolder either way.
        File base = context.getExternalFilesDir(null);
        cacheDir = new File(base == null ? context.getCacheDir() : base, "spotify");
    }

    public static JSONObject fetchOembed(String playlistId) throws IOException, JSONException {
        // The playlist URL is a query parameter value, so it is percent-encoded; for example ':'
        // becomes %3A and '/' becomes %2F.
        String target = URLEncoder.encode(
                "https://open.spotify.com/playlist/" + playlistId,
                "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://open.spotify.com/oembed?url=" + target)
                .openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so any 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Spotify preview unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write, so a body of exactly 16384 bytes is
                    // accepted. After four full 4096-byte reads, any further byte throws.
                    if (output.size() + read > MAX_OEMBED_BYTES)
                        throw new IOException("Spotify preview too large");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every exception, including the size and status failures.
            connection.disconnect();
        }
    }

    public final Section buildPlaylistGroup(ArrayList<String[]> playlists) {
        Section group = createGroup();
        for (String[] item : playlists) {
            String cacheFile = "playlist_" + item[0] + ".json";
            JSONObject metadata = ArtworkCache.readMeta(new File(cacheDir, cacheFile));
            String fallback = item[1];
            String id = item[0];
            // optString returns item[1] when the metadata has no "title" key.
            String title = metadata.optString("title", fallback);
            File cover = ArtworkCache.findAsset(cacheDir, metadata.optString("cover"));
            String deepLink = "https://open.spotify.com/playlist/" + id;
            CardState card = new CardState();
            // Derived from the playlist id, so rebuilding the group gives the same card the same
            // id.
            card.sourceId = id.hashCode();
            card.awayTeam = "com.spotify.tv.android";
            card.pickId = "sweep_spotify";
            card.league = "playlist";
            card.homeTeam = title;
            card.provider = "Spotify";
            card.status = "Playlist · Spotify";
            card.cacheFile = cover;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                    .setPackage("com.spotify.tv.android");
            // Serialized with the intent: scheme so it can be stored as a string and rebuilt later
            // with Intent.parseUri, keeping the package restriction.
            card.overview = intent.toUri(Intent.URI_INTENT_SCHEME);
            group.items.add(card);
        }
        return group;
    }

    /**
     * Static, so an empty group can be made without a loader; its id matches the groupId given to
     * every card.
     */
    public static Section createGroup() {
        Section group = new Section();
        group.id = "sweep_spotify";
        group.title = "com.spotify.tv.android";
        group.summary = "Spotify · Music picks";
        group.stale = true;
        return group;
    }

    @Override
    public final void close() {
        shutdown = true;
        // shutdownNow interrupts the running task and drops queued ones; after it, the executor
        // rejects new submissions.
        executor.shutdownNow();
    }
}
