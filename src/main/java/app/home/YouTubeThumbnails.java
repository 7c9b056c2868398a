/*
 * Looks for a sharp thumbnail for a title and optional author by reading a YouTube search results
 * page. Up to six video ids are pulled from the page and checked through the oEmbed endpoint. Only
 * a video whose normalised title, and author when given, equals the query is used. download
 * performs every fetch with 8-second timeouts, a desktop browser user agent and a byte cap.
 */
package app.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class YouTubeThumbnails {
    public static final Pattern videoIdPattern = Pattern.compile("\"videoId\":\"([A-Za-z0-9_-]{11})\"");

    /**
     * Lowercases with the root locale and drops every character that is not a letter or digit, so
     * "Hello, World!" and "helloworld" compare equal. Null becomes empty.
     */
    public static String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    public static byte[] download(int limit, String url) throws IOException {
        HttpURLConnection connection;
        connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept-Language", "en");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36");
            int responseCode = connection.getResponseCode();
            // Any status outside 200–299 fails the fetch with an IOException naming the code.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode);
            }
            InputStream inputStream = connection.getInputStream();
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = inputStream.read(buffer);
                    // The cap is checked before each write, so the result can exceed limit by up
                    // to one 16384-byte read. Reading also stops at end of stream.
                    if (read <= 0 || output.size() >= limit) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                byte[] byteArray = output.toByteArray();
                inputStream.close();
                return byteArray;
            } catch (Throwable error) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
        } finally {
            // Disconnecting here covers every path, including non-2xx responses.
            connection.disconnect();
        }
    }

    public static Bitmap fetchThumbnail(String title, String author) throws IOException {
        try {
            // The query is the title, plus a space and the author when one is given. author must not
            // be null.
            String query = URLEncoder.encode(title + (author.isEmpty() ? "" : " " + author), "UTF-8");
            // Search pages are capped near 3,000,000 bytes, oEmbed replies near 100,000 bytes, and
            // images near 2,000,000 bytes.
            byte[] page = download(3000000, "https://www.youtube.com/results?search_query=" + query);
            String html = new String(page, "UTF-8");
            Matcher matcher = videoIdPattern.matcher(html);
            Set<String> videoIds = new LinkedHashSet<>();
            // The LinkedHashSet keeps page order and drops repeated ids, collecting at most six
            // distinct ones.
            while (matcher.find() && videoIds.size() < 6) {
                videoIds.add(matcher.group(1));
            }
            for (String videoId : videoIds) {
                JSONObject info;
                try {
                    byte[] reply = download(100000, "https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode("https://www.youtube.com/watch?v=" + videoId, "UTF-8"));
                    info = new JSONObject(new String(reply, "UTF-8"));
                } catch (IOException e) {
                    continue;
                }
                if (!normalize(info.optString("title")).equals(normalize(title)) || (!author.isEmpty() && !normalize(info.optString("author_name")).equals(normalize(author)))) {
                    continue;
                }
                // Only the first exact match is tried, in its two high-resolution sizes
                for (String fileName : new String[]{"maxresdefault.jpg", "hq720.jpg"}) {
                    try {
                        byte[] image = download(2000000, "https://i.ytimg.com/vi/" + videoId + "/" + fileName);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        // A decoded image narrower than 1000 pixels is rejected, so the loop moves
                        // on to hq720 and then gives up.
                        if (bitmap != null && bitmap.getWidth() >= 1000) {
                            Log.i("GlassRecent", "Sharp thumbnail for \"" + title + "\": " + fileName + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
                            return bitmap;
                        }
                    } catch (IOException e) {
                    }
                }
                // Once a title matches, null is returned if neither size works; later ids are not
                // tried.
                return null;
            }
            // Reached only when no id matches. IOExceptions from the search page itself propagate
            // to the caller.
            Log.i("GlassRecent", "No exact YouTube match for \"" + title + "\"");
        } catch (JSONException e) {
            Log.w("GlassRecent", "YouTube thumbnail lookup: unexpected reply: " + e);
        }
        return null;
    }
}
