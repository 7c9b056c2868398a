/*
 * Lookup tables over the "titles" array of the regional cover pack's index.json. byProviderId
 * maps "provider\nid" to the entry carrying that provider title id; byTitle maps
 * "provider\n<normalized title>" to every entry of that title, in index order.
 */
package app.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegionalIndex {
    public final HashMap<String, JSONObject> byProviderId = new HashMap<>();
    public final HashMap<String, List<JSONObject>> byTitle = new HashMap<>();

    public RegionalIndex(JSONArray titles) {
        for (int i = 0; i < titles.length(); i++) {
            JSONObject entry = titles.optJSONObject(i);
            if (entry == null) continue;
            String provider = entry.optString("provider");
            String id = entry.optString("id");
            // The first entry for an id wins, matching the first-come order of byTitle.
            if (!id.isEmpty()) byProviderId.putIfAbsent(provider + '\n' + id, entry);
            byTitle.computeIfAbsent(provider + '\n' + ArtworkHelper.normalizeTitle(entry.optString("title")),
                    ignored -> new ArrayList<>()).add(entry);
        }
    }

    /**
     * A fixed artwork URL can stand for a title only when the pack holds no entry of that title
     * for the provider, so no other programme of the same name competes with it.
     */
    public boolean isUnambiguous(String provider, String title, String artworkUrl) {
        return artworkUrl != null && !byTitle.containsKey(provider + '\n' + ArtworkHelper.normalizeTitle(title));
    }
}
