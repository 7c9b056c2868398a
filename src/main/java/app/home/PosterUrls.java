/*
 * Helpers for poster images: one checks that a cached image file is portrait and wide enough, and
 * one rewrites a top-chart card's poster URL to a fixed-width variant.
 */
package app.home;

import android.util.LruCache;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PosterUrls {
    public static final Pattern posterPattern = Pattern.compile(
            "https://image[.]tmdb[.]org/t/p/(?:w[0-9]+|original)/([A-Za-z0-9_-]+[.]jpg)");
    // Shared memory cache, up to 128 entries.
    public static final LruCache<Object, Object> cache = new LruCache<>(128);

    public static boolean isUsableFile(File file, int width) {
        // The width test is strict, so a file whose first readImageSize value equals width is
        // rejected.
        return ArtworkCache.isPortrait(file)
                && ArtworkCache.readImageSize(file)[0] > width;
    }

    // The w780 TMDB poster URL for a top-chart card's cached URL, or null.
    public static String posterUrl(CardState stream) {
        if (!ImdbChart.isTopChartId(stream.pickId)
                || stream.cachedUrl == null) {
            return null;
        }
        // matches() requires the whole URL to fit, including a size segment such as w342 or
        // original and a .jpg name; ".../w342/abc.jpg" becomes ".../w780/abc.jpg".
        Matcher matcher = posterPattern.matcher(
                stream.cachedUrl);
        return matcher.matches()
                ? "https://image.tmdb.org/t/p/w780/"
                + matcher.group(1)
                : null;
    }
}
