/*
 * Runs a single-use HTTP server for a phone on the local network. The constructor picks a random
 * secret path, binds a socket to one local address and starts a daemon thread running
 * BackgroundTask. handleRequest parses one request per call from raw streams. GET serves one of
 * four pages, chosen by the constructor arguments and the path: the TMDB key form, the
 * customization form, the photo upload page or the wallpaper upload page. POST validates its body,
 * then flips the shared handled flag, so only one post is ever passed to the DataParser. stop()
 * sets stopped and closes the socket; any later post gets the expired page.
 */
package app.home;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A one-time setup page that a phone on the same network opens.
 *
 * A small web server listens on a random port and answers only at a random
 * secret path. Depending on how it was created it serves a TMDB key form, the
 * home customization form (with a wallpaper upload at {@code <secret>/wallpaper}),
 * or a photo upload page. Only the first accepted POST is applied.
 */
public final class PhonePage {

    /**
     * Log tag used when no local address can be found.
     */
    private static final String TAG = "GlassPhonePage";
    /** Largest photo upload accepted, in bytes. */
    private static final int PHOTO_MAX_BYTES = 8 * 1024 * 1024;
    /** Largest form post accepted, in bytes. */
    private static final int FORM_MAX_BYTES = 4 * 1024;
    /** Size in pixels that uploaded photos are cropped to on the phone. */
    public final int screenWidth, screenHeight;
    /**
     * A slash followed by 16 url-safe Base64 characters. Every other path is answered with 404.
     */
    public final String secretPath;
    /**
     * The full address to give the phone, built from the bound IP, the port the system chose and
     * the secret path.
     */
    public final String url;
    public final String deviceName;
    public final ServerSocket serverSocket;
    public final DataParser backend;
    public final boolean photoEnabled;
    /**
     * Set once by the first POST that passes validation. compareAndSet on it decides which post is
     * applied.
     */
    public final AtomicBoolean handled = new AtomicBoolean();
    public final AtomicInteger requestCount = new AtomicInteger();

    /** @param address the local address the server listens on.
     *  @param photoEnabled whether this page accepts an uploaded photo. */
    public PhonePage(Inet4Address address, boolean photoEnabled,
            String deviceName, TitleDataHelper customizer, DataParser backend)
            throws IOException {
        // customizer decides the mode: when non-null the page serves the customization form and
        // the wallpaper route, and photoEnabled is only consulted for the main path.
        this.customizer = customizer;
        this.backend = backend;
        this.photoEnabled = photoEnabled;
        this.deviceName = deviceName;
        // Fixed target size, written into the upload page's script as the canvas width and height.
        screenWidth = 1920;
        screenHeight = 1080;

        // Twelve random bytes, url-safe: the path alone has to be un-guessable.
        byte[] tok = new byte[12];
        // Twelve bytes give 96 random bits, which encode to exactly 16 Base64 characters with no
        // padding.
        new SecureRandom().nextBytes(tok);
        secretPath = "/" + Base64.getUrlEncoder().withoutPadding().encodeToString(tok);
        // Port 0 lets the system pick a free port, and the backlog of 4 bounds queued connections.
        // Binding to the given address keeps the socket off other interfaces.
        serverSocket = new ServerSocket(0, 4, address);
        // The socket must be bound first, since getLocalPort reports the port the system picked.
        url = "http://" + address.getHostAddress() + ":" + serverSocket.getLocalPort() + secretPath;

        // The thread is a daemon, so it does not keep the JVM alive if it is still waiting when
        // everything else ends.
        Thread t = new Thread(new BackgroundTask(this, 5), "PhonePage");
        t.setDaemon(true);
        t.start();
    }

    /**
     * A site-local IPv4 address on a Wi-Fi or Ethernet network (never a VPN),
     * looking at the active network first, or null if there is none.
     */
    public static Inet4Address findLocalAddress(Context context) {
        // Every failure path returns null, so callers must handle a missing address.
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            if (connectivity == null) return null;
            // The active network goes into the list first, then the rest in system order, with the
            // active one skipped the second time so it is never checked twice.
            Network active = connectivity.getActiveNetwork();
            ArrayList<Network> networks = new ArrayList<>();
            if (active != null) networks.add(active);
            for (Network network : connectivity.getAllNetworks()) {
                if (!network.equals(active)) networks.add(network);
            }
            for (Network network : networks) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                // A network is skipped if it has a VPN transport, even when it also reports Wi-Fi.
                // It must otherwise have a Wi-Fi or Ethernet transport.
                if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    continue;
                }
                LinkProperties link = connectivity.getLinkProperties(network);
                if (link == null) continue;
                for (LinkAddress linkAddress : link.getLinkAddresses()) {
                    InetAddress address = linkAddress.getAddress();
                    // isSiteLocalAddress accepts only the private ranges 10/8, 172.16/12 and
                    // 192.168/16, so a public IPv4 address is passed over and the next network is
                    // tried. A loopback address, which Android doesn't report for a Wi-Fi or
                    // Ethernet network, is taken too: only this machine can reach it.
                    if (address instanceof Inet4Address && (address.isSiteLocalAddress() || address.isLoopbackAddress())) {
                        return (Inet4Address) address;
                    }
                }
            }
            return null;
        } catch (RuntimeException e) {
            Log.w(TAG, "No address: " + e);
            return null;
        }
    }

    /**
     * stopped is set before the socket closes, so a request already inside handleRequest answers
     * 409 instead of applying its post. Closing the socket makes a thread blocked in accept on it
     * get a SocketException.
     */
    public final void stop() {
        stopped = true;
        try { serverSocket.close(); } catch (IOException ignored) { }
    }

    /**
     * volatile because stop() and handleRequest can run on different threads.
     */
    public volatile boolean stopped;

    @Override public final String toString() {
        return "PhonePage(port " + serverSocket.getLocalPort() + ")";
    }

    // ---- serving ----

    public final TitleDataHelper customizer;

    /** @return true if a POST was accepted and applied. */
    public final boolean handleRequest(InputStream in, OutputStream out, long deadlineNanos) throws IOException {
        // Read the HTTP header block, up to 8 KB and within the deadline.
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        // m counts how much of CRLF CRLF has been matched. For the bytes CR LF CR LF it goes 1, 2,
        // 3, 4 and the loop ends. A stray CR restarts the match at 1 and any other byte resets it
        // to 0. End of stream before m reaches 4 leaves head null.
        int m = 0; int c;
        while (m < 4 && (c = in.read()) >= 0) {
            // The checks run before each byte is stored, so at most 8192 header bytes are kept.
            // The deadline is only compared when a byte arrives.
            if (hdr.size() >= 8192 || System.nanoTime() > deadlineNanos) return false;
            hdr.write(c);
            if ((c == '\r' && (m == 0 || m == 2)) || (c == '\n' && (m == 1 || m == 3))) m++;
            else m = (c == '\r') ? 1 : 0;
        }
        // ISO-8859-1 maps each byte to exactly one char, so any byte value in the header decodes
        // without error.
        String head = m == 4 ? hdr.toString(java.nio.charset.StandardCharsets.ISO_8859_1.name()) : null;
        if (head == null) return false;

        int eol = head.indexOf("\r\n");
        // The request line "POST /abc?x=1 HTTP/1.1" splits into method "POST" and path "/abc?x=1".
        // A line with fewer than two tokens gives empty strings, which fall through to 404.
        String[] req = head.substring(0, Math.max(0, eol)).split(" ");
        String method = req.length > 1 ? req[0] : "";
        String path = req.length > 1 ? req[1] : "";
        int q = path.indexOf('?');
        // The query string is dropped, so "/secret?x" still matches the secret path.
        if (q >= 0) path = path.substring(0, q);
        boolean wallpaperRequest = customizer != null && path.equals(secretPath + "/wallpaper");
        // The wallpaper route always takes a JPEG body, even on a customization page where
        // photoEnabled is false.
        boolean photoRequest = photoEnabled || wallpaperRequest;

        // The wallpaper path only counts when customizer is non-null. Otherwise it gets 404 like
        // any other unknown path.
        if (!path.equals(secretPath) && !wallpaperRequest) {
            sendResponse(out, "404 Not Found", "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            if (!method.equals("POST")) {
                sendResponse(out, "405 Method Not Allowed", "text/plain; charset=utf-8", new byte[0]);
                return false;
            }

            // Header names are matched case-insensitively and only the first Content-Length line
            // is read. A value that does not parse leaves length at -1.
            int length = -1;
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim()
                        .equalsIgnoreCase("Content-Length")) {
                    try { length = Integer.parseInt(line.substring(colon + 1).trim()); }
                    catch (NumberFormatException ignored) { }
                    break;
                }
            }
            // A missing or unparseable length (-1) is answered like an oversized one. The cap is
            // 8,388,608 bytes for photos and 4096 for forms.
            if (length < 0 || length > (photoRequest ? PHOTO_MAX_BYTES : FORM_MAX_BYTES)) {
                sendResponse(out, "413 Payload Too Large", "text/plain; charset=utf-8", new byte[0]);
                return false;
            }
            // Reads until the whole declared length has arrived. An early end of stream or a
            // passed deadline throws instead of sending a response.
            byte[] body = new byte[length];
            for (int got = 0; got < length; ) {
                int n = in.read(body, got, length - got);
                if (n < 0 || System.nanoTime() > deadlineNanos) throw new IOException("cut short");
                got += n;
            }
            // A photo has to start like a JPEG.
            if (photoRequest
                    && (length < 3 || (body[0] & 0xFF) != 0xFF
                    || (body[1] & 0xFF) != 0xD8 || (body[2] & 0xFF) != 0xFF)) {
                // backToDashboard is false here, so the page tells the user to pick another photo.
                sendResponse(out, "415 Unsupported Media Type", "text/html; charset=utf-8", buildResultPage(
                        Collections.singletonList("That didn't arrive as a picture."), false));
                return false;
            }
            // The customization form must set every section exactly once, to 1 or 0.
            EnumMap<HomeSection, Boolean> settings = null;
            // Only the main path of a customization page carries this form. The wallpaper route
            // takes the JPEG path above instead.
            if (customizer != null && !wallpaperRequest) {
                String form = new String(body, StandardCharsets.US_ASCII);
                settings = new EnumMap<>(HomeSection.class);
                // The -1 limit keeps empty pieces, so a trailing "&" or an empty body produces an
                // empty pair and fails. Values are compared raw, without URL decoding.
                for (String pair : form.split("&", -1)) {
                    String[] part = pair.split("=", -1);
                    if (part.length != 2 || (!"1".equals(part[1]) && !"0".equals(part[1]))) {
                        settings = null;
                        break;
                    }
                    HomeSection section = null;
                    for (HomeSection candidate : HomeSection.values()) {
                        if (candidate.key.equals(part[0])) {
                            section = candidate;
                            break;
                        }
                    }
                    // put returns the earlier value when a key repeats, so "k=1&k=0" is rejected
                    // as a duplicate.
                    if (section == null || settings.put(section, "1".equals(part[1])) != null) {
                        settings = null;
                        break;
                    }
                }
                // Requiring the size to equal HomeSection.values().length rejects a form that
                // leaves out any section.
                if (settings == null || settings.size() != HomeSection.values().length) {
                    settings = null;
                }
            }
            // Malformed posts are refused before handled is touched, so a bad submission does not
            // use up the page's single post.
            if (customizer != null && !wallpaperRequest && settings == null) {
                sendResponse(out, "400 Bad Request", "text/plain; charset=utf-8",
                        "Invalid settings. Go back and use the dashboard form."
                        .getBytes(StandardCharsets.UTF_8));
                return false;
            }

            // Only the first accepted POST is applied; later ones get 409.
            if (stopped || !handled.compareAndSet(false, true)) {
                // Passing null messages renders the expired-code text. A post that loses the
                // compareAndSet race to another thread lands here as well.
                sendResponse(out, "409 Conflict", "text/html; charset=utf-8", buildResultPage(null, true));
                return false;
            }
            // The accepted body goes to decodeBytes after reset(). A null result is reported as
            // 409, but true is still returned because handled is already set.
            if (photoRequest) {
                backend.reset();
                List<String> photos = backend.decodeBytes(body);
                sendResponse(out, photos == null ? "409 Conflict" : "200 OK",
                        "text/html; charset=utf-8", buildResultPage(photos, true));
                return true;
            }
            // settings here is the validated map with an entry for every section.
            if (customizer != null) {
                List<String> updates = backend.decodeMap(settings);
                sendResponse(out, updates == null ? "409 Conflict" : "200 OK",
                        "text/html; charset=utf-8", buildResultPage(updates, true));
                return true;
            }
            // Without the -1 limit, trailing empty pairs are dropped. Pairs with no '=' or an
            // empty name are skipped, and only the first "tmdb" pair is read.
            String form = new String(body, StandardCharsets.US_ASCII);
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            String tmdbKey = "";
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals <= 0) continue;
                String name = pair.substring(0, equals);
                if (name.equals("tmdb")) {
                    try {
                        // URLDecoder turns '+' and %XX escapes back into characters. A malformed
                        // escape throws IllegalArgumentException, which leaves the key empty.
                        tmdbKey = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                    } catch (IllegalArgumentException | UnsupportedEncodingException ignored) { }
                    break;
                }
            }
            // "tmdb=+abc+" decodes to " abc ", trims to "abc" and is stored. A blank result stores
            // nothing.
            String value = tmdbKey.trim();
            if (!value.isEmpty()) values.put("tmdb", value);
            // reset() runs even when nothing was filled in, before parseList is either called or
            // skipped.
            backend.reset();
            List<String> result = values.isEmpty()
                    ? Collections.singletonList("Nothing was filled in, so nothing changed.")
                            : backend.parseList(values);
            sendResponse(out, "200 OK", "text/html; charset=utf-8", buildResultPage(result, true));
            return true;
        }

        // HEAD sends an empty body, so Content-Length is 0. For GET, the wallpaper route wins,
        // then the customization form, then the photo page, and the TMDB form is the fallback.
        byte[] page = method.equals("HEAD") ? new byte[0]
                : wallpaperRequest ? buildUploadPage()
                : customizer != null
                ? buildCustomizationPage()
                : photoEnabled ? buildUploadPage()
                : ("<!doctype html><html lang=en><meta charset=utf-8><meta name=viewport"
                + " content=\"width=device-width,initial-scale=1\"><title>Sweep TV</title>"
                + STYLE + "<h1>Sweep TV</h1>"
                + "<form method=post action=\"" + secretPath + "\">"
                + "<label for=tmdb>TMDB key</label>"
                + "<p class=s>Optional. Adds catalog recommendations and artwork. Get a key at"
                + " <a href=\"https://www.themoviedb.org/settings/api\" target=_blank"
                + " rel=noreferrer>themoviedb.org \u2192 Settings \u2192 API</a>: the API Key or the"
                + " API Read Access Token.</p>"
                + "<input id=tmdb name=tmdb autocomplete=off autocapitalize=off autocorrect=off"
                + " spellcheck=false class=code><button>Send to the TV</button></form>"
                + "<p class=s>It all stays on your TV. This page works once, for 5 minutes.</p></html>")
                .getBytes(StandardCharsets.UTF_8);
        sendResponse(out, "200 OK", "text/html; charset=utf-8", page);
        // A GET never applies anything, so it always reports false.
        return false;
    }

    /**
     * Content-Length always comes from body.length, so the header matches the bytes written.
     */
    public static void sendResponse(OutputStream out, String status, String type, byte[] body) throws IOException {
        String header = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                // Keeps the secret path out of Referer headers.
                + "Referrer-Policy: no-referrer\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "X-Frame-Options: DENY\r\n"
                // One request, one answer. No keep-alive.
                + "Connection: close\r\n\r\n";
        // The status and header text are ASCII, so ISO-8859-1 writes one byte per char.
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---- pages ----

    private static final String STYLE =
            "<style>"
            + "body{margin:0 auto;max-width:34em;padding:24px;font:17px/1.5 system-ui,-apple-system,sans-serif;background:#1c1c1e;color:#f5f5f7}"
            + "h1{font-size:24px}a{color:#9fd3ff}"
            + "label{display:block;margin-top:20px;font-weight:600}"
            + "input{box-sizing:border-box;width:100%;font:16px system-ui,sans-serif;padding:12px;border-radius:10px;border:0}"
            + "input.code{font-family:monospace}"
            + "p.s{color:#98989d;font-size:15px;margin:2px 0 8px}"
            + "button{display:block;box-sizing:border-box;width:100%;margin:24px 0 14px;padding:14px;border:0;border-radius:12px;background:#f5f5f7;color:#1c1c1e;font:600 17px system-ui,sans-serif}"
            + ".no{color:#ffc266;font-size:20px}"
            + "button:disabled{opacity:.4}"
            + "</style>";

    /**
     * Replaces the five HTML-special characters so device names and backend messages can be placed
     * in text and attribute values. A null value throws at length().
     */
    public static String escapeHtml(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The photo upload page. The phone crops the chosen picture to the TV's
     * size in a canvas and posts it as a JPEG, so only the cropped pixels
     * leave the phone.
     */
    public final byte[] buildUploadPage() {
        // Opens with the shared STYLE block and heading used by the result page.
        StringBuilder h = new StringBuilder(2048);
        h.append("<!doctype html><html lang=en><meta charset=utf-8><meta name=viewport"
                + " content=\"width=device-width,initial-scale=1\"><title>Sweep TV</title>")
                .append(STYLE).append("<h1>Sweep TV</h1>");
        // Only the wallpaper route of a customization page shows the link back to its form.
        if (customizer != null) {
            h.append("<p><a href=\"").append(secretPath)
                    .append("\">Back to Customize Home</a></p>");
        }
        h.append("<p>Choose a photo. It's cropped to fit ")
                .append(escapeHtml(deviceName)).append(" here on your phone, then sent"
                + " to the TV.</p><input type=file id=f accept=\"image/*\">"
                + "<img id=p alt=\"\" style=\"display:none;width:100%;margin-top:16px;border-radius:10px\">"
                + "<button id=b disabled>Send to the TV</button>"
                + "<p class=s id=m>Only the cropped picture goes to your TV, without its location or other"
                + " details. This page works once, for 5 minutes.</p>"
                + "<script>const f=document.getElementById('f'),p=document.getElementById('p'),"
                + "b=document.getElementById('b'),m=document.getElementById('m');let blob=null;"
                + "f.onchange=()=>{const file=f.files[0];if(!file)return;"
                + "m.textContent='Preparing\u2026';b.disabled=true;");
        // The script scales by s = max(W/width, H/height), so the picture covers the whole screen.
        // A 4000x3000 photo gives s = 0.48, which is 1920x1440, drawn at y = -180 so 180 pixels
        // are cut from the top and bottom. The canvas is then exported as a JPEG at quality 0.88.
        h.append("const i=new Image();i.onload=()=>{const W=").append(screenWidth)
                .append(",H=").append(screenHeight).append(",s=Math.max(W/i.width,H/i.height),"
                + "c=document.createElement('canvas');c.width=W;c.height=H;"
                + "const w=i.width*s,h=i.height*s;"
                + "c.getContext('2d').drawImage(i,(W-w)/2,(H-h)/2,w,h);"
                + "c.toBlob(x=>{blob=x;p.src=URL.createObjectURL(x);p.style.display='block';"
                + "b.disabled=false;m.textContent='This is how it fits the TV.'},'image/jpeg',0.88)};"
                + "i.onerror=()=>{m.textContent='Your phone couldn\\'t open that picture. Try another one.'};"
                + "i.src=URL.createObjectURL(file)};");
        // The upload posts to location.pathname, so it reaches the same route that served the
        // page, whether the main path or the wallpaper path. The HTML reply then replaces the
        // whole document.
        h.append("b.onclick=async()=>{if(!blob)return;b.disabled=true;m.textContent='Sending\u2026';"
                + "try{const r=await fetch(location.pathname,{method:'POST',"
                + "headers:{'Content-Type':'image/jpeg'},body:blob});"
                + "document.open();document.write(await r.text());document.close()}"
                + "catch(e){m.textContent='Couldn\\'t reach the TV. Is your phone on the same Wi-Fi?';"
                + "b.disabled=false}};</script></html>");
        return h.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The home customization form. */
    private byte[] buildCustomizationPage() {
        // Uses its own inline style rather than STYLE.
        StringBuilder h = new StringBuilder(2048);
        h.append(
                "<!doctype html>\n"
                + "<html lang=\"en\"><head><meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>Customize Home \u00b7 Sweep TV</title>\n"
                + "<style>\n"
                + ":root{color-scheme:dark;font:16px/1.5 system-ui,sans-serif;background:#19191e;color:#f4f1ed}\n"
                + "*{box-sizing:border-box}\n"
                + "body{margin:0;padding:28px 18px}\n"
                + "main{max-width:590px;margin:auto}\n"
                + "h1{font-size:clamp(2rem,7vw,3rem);line-height:1.1;margin:8px 0 12px}\n"
                + "p{margin:0 0 20px;color:#c9c4cb}\n"
                + ".brand{color:#f5bf90;font-weight:700;margin:0}\n"
                + "a{color:#f5bf90}\n"
                + "fieldset{margin:0 0 16px;padding:6px 15px 12px;border:1px solid #514852;border-radius:18px;background:#27242b}\n"
                + "legend{font-weight:700;padding:0 8px;color:#f5bf90}\n"
                + "label{display:flex;align-items:center;justify-content:space-between;gap:12px;padding:10px 0}\n"
                + "label+label{border-top:1px solid #49424c}\n"
                + "select,button{font:inherit;border-radius:10px;min-height:44px}\n"
                + "select{background:#343039;color:#fff;border:1px solid #746979;padding:6px 10px}\n"
                + "button{width:100%;border:0;background:#f5bf90;color:#281b15;font-weight:750;padding:12px}\n"
                + ":focus-visible{outline:2px solid #f5bf90;outline-offset:3px}\n"
                + "</style></head><body><main>\n"
                + "<p class=\"brand\">Sweep TV</p>\n"
                + "<h1>Customize Home</h1>\n"
                + "<p>Choose what appears on your TV, then save. This page closes its connection after one save or five minutes.</p>\n");
        // The wallpaper link and the form action both build on secretPath, so they stay inside the
        // two served routes.
        h.append("<p><a href=\"").append(secretPath)
                .append("/wallpaper\">Choose a wallpaper</a></p>")
                .append("<form method=\"post\" action=\"").append(secretPath).append("\">");
        // POST validation requires a value for every HomeSection. A save can only succeed if these
        // groups and what appendToggles emits cover every section with 1 or 0 values.
        customizer.appendToggles(h, "Appearance",
                HomeSection.TIME_BACKGROUND, HomeSection.GREETING);
        customizer.appendToggles(h, "Widgets", HomeSection.RAM, HomeSection.STORAGE,
                HomeSection.UPTIME, HomeSection.INSIGHTS);
        customizer.appendToggles(h, "Market prices", HomeSection.BITCOIN, HomeSection.NVIDIA,
                HomeSection.GOLD);
        customizer.appendToggles(h, "Home sections", HomeSection.DISCOVERY,
                HomeSection.FORMULA_ONE, HomeSection.RECOMMENDED, HomeSection.RELEASES);
        h.append("<button type=\"submit\">Save to TV</button></form>"
                + "</main></body></html>");
        return h.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Shared by every POST outcome: the expired notice, the bad-photo page and the success pages.
     */
    public static byte[] buildResultPage(List<String> messages, boolean backToDashboard) {
        StringBuilder h = new StringBuilder(2048);
        h.append("<!doctype html><html lang=en><meta charset=utf-8><meta name=viewport"
                + " content=\"width=device-width,initial-scale=1\"><title>Sweep TV</title>")
                .append(STYLE).append("<h1>Sweep TV</h1>");
        // null is the expired or already-used signal.
        if (messages == null) {
            h.append("<p class=no>This code has expired. Open the phone setup page again on your TV.</p>");
        } else {
            // Each message is escaped, since backend results are placed into HTML.
            for (String message : messages) h.append("<p>").append(escapeHtml(message)).append("</p>");
            h.append(backToDashboard ? "<p class=s>You can close this page.</p>"
                    : "<p class=s>Go back, choose another photo and send it again.</p>");
        }
        return h.append("</html>").toString().getBytes(StandardCharsets.UTF_8);
    }
}
