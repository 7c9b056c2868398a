/*
 * Holds an application context, a private "bing" preferences file and an executor for download
 * work. Two static helpers fetch a URL as text or stream it into a file. Both go through
 * openConnection, which sets timeouts and rejects non-200 responses, and both disconnect in
 * finally once the body is read.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class BingDownloader {
    public final Context appContext;
    public final SharedPreferences prefs;
    public final Executor executor;
    public boolean loading;

    public BingDownloader(HomeActivity activity, Executor executor) {
        // Only the application context is kept, so holding this object does not keep the activity
        // alive.
        this.appContext = activity.getApplicationContext();
        this.prefs = activity.getSharedPreferences("bing", Context.MODE_PRIVATE);
        this.executor = executor;
    }

    // Opens the URL and fails with "HTTP <code>" unless the response is 200.
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        // getResponseCode sends the request, so a non-200 status throws before any body is read.
        // On a failure the connection is let go here, since the callers' finally is not reached.
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
        return conn;
    }

    public static String fetchText(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        try (InputStream input = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop; every chunk read is appended
            // whole.
            while ((read = input.read(buffer)) > 0) {
                bos.write(buffer, 0, read);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return bos.toString(StandardCharsets.UTF_8.name());
        } finally {
            conn.disconnect();
        }
    }

    public static void downloadToFile(File dest, String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        // dest is created or truncated as soon as the stream opens, before any bytes are copied.
        try (InputStream input = conn.getInputStream();
             OutputStream output = new FileOutputStream(dest)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            conn.disconnect();
        }
    }
}
