/*
 * Static helpers for card text and continue-watching rules. subtitleFor trims and extends a card's
 * status line, and parseSeasonEpisode reads season and episode numbers from it. The continue
 * checks read the "home" shared preferences.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Card subtitles, season and episode parsing, and continue-watching preferences. */
public abstract class ProgramTitles {
    /**
     * The pattern is anchored at the start and ignores case: "S02E05" and "Season 3 · Episode 12"
     * both match, while a fifth episode digit makes the match fail.
     */
    public static final Pattern SEASON_EPISODE_PATTERN = Pattern.compile(
            "(?i)^(?:season\\s+|s)(\\d{1,4})\\s*(?:[·.:-]\\s*)?"
                    + "(?:episode\\s+|e)(\\d{1,4})(?!\\d)");

    public static String subtitleFor(CardState card) {
        String text = card.status;
        // Drop the venue when the text is just the venue or ends with it.
        String venue = card.venue;
        if (venue != null && !venue.isEmpty()) {
            String suffix = " · " + card.venue;
            // For example, with venue "Lord's", status "Day 2 · Lord's" becomes "Day 2" and status
            // "Lord's" becomes "".
            if (text.equals(card.venue)) text = "";
            else if (text.endsWith(suffix)) text = text.substring(
                    0, text.length() - suffix.length());
        }
        // Cards with a saved resume point say so.
        if (card.watched) text = text.isEmpty()
                ? "Saved resume"
                : text + " · " + "Saved resume";
        return text;
    }

    /** Reads season and episode from the status of a "recent" card; null when there is none. */
    public static IntTriple parseSeasonEpisode(CardState card) {
        if (!"recent".equals(card.pickId)) return null;
        Matcher matcher = SEASON_EPISODE_PATTERN.matcher(card.status);
        if (!matcher.find()) return null;
        int episode = Integer.parseInt(matcher.group(2));
        // Episode 0 counts as no match. The third value is the index just past the match in
        // status.
        return episode == 0 ? null : new IntTriple(
                Integer.parseInt(matcher.group(1)), episode, matcher.end());
    }

    public static boolean isContinueAllowed(Context context, String provider) {
        // A card with no provider is allowed.
        if (provider == null) return true;
        // The listed video app packages are off unless continue_youtube is set. Any other package
        // is allowed unless it is in continue_excluded_apps.
        if (isYouTubePackage(provider)) return getHomePrefs(context).getBoolean("continue_youtube", false);
        return !getHomePrefs(context).getStringSet("continue_excluded_apps",
                Collections.<String>emptySet()).contains(provider);
    }

    public static boolean isYouTubePackage(String provider) {
        return "com.google.android.youtube.tv".equals(provider)
                || "com.google.android.youtube".equals(provider)
                || "com.amazon.firetv.youtube".equals(provider);
    }

    public static SharedPreferences getHomePrefs(Context context) {
        return context.getSharedPreferences("home", Context.MODE_PRIVATE);
    }
}
