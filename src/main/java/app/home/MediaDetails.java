/*
 * Turns one detail JSON object into display values in the constructor, which fills every final
 * field; joinNames supplies the genre and cast strings. Season episode counts are filled only for
 * tv results.
 */
package app.home;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details read from a TMDB detail response. Each field falls back to an empty value when
 * the response leaves it out.
 */
public final class MediaDetails {
    public final String mediaType;
    public final String year;      // "" when the release date is missing or unreadable
    public final String overview;  // "" rather than null, so the view never has to check
    public final float rating;     // 0 when TMDB has no votes
    public final String genres;    // " / " between them
    public final String cast;      // up to four names, in list order
    public final HashMap<Integer, Integer> seasonEpisodeCounts = new HashMap<>();

    public MediaDetails(String mediaType, JSONObject detail) {
        this.mediaType = mediaType;
        // Movies call the date release_date, series first_air_date; only four leading
        // digits count as a year.
        String when = detail.optString("tv".equals(mediaType) ? "first_air_date" : "release_date");
        // For example, "2019-04-12" gives "2019", while "TBA" or an empty date gives "".
        this.year = when.length() >= 4 && when.substring(0, 4).matches("[0-9]{4}")
                ? when.substring(0, 4) : "";
        // isNull is true both for a missing key and for an explicit JSON null, so either one gives
        // "".
        this.overview = detail.isNull("overview") ? "" : detail.optString("overview");
        // The average only counts when there is at least one vote.
        this.rating = detail.optInt("vote_count") > 0
                ? (float) detail.optDouble("vote_average", 0) : 0;
        // Only the first two distinct genre names are kept.
        this.genres = joinNames(detail.optJSONArray("genres"), 2, " / ");
        JSONObject credits = detail.optJSONObject("credits");
        // A missing credits object or a missing cast list both leave a null array, which joinNames
        // turns into "".
        JSONArray cast = credits == null ? null : credits.optJSONArray("cast");
        this.cast = joinNames(cast, 4, ", ");
        JSONArray seasons = detail.optJSONArray("seasons");
        if ("tv".equals(mediaType) && seasons != null) for (
                int season = 0; season < seasons.length(); season++) {
            JSONObject entry = seasons.optJSONObject(season);
            // Only seasons with a number of 0 or more and at least one episode are kept.
            if (entry != null && entry.optInt("season_number", -1) >= 0
                    && entry.optInt("episode_count") > 0) seasonEpisodeCounts.put(
                    entry.optInt("season_number"), entry.optInt("episode_count"));
        }
    }

    /** Joins up to limit distinct, non-empty names from a list of objects. */
    public static String joinNames(JSONArray entries, int limit, String separator) {
        // A LinkedHashSet drops duplicate names while keeping list order.
        Set<String> ordered = new LinkedHashSet<>();
        // The loop stops once limit distinct names are held. For example, names "A", "A", " ",
        // "B", "C" with limit 2 and " / " give "A / B".
        for (int i = 0; entries != null && i < entries.length() && ordered.size() < limit; i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && !entry.isNull("name")) {
                String name = entry.optString("name").trim();
                if (!name.isEmpty()) ordered.add(name);
            }
        }
        // Returns "" for a null or empty list.
        return String.join(separator, ordered);
    }
}
