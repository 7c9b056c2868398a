/*
 * What one card says about itself for the regional cover pack: provider slug, provider title id
 * (may be empty), kind, year and season (0 when unknown). findMatch picks the pack entry for it:
 * by title id when the card has one, otherwise the single entry of the same normalized title whose
 * kind, year and season do not contradict the card; none or several give null.
 */
package app.home;

import java.util.Collections;

import org.json.JSONObject;

public final class RegionalTitle {
    public final String providerKey;
    public final String title;
    public final String kind;
    public final String year;
    public final int season;

    public RegionalTitle(String providerKey, String title, String kind, String year, int season) {
        this.providerKey = providerKey;
        this.title = title;
        this.kind = kind;
        this.year = year;
        this.season = season;
    }

    public JSONObject findMatch(RegionalIndex index, String cardTitle) {
        if (!title.isEmpty()) {
            JSONObject entry = index.byProviderId.get(providerKey + '\n' + title);
            if (entry != null) return fits(entry) ? entry : null;
        }
        JSONObject found = null;
        for (JSONObject entry : index.byTitle.getOrDefault(
                providerKey + '\n' + ArtworkHelper.normalizeTitle(cardTitle), Collections.emptyList())) {
            if (!fits(entry)) continue;
            if (found != null) return null;
            found = entry;
        }
        return found;
    }

    // A field counts against the entry only when both sides carry a value and they differ.
    public boolean fits(JSONObject entry) {
        String entryKind = entry.optString("kind");
        String entryYear = entry.optString("year");
        int entrySeason = entry.optInt("season");
        return (kind.isEmpty() || entryKind.isEmpty() || kind.equals(entryKind))
                && (year.isEmpty() || entryYear.isEmpty() || year.equals(entryYear))
                && (season == 0 || entrySeason == 0 || season == entrySeason);
    }
}
