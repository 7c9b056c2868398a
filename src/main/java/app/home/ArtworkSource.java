/*
 * Holds three untyped fields whose meaning depends on the constructor and on which interface
 * method is then called. Built from a section list, it computes a length-prefixed signature for
 * each section, maps each section id to its signature in insertion order, and stores a combined
 * signature of the whole list in first. Built with explicit values, first holds either a key
 * string for fetch or the HomeActivity, and second and third hold source apps and helper data.
 * setEnabled, decodeBytes and decodeMap all cast first to the activity and hand work to it, so
 * each instance must be used only with methods that match how it was built.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared by several call sites; what the three fields hold depends on the constructor used. */
public final class ArtworkSource implements DataParser, JsonSource {
    /**
     * Holds the combined signature string, the key string read by fetch, or the HomeActivity.
     * Every method casts it without checking, so a mismatched use throws ClassCastException.
     */
    public final Object first;
    /**
     * Holds the original section list or the QrCodeDialog holder array that setEnabled, decodeBytes and
     * decodeMap read.
     */
    public final Object second;
    /**
     * Holds a LinkedHashMap from section id to signature, or the TitleDataHelper that decodeMap
     * reads.
     */
    public final Object third;

    public ArtworkSource(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Signatures are computed here, so any file metadata read inside buildSignature is fixed at
     * construction and later file changes are not reflected in first or third. An empty list gives
     * an empty first string and an empty map.
     */
    public ArtworkSource(ArrayList sections) {
        this.third = new LinkedHashMap();
        this.second = sections;
        StringBuilder sb = new StringBuilder();
        Iterator it = sections.iterator();
        while (it.hasNext()) {
            Section section = (Section) it.next();
            String signature = buildSignature(section);
            ((LinkedHashMap) this.third).put(section.id, signature);
            sb.append(section.id);
            sb.append(signature);
        }
        // Each section contributes its id followed by its signature. Comparing two first strings
        // therefore detects a change anywhere in the list.
        this.first = sb.toString();
    }

    /**
     * Serialises a section and every card in it into a flat string meant for equality checks. Each
     * field goes through appendLengthPrefixed, so field boundaries stay unambiguous even when
     * values contain colons or digits. A null field is written as "null", so it produces the same
     * output as the literal string "null".
     */
    public static String buildSignature(Section section) {
        StringBuilder part = new StringBuilder();
        appendLengthPrefixed(part, section.id);
        appendLengthPrefixed(part, section.summary);
        appendLengthPrefixed(part, section.title);
        Iterator it = section.items.iterator();
        while (it.hasNext()) {
            CardState card = (CardState) it.next();
            appendLengthPrefixed(part, card.sourceId);
            appendLengthPrefixed(part, card.league);
            appendLengthPrefixed(part, card.awayTeam);
            appendLengthPrefixed(part, card.homeTeam);
            appendLengthPrefixed(part, card.status);
            appendLengthPrefixed(part, card.venue);
            appendLengthPrefixed(part, card.score);
            appendLengthPrefixed(part, card.watched);
            appendLengthPrefixed(part, card.overview);
            appendLengthPrefixed(part, card.network);
            appendLengthPrefixed(part, card.country);
            appendLengthPrefixed(part, card.progress);
            appendLengthPrefixed(part, card.provider);
            appendLengthPrefixed(part, card.cacheFile);
            // Adding the file's modification time and size makes the signature change when a
            // cached file is rewritten under the same path. A file that does not exist reports 0
            // for both.
            if (card.cacheFile != null) {
                appendLengthPrefixed(part, Long.valueOf(card.cacheFile.lastModified()));
                appendLengthPrefixed(part, Long.valueOf(card.cacheFile.length()));
            }
            appendLengthPrefixed(part, card.thumbFile);
            if (card.thumbFile != null) {
                appendLengthPrefixed(part, Long.valueOf(card.thumbFile.lastModified()));
                appendLengthPrefixed(part, Long.valueOf(card.thumbFile.length()));
            }
            // Only the recognised payload types add fields. Any other payload type adds nothing,
            // so changes inside it do not alter the signature.
            if ((card.payload instanceof RatingInfo)) {
                appendLengthPrefixed(part, ((RatingInfo) card.payload).sourceUrl);
            }
            if ((card.payload instanceof ArtworkInfo)) {
                ArtworkInfo container = (ArtworkInfo) card.payload;
                appendLengthPrefixed(part, container.id);
                appendLengthPrefixed(part, container.title);
                appendLengthPrefixed(part, container.subtitle);
                appendLengthPrefixed(part, container.primary);
                appendLengthPrefixed(part, container.link);
                appendLengthPrefixed(part, container.status);
                appendLengthPrefixed(part, container.time);
                appendLengthPrefixed(part, container.accentColor);
                Iterator it2 = container.stories.iterator();
                while (it2.hasNext()) {
                    RecordInfo record = (RecordInfo) it2.next();
                    appendLengthPrefixed(part, record.title);
                    appendLengthPrefixed(part, record.url);
                    appendLengthPrefixed(part, record.source);
                    appendLengthPrefixed(part, record.topic);
                }
            }
            if ((card.payload instanceof DockHolder)) {
                DockHolder dock = (DockHolder) card.payload;
                appendLengthPrefixed(part, dock.kind);
                appendLengthPrefixed(part, dock.label);
                appendLengthPrefixed(part, dock.heading);
                appendLengthPrefixed(part, dock.imageUrl);
                appendLengthPrefixed(part, dock.note);
                appendLengthPrefixed(part, dock.champion);
                appendLengthPrefixed(part, dock.countdown);
                Iterator it3 = dock.items.iterator();
                while (it3.hasNext()) {
                    appendLengthPrefixed(part, (String) it3.next());
                }
                Iterator it4 = dock.leaders.iterator();
                while (it4.hasNext()) {
                    CardData cardData = (CardData) it4.next();
                    appendLengthPrefixed(part, cardData.key);
                    appendLengthPrefixed(part, cardData.label);
                    appendLengthPrefixed(part, cardData.points);
                    appendLengthPrefixed(part, cardData.photoKey);
                    appendLengthPrefixed(part, cardData.logoKey);
                    appendLengthPrefixed(part, cardData.color);
                }
            }
        }
        return part.toString();
    }

    /**
     * Writes the text length, a colon, then the text. For example, "Home" becomes "4:Home" and
     * null becomes "4:null". Because String.valueOf is used, any object is rendered through its
     * toString.
     */
    public static void appendLengthPrefixed(StringBuilder sb, Object value) {
        String text = String.valueOf(value);
        sb.append(text.length());
        sb.append(':');
        sb.append(text);
    }

    @Override
    public List parseList(LinkedHashMap key) {
        return null;
    }

    @Override
    public JSONObject fetch(String url) throws IOException, JSONException {
        byte[] chunk = new byte[8192];
        int read;
        String key = (String) this.first;
        // Long keys are sent as a bearer token, short ones as a query parameter.
        boolean isJwt = key.length() > 40;
        // If the path already has a query string, the key is joined with "&". For example,
        // "/movie/1?language=en" becomes "/movie/1?language=en&api_key=...".
        String joiner = url.contains("?") ? "&" : "?";
        String query = isJwt ? "" : joiner + "api_key=" + URLEncoder.encode(key, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.themoviedb.org/3" + url + query).openConnection();
        // Timeouts are in milliseconds: 5 seconds to connect and 7 seconds per read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Accept", "application/json");
        if (isJwt) {
            connection.setRequestProperty("Authorization", "Bearer " + key);
        }
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Artwork metadata unavailable");
            }
            InputStream input = connection.getInputStream();
            JSONObject json;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    while (true) {
                        read = input.read(chunk);
                        // read returns -1 at end of stream, and a return of 0 is also treated as
                        // the end here.
                        if (read <= 0) {
                            break;
                        } else if (output.size() + read > 2097152) {
                            throw new IOException("Artwork metadata too large");
                        } else {
                            output.write(chunk, 0, read);
                        }
                    }
                    json = new JSONObject(output.toString("UTF-8"));
                } catch (Throwable error) {
                    try {
                        output.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                output.close();
            } catch (Throwable error) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            input.close();
            return json;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        HomeActivity activity = (HomeActivity) this.first;
        QrCodeDialog[] sourceApps = (QrCodeDialog[]) this.second;
        activity.runOnUiThread(new UiUpdate(this, sourceApps, enabled));
    }

    @Override
    public List decodeBytes(byte[] bytes) {
        HomeActivity activity = (HomeActivity) this.first;
        File filesDir = activity.getExternalFilesDir(null);
        File picture = HomeActivity.decodeScaledToFile(new StreamSupplier2(bytes, 0), filesDir, 1920, 1080);
        if (picture == null) {
            return Collections.singletonList("Couldn't use that picture.");
        }
        QrCodeDialog[] sourceApps = (QrCodeDialog[]) this.second;
        HomeCallTask newRefreshTask = new HomeCallTask(this, sourceApps, picture, filesDir, 0);
        FutureTask futureTask = new FutureTask(newRefreshTask);
        try {
            return HomeActivity.fetchOnUiThread(activity, futureTask);
        } finally {
            picture.delete();
        }
    }

    @Override
    public List decodeMap(EnumMap params) {
        QrCodeDialog[] sourceApps = (QrCodeDialog[]) this.second;
        TitleDataHelper info = (TitleDataHelper) this.third;
        HomeCallTask newRefreshTask = new HomeCallTask(this, sourceApps, info, params, 1);
        FutureTask futureTask = new FutureTask(newRefreshTask);
        return HomeActivity.fetchOnUiThread((HomeActivity) this.first, futureTask);
    }

    @Override
    public void reset() {
    }
}
