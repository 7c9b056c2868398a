/*
 * Picks the landscape and portrait artwork for Home tiles and also handles Home section
 * visibility, a recent-apps list, settings backup and key files. applyArtwork, setItemArtwork and
 * the refresh methods all go through resolveArtwork and readArtworkPair. These keep small JSON
 * metadata files in the artwork directory, named by hashing the tile's package, stripped title,
 * device language and catalog key. A separate "selection" file records the pair finally chosen for
 * each tile, so a later refresh can restore it without a lookup. resolveArtwork queries TMDB only
 * when all of these hold: the catalog engine is "tmdb", a key file exists, the cached result is
 * stale, and no attempt was made within the retry backoff. Shared state lives in the "home" and
 * "recent_apps" SharedPreferences and in files under the external, no-backup and artwork
 * directories.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Artwork, content-match, backup and API-key helpers.
 */
public abstract class ArtworkHelper {
  /**
   * backupSettings copies every entry of these preference files in full, and it copies the text of
   * these key files when they exist.
   */
  public static final String[] SECTION_NAMES = {"home", "remote_keys", "channels"};
  public static final String[] KEY_FILE_NAMES = {"tmdb_key.txt", "cricket_key.txt", "location.txt"};
  static final String TMDB_KEY_FILE_NAME = "tmdb_key.txt";
  private static final String RECENT_PREFS_NAME = "recent_apps";
  private static final String RECENT_APPS_KEY = "apps";
  /**
   * addRecentApp trims the list to this many entries, dropping the oldest from the end.
   */
  private static final int MAX_RECENT_APPS = 100;
  private static final String TITLE_ARTWORK_PREFIX = "title-artwork";
  /**
   * Written as matching_version and attempt_version in every metadata record; resolveArtwork
   * treats cached results carrying any other version as stale, except version 3 results that found
   * a portrait.
   */
  static final int TITLE_ARTWORK_MATCHING_VERSION = 4;
  /**
   * 30 min × 60 s × 1000 = 1,800,000 ms; a failed or partial lookup is not retried until this much
   * time has passed since its "attempt" timestamp.
   */
  private static final long MATCH_RETRY_BACKOFF_MILLIS = 30L * 60L * 1000L;
  private static final long TITLE_ARTWORK_CACHE_DAYS = 7L;
  /**
   * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, computed in long arithmetic; a "checked" time older
   * than this makes a cached match stale.
   */
  private static final long TITLE_ARTWORK_CACHE_MILLIS =
      TITLE_ARTWORK_CACHE_DAYS * 24L * 60L * 60L * 1000L;
  /**
   * specialArtworkId and fixedArtworkUrl compare this and the next three constants by exact
   * equality against a TMDB id, a file hash, a file name and overview text; they are opaque values
   * here.
   */
  private static final int TMDB_GRAND_TOUR_2026_ID = 329471;
  private static final String GRAND_TOUR_BROADCAST_POSTER_SHA256 =
      "7dd29235ebfaaeade117cbd730c812744b791d1a100823a93878f7fd076db6f4";
  private static final String GRAND_TOUR_BROADCAST_COVER_FILE_NAME =
      "asset_2b3010ed2bc7375e3a5ac8dd577a881ec76636295aae2a764daf501255df17d8.img";
  private static final String GRAND_TOUR_LEGACY_BUNDLE_TOKEN = "0HJALB095O1KZ90Z1DO6N7Q37P";
  static final String SONY_LIV_PACKAGE = "com.sonyliv";
  static final String SONY_LIV_ANDROID_TV_PACKAGE = "com.xiaomitv.sonyliv";

  /**
   * A null package name gives false, because equals is called on the constants.
   */
  public static boolean isSonyLiv(String packageName) {
    return SONY_LIV_PACKAGE.equals(packageName)
        || SONY_LIV_ANDROID_TV_PACKAGE.equals(packageName);
  }
  /**
   * Older matching version whose cached results still count as current, but only when they include
   * a portrait.
   */
  static final int TMDB_SEASON_TITLE_ARTWORK = 3;

  /**
   * Reassigns cacheFile, thumbFile and dataFile for every tile in place; which branch runs depends
   * on the "continue_title_artwork" flag in the "home" preferences.
   */
  public static void applyArtwork(Context context, List<CardState> items) {
    if (items.isEmpty()) return;
    File directory = ArtworkCache.getArtworkDir(context);
    String key = getTmdbKey(context);
    // When api is null, resolveArtwork only reads cached metadata and never hits the network.
    ArtworkSource api = (key == null)
        ? null
        : new ArtworkSource(key, context, directory);
    boolean titleArtwork = context.getSharedPreferences("home", 0)
        .getBoolean("continue_title_artwork", false);
    if (titleArtwork) {
      for (CardState tile : items) {
        // Tiles whose package is not allowed keep whatever artwork they already have.
        if (!ProgramTitles.isContinueAllowed(context, tile.awayTeam)) continue;
        // These tiles take the resolved pair outright; they skip the recent-artwork fallback and
        // no selection file is written for them.
        if (isSonyLiv(tile.awayTeam)) {
          TitleIndex files = resolveArtwork(context, tile, api, specialArtworkId(tile, tile.cacheFile), false);
          tile.cacheFile = (File) files.landscape;
          tile.thumbFile = (File) files.portrait;
          continue;
        }
        // Reads the plain "catalog" cache before resolving, so the code below can tell whether the
        // tile's current files are only the previously cached ones.
        TitleIndex recentMatch = readArtworkPair(context, ArtworkCache.readMeta(cacheFile(context, tile, "catalog")));
        applyRecentArtwork(context, tile, recentMatch);
        TitleIndex files = resolveArtwork(context, tile, api, specialArtworkId(tile, tile.cacheFile), false);
        File landscape = tile.cacheFile;
        File portrait = tile.thumbFile;
        // A fresh landscape replaces the current one only when the slot is empty or still holds
        // the old cached file; a different, explicitly chosen file is kept. If no landscape was
        // found but a portrait was, and the current landscape is just the old cached one under the
        // current matching version, the slot is cleared.
        if (files.landscape != null
            && (landscape == null || landscape.equals(recentMatch.landscape)))
          landscape = (File) files.landscape;
        else if (files.landscape == null
            && files.portrait != null
            && Objects.equals(landscape, recentMatch.landscape)
            && ArtworkCache.readMeta(cacheFile(context, tile, "catalog")).optInt("matching_version") == TITLE_ARTWORK_MATCHING_VERSION)
          landscape = null;
        // The same rule applies to the portrait: it is replaced only when empty or equal to the
        // previously cached portrait.
        if (files.portrait != null
            && (portrait == null || portrait.equals(recentMatch.portrait)))
          portrait = (File) files.portrait;
        tile.cacheFile = landscape;
        tile.thumbFile = portrait;
        // Persists the chosen names so that refreshArtwork and refreshItemArtwork can restore them
        // later; write failures are ignored and simply leave the old selection in place.
        try {
          ArtworkCache.writeMeta(cacheFile(context, tile, "selection"), new JSONObject()
              .put("landscape", landscape == null ? "" : landscape.getName())
              .put("portrait", portrait == null ? "" : portrait.getName()));
        } catch (Exception ignored) {
        }
      }
    } else {
      // With title artwork off, only a portrait lookup runs, and tiles that already hold a
      // portrait in either slot are left alone.
      for (CardState tile : items) {
        if (!ProgramTitles.isContinueAllowed(context, tile.awayTeam)
            || ArtworkCache.isPortrait(tile.thumbFile)
            || ArtworkCache.isPortrait(tile.cacheFile)) continue;
        // With portraitOnly true, resolveArtwork fills only the portrait, so cacheFile is never touched
        // here.
        tile.thumbFile = (File) resolveArtwork(context, tile, api, specialArtworkId(tile, tile.cacheFile), true).portrait;
      }
    }
    // A preview file in tempFile overrides the resolved artwork according to its shape; a file
    // that is neither portrait nor wide changes nothing.
    if (context.getSharedPreferences("home", 0).getBoolean("continue_title_artwork", false)) {
      for (CardState tile : items) {
        if (ArtworkCache.isPortrait(tile.tempFile)) tile.thumbFile = tile.tempFile;
        if (ArtworkCache.isWide(tile.tempFile)) tile.cacheFile = tile.dataFile = tile.tempFile;
      }
    }
    // These run last so that preview and regional covers see the final file assignments.
    PreviewCoverLoader.refreshPreviewCovers(context, items);
    LauncherUtils.resolveRegionalCovers(context, items);
  }

  // Shows or hides a Home section by id.
  public static void setSectionHidden(Context context, String sectionId, boolean visible) {
    // Copies the stored set into a new HashSet, so the instance returned by the preferences is
    // never mutated.
    Set<String> hidden = new HashSet<>(context.getSharedPreferences("home", 0)
        .getStringSet("hidden_sections", Collections.emptySet()));
    // Passing true removes the id from the hidden set and passing false adds it; a duplicate add
    // or a missing remove leaves the set unchanged.
    if (visible) hidden.remove(sectionId);
    else hidden.add(sectionId);
    context.getSharedPreferences("home", 0).edit().putStringSet("hidden_sections", hidden).apply();
  }

  public static boolean isSectionHidden(Context context, String sectionId) {
    return HomeUtils.homePrefs(context).getStringSet("hidden_sections", Collections.emptySet()).contains(sectionId);
  }

  /**
   * Takes a catalog image URL for one tile. No download happens when url is null or empty, or
   * outside preview mode when the package passes isSonyLiv or url equals current. In preview mode
   * the download is stored in tempFile and overrides the resolved pair at the end.
   */
  public static void setItemArtwork(Context context, CardState tile, String url, String current, boolean preview) {
    File file = url == null || url.isEmpty() || (!preview && (isSonyLiv(tile.awayTeam) || url.equals(current)))
        ? null : ArtworkCache.fetchArtwork(context, url, ArtworkCache.getArtworkDir(context));
    if (preview) tile.tempFile = file;
    // Outside preview mode, a download for this package is kept only when it is portrait-shaped.
    if (!preview && "com.apple.atve.androidtv.appletv".equals(tile.awayTeam) && !ArtworkCache.isPortrait(file)) file = null;
    File artworkDirectory = ArtworkCache.getArtworkDir(context);
    String key = getTmdbKey(context);
    ArtworkSource api = (key == null) ? null : new ArtworkSource(key, context, artworkDirectory);
    // Tiles that pass isSonyLiv never use the downloaded candidate and always go through
    // resolveArtwork.
    File candidate = isSonyLiv(tile.awayTeam) ? null : file;
    File landscape = null;
    File portrait = null;
    // The candidate fills one slot by shape, and resolveArtwork is asked only for whatever slot is
    // still empty.
    if (ArtworkCache.isWide(candidate)) landscape = candidate;
    else if (ArtworkCache.isPortrait(candidate)) portrait = candidate;
    if (landscape == null || portrait == null) {
      // The candidate is passed so that a specific catalog file name can switch the lookup to the
      // series-specific cache.
      TitleIndex files = resolveArtwork(context, tile, api, specialArtworkId(tile, candidate), false);
      if (landscape == null) landscape = (File) files.landscape;
      if (portrait == null) portrait = (File) files.portrait;
    }
    tile.cacheFile = landscape;
    tile.thumbFile = portrait;
    try {
      // The selection is written before the preview overrides below, so preview files never reach
      // the stored selection.
      ArtworkCache.writeMeta(cacheFile(context, tile, "selection"), new JSONObject()
          .put("landscape", landscape == null ? "" : landscape.getName())
          .put("portrait", portrait == null ? "" : portrait.getName()));
    } catch (Exception ignored) {
    }
    // A wide download becomes dataFile in both modes, even though the selection above may have
    // used a different landscape.
    if (ArtworkCache.isWide(file)) tile.dataFile = file;
    if (preview && ArtworkCache.isPortrait(file)) tile.thumbFile = file;
    if (preview && ArtworkCache.isWide(file)) {
      tile.cacheFile = file;
      tile.dataFile = file;
    }
  }

  /**
   * Restores artwork without network access: tiles that pass isSonyLiv re-read the catalog cache
   * with a null source, and all others re-read the stored selection.
   */
  public static void refreshArtwork(Context context, CardState tile) {
    if (isSonyLiv(tile.awayTeam)) {
      TitleIndex files = resolveArtwork(context, tile, null, specialArtworkId(tile, tile.cacheFile), false);
      tile.cacheFile = (File) files.landscape;
      tile.thumbFile = (File) files.portrait;
      return;
    }
    // readArtworkPair drops names whose file is missing or has the wrong shape, so a deleted file
    // leaves its slot null.
    TitleIndex selected = readArtworkPair(context, ArtworkCache.readMeta(cacheFile(context, tile, "selection")));
    tile.cacheFile = (File) selected.landscape;
    tile.thumbFile = (File) selected.portrait;
  }

  /**
   * A portrait-shaped thumb that is on screen is remembered before the stored selection is read,
   * so a refresh does not blank a visible poster.
   */
  public static void refreshItemArtwork(Context context, CardState tile, boolean fillOnly) {
    File drawn = tile.thumbFile;
    if (isSonyLiv(tile.awayTeam)) {
      refreshArtwork(context, tile);
      if (tile.thumbFile == null && ArtworkCache.isPortrait(drawn)) tile.thumbFile = drawn;
      return;
    }
    TitleIndex stored = readArtworkPair(context, ArtworkCache.readMeta(cacheFile(context, tile, "selection")));
    // With fillOnly set and no stored selection at all, a wide cacheFile that is already present
    // is kept rather than cleared.
    if (fillOnly && stored.landscape == null && stored.portrait == null && ArtworkCache.isWide(tile.cacheFile)) {
      stored.landscape = tile.cacheFile;
    }
    // Outside fillOnly mode the drawn portrait always wins over the stored one; in fillOnly mode
    // it only fills an empty slot.
    if ((!fillOnly || stored.portrait == null) && ArtworkCache.isPortrait(drawn)) stored.portrait = drawn;
    tile.cacheFile = (File) stored.landscape;
    tile.thumbFile = (File) stored.portrait;
  }

  /**
   * The title goes through normalizeTitle, so season suffixes, accents, case and punctuation do
   * not affect the comparison.
   */
  public static boolean isGrandTour(CardState tile) {
    return "com.amazon.amazonvideo.livingroom".equals(tile.awayTeam)
        && "thegrandtour".equals(normalizeTitle(tile.homeTeam));
  }

  /**
   * Builds a version-1 JSON document: "prefs" holds each section's typed entries plus a "football"
   * object carrying only the legacy "leagues" string, and "files" holds the text of the key files.
   * The method returns false on any exception or on a failed rename.
   */
  public static boolean backupSettings(HomeActivity context) {
    try {
      JSONObject prefs = new JSONObject();
      for (String name : SECTION_NAMES) {
        prefs.put(name, prefsToJson(context.getSharedPreferences(name, 0).getAll()));
      }
      String leagues = context.getSharedPreferences("football", 0).getString("leagues", null);
      JSONObject football = new JSONObject();
      if (leagues != null) football.put("leagues", new JSONObject().put("t", "s").put("v", leagues));
      prefs.put("football", football);
      JSONObject keyFiles = new JSONObject();
      for (String name : KEY_FILE_NAMES) {
        String key = readKeyFile(context, name);
        if (key != null) keyFiles.put(name, key);
      }
      JSONObject backup = new JSONObject()
          .put("version", 1).put("saved_at", System.currentTimeMillis())
          .put("prefs", prefs).put("files", keyFiles);
      // Written to a ".tmp" sibling and then renamed, so a crash mid-write never leaves a
      // truncated backup under the final name.
      File out = new File(context.getExternalFilesDir(null), "sweep-tv-backup.json");
      File tmp = new File(out.getPath() + ".tmp");
      try (OutputStream stream = new FileOutputStream(tmp)) {
        // toString(1) indents the JSON by one space per level.
        stream.write(backup.toString(1).getBytes(StandardCharsets.UTF_8));
      }
      if (!tmp.renameTo(out)) return false;
      Log.i("GlassBackup", "Saved " + out.length() + " bytes");
      return true;
    } catch (Exception exception) {
      Log.w("GlassBackup", "Couldn't save: " + exception);
      return false;
    }
  }

  /**
   * Each value becomes {"t": type, "v": value}, and restorePrefs reverses this encoding. Values of
   * any other type are skipped, and string sets become JSON arrays in the set's own iteration
   * order.
   */
  public static JSONObject prefsToJson(Map<String, ?> values) throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      Object value = entry.getValue();
      JSONObject encoded = new JSONObject();
      if (value instanceof Boolean) {
        encoded.put("t", "b").put("v", value);
      } else if (value instanceof Integer) {
        encoded.put("t", "i").put("v", value);
      } else if (value instanceof Long) {
        encoded.put("t", "l").put("v", value);
      } else if (value instanceof Float) {
        // The float is widened to double, so 0.1f is stored as 0.10000000149011612; the (float)
        // cast in restorePrefs turns it back into exactly 0.1f.
        encoded.put("t", "f").put("v", ((Float) value).doubleValue());
      } else if (value instanceof String) {
        encoded.put("t", "s").put("v", value);
      } else if (value instanceof Set) {
        JSONArray array = new JSONArray();
        for (Object item : (Set<?>) value) {
          array.put(String.valueOf(item));
        }
        encoded.put("t", "ss").put("v", array);
      } else {
        continue;
      }
      json.put(entry.getKey(), encoded);
    }
    return json;
  }

  /**
   * The TMDB key goes to no-backup storage and other keys go to external storage. A null or blank
   * key deletes the file instead, and for the TMDB key also its old external copy. The method is
   * synchronized with readKeyFile, which calls it while holding the same class lock; Java locks
   * are reentrant, so this works.
   */
  public static synchronized boolean writeKeyFile(Context context, String name, String key) {
    File directory = TMDB_KEY_FILE_NAME.equals(name)
        ? context.getNoBackupFilesDir()
        : context.getExternalFilesDir(null);
    File out = new File(directory, name);
    if (key == null || key.trim().isEmpty()) {
      if (TMDB_KEY_FILE_NAME.equals(name)) {
        File legacy = new File(context.getExternalFilesDir(null), name);
        if (legacy.exists() && !legacy.delete()) return false;
      }
      // Returns true when there was nothing to delete.
      return !out.exists() || out.delete();
    }
    File tmp = new File(out.getPath() + ".tmp");
    try (OutputStream stream = new FileOutputStream(tmp)) {
      // The key is trimmed before writing, so surrounding whitespace never reaches readers.
      stream.write(key.trim().getBytes(StandardCharsets.UTF_8));
    } catch (IOException exception) {
      return false;
    }
    // Success depends on the rename; if it fails, the ".tmp" file is left behind and false is
    // returned.
    return tmp.renameTo(out);
  }

  // The TMDB key lives in no-backup storage; an older copy in external storage is moved over on read.
  public static synchronized String readKeyFile(Context context, String name) {
    // Reads from the directory that writeKeyFile uses for this name; a missing or blank file gives
    // null.
    String key = readTextFile(new File(TMDB_KEY_FILE_NAME.equals(name)
        ? context.getNoBackupFilesDir()
        : context.getExternalFilesDir(null), name));
    if (key == null && TMDB_KEY_FILE_NAME.equals(name)) {
      File legacy = new File(context.getExternalFilesDir(null), name);
      key = readTextFile(legacy);
      // The old external copy is deleted only after the new copy has been written successfully, so
      // a failed write keeps the key readable on the next call.
      if (key != null && writeKeyFile(context, name, key)) {
        legacy.delete();
      }
    }
    return key;
  }

  /**
   * Reads with a single call of at most 4096 bytes and trims the result. A missing or unreadable
   * file gives null, and so does a file that is empty or only whitespace.
   */
  public static String readTextFile(File file) {
    try (InputStream stream = new FileInputStream(file)) {
      byte[] buffer = new byte[4096];
      int read = stream.read(buffer);
      String text = read > 0 ? new String(buffer, 0, read, StandardCharsets.UTF_8).trim() : "";
      return text.isEmpty() ? null : text;
    } catch (IOException exception) {
      return null;
    }
  }

  /**
   * Any stored value other than "tmdb", including a missing one, comes back as "sweep".
   */
  public static String getCatalogEngine(Context context) {
    String value = context.getSharedPreferences("home", 0)
        .getString("catalog_engine", "sweep");
    return "tmdb".equals(value) ? value : "sweep";
  }
  /**
   * Without the "tmdb" engine this returns null even when a key file exists, which turns off all
   * TMDB lookups.
   */
  public static String getTmdbKey(Context context) {
    return "tmdb".equals(getCatalogEngine(context))
        ? readKeyFile(context, TMDB_KEY_FILE_NAME)
        : null;
  }

  /**
   * The list is stored as a single comma-joined string, and an empty string gives an empty list.
   */
  public static ArrayList<String> getRecentApps(Context context) {
    String value = context.getSharedPreferences(RECENT_PREFS_NAME, 0)
        .getString(RECENT_APPS_KEY, "");
    return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
  }

  /**
   * Moves the package to the front: [a, b, c] plus c gives [c, a, b]. When the package is already
   * first, nothing is written.
   */
  public static void addRecentApp(Context context, String packageName) {
    ArrayList<String> apps = getRecentApps(context);
    if (!apps.isEmpty() && apps.get(0).equals(packageName)) return;
    apps.remove(packageName);
    apps.add(0, packageName);
    while (apps.size() > MAX_RECENT_APPS) apps.remove(apps.size() - 1);
    context.getSharedPreferences(RECENT_PREFS_NAME, 0)
        .edit().putString(RECENT_APPS_KEY, String.join(",", apps)).apply();
  }

  /**
   * Returns a fixed poster URL for a few package and normalized-title pairs, or null; movies
   * always get null.
   */
  public static String fixedArtworkUrl(CardState tile) {
    if ("movie".equals(tile.cast)) return null;
    String title = normalizeTitle(tile.homeTeam);
    if ("in.startv.hotstar".equals(tile.awayTeam)) {
      if ("visionquest".equals(title)) return "https://image.tmdb.org/t/p/w780/WGyAyBPncfuu8MZhLY9RtfZPM0.jpg";
      if ("modernfamily".equals(title)) return metahubPosterUrl("tt1442437");
    }
    if (isSonyLiv(tile.awayTeam)
        && "kaunbanegacrorepati".equals(title)) return metahubPosterUrl("tt0250875");
    if (isGrandTour(tile)) {
      // The special id comes either from the catalog file name or from the overview text; failing
      // both, a current landscape whose content hash matches the known one selects the same
      // poster.
      if (specialArtworkId(tile, tile.cacheFile) == TMDB_GRAND_TOUR_2026_ID) {
        return metahubPosterUrl("tt44974627");
      }
      File landscape = tile.cacheFile;
      if (landscape != null && GRAND_TOUR_BROADCAST_POSTER_SHA256.equals(ArtworkCache.hashFile(landscape))) {
        return metahubPosterUrl("tt44974627");
      }
    }
    return null;
  }

  /**
   * A result of 0 means the generic "catalog" cache prefix; a nonzero id makes resolveArtwork use
   * "catalog_tv_<id>" and the series lookup.
   */
  public static int specialArtworkId(CardState tile, File catalogArtwork) {
    if (!isGrandTour(tile)) return 0;
    if (catalogArtwork != null
        && GRAND_TOUR_BROADCAST_COVER_FILE_NAME.equals(catalogArtwork.getName()))
      return TMDB_GRAND_TOUR_2026_ID;
    String overview = tile.overview;
    return overview != null && overview.contains(GRAND_TOUR_LEGACY_BUNDLE_TOKEN)
        ? TMDB_GRAND_TOUR_2026_ID
        : 0;
  }

  /**
   * Fills the pair from a per-title file under recent/title-artwork, but only when both slots are
   * empty, the tile has no catalog cache key, and the package does not pass isSonyLiv. The file
   * name hashes the package and the season-stripped title.
   */
  public static void applyRecentArtwork(Context context, CardState tile, TitleIndex files) {
    if (isSonyLiv(tile.awayTeam) || files.landscape != null
        || files.portrait != null || !catalogCacheKey(tile).isEmpty()) return;
    File artwork = new File(context.getExternalFilesDir(null), "recent/"
        + TITLE_ARTWORK_PREFIX + "/" + ArtworkCache.hashString(
            tile.awayTeam + "\n" + stripSeasonSuffix(tile.homeTeam)) + ".jpg");
    if (!artwork.isFile()) return;
    // The file is copied into the artwork directory through its file URI and then placed by shape,
    // landscape or portrait.
    File cached = ArtworkCache.fetchArtwork(context, Uri.fromFile(artwork).toString(),
        ArtworkCache.getArtworkDir(context));
    if (files.landscape == null && ArtworkCache.isWide(cached)) files.landscape = cached;
    if (files.portrait == null && ArtworkCache.isPortrait(cached)) files.portrait = cached;
  }

  // Scores TMDB images by language, size and votes; returns the best file path or null.
  public static String pickBestImage(JSONArray images, boolean portrait, String language) {
    // Starting at the lowest double means the first image that passes the filters always becomes
    // the initial best.
    double bestScore = -Double.MAX_VALUE;
    String best = null;
    for (int index = 0; images != null && index < images.length(); index++) {
      JSONObject image = images.optJSONObject(index);
      if (image == null) continue;
      String path = image.optString("file_path");
      // A JSON null language is treated as empty, which means a language-neutral image.
      String imageLanguage = image.isNull("iso_639_1") ? "" : image.optString("iso_639_1", "");
      int width = image.optInt("width");
      int height = image.optInt("height");
      double ratio = height > 0 ? (double) width / height : 0.0;
      // Only single-segment paths with an image extension pass; anything else would be joined
      // unchecked into the download URL.
      if (path == null || !path.matches("/[A-Za-z0-9]+\\.(jpg|png|webp)")) continue;
      if (width < (portrait ? 300 : 640) || height < (portrait ? 450 : 360)) continue;
      // The product is computed in long because 50000 × 50000 = 2.5e9 would overflow an int.
      if ((long) width * height > 50000000L) continue;
      // Portraits need a width/height ratio of 0.5 to 0.85 (e.g. 1000×1500 = 0.667), and backdrops
      // need 1.5 to 2.7 (e.g. 1920×1080 = 1.78).
      if (portrait ? (ratio < 0.5 || ratio > 0.85) : (ratio < 1.5 || ratio > 2.7)) continue;
      if (!imageLanguage.isEmpty() && !imageLanguage.equals(language) && !imageLanguage.equals("en")) continue;
      // Portrait rank: device language 3, "en" 2, untagged 1. Landscape rank: untagged 3, device
      // language 2, other "en" 1. When the device language is "en", an "en" portrait ranks 3.
      int rank = 2;
      if (portrait) {
        if (imageLanguage.equals(language)) rank = 3;
        else if (!imageLanguage.equals("en")) rank = 1;
      } else if (imageLanguage.isEmpty()) {
        rank = 3;
      } else if (!imageLanguage.equals(language)) {
        rank = 1;
      }
      // Rank outweighs everything else: a 1000-pixel-wide portrait of rank 3 scores 3000 + 1000/20
      // = 3050, while the width term is capped at 100 and the vote average adds at most 10.
      double score = rank * 1000 + Math.min(width, portrait ? 2000 : 3840) / (portrait ? 20.0 : 38.4);
      score += Math.max(0.0, Math.min(10.0, image.optDouble("vote_average", 0.0)));
      score += Math.log1p(Math.max(0, image.optInt("vote_count", 0)));
      // Equal scores are broken by the lexicographically smaller path, so the choice does not
      // depend on the order of the array.
      if (score > bestScore || score == bestScore && (best == null || path.compareTo(best) < 0)) {
        best = path;
        bestScore = score;
      }
    }
    return best;
  }

  /**
   * Downloads the original-size image into the source's directory; a null path or any exception
   * gives null.
   */
  public static File downloadTmdbImage(ArtworkSource source, String path) {
    if (path == null) return null;
    try {
      return ArtworkCache.fetchArtwork((Context) source.second,
          "https://image.tmdb.org/t/p/original".concat(path), (File) source.third);
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Builds a JSON array string of [contentId, label, cast, year, tagId], e.g. ["", "", "movie",
   * "2019", 0]. It returns "" when every part is empty. year, label, cast and releaseDate are
   * dereferenced without null checks, so they must be non-null.
   */
  public static String catalogCacheKey(CardState tile) {
    String id = LauncherUtils.extractTitleId(CatalogUtils.providerSlug(tile.awayTeam), tile.overview);
    if (id.isEmpty() && tile.overview != null) id = tile.overview;
    IntTriple tag = ProgramTitles.parseSeasonEpisode(tile);
    String year = tile.country;
    // A movie with no year takes the first four characters of its release date, e.g. "2019-05-01"
    // gives "2019".
    if (year.isEmpty() && "movie".equals(tile.cast) && tile.releaseDate.length() >= 4) {
      year = tile.releaseDate.substring(0, 4);
    }
    if (id.isEmpty() && tile.label.isEmpty() && tile.cast.isEmpty() && year.isEmpty() && tag == null) {
      return "";
    }
    return new JSONArray().put(id).put(tile.label).put(tile.cast).put(year)
        .put(tag != null ? tag.first : 0).toString();
  }

  /**
   * The hash input includes the device language, so switching locale starts a fresh set of cache
   * files; the file name has the form "<prefix>_<hash>.json".
   */
  public static File cacheFile(Context context, CardState tile, String prefix) {
    File directory = ArtworkCache.getArtworkDir(context);
    StringBuilder name = new StringBuilder().append(prefix).append("_");
    String key = catalogCacheKey(tile);
    String base = tile.awayTeam + "\n" + stripSeasonSuffix(tile.homeTeam) + "\n" + Locale.getDefault().getLanguage();
    name.append(ArtworkCache.hashString(!key.isEmpty() ? base + "\n" + key : base)).append(".json");
    return new File(directory, name.toString());
  }

  /**
   * Absent keys read as empty names, and the shape checks turn any missing or wrongly shaped file
   * into null.
   */
  public static TitleIndex readArtworkPair(Context context, JSONObject metadata) {
    String landscapeName = metadata.optString("landscape");
    File landscape = ArtworkCache.findAsset(ArtworkCache.getArtworkDir(context), landscapeName);
    String portraitName = metadata.optString("portrait");
    File portrait = ArtworkCache.findAsset(ArtworkCache.getArtworkDir(context), portraitName);
    return new TitleIndex(ArtworkCache.isWide(landscape) ? landscape : null,
        ArtworkCache.isPortrait(portrait) ? portrait : null);
  }

  public static TitleIndex resolveArtwork(
      Context context, CardState tile, ArtworkSource source, int tvSeriesId, boolean portraitOnly) {
    // YouTube packages always get an empty pair, and no cache file is read or written for them.
    if (ProgramTitles.isYouTubePackage(tile.awayTeam)) return new TitleIndex();
    File file = cacheFile(context, tile, tvSeriesId == 0 ? "catalog" : "catalog_tv_" + tvSeriesId);
    // A portrait already in the main cache is returned directly. Otherwise a separate "portrait_"
    // cache file is used, so a portrait-only result never overwrites the full-match record.
    if (portraitOnly) {
      File cachedThumb = (File) readArtworkPair(context, ArtworkCache.readMeta(file)).portrait;
      if (cachedThumb != null) return new TitleIndex(null, cachedThumb);
      file = cacheFile(context, tile, "portrait_"
          + (tvSeriesId == 0 ? "catalog" : "catalog_tv_" + tvSeriesId));
    }
    JSONObject metadata = ArtworkCache.readMeta(file);
    TitleIndex result = readArtworkPair(context, metadata);
    long now = System.currentTimeMillis();
    int matchingVersion = metadata.optInt("matching_version");
    // Version 4 results, or version 3 results that found a portrait, count as current.
    boolean hasCurrentMatch = matchingVersion == TITLE_ARTWORK_MATCHING_VERSION
        || (matchingVersion == TMDB_SEASON_TITLE_ARTWORK && result.portrait != null);
    // For tiles that pass isSonyLiv, a landscape from an outdated match is discarded right away
    // instead of being shown until the refresh.
    if (isSonyLiv(tile.awayTeam) && !hasCurrentMatch) {
      result.landscape = null;
    }
    // Older records have no attempt_version, so their matching_version stands in for it.
    int attemptVersion = metadata.optInt("attempt_version",
        metadata.optInt("matching_version"));
    // For example, an attempt made 10 minutes ago under the current version suppresses any new
    // lookup for another 20 minutes.
    boolean recentMatchAttempt = attemptVersion == TITLE_ARTWORK_MATCHING_VERSION
        && now - metadata.optLong("attempt") < MATCH_RETRY_BACKOFF_MILLIS;
    // A record with "checked" set to 0 is always stale, as is one with no files or an old version.
    boolean staleCache = !hasCurrentMatch || (result.landscape == null
        && result.portrait == null) || now - metadata.optLong("checked") >= TITLE_ARTWORK_CACHE_MILLIS;
    // Cached files are returned when they are fresh, when a lookup was attempted recently, or when
    // there is no API source.
    if (!staleCache || recentMatchAttempt || source == null) {
      applyRecentArtwork(context, tile, result);
      return result;
    }
    try {
      JSONObject match;
      String matchState;
      // The series path fetches the fixed TV id and checks its name, first-air-date prefix and
      // IMDb id; any mismatch throws, and the catch block records the attempt as "unavailable".
      if (tvSeriesId > 0) {
        match = source.fetch("/tv/" + tvSeriesId + "?append_to_response=external_ids");
        JSONObject ids = match.optJSONObject("external_ids");
        String externalId = ids != null && !ids.isNull("imdb_id")
            ? ids.optString("imdb_id", "") : "";
        if (match.optInt("id") != tvSeriesId
            || !"thegrandtour".equals(normalizeTitle(match.optString("name")))
            || !match.optString("first_air_date").startsWith("2026-")
            || (!externalId.isEmpty() && !"tt44974627".equals(externalId))) {
          throw new IOException("Series identity could not be verified");
        }
        match.put("media_type", "tv");
        matchState = "matched";
      } else {
      // status carries the season or episode hint; for example, "Season 3" matches the pattern
      // below and sends the query to /search/tv.
      String seasonHint = tile.status == null ? "" : tile.status;
      boolean seasonFriendly = seasonHint.matches("(?is).*(season|episode|series)\\b.*");
      JSONObject search = source.fetch((seasonFriendly ? "/search/tv" : "/search/multi")
          + "?include_adult=false&query=" + URLEncoder.encode(stripSeasonSuffix(tile.homeTeam), StandardCharsets.UTF_8.name()));
      JSONArray searchResults = search.optJSONArray("results");
      if (seasonFriendly && searchResults != null) {
        for (int index = 0; index < searchResults.length(); index++) {
          JSONObject item = searchResults.optJSONObject(index);
          // TV-only search results have no media_type, so "tv" is added here; filterCandidates
          // drops items that are neither "movie" nor "tv".
          if (item != null && !item.has("media_type")) item.put("media_type", "tv");
        }
      }
      ArrayList<JSONObject> candidates = filterCandidates(searchResults, tile.homeTeam, tile.status);
      match = candidates.size() == 1
          ? candidates.get(0) : pickSeasonMatch(candidates, tile.status, source);
      // The state is "matched", "not_found" when no exact-title candidate exists, or "ambiguous"
      // when several exist and pickSeasonMatch could not choose one.
      matchState = match != null ? "matched" : (candidates.isEmpty() ? "not_found" : "ambiguous");
      }
      int matchId = match == null ? 0 : match.getInt("id");
      boolean imagesMissing = false;
      if (match != null) {
        String language = Locale.getDefault().getLanguage();
        JSONObject images;
        // Stays set when the image list cannot be fetched, so the match is checked again.
        imagesMissing = true;
        try {
          images = source.fetch("/" + match.getString("media_type") + "/" + matchId
              + "/images?include_image_language=" + URLEncoder.encode(
                  language + ",en,null", StandardCharsets.UTF_8.name()));
          imagesMissing = false;
        } catch (Exception exception) {
          images = null;
        }
        // The best-scored poster is tried first; if it does not give a portrait file, the match's
        // default poster_path is tried when it has a valid path format.
        JSONArray posters = images == null ? null : images.optJSONArray("posters");
        String poster = images == null ? null : pickBestImage(posters, true, language);
        String defaultPoster = match.optString("poster_path");
        File thumb = downloadTmdbImage(source, poster);
        if (!ArtworkCache.isPortrait(thumb) && !defaultPoster.equals(poster)
            && defaultPoster.matches("/[A-Za-z0-9]+\\.(jpg|png|webp)")) {
          thumb = downloadTmdbImage(source, defaultPoster);
        }
        // When a poster path existed but no portrait file came of it, the flag stays true so the
        // record is retried after the backoff.
        if (ArtworkCache.isPortrait(thumb)) result.portrait = thumb;
        else if (poster != null || defaultPoster != null
            && defaultPoster.matches("/[A-Za-z0-9]+\\.(jpg|png|webp)")) imagesMissing = true;
        // Only backdrops tagged with the device language or "en" are kept, so the untagged rank-3
        // case in pickBestImage never applies here.
        if (!portraitOnly && images != null) {
          JSONArray allBackdrops = images.optJSONArray("backdrops");
          JSONArray backdrops = new JSONArray();
          for (int index = 0; allBackdrops != null && index < allBackdrops.length(); index++) {
            JSONObject candidate = allBackdrops.optJSONObject(index);
            if (candidate == null) continue;
            String candidateLanguage = candidate.optString("iso_639_1", "");
            if (candidate.isNull("iso_639_1") || candidateLanguage.isEmpty()) continue;
            if (candidateLanguage.equals(language) || candidateLanguage.equals("en")) backdrops.put(candidate);
          }
          String backdrop = pickBestImage(backdrops, false, language);
          File backdropFile = downloadTmdbImage(source, backdrop);
          if (ArtworkCache.isWide(backdropFile)) result.landscape = backdropFile;
          else if (backdrop != null) {
            imagesMissing = true;
            matchState = "matched";
          }
          else if (result.portrait != null) result.landscape = null;
        }
      }
      File landscape = (File) result.landscape;
      File portrait = (File) result.portrait;
      // The "checked" time is set to 0 when images were missing, which keeps the record stale;
      // "attempt" still stops retries for the backoff period.
      JSONObject stored = new JSONObject()
          .put("landscape", landscape == null ? "" : landscape.getName())
          .put("portrait", portrait == null ? "" : portrait.getName())
          .put("checked", imagesMissing ? 0L : now)
          .put("attempt", now)
          .put("matching_version", TITLE_ARTWORK_MATCHING_VERSION)
          .put("attempt_version", TITLE_ARTWORK_MATCHING_VERSION)
          .put("match_state", matchState).put("match_id", matchId);
      ArtworkCache.writeMeta(file, stored);
    } catch (Exception exception) {
      // Negative/marker writes are best-effort; an interrupted run simply retries later.
      try {
        // The old metadata is updated in place and keeps its file names, so cached artwork stays
        // readable while the failure is retried after the backoff.
        JSONObject attempted = metadata.put("attempt", now)
            .put("attempt_version", TITLE_ARTWORK_MATCHING_VERSION)
            .put("match_state", "unavailable");
        ArtworkCache.writeMeta(file, attempted);
      } catch (Exception ignored) {
      }
    }
    // The recent-artwork fallback runs last and fills only slots that are still empty.
    applyRecentArtwork(context, tile, result);
    return result;
  }

  /**
   * Gives portraits to tiles that lack one, first from the paired tile returned by pairedTile,
   * then from fixedArtworkUrl through downloadArtwork. Favorites, YouTube packages and tiles
   * that already have a portrait are skipped.
   */
  public static void fillMissingArtwork(List<CardState> items,
      Function<CardState, CardState> pairedTile, Function<String, File> downloadArtwork) {
    for (CardState tile : items) {
      if (tile.favorite || ProgramTitles.isYouTubePackage(tile.awayTeam)
          || ArtworkCache.isPortrait(tile.thumbFile) || ArtworkCache.isPortrait(tile.cacheFile)) continue;
      // Tiles that pass isGrandTour never use the paired tile and rely only on the fixed poster
      // URL.
      CardState paired = isGrandTour(tile) ? null
          : pairedTile.apply(tile);
      File thumb = paired == null ? null : paired.thumbFile;
      if (!ArtworkCache.isPortrait(thumb)) {
        String fixed = fixedArtworkUrl(tile);
        if (fixed != null) {
          thumb = downloadArtwork.apply(fixed);
        }
      }
      if (ArtworkCache.isPortrait(thumb)) tile.thumbFile = thumb;
    }
  }

  /**
   * Deletes the tile's stored artwork records (the selection and the catalog and portrait-only
   * matches), so the next applyArtwork resolves its artwork afresh. Image files stay in the cache.
   */
  public static void clearTitleArtwork(Context context, CardState tile) {
    int tvSeriesId = specialArtworkId(tile, tile.cacheFile);
    String catalog = tvSeriesId == 0 ? "catalog" : "catalog_tv_" + tvSeriesId;
    for (String prefix : new String[] {"selection", catalog, "portrait_" + catalog}) {
      cacheFile(context, tile, prefix).delete();
    }
  }

  /**
   * Reverses prefsToJson onto the editor without calling apply or commit, so the caller must do
   * that. Unknown type tags are skipped, and a missing "t" or "v" throws JSONException.
   */
  public static void restorePrefs(SharedPreferences.Editor prefs, JSONObject values) throws JSONException {
    Iterator<String> keys = values.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject encoded = values.getJSONObject(key);
      switch (encoded.getString("t")) {
        case "b" -> prefs.putBoolean(key, encoded.getBoolean("v"));
        case "i" -> prefs.putInt(key, encoded.getInt("v"));
        case "l" -> prefs.putLong(key, encoded.getLong("v"));
        case "f" -> prefs.putFloat(key, (float) encoded.getDouble("v"));
        case "s" -> prefs.putString(key, encoded.getString("v"));
        case "ss" -> {
          JSONArray array = encoded.getJSONArray("v");
          Set<String> result = new HashSet<>();
          for (int index = 0; index < array.length(); index++) result.add(array.getString(index));
          prefs.putStringSet(key, result);
        }
        default -> {
        }
      }
    }
  }

  public static String metahubPosterUrl(String imdbId) {
    return "https://images.metahub.space/poster/large/" + imdbId + "/img";
  }

  /**
   * For example, "Café Society Season 2" loses " Season 2", NFKD splits the é so its accent mark
   * can be removed, the text is lower-cased, and non-alphanumerics are dropped, giving
   * "cafesociety".
   */
  public static String normalizeTitle(String value) {
    String text = stripSeasonSuffix(value);
    return Normalizer.normalize(text, Normalizer.Form.NFKD)
        .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
        .replaceAll("[^\\p{L}\\p{N}]", "");
  }

  // Drops a trailing "Season N", "SxEy" or "Episode N" part from a title.
  public static String stripSeasonSuffix(String value) {
    // A null value becomes "". For example, "Show S01E02 Pilot" becomes "Show"; the suffix must be
    // preceded by whitespace to match.
    return (value == null ? "" : value)
        .replaceAll("(?i)\\s+(?:season\\s+\\d+|s\\d+\\s*e\\d+|episode\\s+\\d+)\\b.*$", "")
        .trim();
  }

  /**
   * Keeps only non-adult movie or TV results whose title, name or original title normalizes to
   * exactly the wanted title. When the hint mentions season, episode or series, only TV results
   * are kept.
   */
  public static ArrayList<JSONObject> filterCandidates(JSONArray results, String title, String seasonHint) {
    String wanted = normalizeTitle(title);
    ArrayList<JSONObject> candidates = new ArrayList<>();
    // An empty normalized title returns no candidates, since it would otherwise match every result
    // with an empty name.
    if (wanted.isEmpty()) return candidates;
    boolean seasonFriendly = seasonHint != null
        && seasonHint.matches("(?is).*(season|episode|series)\\b.*");
    HashSet<String> unique = new HashSet<>();
    for (int index = 0; results != null && index < results.length(); index++) {
      JSONObject item = results.optJSONObject(index);
      if (item == null || item.optBoolean("adult", false)) continue;
      String type = item.optString("media_type");
      if (!type.equals("movie") && !type.equals("tv")) continue;
      if (seasonFriendly && !type.equals("tv")) continue;
      boolean exact = wanted.equals(normalizeTitle(item.optString("title")))
          || wanted.equals(normalizeTitle(item.optString("name")))
          || wanted.equals(normalizeTitle(item.optString("original_title")))
          || wanted.equals(normalizeTitle(item.optString("original_name")));
      // Duplicates are removed by type plus id, so movie 12 and tv 12 both stay; ids of 0 or less
      // are rejected.
      if (exact && item.optInt("id") > 0 && unique.add(type + item.optInt("id"))) {
        candidates.add(item);
      }
    }
    return candidates;
  }

  /**
   * mediaHint and releaseYear are dereferenced without null checks and must be non-null; an empty
   * mediaHint keeps both movies and TV.
   */
  public static JSONObject pickMatch(JSONArray results, String title, String seasonHint, String mediaHint, String releaseYear,
      JsonSource api) throws IOException, JSONException {
    ArrayList<JSONObject> candidates = filterCandidates(results, title, seasonHint);
    if (!mediaHint.isEmpty()) candidates.removeIf(item -> !item.optString("media_type").equals(mediaHint));
    // For example, with releaseYear "2019-05-01", two movies titled the same but only one released
    // in 2019 gives that one; two 2019 movies fall through to the season check.
    if (candidates.size() > 1 && "movie".equals(mediaHint) && releaseYear.matches("[0-9]{4}(?:-.*)?")) {
      // A single same-title/same-year winner is specific enough; ambiguous titles still fail closed.
      String year = releaseYear.substring(0, 4);
      ArrayList<JSONObject> sameYear = new ArrayList<>();
      for (JSONObject item : candidates) {
        if (item.optString("release_date").startsWith(year)) sameYear.add(item);
      }
      if (sameYear.size() == 1) return sameYear.get(0);
    }
    if (candidates.size() == 1) return candidates.get(0);
    return pickSeasonMatch(candidates, seasonHint, api);
  }

  // Only a season 2+ declaration and exactly one of two to four TV candidates with
  // enough TMDB seasons can choose a match.
  public static JSONObject pickSeasonMatch(ArrayList<JSONObject> candidates, String seasonHint, JsonSource api)
      throws IOException, JSONException {
    // For example, with "Season 3", candidate A having 5 seasons and B having 2, A is returned; if
    // both had 3 or more, the result would be null.
    Matcher season = Pattern.compile("(?i)\\bseason\\s+(\\d+)\\b")
        .matcher(seasonHint == null ? "" : seasonHint);
    if (candidates.size() < 2 || candidates.size() > 4 || !season.find()) return null;
    int required;
    try {
      required = Integer.parseInt(season.group(1));
    } catch (NumberFormatException ignored) {
      return null;
    }
    // Season numbers outside 2 to 100 cannot choose a match, and neither can a number too large to
    // parse.
    if (required < 2 || required > 100) return null;
    JSONObject onlyMatch = null;
    for (JSONObject candidate : candidates) {
      // A single non-TV candidate aborts the choice; each TV candidate costs one details fetch, at
      // most four in all.
      if (!"tv".equals(candidate.optString("media_type"))) return null;
      JSONObject details = api.fetch("/tv/" + candidate.getInt("id"));
      int seasons = details.optInt("number_of_seasons", -1);
      if (seasons < 1) return null;
      if (seasons >= required) {
        if (onlyMatch != null) return null;
        onlyMatch = candidate;
      }
    }
    return onlyMatch;
  }
}
