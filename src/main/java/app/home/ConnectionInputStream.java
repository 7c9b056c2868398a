/*
 * Lets a caller return an HTTP response body as an ordinary InputStream whose close also ends the
 * connection.
 */
package app.home;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** Disconnects an HTTP connection when its response stream closes. */
public final class ConnectionInputStream extends FilterInputStream {
    public final HttpURLConnection connection;

    public ConnectionInputStream(InputStream input, HttpURLConnection connection) {
        super(input);
        this.connection = connection;
    }

    @Override
    public final void close() throws IOException {
        // disconnect sits in finally, so it still runs when closing the wrapped stream throws, and
        // that exception is then rethrown.
        try {
            super.close();
        } finally {
            connection.disconnect();
        }
    }
}
