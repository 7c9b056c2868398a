/*
 * Stand-in for the web services the app calls by fixed http(s) URLs, used by the start and the
 * tests. One small HTTP server on 127.0.0.1 answers every request from a data folder; the
 * URL handlers in StandInUrls send the app's connections here as /<host>/<path>?<query>.
 *
 * Data layout: <dataDir>/<host>/<path>. A path ending in "/", or naming a folder (as when both
 * /movie/1 and /movie/1/images are asked for), is served from <path>/index.
 * When the request has a query, the file <path>@<query> is preferred, the query written as the
 * request sends it with each "/" as %2F (StandInUrls also percent-encodes spaces, non-ASCII and
 * "<>\^`{|}); otherwise the file <path> answers every query. No file is a 404.
 * A sidecar <file>.status (which may exist without <file>) holds the status code on its first
 * line and extra "Name: value" header lines after it. The Content-Type is taken from the
 * sidecar, else guessed from the first bytes (JSON, XML, HTML, ICS, JPEG, PNG, WebP, GIF).
 * Text bodies may hold time tokens, replaced at serve time (UTC, from System.currentTimeMillis):
 * {{date}} 2026-12-16, {{ymd}} 20261216, {{year}} 2026 (offsets in days/years: {{date-3}});
 * {{hour}} 2026-12-16T16:00, {{iso}} 2026-12-16T16:35:00Z, {{rfc}} Wed, 16 Dec 2026 16:35:00 GMT,
 * {{epoch}} seconds, {{millis}} milliseconds (offsets in hours: {{iso-5}}, {{epoch-1}}).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebStandIn {
    /** The system property StandInUrls reads: the server's base address, http://127.0.0.1:port. */
    public static final String PROPERTY = "stubs.web";
    private static final Pattern TOKEN = Pattern.compile("\\{\\{(date|ymd|year|hour|iso|rfc|epoch|millis)([+-]\\d+)?}}");
    private static HttpServer server;

    /** Starts the server on a free loopback port over dataDir and sets stubs.web; returns it. */
    public static synchronized String start(File dataDir) throws IOException {
        stop();
        File root = dataDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(root, exchange);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(PROPERTY, address);
        return address;
    }

    /** Stops the server and clears stubs.web, so app connections fail like a closed network. */
    public static synchronized void stop() {
        System.clearProperty(PROPERTY);
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(File root, HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        File file = null;
        if (!path.contains("/../") && !path.endsWith("/..")) {
            String base = root.getPath() + path;
            if (path.endsWith("/") || new File(base).isDirectory()) base = base.replaceAll("/$", "") + "/index";
            if (query != null) file = existing(new File(base + "@" + query.replace("/", "%2F")));
            if (file == null) file = existing(new File(base));
        }
        int status = file == null ? 404 : 200;
        String type = null;
        byte[] body = file != null && file.isFile() ? Files.readAllBytes(file.toPath())
                : file == null ? "No stand-in file for this request\n".getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        File sidecar = file == null ? null : new File(file.getPath() + ".status");
        if (sidecar != null && sidecar.isFile()) {
            List<String> lines = Files.readAllLines(sidecar.toPath(), StandardCharsets.UTF_8);
            status = Integer.parseInt(lines.get(0).trim());
            for (String line : lines.subList(1, lines.size())) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Type")) type = value;
                else exchange.getResponseHeaders().add(name, value);
            }
        }
        if (type == null) type = file == null ? "text/plain" : guessType(body);
        if (type.startsWith("text/") || type.contains("json") || type.contains("xml"))
            body = expand(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static File existing(File file) {
        if (file.isFile() || new File(file.getPath() + ".status").isFile()) return file;
        return null;
    }

    private static String guessType(byte[] body) {
        int b0 = body.length > 0 ? body[0] & 255 : 0, b1 = body.length > 1 ? body[1] & 255 : 0;
        if (b0 == 0xFF && b1 == 0xD8) return "image/jpeg";
        if (b0 == 0x89 && b1 == 'P') return "image/png";
        if (b0 == 'G' && b1 == 'I') return "image/gif";
        String head = new String(body, 0, Math.min(body.length, 256), StandardCharsets.ISO_8859_1);
        if (head.startsWith("RIFF") && head.startsWith("WEBP", 8)) return "image/webp";
        head = head.trim().toLowerCase(Locale.ROOT);
        if (head.startsWith("{") || head.startsWith("[")) return "application/json; charset=utf-8";
        if (head.startsWith("begin:vcalendar")) return "text/calendar; charset=utf-8";
        if (head.startsWith("<!doctype html") || head.startsWith("<html")) return "text/html; charset=utf-8";
        if (head.startsWith("<")) return "application/xml; charset=utf-8";
        return "text/plain; charset=utf-8";
    }

    /** Replaces the time tokens described above; the start also uses it for its device data. */
    public static String expand(String text) {
        if (!text.contains("{{")) return text;
        ZonedDateTime now = Instant.ofEpochSecond(System.currentTimeMillis() / 1000)
                .atZone(ZoneOffset.UTC);
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            long offset = matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2));
            ZonedDateTime hours = now.plusHours(offset);
            String value;
            switch (matcher.group(1)) {
                case "date": value = now.plusDays(offset).toLocalDate().toString(); break;
                case "ymd": value = now.plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 8); break;
                case "year": value = String.valueOf(now.getYear() + offset); break;
                case "hour": value = hours.truncatedTo(ChronoUnit.HOURS).toLocalDateTime().toString(); break;
                case "iso": value = hours.toInstant().toString(); break;
                case "rfc": value = DateTimeFormatter.RFC_1123_DATE_TIME.format(hours); break;
                case "epoch": value = String.valueOf(hours.toEpochSecond()); break;
                default: value = String.valueOf(hours.toEpochSecond() * 1000);
            }
            matcher.appendReplacement(out, value);
        }
        return matcher.appendTail(out).toString();
    }
}
