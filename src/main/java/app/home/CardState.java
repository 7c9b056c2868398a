/*
 * Mutable record of one content card's metadata, local files and cache paths, with defaults so
 * most string fields start empty rather than null. Fields marked transient are skipped by Java
 * serialization. pickKey and cacheKey build string keys from pickId, league, and either label or
 * sourceId.
 */
package app.home;

import java.io.File;
import java.util.Collections;
import java.util.Set;

public final class CardState {
    public int sourceId;
    public String league;
    public String title = "";
    public String subtitle = "";
    public String releaseDate = "";
    public Set<String> genres = Collections.emptySet();
    public String cast = "";
    public String overview;
    public File dataFile;
    public File posterFile;
    public File backdropFile;
    public File logoFile;
    public File stillFile;
    public File thumbFile;
    public String pickId;
    public String label = "";
    public boolean favorite;
    public boolean watched;
    public String certificate = "";
    public String status = "";
    public String network = "";
    public String country = "";
    public String airDate = "";
    public String venue;
    public String homeTeam;
    public String awayTeam;
    public float score = -1f;
    public int count;
    public float progress;
    public boolean ready;
    public boolean hidden;
    public Object payload;
    public long updatedAt;
    public String extra = "";
    public String provider = "TMDB";
    public transient String cachedUrl;
    public File cacheFile;
    public transient String cachedPath;
    public transient String localUrl;
    public transient File tempFile;
    public transient String localPath;

    public final String pickKey() {
        return "pick:" + this.pickId + ":" + this.cacheKey();
    }

    public final String cacheKey() {
        String key = this.label;
        // An empty label falls back to the numeric sourceId, so league 'L', label '' and sourceId
        // 7 give 'L:7'. A null league prints as 'null'.
        String id = key.isEmpty() ? String.valueOf(this.sourceId) : key;
        return this.league + ":" + id;
    }
}
