/*
 * Callable that runs one catalog network job, picked by mode. Mode 0 downloads an image from path
 * into the File payload and returns TRUE; any other mode returns the result of a GET with the
 * String payload.
 */
package app.home;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class BackgroundTask3 implements Callable {
    public final int mode;
    public final String path;
    public final Object payload;

    public BackgroundTask3(String prefix, Object payload, int mode) {
        super();
        this.mode = mode;
        this.path = prefix;
        this.payload = payload;
    }

    @Override
    public final Object call() throws IOException, InterruptedException, JSONException {
        switch (mode) {
            case 0:
                ProgressTracker.downloadImage(path, (File) payload, true, 12582912L);
                return Boolean.TRUE;
            default:
                return ProgressTracker.tmdbGetWithRetry(path, (String) payload);
        }
    }
}
