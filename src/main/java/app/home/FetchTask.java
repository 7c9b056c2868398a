/*
 * Performs one of two fetches, chosen by the constructor used. A set of language codes yields one
 * merged catalog result, and a File yields an image download. The target field holds either
 * object, mode records which one, and call casts it back to match.
 */
package app.home;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FetchTask implements Callable<Object> {
    public final int mode;
    public final Serializable target;
    public final String apiKey;
    public final String queryPath;

    public FetchTask(String apiKey, String queryPath, File target) {
        this.mode = 1;
        this.target = target;
        this.apiKey = apiKey;
        this.queryPath = queryPath;
    }

    public FetchTask(String apiKey, String queryPath, LinkedHashSet target) {
        this.mode = 0;
        this.target = target;
        this.apiKey = apiKey;
        this.queryPath = queryPath;
    }

    @Override public Object call() throws IOException, InterruptedException, JSONException {
        switch (mode) {
            case 0: {
                Set<String> languages = (Set) target;
                List<JSONArray> perLanguage = new ArrayList<>();
                int longest = 0;
                // Makes one request per language in set order, appending that language's filter to
                // queryPath.
                for (String language : languages) {
                    JSONArray results = ProgressTracker.tmdbGetWithRetry(
                            apiKey, queryPath + "&with_original_language=" + language)
                            .getJSONArray("results");
                    perLanguage.add(results);
                    longest = Math.max(longest, results.length());
                }
                JSONArray combined = new JSONArray();
                Set<Integer> seen = new HashSet<>();
                // Interleaves by rank: the first item of each list, then the second, and so on,
                // e.g. lists [A, B] and [C] give A, C, B. Items whose language matches none in the
                // set, or whose id was already added, are dropped.
                for (int rank = 0; rank < longest; rank++) {
                    for (JSONArray results : perLanguage) {
                        if (rank >= results.length()) continue;
                        JSONObject item = results.getJSONObject(rank);
                        if (LanguageFilter.matchesAny(languages,
                                item.optString("original_language"))
                                && seen.add(item.optInt("id"))) {
                            combined.put(item);
                        }
                    }
                }
                return new JSONObject().put("results", combined);
            }
            default:
                File destination = (File) target;
                String url = apiKey + queryPath;
                // Downloads without a base prefix are capped at 12 MiB.
                boolean viaGateway = apiKey.isEmpty();
                ProgressTracker.downloadImage(url, destination,
                        viaGateway, viaGateway ? 12L << 20 : Long.MAX_VALUE);
                // Returns null; the result is the file written at destination.
                return null;
        }
    }
}
