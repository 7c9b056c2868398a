/*
 * Stand-in for the network under the app's http and https URLs, used by the start and the tests.
 * Registered in META-INF/services as a java.net.spi.URLStreamHandlerProvider, it gives the JDK
 * handlers whose connections talk plain HTTP/1.1 to the web stand-in (WebStandIn) named by the
 * system property stubs.web (http://127.0.0.1:port), asking for /<host>/<path>?<query>. The app's
 * own URL code stays as written. The JDK caches a protocol's handler, so the handlers are always
 * given and decide per connection: without stubs.web a connection fails with an
 * UnknownHostException, as on a TV without network. Redirects are followed within one scheme,
 * as HttpURLConnection does.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.spi.URLStreamHandlerProvider;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gives http and https handlers whose connections send each request as plain HTTP/1.1 to the
 * server in the stubs.web property, asking for /<host>/<path>?<query>, then read the whole
 * response into memory before any of it is handed out; where that differs from the JDK's
 * HttpURLConnection it is noted below.
 */
public final class StandInUrls extends URLStreamHandlerProvider {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"http".equals(protocol) && !"https".equals(protocol)) return null;
        int port = "http".equals(protocol) ? 80 : 443;
        // For https the JDK gives an HttpsURLConnection over TLS; here both schemes get the same
        // plain Connection, so a cast to HttpsURLConnection fails.
        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) {
                return new Connection(url);
            }

            // The proxy is ignored, unlike the JDK, which connects through it.
            @Override protected URLConnection openConnection(URL url, Proxy proxy) {
                return new Connection(url);
            }

            @Override protected int getDefaultPort() {
                return port;
            }
        };
    }

    static final class Connection extends HttpURLConnection {
        private Socket socket;
        private ByteArrayOutputStream output;
        private InputStream body;
        private final List<String[]> headers = new ArrayList<>(); // [0] = {null, status line}

        Connection(URL url) {
            super(url);
        }

        @Override public void connect() throws IOException {
            if (connected) return;
            Map<String, List<String>> request = getRequestProperties();
            connected = true;
            for (int hop = 0; ; hop++) {
                exchange(request);
                String location = getHeaderField("Location");
                if (!getInstanceFollowRedirects() || location == null || hop >= 20
                        || responseCode < 300 || responseCode > 308) return;
                URL next = new URL(url, location);
                if (!next.getProtocol().equals(url.getProtocol())) return;
                url = next;
                if (responseCode != 307 && responseCode != 308) {
                    method = "GET";
                    output = null;
                }
            }
        }

        private void exchange(Map<String, List<String>> request) throws IOException {
            String base = System.getProperty("stubs.web");
            // The JDK looks the host up and connects to it; here, with stubs.web unset, every
            // connection fails this way whatever the host.
            if (base == null) throw new UnknownHostException(url.getHost() + " (no network: the web stand-in is not running)");
            URI server = URI.create(base);
            socket = new Socket();
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), getConnectTimeout());
            socket.setSoTimeout(getReadTimeout());
            String target = "/" + url.getHost() + (url.getPath().isEmpty() ? "/" : url.getPath())
                    + (url.getQuery() == null ? "" : "?" + url.getQuery());
            StringBuilder head = new StringBuilder(method).append(' ').append(encode(target))
                    .append(" HTTP/1.1\r\nHost: ").append(server.getAuthority())
                    .append("\r\nConnection: close\r\n");
            for (Map.Entry<String, List<String>> entry : request.entrySet()) {
                if (entry.getKey() == null || entry.getKey().equalsIgnoreCase("Host")
                        || entry.getKey().equalsIgnoreCase("Connection")) continue;
                for (String value : entry.getValue())
                    head.append(entry.getKey()).append(": ").append(value).append("\r\n");
            }
            byte[] payload = output == null ? new byte[0] : output.toByteArray();
            if (output != null) head.append("Content-Length: ").append(payload.length).append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.flush();
            InputStream in = socket.getInputStream();
            headers.clear();
            String status = readLine(in);
            headers.add(new String[] {null, status});
            String[] parts = status.split(" ", 3);
            responseCode = Integer.parseInt(parts[1]);
            responseMessage = parts.length > 2 ? parts[2] : "";
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
            String length = getHeaderField("Content-Length");
            // Without a Content-Length the bytes are kept as sent until the socket closes; the JDK
            // decodes a chunked Transfer-Encoding, and this code does not.
            byte[] data = "HEAD".equals(method) ? new byte[0]
                    : length != null ? in.readNBytes(Integer.parseInt(length)) : in.readAllBytes();
            socket.close();
            body = new ByteArrayInputStream(data);
        }

        private static String encode(String target) {
            StringBuilder out = new StringBuilder();
            for (byte b : target.getBytes(StandardCharsets.UTF_8)) {
                int c = b & 255;
                if (c <= 0x20 || c >= 0x7F || "\"<>\\^`{|}".indexOf(c) >= 0)
                    out.append('%').append(String.format(Locale.ROOT, "%02X", c));
                else out.append((char) c);
            }
            return out.toString();
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) throw new IOException("Unexpected end of the stand-in's response");
                if (c != '\r') line.write(c);
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        @Override public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override public InputStream getInputStream() throws IOException {
            connect();
            if (responseCode == 404 || responseCode == 410) throw new FileNotFoundException(url.toString());
            if (responseCode >= 400)
                throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            return body;
        }

        @Override public InputStream getErrorStream() {
            return connected && responseCode >= 400 ? body : null;
        }

        /**
         * The JDK throws a ProtocolException here when doOutput is false; this code has no such
         * check.
         */
        @Override public OutputStream getOutputStream() throws IOException {
            if (connected) throw new IllegalStateException("Already connected");
            if ("GET".equals(method)) method = "POST";
            if (output == null) output = new ByteArrayOutputStream();
            return output;
        }

        @Override public String getHeaderField(String name) {
            String value = null;
            for (String[] header : fields())
                if (header[0] != null && header[0].equalsIgnoreCase(name)) value = header[1];
            return value;
        }

        @Override public String getHeaderFieldKey(int n) {
            List<String[]> all = fields();
            return n < all.size() ? all.get(n)[0] : null;
        }

        @Override public String getHeaderField(int n) {
            List<String[]> all = fields();
            return n < all.size() ? all.get(n)[1] : null;
        }

        @Override public Map<String, List<String>> getHeaderFields() {
            Map<String, List<String>> map = new LinkedHashMap<>();
            for (String[] header : fields())
                map.computeIfAbsent(header[0], key -> new ArrayList<>()).add(header[1]);
            return Collections.unmodifiableMap(map);
        }

        private List<String[]> fields() {
            try {
                connect();
            } catch (IOException e) {
                return Collections.emptyList();
            }
            return headers;
        }

        @Override public void disconnect() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override public boolean usingProxy() {
            return false;
        }
    }
}
