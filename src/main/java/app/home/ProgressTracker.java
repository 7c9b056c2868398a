/*
 * Builds home-screen recommendation rows from TMDB's web API and a managed catalog, keeping only
 * titles that an installed, enabled streaming app can play. scheduleRefresh throttles runs to one
 * per six-hour slot and queues a RefreshTask4 on the single worker thread. refresh and refreshFor
 * then match TMDB providers to launcher apps, run discover queries in parallel on fetchPool,
 * choose titles with pickFromLists, download artwork and write picks.json. loadSavedPicks,
 * installedPicks and buildRows read that state back for display. cachePosters and cacheArtwork
 * fill image files in the background.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.util.LruCache;

import com.belbevik.launcher.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgressTracker
{
  /** Part of the setup cache key; changing it forces a fresh refresh. */
  private static final String CATALOG_URL =
      "https://catalog.example/catalog";

  /**
   * Stored as the "version" preference; when the saved value differs, scheduleRefresh removes the
   * ok_at and try_at timestamps so its throttle check lets the next call through.
   */
  private static final int VERSION = 16;

  /** YouTube packages that can play trailers, in order of preference. */
  public static final String[] YOUTUBE = {
      "com.google.android.youtube.tv",
      "com.amazon.firetv.youtube",
      "com.google.android.youtube"};

  /**
   * Application context, so the tracker keeps no reference to the activity that created it.
   */
  public final Context context;
  /**
   * Preferences named "trending"; they hold the throttle timestamps, the cached setup JSON, the
   * chosen and seen language lists and the values that invalidate the cache.
   */
  public final SharedPreferences prefs;
  /**
   * Holds picks.json, its temporary file and downloaded .jpg artwork; savePicks deletes any .jpg
   * here that no saved pick names.
   */
  public final File cacheDir;
  /**
   * A single thread, so tasks queued by scheduleRefresh run one after another and never overlap.
   */
  public final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Overwritten from RegionLocale.detectRegion at the start of every refresh; used in discover
   * queries, provider lookups and as each new pick's market.
   */
  public String region = "US";
  /**
   * Null when some provider matched an installed app; otherwise the first enabled YouTube package,
   * which switches buildCatalog, detailsPath and pickFromLists into trailer mode.
   */
  public String trailerPackage;
  /**
   * Six-thread pool created by refresh and shut down in its finally block, so submitDiscover and
   * submitFilteredDiscover only work while a refresh is running.
   */
  public ExecutorService fetchPool;
  /**
   * Genre id to English name for movies and TV together, refilled by refreshFor from the setup
   * data and read by fillPick for the first genre of each title.
   */
  public final HashMap<Integer, String> genreNames = new HashMap<>();
  /**
   * Detail-request futures keyed by kind plus id, for example "movie550", filled by prefetchAhead
   * and read by pickFromLists and the app-row loop; cleared before and after each refresh so no
   * future outlives its pool.
   */
  public final HashMap<String, Future> prefetched =
      new HashMap<>();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by scheduleRefresh before it queues a task; while true, further scheduleRefresh calls
   * return without doing anything.
   */
  public boolean refreshing;
  /**
   * Label of the last row set passed to filterFor; volatile so a read from another thread sees the
   * latest value.
   */
  public volatile String lastFilter = "";
  /**
   * Holds up to 48 MediaDetails keyed "kind:id", so reopening a title's details skips the network
   * request; the least recently used entry is evicted first.
   */
  public final LruCache detailCache =
      new LruCache(48);
  /**
   * Copied into each RefreshTask at the moment it is queued.
   */
  public int refreshGeneration;

  /** Provider-name fragment, TV package and display name of known streaming apps. */
  public static final String[][] KNOWN = {
      {"netflix", "com.netflix.ninja", "Netflix"},
      {
        "prime video", "com.amazon.amazonvideo.livingroom",
        "Prime Video"
      },
      {"hotstar", "in.startv.hotstar", "JioHotstar"},
      {"zee5", "com.graymatrix.did", "ZEE5"},
      {"sony liv", "com.sonyliv", "SonyLIV"},
      {"sonyliv", "com.sonyliv", "SonyLIV"},
      {
        "apple tv", "com.apple.atve.androidtv.appletv",
        "Apple TV"
      },
      {
        "mx player", "com.mxtech.videoplayer.television",
        "MX Player"
      },
      {
        "airtel xstream", "tv.airtel.xstream.tvapp", "Xstream Play"
      },
      {"fancode", "com.fancode.tv", "FanCode"},
      {"disney plus", "com.disney.disneyplus", "Disney+"},
      {"hulu", "com.hulu.livingroomplus", "Hulu"},
      {"max", "com.wbd.stream", "Max"},
      {"peacock", "com.peacocktv.peacockandroid", "Peacock"},
      {"paramount", "com.cbs.ott", "Paramount+"},
      {
        "crunchyroll", "com.crunchyroll.crunchyroid", "Crunchyroll"
      },
      {"mubi", "com.mubi", "MUBI"}};

  /**
   * Artwork and picks live in a "trending" folder under the app's external files directory, and
   * the preferences file uses the same name.
   */
  public ProgressTracker(HomeActivity host) {
    context = host.getApplicationContext();
    cacheDir =
        new File(host.getExternalFilesDir(null), "trending");
    prefs =
        host.getSharedPreferences("trending", Context.MODE_PRIVATE);
  }

  /** Alternates movie and TV results, skipping adult titles, titles without a backdrop and repeats. */
  public static ArrayList interleaveResults(JSONArray movies, JSONArray shows) throws JSONException {
    ArrayList<JSONObject> merged = new ArrayList<>();
    HashSet<String> seen = new HashSet<>();
    // At each rank the movie comes before the show; example: movies [A, B] and shows [X] give A,
    // X, B.
    for (int rank = 0; rank < Math.max(movies.length(), shows.length()); rank++) {
      JSONArray[] sources = {movies, shows};
      for (JSONArray source : sources) {
        if (rank < source.length()) {
          JSONObject item = source.getJSONObject(rank);
          // Items must already carry "_kind" from tagKind, since getString throws without it; the
          // kind is part of the key, so a movie and a show sharing an id both survive.
          if (!item.optBoolean("adult", false) && !item.isNull("backdrop_path")
              && !item.optString("backdrop_path", "").isEmpty()
              && seen.add(item.getString("_kind") + item.getInt("id"))) {
            merged.add(item);
          }
        }
      }
    }
    return merged;
  }

  /**
   * Reads until read returns zero or less and returns everything collected; the stream is not
   * closed here, so callers wrap it in try-with-resources.
   */
  public static byte[] readAllBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (true) {
      int read = in.read(buffer);
      if (read <= 0) {
        return out.toByteArray();
      }
      out.write(buffer, 0, read);
    }
  }

  /** Managed picks need a launch URI, a language, an overview and a usable poster. */
  public static boolean prepareArtwork(CardState card) {
    // Here overview holds the launch URI, title the language code and network the description
    // text, as loadSavedPicks fills them.
    if (card.overview != null && !card.title.isEmpty() && !card.network.trim().isEmpty()) {
      File poster = card.thumbFile;
      if (poster != null && ArtworkCache.isPortrait(poster)) {
        int[] size = ArtworkCache.readImageSize(card.cacheFile);
        if (size[0] > 0 && size[1] > 0) {
          return true;
        }
        // A readable poster with a backdrop of no positive size still passes: the card's backdrop
        // is replaced by the poster, so this check changes the card it inspects.
        card.cacheFile = card.thumbFile;
        return true;
      }
    }
    return false;
  }

  /**
   * The popularity sort in base is swapped for a newest-first sort on the kind's date field;
   * example: kind "tv" gives first_air_date.gte and first_air_date.lte bounds and
   * sort_by=first_air_date.desc, while any other kind uses primary_release_date.
   */
  public static String discoverPath(String kind, String from, String to, String base) {
    String dateField = "tv".equals(kind) ? "first_air_date" : "primary_release_date";
    return "/discover/" + kind + "?" + dateField + ".gte=" + from + "&" + dateField + ".lte=" + to
        + "&vote_count.gte=5"
        + base.replace("&sort_by=popularity.desc", "&sort_by=" + dateField + ".desc");
  }

  /** Long keys are v4 read tokens sent as a bearer header; short ones are v3 query keys. */
  public static JSONObject tmdbGet(int connectTimeout, int readTimeout, String key, String path)
      throws IOException, JSONException {
    // A key longer than 40 characters goes in the Authorization header; a 32-character key, for
    // example, is appended as api_key to the query string instead.
    boolean bearer = key.length() > 40;
    String url = "https://api.themoviedb.org/3" + path
        + (bearer ? "" : (path.contains("?") ? "&" : "?") + "api_key=" + key);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setRequestProperty("Accept", "application/json");
    if (bearer) {
      connection.setRequestProperty("Authorization", "Bearer ".concat(key));
    }
    try {
      int status = connection.getResponseCode();
      // The message keeps only the path before "?", so query values never appear in it, for
      // example "HTTP 404 for /movie/5"; tmdbGetWithRetry reads the "HTTP 4" prefix to decide
      // whether to retry.
      if (status != 200) {
        throw new IOException("HTTP " + status + " for " + path.replaceAll("[?].*", ""));
      }
      try (InputStream in = connection.getInputStream()) {
        return new JSONObject(new String(readAllBytes(in), StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      // The connection is disconnected only on failure; on success only the response stream is
      // closed.
      connection.disconnect();
      throw e;
    }
  }

  /**
   * A null future stands for a query that was never submitted and yields an empty array, so later
   * steps treat it as an empty list; a failed request surfaces as ExecutionException.
   */
  public static JSONArray resultsOf(Future future)
      throws InterruptedException, ExecutionException, JSONException {
    if (future == null) {
      return new JSONArray();
    }
    return ((JSONObject) future.get()).getJSONArray("results");
  }

  /**
   * Returns the first KNOWN row whose fragment appears in the lower-cased name, so table order
   * decides between overlapping fragments; null when none match.
   */
  public static String[] matchService(String providerName) {
    String lower = providerName.toLowerCase(Locale.ROOT);
    for (String[] known : KNOWN) {
      if (lower.contains(known[0])) {
        return known;
      }
    }
    return null;
  }

  /**
   * Lower-cases, turns every character other than letters, digits, "+" and spaces into a space,
   * collapses runs of spaces and drops a trailing " tv" or " android tv"; example: "My-App Android
   * TV" becomes "my app".
   */
  public static String normalizeLabel(String label) {
    return label.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}+ ]", " ").replaceAll("\\s+", " ").trim()
        .replaceAll("( android)? tv$", "").trim();
  }

  /**
   * Marks every item in place with "_kind", which interleaveResults, prefetchAhead and
   * pickFromLists need to build kind-plus-id keys.
   */
  public static void tagKind(String kind, JSONArray items) throws JSONException {
    for (int i = 0; i < items.length(); i++) {
      items.getJSONObject(i).put("_kind", kind);
    }
  }

  public static void addCandidate(
      ArrayList candidates, HashSet seen, JSONObject item, String kind, LinkedHashSet languages)
      throws JSONException {
    // At most 36 items are accepted; each must be non-adult, have a positive id, a non-blank name
    // (tv) or title, an allowed original language and a poster path of one alphanumeric segment
    // ending .jpg, .png or .webp, and must not repeat kind:id; the item is tagged with _kind in
    // place as it is added.
    if (candidates.size() < 36 && item != null && !item.optBoolean("adult") && item.optInt("id") > 0
        && !item.optString("tv".equals(kind) ? "name" : "title").trim().isEmpty()
        && LanguageFilter.matchesAny(languages, item.optString("original_language"))
        && item.optString("poster_path").matches("/[A-Za-z0-9]+[.](jpg|png|webp)")
        && seen.add(kind + ":" + item.getInt("id"))) {
      candidates.add(item.put("_kind", kind));
    }
  }

  /**
   * Only the region's flatrate, free and ads offers are read, and the first offer whose provider
   * id is in the set returns true; a missing results object or region gives false.
   */
  public static boolean hasStreamingProvider(JSONObject details, String region, Set providerIds) {
    JSONObject results = details.optJSONObject("results");
    JSONObject forRegion = results == null ? null : results.optJSONObject(region);
    if (forRegion != null) {
      String[] offerTypes = {"flatrate", "free", "ads"};
      for (String offerType : offerTypes) {
        JSONArray offers = forRegion.optJSONArray(offerType);
        for (int i = 0; offers != null && i < offers.length(); i++) {
          JSONObject offer = offers.optJSONObject(i);
          if (offer != null && providerIds.contains(offer.optInt("provider_id"))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Today shifted by the given number of days in the device's calendar and time zone, formatted as
   * year-month-day with zero padding and US digits for the API's date filters; negative values go
   * back in time.
   */
  public static String dateOffset(int days) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, days);
    return String.format(
        Locale.US,
        "%04d-%02d-%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH));
  }

  /** Downloads into a ".part" file and renames it into place when complete. */
  public static void downloadImage(String url, File target, boolean managed, long maxBytes)
      throws IOException {
    File parent = target.getParentFile();
    // isDirectory is checked again after mkdirs fails, so a directory created at the same moment
    // by another download does not count as an error.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("Cannot create title artwork cache");
    }
    // Managed connections do not follow redirects on their own, so a redirect response reaches the
    // check below unchanged.
    HttpURLConnection connection = openImageConnection(url, managed);
    if (managed) {
      try {
        // Only the known poster redirect to the live mirror is followed.
        if (connection.getResponseCode() == 307) {
          // The redirect is followed only when the source is on the known poster host, the path
          // fits the poster pattern and Location is exactly that path on the live host; any other
          // 307 stays and fails the status check below.
          String location = connection.getHeaderField("Location");
          String redirect = null;
          if ("images.metahub.space".equals(CatalogUtils.httpsHost(url))) {
            String path = URI.create(url).getPath();
            if (path.matches("/poster/(large|original)/tt[0-9]{1,12}/img")) {
              String live = "https://live.metahub.space".concat(path);
              if (live.equals(location)) {
                redirect = live;
              }
            }
          }
          if (redirect != null) {
            connection.disconnect();
            connection = openImageConnection(redirect, true);
          }
        }
      } catch (IOException e) {
        connection.disconnect();
        throw e;
      }
    }
    // The body goes to "<target>.part" first, so the target name only ever appears complete, after
    // the rename at the end.
    File partial = new File(target.getPath() + ".part");
    try (InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(partial)) {
      // Managed downloads need status 200 and an image content type; this runs after the .part
      // file is created, so the catch below deletes it.
      if (managed && (connection.getResponseCode() != 200 || connection.getContentType() == null
          || !connection.getContentType().startsWith("image/"))) {
        throw new IOException("Managed image unavailable");
      }
      byte[] buffer = new byte[16384];
      long total = 0L;
      while (true) {
        int read = in.read(buffer);
        if (read <= 0) {
          break;
        }
        total += read;
        // The limit applies to every download, managed or not; example: with maxBytes 1000000 a
        // 1000001-byte body fails on the chunk that crosses the limit, and the partial file is
        // deleted.
        if (total > maxBytes) {
          throw new IOException("Managed image exceeds size limit");
        }
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      connection.disconnect();
      partial.delete();
      throw e;
    }
    // renameTo reports failure by returning false, which is turned into an IOException here.
    if (!partial.renameTo(target)) {
      throw new IOException("Cannot save " + target.getName());
    }
  }

  /** Retries twice with backoff, except on client errors other than 429. */
  public static JSONObject tmdbGetWithRetry(String key, String path)
      throws IOException, InterruptedException, JSONException {
    // Up to three tries: a failed first try waits 300 ms, a failed second waits 600 ms, and the
    // third failure is thrown. A message starting "HTTP 4" other than 429 is thrown at once, while
    // 5xx, 429 and network errors are retried; JSONException is never retried.
    int attempt = 0;
    while (true) {
      try {
        return tmdbGet(15000, 20000, key, path);
      } catch (IOException e) {
        // String.valueOf turns a null message into "null", so the prefix checks never throw.
        String message = String.valueOf(e.getMessage());
        if (attempt >= 2 || message.startsWith("HTTP 4") && !message.startsWith("HTTP 429")) {
          throw e;
        }
        Thread.sleep(300L << attempt);
        attempt++;
      }
    }
  }

  /**
   * Managed images get a 5 s connect and 8 s read timeout and no automatic redirects, which
   * downloadImage handles itself; other images get 15 s and 30 s and default redirect handling.
   */
  public static HttpURLConnection openImageConnection(String url, boolean managed) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(managed ? 5000 : 15000);
    connection.setReadTimeout(managed ? 8000 : 30000);
    if (managed) {
      connection.setInstanceFollowRedirects(false);
    }
    return connection;
  }

  /**
   * True for any package in KNOWN's package column or in YOUTUBE.
   */
  public static boolean isKnownServicePackage(String packageName) {
    for (String[] known : KNOWN) {
      if (known[1].equals(packageName)) {
        return true;
      }
    }
    for (String youtubePackage : YOUTUBE) {
      if (youtubePackage.equals(packageName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * "cn" is mapped by hand before asking Locale; example: "fr" gives "French", while a code Locale
   * cannot name comes back unchanged.
   */
  public static String languageDisplayName(String code) {
    if (code.equals("cn")) {
      return "Cantonese";
    }
    String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
    if (!name.isEmpty() && !name.equals(code)) {
      return name;
    }
    return code;
  }

  public final void scheduleRefresh(ResultsApplier listener)
  {
    final Context ctx = context;
    final String tmdbKey = ArtworkHelper.getTmdbKey(ctx);
    final String refreshRegion = RegionLocale.detectRegion(ctx);
    final String source = ArtworkHelper.getCatalogEngine(ctx);
    // Nothing is queued without a chosen engine, while a refresh is marked in progress, after the
    // worker has shut down, or for the "tmdb" engine without a key.
    if (source.isEmpty() || refreshing || worker.isShutdown() || "tmdb".equals(source) && tmdbKey == null)
      return;
    final long refreshNow = System.currentTimeMillis();
    String saved = prefs.getString("region", null);
    // Hash of engine, key, catalog URL and a constant; a change in any of them resets the throttle
    // timestamps below.
    int setupCacheVersion = Objects.hash(source, tmdbKey, CATALOG_URL, 242);
    // The region is stored on first run, so only later region changes count as a change.
    if (saved == null) {
      prefs.edit().putString("region", refreshRegion).apply();
    }
    // A change of key hash, VERSION, engine or region, or chosen languages that differ from the
    // fetched ones, removes ok_at and try_at so the slot check below passes.
    if (prefs.getInt("key_hash", 0) != setupCacheVersion ||
        prefs.getInt("version", 0) != VERSION ||
        !source.equals(prefs.getString("catalog_source", "tmdb")) ||
        saved != null && !refreshRegion.equals(saved) ||
        !prefs.getString("languages", "").equals(prefs.getString("languages_fetched", ""))) {
      prefs.edit()
          .putInt("key_hash", setupCacheVersion)
          .putString("catalog_source", source)
          .putInt("version", VERSION)
          .putString("region", refreshRegion)
          .remove("ok_at")
          .remove("try_at")
          .apply();
    }
    long refreshAt = prefs.getLong("ok_at", 0);
    long pendingRefreshAt = prefs.getLong("try_at", 0);
    // Each time is moved back ten minutes before its slot index is taken, so a time just past a
    // slot boundary still counts toward the previous slot.
    long refreshSlot = RecommendationHelper.getSixHourIndex(refreshNow - 10 * 60_000L);
    // Skip when this slot already refreshed, or an attempt in it is less than 30 minutes old.
    if (refreshAt > 0 &&
        refreshAt <= refreshNow &&
        RecommendationHelper.getSixHourIndex(refreshAt - 10 * 60_000L) == refreshSlot ||
        pendingRefreshAt > 0 &&
        pendingRefreshAt <= refreshNow &&
        RecommendationHelper.getSixHourIndex(pendingRefreshAt - 10 * 60_000L) == refreshSlot &&
        refreshNow - pendingRefreshAt < 30 * 60_000L) {
      return;
    }
    // try_at is written before the task runs, so a second call within 30 minutes in the same slot
    // returns early even if this refresh fails.
    prefs.edit().putLong("try_at", refreshNow).apply();
    refreshing = true;
    final String refreshLanguages = prefs.getString("languages", "");
    int requestGeneration = refreshGeneration;
    // The generation, languages, engine, key, region and start time are captured now on the
    // calling thread and handed to RefreshTask4, which runs on the worker.
    worker.execute(
        new RefreshTask4(
            this,
            requestGeneration,
            refreshLanguages,
            source,
            tmdbKey,
            listener,
            refreshRegion,
            refreshNow));
  }

  /**
   * The quick pass writes logoFile or thumbFile from cachedUrl; the full pass writes posterFile or
   * cacheFile from cachedPath. Jobs are keyed by destination file, so cards sharing a file
   * download it once, and files already on disk are skipped.
   */
  public final void cachePosters(
      ArrayList picks,
      boolean quick,
      ExecutorService transfers,
      Runnable applier,
      String source) throws InterruptedException {
    LinkedHashMap jobs = new LinkedHashMap();
    for (Object item : picks) {
      CardState card = (CardState) item;
      File destination =
          quick
              ? (card.logoFile != null ? card.logoFile : card.thumbFile)
              : ((card.posterFile != null) ? card.posterFile : card.cacheFile);
      String url =
          quick
              ? card.cachedUrl
              : card.cachedPath;
      if (destination != null && url != null && !destination.isFile()) {
        jobs.putIfAbsent(destination, url);
      }
    }
    // LauncherConsumer kind 1 submits each job; results are taken in completion order, and each
    // future yields a Boolean that, when true, marks the rows for a redraw.
    ExecutorCompletionService results =
        new ExecutorCompletionService(transfers);
    jobs.forEach(new LauncherConsumer(results, 1));
    boolean changed = false;
    long last = 0;
    // Redraw at most every two seconds while downloads finish, and once at the end.
    for (int index = 0; index < jobs.size() &&
                        source.equals(ArtworkHelper.getCatalogEngine(context));
         index++) {
      try {
        // A failed download throws ExecutionException and is ignored; the loop also stops early
        // once the engine setting no longer equals source, leaving any remaining transfers to the
        // executor.
        changed |= (Boolean) results.take().get();
      } catch (ExecutionException e) {
      }
      long now = SystemClock.elapsedRealtime();
      // Example: completions at 0 s, 0.5 s and 2.1 s redraw at 0 s and 2.1 s, carrying the 0.5 s
      // change until then; the last job always redraws if anything changed.
      if (changed && (last == 0 || now - last >= 2_000 || index + 1 == jobs.size())) {
        applier.run();
        changed = false;
        last = now;
      }
    }
  }

  /**
   * Collects backdrop and still jobs per card, up to 96 distinct targets, then ThumbnailSubmitter
   * submits them, recording each future and every directory written to.
   */
  public final void cacheArtwork(ArrayList picks, ExecutorService transfers, String source)
      throws InterruptedException {
    LinkedHashMap jobs = new LinkedHashMap();
    for (Object item : picks) {
      CardState card = (CardState) item;
      boolean[] isBackdrop = {true, false};
      for (boolean backdrop : isBackdrop) {
        File output = backdrop ? card.backdropFile : card.stillFile;
        String url = backdrop ? card.localPath : card.localUrl;
        if (output != null && url != null && jobs.size() < 96) {
          jobs.putIfAbsent(output, url);
        }
      }
    }
    HashSet<File> directories = new HashSet<>();
    ArrayList<Future> transfersInFlight = new ArrayList<>();
    jobs.forEach(new ThumbnailSubmitter(this, directories, transfersInFlight, transfers, source));
    int completed = 0;
    for (Future transfer : transfersInFlight) {
      try {
        transfer.get();
      } catch (ExecutionException ignored) {
      }
      // Every sixth finished transfer runs FileResolver.pruneCacheDir on each directory, and one
      // more prune runs after all finish; example: 14 transfers prune after the 6th and 12th and
      // once at the end.
      if (++completed % 6 == 0) {
        for (File directory : directories) {
          FileResolver.pruneCacheDir(directory);
        }
      }
    }
    for (File directory : directories) {
      FileResolver.pruneCacheDir(directory);
    }
  }

  /**
   * Builds at most 8 cards from the managed catalog; it is used when no installed-app pick
   * matched.
   */
  public final ArrayList fallbackPicks(boolean validArtworkOnly) {
    String refreshRegion = RegionLocale.detectRegion(context);
    ArrayList<CardState> saved = loadPicks();
    LinkedHashSet chosenLanguages = languageSet();
    // service is true when any StreamingProvider app is installed and enabled; it stops the second
    // pass, so then only cards whose app is installed appear.
    boolean service = false;
    for (StreamingProvider provider : StreamingProvider.values()) {
      if (isPackageEnabled(provider.packageName)) {
        service = true;
        break;
      }
    }
    ArrayList<CardState> picks = new ArrayList<>();
    HashSet<String> keys = new HashSet<>();
    // Picks whose app is installed come first; others only when no streaming app is installed.
    boolean[] installedPass = {true, false};
    for (boolean installed : installedPass) {
      if (!installed && service) {
        break;
      }
      for (CardState card : saved) {
        if (picks.size() == 8) {
          return picks;
        }
        // awayTeam holds the card's app package; a card is skipped when its app's presence doesn't
        // fit the pass, its language isn't chosen, usable artwork is required but missing, or its
        // cacheKey repeats.
        if (isPackageEnabled(card.awayTeam) != installed ||
            !LanguageFilter.matchesLanguage(chosenLanguages, card) ||
            validArtworkOnly && !prepareArtwork(card) ||
            !keys.add(card.cacheKey())) {
          continue;
        }
        // title holds the language code here; an empty code gives "Language unknown", and a code
        // RegionLocale cannot name is shown as is.
        String language = card.title.isEmpty() ? "Language unknown"
                                               : RegionLocale.languageNameOf(card.title);
        if (language.isEmpty()) {
          language = card.title;
        }
        // The row label is the language name, with a catalog note added when the card's market
        // differs from the device region.
        CardState local = RecommendationHelper.copyWithRow(
                card,
                language +
                 (refreshRegion.equals(card.subtitle) ? "" : " · India catalog"),
                "sweep_explore");
        // venue, the service name, is put in front of the copied status text.
        local.status = card.venue + " · " + local.status;
        // overview holds the launch URI, and it is dropped for cards from another market.
        if (!refreshRegion.equals(card.subtitle)) {
          local.overview = null;
        }
        picks.add(local);
      }
    }
    return picks;
  }

  public final void refresh(String key) throws IOException, JSONException, InterruptedException {
    // The cache directory exists before anything is fetched, so savePicks and image downloads have
    // a place to write.
    if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
      throw new IOException("Cannot create " + cacheDir);
    }
    long started = System.currentTimeMillis();
    // region is set before refreshFor because every query and every fillPick reads it.
    region = RegionLocale.detectRegion(context);
    // A new pool per refresh, since the previous one was shut down; clearing prefetched on both
    // sides keeps futures of an old pool from being reused.
    fetchPool = Executors.newFixedThreadPool(6);
    prefetched.clear();
    try {
      refreshFor(key);
    } finally {
      fetchPool.shutdownNow();
      prefetched.clear();
    }
    Log.i("GlassTrending", "Refreshed for " + region + " in " + (System.currentTimeMillis() - started) + " ms");
  }

  public final void refreshCatalog(String key, String source, Runnable applier) throws Exception {
    Context ctx = context;
    Exception failure;
    // Only the "sweep" engine downloads a fresh catalog into cacheDir/sweep, before the picks are
    // read, so loadPicks sees the new file.
    if ("sweep".equals(source)) {
      try {
        CatalogUtils.downloadManagedCatalog(new File(cacheDir, "sweep"), key);
        failure = null;
      } catch (Exception e) {
        failure = e;
      }
    } else {
      failure = null;
    }
    // Installed-app picks come first; when none match, the fallback list is used without the
    // artwork check.
    ArrayList picks = installedPicks();
    if (picks.isEmpty()) {
      picks = fallbackPicks(false);
    }
    // The rows are redrawn once with the files already present, before any download starts.
    applier.run();
    ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(6);
    try {
      // dedupeByTitle moves repeated app-and-row pairs to the end, so the first card of each row
      // gets its images first.
      ArrayList visiblePicks = dedupeByTitle(picks);
      cachePosters(visiblePicks, true, thumbnailExecutor, applier, source);
      // Each later stage runs only while the engine setting still equals source, so switching
      // engines mid-run stops further downloads; the pool is shut down either way.
      if (source.equals(ArtworkHelper.getCatalogEngine(ctx))) {
        cachePosters(visiblePicks, false, thumbnailExecutor, applier, source);
      }
      if (source.equals(ArtworkHelper.getCatalogEngine(ctx))) {
        cacheArtwork(visiblePicks, thumbnailExecutor, source);
      }
    } finally {
      thumbnailExecutor.shutdownNow();
    }
    // A failed catalog download is reported only after the cached picks were shown.
    if (failure != null) {
      throw failure;
    }
  }

  public final ArrayList installedPicks() {
    String region = RegionLocale.detectRegion(context);
    LinkedHashSet allowed = languageSet();
    ArrayList<CardState> matched = new ArrayList<>();
    ArrayList<CardState> picks = loadPicks();
    for (CardState card : picks) {
      // A card is kept only if its market equals the device region, its app package (awayTeam) is
      // installed and enabled, and its language is chosen.
      if (region.equals(card.subtitle) &&
          isPackageEnabled(card.awayTeam) &&
          LanguageFilter.matchesLanguage(allowed, card)) {
        matched.add(card);
      }
    }
    return matched;
  }

  public final ArrayList loadPicks() {
    Context ctx = context;
    String region = RegionLocale.detectRegion(ctx);
    // The regional file is cacheDir/sweep/<region>.json, read through AtomicFile; any failure on
    // either source is ignored, so a missing regional file leaves only the starter entries.
    File regioned = new File(cacheDir, "sweep");
    AssetManager assets = ctx.getAssets();
    ArrayList<CardState> picks = new ArrayList<>();
    HashSet<String> cached = new HashSet<>();
    // Managed regional catalog first, bundled starter second.
    try (InputStream in =
            new AtomicFile(new File(regioned, region + ".json")).openRead()) {
      CatalogUtils.addDistinct(
          picks,
          cached,
          CatalogUtils.managedCatalog(
              new JSONObject(
                  new String(
                       CatalogUtils.readLimited(in),
                       StandardCharsets.UTF_8)),
              region,
              regioned));
    } catch (Exception ignored) {
    }
    try (InputStream in = assets.open("sweep-starter/IN.json")) {
      ArrayList<CardState> starter =
          CatalogUtils.managedCatalog(
              new JSONObject(new String(CatalogUtils.readLimited(in), StandardCharsets.UTF_8)),
              "IN",
              regioned);
      // When regional entries exist, the starter entries' count is set to zero before they are
      // merged; both merges share the cached key set.
      if (!picks.isEmpty()) {
        for (CardState card : starter) {
          card.count = 0;
        }
      }
      CatalogUtils.addDistinct(picks, cached, starter);
    } catch (Exception ignored) {
    }
    return picks;
  }

  public final ArrayList buildRows() {
    Context ctx = context;
    // "tmdb" shows saved picks (none without a key) under "TMDB"; other engines show installed-app
    // picks under their own name, and with none the final call passes the empty list, only
    // recording "More to explore" as lastFilter.
    String source = ArtworkHelper.getCatalogEngine(ctx);
    if ("tmdb".equals(source)) {
      ArrayList picks =
          ArtworkHelper.getTmdbKey(ctx) == null ? new ArrayList<>() : loadSavedPicks();
      return filterFor("TMDB", picks);
    }
    ArrayList installed = installedPicks();
    if (!installed.isEmpty()) {
      return filterFor("streamradar".equals(source) ? "StreamRadar" : "Sweep TV", installed);
    }
    return filterFor("More to explore", installed);
  }

  public final ArrayList loadSavedPicks() {
    ArrayList<CardState> picks = new ArrayList<>();
    String region = RegionLocale.detectRegion(context);
    LinkedHashSet chosenLanguages = languageSet();
    // Fields are read in the layout savePicks writes: title holds the language code, network the
    // description text and overview the launch URI.
    try (InputStream in = new FileInputStream(new File(cacheDir, "picks.json"))) {
      JSONArray items =
          new JSONArray(new String(readAllBytes(in), StandardCharsets.UTF_8));
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.getJSONObject(i);
        CardState card = new CardState();
        card.sourceId = o.getInt("id");
        card.league = o.getString("kind");
        card.homeTeam = o.getString("title");
        card.awayTeam = o.getString("pkg");
        card.venue = o.getString("service");
        card.cacheFile = new File(cacheDir, o.getString("image"));
        String saved = o.optString("poster", "");
        card.thumbFile = !saved.isEmpty() && new File(cacheDir, saved).isFile()
            ? new File(cacheDir, saved) : null;
        card.pickId = o.optString("tab", "trending");
        card.title = o.optString("lang", "");
        card.genres = LanguageFilter.parseLanguages(o.optJSONArray("languages"));
        card.subtitle = o.optString("market");
        // A card is skipped when its market is set and differs from the region, or when it is an
        // app-row card whose market differs or whose availability was not verified; cards with no
        // market pass the first test.
        if (!card.subtitle.isEmpty() && !region.equals(card.subtitle)
            || RecommendationHelper.isAppRowKey(card.pickId) && (
                !region.equals(card.subtitle) ||
                !o.optBoolean("availability_verified"))) {
          continue;
        }
        card.status = o.optString("meta", "");
        card.network = o.optString("overview", "");
        card.country = o.optString("year", "");
        card.progress = (float) o.optDouble("rating", 0);
        card.label = o.optString("external_id");
        card.extra = o.optString("cast");
        card.provider = o.optString("rating_source", "TMDB");
        card.airDate = o.optString("release_date", "");
        card.hidden = o.optBoolean("weekly_trending", false);
        String uri = o.optString("uri", "");
        card.overview = uri.isEmpty() ? null : uri;
        // Kept only when its language is chosen, its backdrop file exists and its app is installed
        // and enabled.
        if (LanguageFilter.matchesLanguage(chosenLanguages, card) && card.cacheFile.isFile() &&
            isPackageEnabled(card.awayTeam)) {
          picks.add(card);
        }
      }
    } catch (Exception e) {
    }
    return picks;
  }

  /**
   * Returns null without a key or when no search result matches the card.
   */
  public final MediaDetails loadDetails(CardState card)
      throws IOException, JSONException {
    String key = ArtworkHelper.getTmdbKey(context);
    if (key == null) {
      return null;
    }
    String kind = card.league;
    int id = card.sourceId;
    // Cards that can't be looked up by id try specialArtworkId first; a positive id means TV,
    // otherwise a multi search on the title with its season suffix removed is resolved by
    // ArtworkHelper.pickMatch.
    if (!TitleDataHelper.isSearchable(card)) {
      id = ArtworkHelper.specialArtworkId(card, card.cacheFile);
      if (id > 0) {
        kind = "tv";
      } else {
        JSONObject search =
            tmdbGet(
                4000,
                5000,
                key,
                "/search/multi?include_adult=false&query="
                    + URLEncoder.encode(ArtworkHelper.stripSeasonSuffix(card.homeTeam), "UTF-8"));
        IntTriple season = ProgramTitles.parseSeasonEpisode(card);
        // A season from parseSeasonEpisode wins, for example season 2 gives "Season 2"; otherwise
        // the card's status text is passed.
        String requestedSeason =
            season == null ? card.status : "Season " + season.first;
        JSONObject identity =
            ArtworkHelper.pickMatch(
                search.optJSONArray("results"),
                card.homeTeam,
                requestedSeason,
                card.cast,
                card.airDate,
                new ArtworkSource(key, context, cacheDir));
        if (identity == null) {
          return null;
        }
        kind = identity.getString("media_type");
        id = identity.getInt("id");
      }
    }
    // Key like "tv:1399", the same form detailCache is filled with below; the details request also
    // appends credits.
    String cacheKey = kind + ":" + id;
    MediaDetails cached = (MediaDetails) detailCache.get(cacheKey);
    if (cached != null) {
      return cached;
    }
    JSONObject root =
        tmdbGet(4000, 5000, key, "/" + kind + "/" + id + "?append_to_response=credits");
    MediaDetails details = new MediaDetails(kind, root);
    detailCache.put(cacheKey, details);
    return details;
  }

  public final void refreshFor(String key) throws IOException, JSONException, InterruptedException {
    JSONObject setup = null;
    // Genres and provider lists are reused for a week per region.
    try {
      JSONObject saved =
          new JSONObject(prefs.getString("setup", "{}"));
      // The saved setup is reused only when under seven days old (604,800,000 ms), it has
      // tv_providers and its region matches; a parse error counts as missing.
      if (System.currentTimeMillis() - saved.optLong("at") < 7 * 86_400_000 &&
          saved.has("tv_providers") && region.equals(saved.optString("region"))) {
        setup = saved;
      }
    } catch (Exception e) {
    }
    // A fresh setup fetches genre and provider lists for movie and tv and stores them with the
    // current time and region.
    if (setup == null) {
      setup = new JSONObject().put("at", System.currentTimeMillis()).put("region", region);
      for (String kind : new String[] {"movie", "tv"}) {
        setup.put(
            kind + "_genres",
            tmdbGetWithRetry(key, "/genre/" + kind + "/list?language=en")
                .getJSONArray("genres"));
        setup.put(
            kind + "_providers",
            tmdbGetWithRetry(key, "/watch/providers/" + kind + "?watch_region=" + region)
                .getJSONArray("results"));
      }
      prefs.edit().putString("setup", setup.toString()).apply();
    }
    // Genre ids from both kinds share one map; an id present in both keeps the tv name, since tv
    // is read second.
    genreNames.clear();
    for (String kind : new String[] {"movie", "tv"}) {
      JSONArray genres = setup.getJSONArray(kind + "_genres");
      for (int i = 0; i < genres.length(); i++) {
        genreNames.put(
            genres.getJSONObject(i).getInt("id"), genres.getJSONObject(i).getString("name"));
      }
    }

    LinkedHashMap<Integer, String[]> installed =
        new LinkedHashMap<>();
    HashMap<String, String[]> labelHits = new HashMap<>();
    Context ctx = context;
    PackageManager pm = ctx.getPackageManager();
    // Maps the normalized label of every leanback launcher activity to {"", package, original
    // label}; labels under three characters and YouTube apps are left out, and a later app with
    // the same label replaces an earlier one.
    for (ResolveInfo activity :
        pm.queryIntentActivities(
            new Intent(
                    Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
            0)) {
      String label = String.valueOf(activity.loadLabel(pm)).trim();
      String name = normalizeLabel(label);
      if (name.length() >= 3 && !name.startsWith("youtube")) {
        labelHits.put(
            name,
            new String[] {
              "", activity.activityInfo.packageName, label
            });
      }
    }
    // Known services first; otherwise match installed TV apps by label.
    for (String kind : new String[] {"movie", "tv"}) {
      JSONArray providers = setup.getJSONArray(kind + "_providers");
      for (int i = 0; i < providers.length(); i++) {
        JSONObject provider = providers.getJSONObject(i);
        String[] known = matchService(provider.getString("provider_name"));
        // A KNOWN match counts only when its package has a leanback launch intent.
        if (known != null &&
            ctx.getPackageManager().getLeanbackLaunchIntentForPackage(
                known[1]) == null) {
          known = null;
        }
        String[] local = null;
        if (known == null) {
          // Otherwise the normalized provider name must equal an app label or extend one by whole
          // words, either way round, with the shorter side at least four characters; example:
          // "acme plus" matches an app labelled "acme" but not one labelled "acm".
          String name = normalizeLabel(provider.getString("provider_name"));
          if (!name.isEmpty()) {
            local = labelHits.get(name);
            if (local == null) {
              // When several labels qualify, the first one HashMap iteration reaches wins.
              for (Map.Entry<String, String[]> entry : labelHits.entrySet()) {
                String candidate = entry.getKey();
                if (candidate.length() >= 4 &&
                        name.startsWith(candidate + " ")
                    || name.length() >= 4 &&
                        candidate.startsWith(name + " ")) {
                  local = entry.getValue();
                  break;
                }
              }
            }
          }
          known = local;
        }
        if (known != null) {
          // installed maps provider id to {fragment, package, display name}; several ids may map
          // to one app.
          installed.put(provider.getInt("provider_id"), known);
        }
      }
    }
    Log.i(
        "GlassTrending", "Matched " + installed.size() + " TMDB services to installed apps");

    // trailerPackage is reset on each refresh; only when no provider matched is it set, to the
    // first enabled package in YOUTUBE order.
    trailerPackage = null;
    if (installed.isEmpty()) {
      for (String youtubePackage : YOUTUBE) {
        if (trailerPackage == null && isPackageEnabled(youtubePackage)) {
          trailerPackage = youtubePackage;
        }
      }
      if (trailerPackage == null) {
        // With neither a streaming app nor YouTube, an empty list is saved, which also deletes
        // every cached .jpg.
        savePicks(new ArrayList());
        return;
      }
      Log.i("GlassTrending", "No streaming apps: trailers in " + trailerPackage);
    }

    LinkedHashSet chosenLanguages = languageSet();
    // If discovery fails, keep the saved rows; app rows are rebuilt below.
    ArrayList<CardState> picks;
    try {
      picks = buildCatalog(key, installed, chosenLanguages);
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      Log.w(
          "GlassTrending",
          "Discovery refresh failed; retaining the saved discovery rows: " +
              e.getClass().getSimpleName());
      // After a discovery failure the saved rows come back without app rows, which the loop below
      // rebuilds; InterruptedException is rethrown so cancellation still ends the refresh.
      picks = loadSavedPicks();
      picks.removeIf(card -> RecommendationHelper.isAppRowKey(card.pickId));
    }
    // One discovery row per installed app, built from that app's provider ids.
    LinkedHashMap<String, Map<String, Future>> discoveryJobs = new LinkedHashMap<>();
    LinkedHashMap<String, String[]> serviceOf = new LinkedHashMap<>();
    LinkedHashMap<String, Map<String, Set<Integer>>> providersByKind = new LinkedHashMap<>();
    for (String kind : new String[] {"movie", "tv"}) {
      JSONArray channels = setup.getJSONArray(kind + "_providers");
      LinkedHashMap<String, List<String>> providerFilter = new LinkedHashMap<>();
      for (int i = 0; i < channels.length(); i++) {
        JSONObject channel = channels.getJSONObject(i);
        int providerId = channel.getInt("provider_id");
        // Channel add-ons sold through another service are skipped.
        if (channel.getString("provider_name").toLowerCase(Locale.ROOT).endsWith(" channel")) {
          continue;
        }
        // Only providers matched to an allowed package that has a launch intent get an app row.
        String[] service = installed.get(providerId);
        if (service == null || !RecommendationHelper.isAllowedPackage(
                service[1]) ||
            ctx.getPackageManager().getLeanbackLaunchIntentForPackage(service[1]) == null) {
          continue;
        }
        serviceOf.put(service[1], service);
        // providersByKind keeps each package's provider ids per kind, so each candidate is later
        // checked against that app's providers only.
        providersByKind
            .computeIfAbsent(service[1], ignored -> new LinkedHashMap<>())
            .computeIfAbsent(kind, ignored -> new HashSet<>())
            .add(providerId);
        providerFilter.computeIfAbsent(service[1], ignored -> new ArrayList<>())
            .add(String.valueOf(providerId));
      }
      for (Map.Entry<String, List<String>> entry : providerFilter.entrySet()) {
        // One popularity-sorted query per package and kind, with the app's provider ids joined by
        // "|" (any of them), limited to flatrate, free or ad-supported offers in the region.
        String discover =
            "/discover/"
                + kind
                + "?include_adult=false&sort_by=popularity.desc"
                + "&watch_region="
                + region
                + "&with_watch_monetization_types=flatrate|free|ads"
                + "&with_watch_providers=" + TextUtils.join("|", entry.getValue());
        discoveryJobs.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>())
            .put(kind,
                submitFilteredDiscover(key, discover, chosenLanguages));
      }
    }
    ArrayList<CardState> appPicks = new ArrayList<>();
    // The current rows are kept so a failed row can be restored; buildRows also sets lastFilter.
    ArrayList<CardState> currentPicks = buildRows();
    for (Map.Entry<String, Map<String, Future>> entry : discoveryJobs.entrySet()) {
      String packageName = entry.getKey();
      String rowKey = RecommendationHelper.buildRowKey(packageName);
      JSONArray movies = new JSONArray();
      JSONArray shows = new JSONArray();
      boolean failed = false;
      for (Map.Entry<String, Future> job : entry.getValue().entrySet()) {
        try {
          JSONArray results = resultsOf(job.getValue());
          if ("movie".equals(job.getKey())) {
            movies = results;
          } else {
            shows = results;
          }
        } catch (ExecutionException | JSONException e) {
          Log.w(
              "GlassTrending",
              "Couldn't refresh " + packageName + " " + job.getKey() + " recommendations");
          failed = true;
        }
      }
      ArrayList<CardState> rowPicks = new ArrayList<>();
      // Candidates are checked against the app's providers using prefetched details.
      ArrayList<JSONObject> appCandidates = new ArrayList<>();
      HashSet<String> appSeen = new HashSet<>();
      int depth = Math.max(movies.length(), shows.length());
      // Candidates alternate movie and show by rank, up to 36 of them, and at most 12 are verified
      // into the row.
      for (int rank = 0; rank < depth && appCandidates.size() < 36; rank++) {
        addCandidate(
            appCandidates, appSeen, movies.optJSONObject(rank), "movie", chosenLanguages);
        addCandidate(
            appCandidates, appSeen, shows.optJSONObject(rank), "tv", chosenLanguages);
      }
      // The skip set is empty, so an app row may repeat a title already used in the discovery
      // rows.
      Set<String> appSeenKeys = Collections.emptySet();
      for (int index = 0; index < appCandidates.size() && rowPicks.size() < 12; index++) {
        // Detail requests for the next six eligible candidates are queued before each check, so
        // they run in parallel on fetchPool.
        prefetchAhead(key, appCandidates, index, appSeenKeys);
        JSONObject candidate = appCandidates.get(index);
        String candidateKind = candidate.getString("_kind");
        try {
          Future details =
              prefetched.get(candidateKind + candidate.getInt("id"));
          // A title with no queued request, because its language isn't chosen, or whose regional
          // offers name none of this app's providers for its kind, is skipped; a failed request
          // marks the row failed but checking continues.
          if (details == null ||
              !hasStreamingProvider(
                  (JSONObject) details.get(), region, providersByKind.get(packageName).get(candidateKind))) {
            continue;
          }
        } catch (ExecutionException e) {
          failed = true;
          continue;
        }
        CardState app = new CardState();
        fillPick(app, serviceOf.get(packageName), rowKey, candidateKind, candidate);
        // App-row cards use the poster as their image, so the download loop below fetches no
        // backdrop for them.
        app.cacheFile = app.thumbFile;
        app.subtitle = region;
        rowPicks.add(app);
      }
      // Keep the existing row when its refresh failed and nothing was verified.
      if (failed && rowPicks.isEmpty()) {
        // The restored cards come from currentPicks, so only cards buildRows still shows are kept.
        for (CardState pick : currentPicks) {
          if (rowKey.equals(pick.pickId)) {
            rowPicks.add(pick);
          }
        }
      }
      appPicks.addAll(rowPicks);
    }
    picks.addAll(appPicks);
    // Maps each output file to one download future; computeIfAbsent calls SubmitFunction only for a
    // file not yet in the map, so cards sharing a file share one download.
    LinkedHashMap required = new LinkedHashMap();
    for (CardState card : picks) {
      // Titles with an external id carry full image URLs; TMDB titles carry paths.
      String backdropBase =
          card.label.isEmpty() ? "https://image.tmdb.org/t/p/w1280" : "";
      String posterBase =
          card.label.isEmpty() ? "https://image.tmdb.org/t/p/w500" : "";
      if (!Objects.equals(card.cacheFile, card.thumbFile)) {
        File output = card.cacheFile;
        String imageUrl = card.cachedPath;
        if (output != null && imageUrl != null && !output.isFile()) {
          required.computeIfAbsent(output, new SubmitFunction(this, output, backdropBase, imageUrl));
        }
      }
      File output = card.thumbFile;
      String imageUrl = card.cachedUrl;
      if (output != null && imageUrl != null && !output.isFile()) {
        required.computeIfAbsent(output, new SubmitFunction(this, output, posterBase, imageUrl));
      }
    }
    ArrayList<CardState> ready = new ArrayList<>();
    for (CardState card : picks) {
      // Cards marked ready are kept even if their downloads fail; the waits only let their files
      // finish first.
      if (card.ready) {
        awaitFile(required, card.thumbFile);
        awaitFile(required, card.cacheFile);
        ready.add(card);
        continue;
      }
      // A failed poster clears thumbFile; a failed backdrop drops TMDB cards (empty label) and
      // cards without a poster, while external-id cards fall back to the poster as backdrop.
      if (!awaitFile(required, card.thumbFile)) {
        card.thumbFile = null;
      }
      if (!awaitFile(required, card.cacheFile)) {
        if (card.label.isEmpty() || card.thumbFile == null) {
          continue;
        }
        card.cacheFile = card.thumbFile;
      }
      ready.add(card);
    }
    // Only cards that survived are written, which also removes images none of them use.
    savePicks(ready);
  }

  /**
   * Waits for the file's download when one was queued and reports whether the file now exists; a
   * null file or a failed download gives false, and a file absent from the map is just checked on
   * disk.
   */
  public static boolean awaitFile(
      LinkedHashMap required, File output)
      throws InterruptedException {
    if (output == null) {
      return false;
    }
    Future transfer = (Future) required.get(output);
    if (transfer != null) {
      try {
        transfer.get();
      } catch (ExecutionException ignored) {
        return false;
      }
    }
    return output.isFile();
  }

  /**
   * Fills a card from a discover result for the given kind: title gets the original language code,
   * homeTeam the name, network the description, awayTeam and venue the service's package and
   * display name.
   */
  public final void fillPick(
      CardState card,
      String[] service,
      String pickId,
      String league,
      JSONObject o)
      throws JSONException {
    card.sourceId = o.getInt("id");
    card.league = league;
    card.pickId = pickId;
    card.subtitle = region;
    card.title = o.optString("original_language", "");
    card.genres = LanguageFilter.parseLanguages(o.optJSONArray("languages"));
    card.homeTeam = o.optString(league.equals("tv") ? "name" : "title", "");
    card.network = o.optString("overview", "");
    card.airDate = o.optString(league.equals("tv") ? "first_air_date" : "release_date", "");
    card.hidden = o.optBoolean("_weekly", false);
    // Year is the first four characters of the air or release date, empty when the date is
    // shorter.
    card.country = card.airDate.length() >= 4 ? card.airDate.substring(0, 4) : "";
    card.progress = (float) o.optDouble("vote_average", 0);
    card.awayTeam = service[1];
    card.venue = service[2];
    // Status reads kind, first genre (long names shortened), the language name when not English,
    // then the service, for example "Series · Action · <language> · <service>".
    StringBuilder meta = new StringBuilder(league.equals("tv") ? "Series" : "Film");
    JSONArray genreIds = o.optJSONArray("genre_ids");
    if (genreIds != null &&
        genreIds.length()
               > 0 && genreNames.containsKey(genreIds.getInt(0))) {
      meta.append(" · ")
          .append(
              genreNames.get(genreIds.getInt(0))
                  .replace("Action & Adventure", "Action")
                  .replace("Sci-Fi & Fantasy", "Sci-Fi"));
    }
    if (!card.title.equals("en") &&
        !RegionLocale.languageNameOf(card.title).isEmpty()) {
      meta.append(" · ").append(RegionLocale.languageNameOf(card.title));
    }
    meta.append(" · ").append(card.venue);
    card.status = meta.toString();
    // File names come from kind and id, for example "tv_1399_w1280.jpg" and
    // "tv_1399_poster_w500.jpg", so a title always maps to the same files; cachedPath and
    // cachedUrl keep the API paths that refreshFor prefixes with an image base.
    card.cacheFile =
        new File(cacheDir, league + "_" + card.sourceId + "_w1280.jpg");
    card.cachedPath = o.optString("backdrop_path", "");
    String posterPath = o.optString("poster_path", "");
    // The literal string "null" counts as no poster, leaving thumbFile and cachedUrl unset.
    if (!posterPath.isEmpty() && !posterPath.equals("null")) {
      card.thumbFile =
          new File(cacheDir, league + "_" + card.sourceId + "_poster_w500.jpg");
      card.cachedUrl = posterPath;
    }
  }

  /**
   * Submits all discover queries up front so they run in parallel, then reads them in order to
   * build the "india", "trending", "english_discovery" and "new_releases" rows through
   * pickFromLists; queries skipped in trailer mode or without English are null and read as empty.
   */
  public final ArrayList buildCatalog(
      String key, LinkedHashMap installed, LinkedHashSet chosenLanguages)
      throws Exception {
    StringBuilder providers = new StringBuilder();
    for (Iterator ids = installed.keySet().iterator(); ids.hasNext(); ) {
      // Provider ids joined by "|", for example "10|20"; added to base only outside trailer mode,
      // where picks must be on a matched app.
      providers.append(providers.length() == 0 ? "" : "|").append((int) ids.next());
    }
    String base =
        "&watch_region="
            + region
            + "&with_watch_monetization_types=flatrate&include_adult=false&sort_by=popularity.desc"
            + (trailerPackage == null ? "&with_watch_providers=" + providers : "");
    // languages is the chosen set without English; english is true when nothing is chosen or
    // English is among the choices.
    ArrayList<String> languages = new ArrayList<>(chosenLanguages);
    languages.remove("en");
    boolean english = chosenLanguages.isEmpty() || chosenLanguages.contains("en");
    String engBase = "&vote_count.gte=10" + base;
    // Without chosen languages, discovery is limited to titles from the region.
    String disc =
        chosenLanguages.isEmpty()
            ? "&with_origin_country=" + region
            : "";
    // The recent window covers movies released in the last 180 days and shows with an episode
    // aired in the last 60.
    Future<JSONObject> movieRecentF =
        submitFilteredDiscover(
            key,
            "/discover/movie?primary_release_date.gte="
                + dateOffset(-180)
                + "&primary_release_date.lte="
                + dateOffset(0)
                + disc
                + base,
            chosenLanguages);
    Future<JSONObject> tvRecentF =
        submitFilteredDiscover(
            key,
            "/discover/tv?air_date.gte=" + dateOffset(-60) + "&air_date.lte=" + dateOffset(0)
                + disc
                + base,
            chosenLanguages);
    // The vote queries run when nothing is chosen or when some non-English language is; with only
    // English chosen they are skipped.
    boolean otherFirst =
        chosenLanguages.isEmpty() || !languages.isEmpty();
    LinkedHashSet otherLanguages = new LinkedHashSet(languages);
    Future<JSONObject> movieVotesF =
        otherFirst
            ? submitFilteredDiscover(
                key, "/discover/movie?vote_count.gte=10" + disc + base, otherLanguages)
            : null;
    Future<JSONObject> tvVotesF =
        otherFirst
            ? submitFilteredDiscover(
                key, "/discover/tv?vote_count.gte=10" + disc + base, otherLanguages)
            : null;
    Future<JSONObject> movieEnglishF =
        english
            ? submitDiscover(key, "/discover/movie?with_original_language=en" + engBase)
            : null;
    Future<JSONObject> tvEnglishF =
        english
            ? submitDiscover(key, "/discover/tv?with_original_language=en" + engBase)
            : null;
    Future<JSONObject> movieAllF =
        trailerPackage == null
            ? submitFilteredDiscover(key, "/discover/movie?vote_count.gte=10" + base, chosenLanguages)
            : null;
    Future<JSONObject> tvAllF =
        trailerPackage == null
            ? submitFilteredDiscover(key, "/discover/tv?vote_count.gte=10" + base, chosenLanguages)
            : null;
    Future<JSONObject> movieTrendingF =
        trailerPackage == null ? submitDiscover(key, "/trending/movie/week") : null;
    Future<JSONObject> tvTrendingF =
        trailerPackage == null ? submitDiscover(key, "/trending/tv/week") : null;
    // The new-release window is the last 90 days, sorted newest first by discoverPath.
    String recentMoviePath =
        discoverPath("movie", dateOffset(-90), dateOffset(0), base);
    String recentTvPath = discoverPath("tv", dateOffset(-90), dateOffset(0), base);
    Future<JSONObject> movieDatedF =
        trailerPackage == null ? submitFilteredDiscover(key, recentMoviePath, chosenLanguages) : null;
    Future<JSONObject> tvDatedF =
        trailerPackage == null ? submitFilteredDiscover(key, recentTvPath, chosenLanguages) : null;
    Future<JSONObject> movieDatedEnglishF =
        trailerPackage == null && english
            ? submitDiscover(key, recentMoviePath + "&with_original_language=en")
            : null;
    Future<JSONObject> tvDatedEnglishF =
        trailerPackage == null && english
            ? submitDiscover(key, recentTvPath + "&with_original_language=en")
            : null;
    JSONArray sourceArray = resultsOf(movieRecentF);
    tagKind("movie", sourceArray);
    JSONArray movieRecent = sourceArray;
    sourceArray = resultsOf(tvRecentF);
    tagKind("tv", sourceArray);
    JSONArray tvRecent = sourceArray;
    ArrayList recent = interleaveResults(movieRecent, tvRecent);
    // The "india" row reads only the recent list, since rhythm {1} modulo one list always picks
    // it; its keys seed cachedKeys so the trending row skips them.
    ArrayList<CardState> indiaSource = pickFromLists(
            key,
            installed,
            "india",
            new HashSet<>(),
            new int[] {1},
            recent);
    HashSet cachedKeys = new HashSet();
    for (CardState indian : indiaSource) {
      cachedKeys.add(indian.league + indian.sourceId);
    }
    sourceArray = resultsOf(movieVotesF);
    tagKind("movie", sourceArray);
    JSONArray movieVotes = sourceArray;
    sourceArray = resultsOf(tvVotesF);
    tagKind("tv", sourceArray);
    JSONArray tvVotes = sourceArray;
    ArrayList votes = interleaveResults(movieVotes, tvVotes);
    sourceArray = resultsOf(movieEnglishF);
    tagKind("movie", sourceArray);
    JSONArray movieEnglish = sourceArray;
    sourceArray = resultsOf(tvEnglishF);
    tagKind("tv", sourceArray);
    JSONArray tvEnglish = sourceArray;
    ArrayList englishVotes = interleaveResults(movieEnglish, tvEnglish);
    ArrayList foreign = new ArrayList(recent);
    foreign.addAll(votes);
    // Rank languages: previously seen ones keep their order, then by how often they appear.
    LinkedHashMap<String, Integer> languageScores = new LinkedHashMap<>();
    if (!chosenLanguages.isEmpty()) {
      ArrayList<String> seenLanguages = loadSeenLanguages();
      // Previously seen languages keep their order with scores 1000, 999 and so on, and each
      // appearance in recent or vote results adds one; example: seen [hi, en] and three "ta"
      // results give hi 1000, en 999, ta 3.
      for (int i = 0; i < seenLanguages.size(); i++)
        languageScores.put(seenLanguages.get(i), 1000 - i);
    }
    for (Object item : foreign) {
      String code = ((JSONObject) item).optString("original_language", "");
      if (code.isEmpty() || code.equals("xx")) {
        continue;
      }
      languageScores.merge(code, 1, Integer::sum);
    }
    ArrayList<String> ordered = new ArrayList<>(languageScores.keySet());
    ordered.sort(
        new java.util.Comparator() {
          public int compare(Object left, Object right) {
            return languageScores.getOrDefault(right, 0)
                - languageScores.getOrDefault(left, 0);
          }
        });
    // English is always in the saved order, which loadSeenLanguages reads on the next run.
    if (!ordered.contains("en")) {
      ordered.add("en");
    }
    prefs.edit().putString("seen_languages", String.join(",", ordered)).apply();
    ArrayList result;
    // English-speaking regions alternate English and other-language votes; elsewhere two
    // other-language turns lead each English turn.
    if (RegionLocale.ENGLISH_SPEAKING_REGIONS.contains(region)) {
      result = pickFromLists(
              key,
              installed,
              "trending",
              cachedKeys,
              new int[] {0, 1},
              englishVotes,
              votes);
    } else {
      result = pickFromLists(
              key,
              installed,
              "trending",
              cachedKeys,
              new int[] {0, 0, 1},
              votes,
              englishVotes);
    }
    // The india picks go after the trending picks.
    result.addAll(indiaSource);
    if (trailerPackage == null) {
      sourceArray = resultsOf(movieTrendingF);
      JSONArray movieTrending = sourceArray;
      sourceArray = resultsOf(tvTrendingF);
      JSONArray tvTrending = sourceArray;
      ArrayList trending = new ArrayList();
      tagKind("movie", movieTrending);
      tagKind("tv", tvTrending);
      ArrayList weeklyUnfiltered = interleaveResults(movieTrending, tvTrending);
      for (Object item : weeklyUnfiltered) {
        JSONObject candidate = (JSONObject) item;
        if (LanguageFilter.matchesAny(chosenLanguages,
                candidate.optString("original_language"))) {
          // Weekly trending titles in a chosen language are flagged _weekly, which fillPick copies
          // into hidden.
          candidate.put("_weekly", true);
          trending.add(candidate);
        }
      }
      sourceArray = resultsOf(movieAllF);
      tagKind("movie", sourceArray);
      JSONArray movieAll = sourceArray;
      sourceArray = resultsOf(tvAllF);
      tagKind("tv", sourceArray);
      JSONArray tvAll = sourceArray;
      ArrayList topRated = interleaveResults(movieAll, tvAll);
      // english_discovery and new_releases each start with an empty exclusion set, so they may
      // repeat titles from earlier rows.
      result.addAll(
          pickFromLists(
              key,
              installed,
              "english_discovery",
              new HashSet<>(),
              new int[] {0, 0, 1},
              trending,
              topRated));
      sourceArray = resultsOf(movieDatedEnglishF);
      JSONArray movieDatedEnglish = sourceArray;
      sourceArray = resultsOf(tvDatedEnglishF);
      JSONArray tvDatedEnglish = sourceArray;
      tagKind("movie", movieDatedEnglish);
      tagKind("tv", tvDatedEnglish);
      ArrayList englishDated =
          interleaveResults(movieDatedEnglish, tvDatedEnglish);
      sourceArray = resultsOf(movieDatedF);
      JSONArray movieDated = sourceArray;
      sourceArray = resultsOf(tvDatedF);
      JSONArray tvDated = sourceArray;
      tagKind("movie", movieDated);
      tagKind("tv", tvDated);
      ArrayList dated = interleaveResults(movieDated, tvDated);
      result.addAll(
          pickFromLists(
              key,
              installed,
              "new_releases",
              new HashSet<>(),
              new int[] {0, 1},
              englishDated,
              dated));
    }
    return result;
  }

  /** Keeps the first pick per app and row in order; repeats move to the end. */
  public static ArrayList dedupeByTitle(ArrayList selected) {
    HashSet<String> seen = new HashSet<>();
    ArrayList<CardState> unique = new ArrayList<>();
    ArrayList<CardState> duplicates = new ArrayList<>();
    // Example: (A, row1), (A, row1), (B, row1) come out as the first, third and then second card.
    for (Object object : selected) {
      CardState item = (CardState) object;
      (seen.add(item.awayTeam + "\n" + item.pickId)
              ? unique
              : duplicates)
          .add(item);
    }
    unique.addAll(duplicates);
    return unique;
  }

  /**
   * Every card needs a non-null cacheFile, since its name is written; the list goes to a temporary
   * file first and replaces picks.json by rename.
   */
  public final void savePicks(ArrayList picks) throws IOException, JSONException {
    File dir = cacheDir;
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create " + dir);
    }
    JSONArray items = new JSONArray();
    HashSet<String> keep = new HashSet<>();
    for (Object item : picks) {
      CardState card = (CardState) item;
      // availability_verified is true for app-row cards, which loadSavedPicks requires before
      // showing them again.
      JSONObject o = new JSONObject()
          .put("id", card.sourceId)
          .put("kind", card.league)
          .put("tab", card.pickId)
          .put("title", card.homeTeam)
          .put("pkg", card.awayTeam)
          .put("service", card.venue)
          .put("lang", card.title)
          .put("languages", new JSONArray(card.genres))
          .put("meta", card.status)
          .put("image", card.cacheFile.getName())
          .put("poster", card.thumbFile == null ? "" : card.thumbFile.getName())
          .put("uri", card.overview == null ? "" : card.overview)
          .put("overview", card.network)
          .put("year", card.country)
          .put("rating", card.progress)
          .put("external_id", card.label)
          .put("cast", card.extra)
          .put("rating_source", card.provider)
          .put("release_date", card.airDate)
          .put("weekly_trending", card.hidden)
          .put("market", card.subtitle)
          .put("availability_verified", RecommendationHelper.isAppRowKey(card.pickId));
      items.put(o);
      keep.add(card.cacheFile.getName());
      if (card.thumbFile != null) {
        keep.add(card.thumbFile.getName());
      }
    }
    File temp = new File(dir, "picks.json.tmp");
    try (OutputStream out = new FileOutputStream(temp)) {
      out.write(items.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (!temp.renameTo(new File(dir, "picks.json"))) {
      throw new IOException("Cannot save picks");
    }
    // Remove cached images no saved pick refers to.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        // Only .jpg files directly in cacheDir are removed; subdirectories and other extensions
        // stay.
        if (file.getName().endsWith(".jpg") && !keep.contains(file.getName())) {
          file.delete();
        }
      }
    }
  }

  /**
   * Returns the saved order when there is one; otherwise the language codes of the current rows
   * ranked by count, with English appended, or empty when there are no rows.
   */
  public final ArrayList loadSeenLanguages() {
    ArrayList<String> languages = new ArrayList<>();
    for (String code : prefs.getString("seen_languages", "").split(",")) {
      if (!code.isEmpty()) {
        languages.add(code);
      }
    }
    if (languages.isEmpty()) {
      LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
      ArrayList<CardState> rows = buildRows();
      for (CardState card : rows) {
        if (!card.title.isEmpty() && !card.title.equals("xx")) {
          counts.merge(card.title, 1, Integer::sum);
        }
      }
      languages.addAll(counts.keySet());
      languages.sort((left, right) -> counts.getOrDefault(right, 0) - counts.getOrDefault(left, 0));
      if (!languages.isEmpty() && !languages.contains("en")) {
        languages.add("en");
      }
    }
    return languages;
  }

  /**
   * Records the label, then drops ready cards whose artwork is unusable; prepareArtwork may swap a
   * kept card's backdrop for its poster, and cards not marked ready pass untouched.
   */
  public final ArrayList filterFor(String label, ArrayList picks) {
    lastFilter = label;
    ArrayList<CardState> visible = new ArrayList<>();
    for (Object item : picks) {
      CardState card = (CardState) item;
      if (card.ready && !prepareArtwork(card)) {
        continue;
      }
      visible.add(card);
    }
    return visible;
  }

  /** Queues detail requests for the next six eligible candidates. */
  public final void prefetchAhead(String key, List candidates, int start, Set skip) throws JSONException {
    int queued = 0;
    for (int index = start; index < candidates.size() && queued < 6; index++) {
      JSONObject item = (JSONObject) candidates.get(index);
      String id = item.getString("_kind") + item.getInt("id");
      // Skipped and wrong-language items don't count toward the six; an id already queued counts
      // but is not submitted again.
      if (!skip.contains(id) && LanguageFilter.matchesAny(languageSet(), item.optString("original_language"))) {
        queued++;
        if (!prefetched.containsKey(id)) {
          String kind = item.getString("_kind");
          prefetched.put(
              id,
              submitDiscover(
                  key,
                  detailsPath(item.getInt("id"), kind, item.optString("original_language", ""))));
        }
      }
    }
  }

  /** Trailer mode also needs videos in English, unknown and the title's own language. */
  public final String detailsPath(int id, String kind, String language) {
    // Example: id 550 movie normally gives "/movie/550/watch/providers"; in trailer mode with
    // language "hi" it gives
    // "/movie/550?append_to_response=videos,watch/providers&include_video_language=en,null,hi",
    // and a language not of two lowercase letters adds nothing.
    return "/" + kind + "/" + id
        + (trailerPackage == null
            ? "/watch/providers"
            : "?append_to_response=videos,watch/providers&include_video_language=en,null"
                + (language.matches("[a-z]{2}") ? ",".concat(language) : ""));
  }

  public final ArrayList pickFromLists(
      String key,
      LinkedHashMap installed,
      String pickId,
      HashSet already,
      int[] rhythm,
      List... lists) throws Exception {
    // at holds a read cursor per list, so each item is examined at most once per call.
    int[] at = new int[lists.length];
    ArrayList<CardState> picks = new ArrayList<>();
    Map<String, Integer> languageCounts = new LinkedHashMap<>();
    int checks = 0;
    // The rhythm picks which list leads each turn; at most 24 picks from 72 checks.
    for (int turn = 0; picks.size() < 24 && checks < 72; turn++) {
      CardState found = null;
      boolean more = false;
      for (int offset = 0; offset < lists.length && found == null; offset++) {
        // Example: rhythm {0,0,1} over two lists leads with list 0 on turns 0 and 1 and list 1 on
        // turn 2, falling to the other list when the leading one yields nothing.
        int which = (rhythm[turn % rhythm.length] + offset) % lists.length;
        List source = lists[which];
        while (found == null && at[which] < source.size() && checks < 72) {
          // Prefetching from the cursor keeps up to six detail requests running ahead of the
          // checks.
          prefetchAhead(key, source, at[which], already);
          JSONObject item = (JSONObject) source.get(at[which]++);
          // Used or wrong-language items are skipped without counting toward the 72-check limit.
          if (already.contains(item.getString("_kind") + item.getInt("id")) || !LanguageFilter.matchesAny(languageSet(),
                  item.optString("original_language"))) {
            continue;
          }
          checks++;
          if (!LanguageFilter.matchesAny(languageSet(),
                  item.optString("original_language"))) {
            continue;
          }
          String kind = item.getString("_kind");
          String prefetchId = kind + item.getInt("id");
          try {
            // Uses the prefetched request when there is one, otherwise fetches synchronously with
            // retries.
            Future ready = prefetched.get(prefetchId);
            JSONObject details = ready != null ? (JSONObject) ready.get()
                  : tmdbGetWithRetry(
                      key,
                      detailsPath(
                          item.getInt("id"),
                          kind,
                          item.optString("original_language", "")));
            // In trailer mode the providers come nested in the details; otherwise the response is
            // the providers object itself, and a missing "results" throws JSONException out of the
            // method.
            JSONObject provider =
                trailerPackage != null
                    ? details.getJSONObject("watch/providers")
                    : details;
            JSONObject forRegion =
                provider.getJSONObject("results").optJSONObject(region);
            JSONArray flatrate =
                forRegion == null ? null
                                   : forRegion.optJSONArray("flatrate");
            if (trailerPackage == null) {
              // The first flatrate offer whose provider id is a matched app decides the service;
              // titles with none are skipped.
              String[] service = null;
              for (int offer = 0;
                   flatrate != null && offer < flatrate.length() && service == null;
                   offer++) {
                service = (String[]) installed.get(flatrate.getJSONObject(offer).getInt("provider_id"));
              }
              if (service == null) {
                continue;
              }
              found = new CardState();
              fillPick(found, service, pickId, kind, item);
            } else {
              JSONObject videos = details.optJSONObject("videos");
              JSONArray results =
                  videos == null ? null
                                  : videos.optJSONArray("results");
              // Best YouTube video: trailers over teasers, official ones first.
              String video = null;
              int videoScore = -1;
              for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject candidate = results.getJSONObject(i);
                if ("YouTube".equals(candidate.optString("site"))
                    && !candidate.optString("key").isEmpty()) {
                  String type =
                      candidate.optString("type");
                  // Trailers score 4, teasers 2, plus 1 if official; only YouTube trailers and
                  // teasers with a key count, and the first of equal scores wins, so an official
                  // teaser scoring 3 loses to any trailer.
                  int score =
                      (type.equals("Trailer") ? 4
                             : type.equals("Teaser") ? 2 : 0)
                      + (candidate.optBoolean("official") ? 1 : 0);
                  if ((type.equals("Trailer") || type.equals("Teaser")) && score > videoScore) {
                    video = candidate.getString("key");
                    videoScore = score;
                  }
                }
              }
              if (video == null) {
                continue;
              }
              String[] service = null;
              // The label names the first flatrate provider, using KNOWN's display name when it
              // matches; without flatrate offers it is just "Trailer".
              if (flatrate != null && flatrate.length() > 0) {
                String name = flatrate.getJSONObject(0).getString("provider_name");
                service =
                    new String[] {
                      "",
                      trailerPackage,
                      "Trailer · on "
                      + (matchService(name) == null ? name : matchService(name)[2])
                    };
              } else {
                service =
                    new String[] {
                      "", trailerPackage, "Trailer"
                    };
              }
              found = new CardState();
              Intent trailer =
                  new Intent(
                          Intent.ACTION_VIEW,
                          Uri.parse("https://www.youtube.com/watch?v=" + video))
                      .setPackage(trailerPackage);
              // An intent URI that opens the video in the chosen YouTube package, stored in
              // overview as the card's launch URI.
              found.overview = trailer.toUri(Intent.URI_INTENT_SCHEME);
              fillPick(found, service, pickId, kind, item);
            }
          } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The request's own exception is rethrown, so callers see the IOException or
            // JSONException rather than the wrapper.
            throw cause instanceof Exception ? (Exception) cause : e;
          }
        }
        // more stays false only when every list is used up, which ends the loop after a turn
        // without a pick.
        if (at[which] < source.size()) {
          more = true;
        }
      }
      if (found != null) {
        picks.add(found);
        // Each pick's key goes into already, which callers can share, as cachedKeys is, to keep
        // later rows from repeating it.
        already.add(found.league + found.sourceId);
        languageCounts.merge(found.title, 1, Integer::sum);
      } else if (!more) {
        break;
      }
    }
    Log.i(
        "GlassTrending",
        pickId + ": " + picks.size() + " picks from " + checks + " checks, languages " + languageCounts);
    return picks;
  }

  /**
   * True only for an installed, enabled package; an uninstalled package gives false instead of an
   * exception.
   */
  public final boolean isPackageEnabled(String name) {
    try {
      return context.getPackageManager()
          .getApplicationInfo(name, 0).enabled;
    } catch (PackageManager.NameNotFoundException notInstalled) {
      return false;
    }
  }

  /**
   * Chosen language codes from the comma-separated "languages" preference, in order with empty
   * entries dropped; an empty preference gives an empty set.
   */
  public final LinkedHashSet<String> languageSet() {
    LinkedHashSet<String> languages = new LinkedHashSet<>();
    for (String code : prefs.getString("languages", "").split(",")) {
      if (!code.isEmpty()) {
        languages.add(code);
      }
    }
    return languages;
  }

  public final Future submitDiscover(String key, String path) {
    // Runs tmdbGetWithRetry on fetchPool; the future yields the parsed JSON object.
    return fetchPool.submit(() -> tmdbGetWithRetry(key, path));
  }

  public final Future submitFilteredDiscover(String key, String path, LinkedHashSet languages) {
    // With no chosen language the plain request is used; otherwise FetchTask gets the path and
    // the language set.
    if (languages.isEmpty()) {
      return submitDiscover(key, path);
    }
    return fetchPool.submit(new FetchTask(key, path, languages));
  }

  /**
   * All catalog cards grouped by TitleDataHelper.titleKey, for matching cards from other sources
   * (Watch Next, recent apps) to a catalog title.
   */
  public final HashMap<String, List<CardState>> getTitleIndex() {
    HashMap<String, List<CardState>> index = new HashMap<>();
    for (CardState card : (ArrayList<CardState>) loadPicks()) {
      index.computeIfAbsent(TitleDataHelper.titleKey(card), ignored -> new ArrayList<>()).add(card);
    }
    return index;
  }
}
