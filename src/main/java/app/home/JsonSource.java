/*
 * Source of JSON documents addressed by an API path such as "/tv/1399"; ArtworkSource answers
 * them from TMDB with its key.
 */
package app.home;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSource {
    JSONObject fetch(String path) throws IOException, JSONException;
}
