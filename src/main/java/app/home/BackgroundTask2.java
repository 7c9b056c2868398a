/*
 * Runs one of many small jobs on whatever thread or handler it is handed to, picking the job from
 * kind and reading up to three untyped arguments that each job casts to its own types. Some jobs
 * do slow work in the background (poster downloads, cricket, weather, insights, widget and details
 * fetches, thumbnail decoding) and then post a DispatchTask, UiTask or BackgroundTask to a handler
 * or the UI thread. Others act straight away on the activity, settings and views. Each job reads
 * state through its arguments, such as preferences, executors and handlers held by repositories,
 * and never through fields of this class.
 */
package app.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * The constructor sets every field once, so a task can be run more than once, but each run casts
 * the arguments again and will throw ClassCastException if they don't match the types that kind
 * expects.
 */
public final class BackgroundTask2 implements Runnable {
    /**
     * Chooses the branch in run: 0 to 13 are handled inline, 14 to 22 call private methods, and
     * any other value, negative ones included, goes to the weather refresh.
     */
    public final int kind;
    /**
     * The meaning and type of arg1 to arg3 depend on kind; several jobs pass a one-element array
     * so that a value set later, such as a view, can be read when the task runs.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * Builds only the thumbnail job; uri goes into arg3 and imageView into arg2 because
     * loadThumbnail reads them from those slots.
     */
    public BackgroundTask2(HomeActivity activity, Uri uri, ImageView imageView) {
        this.kind = 16;
        this.arg1 = activity;
        this.arg3 = uri;
        this.arg2 = imageView;
    }

    /**
     * Flips the hidden state from the current hidden list, not from the label, so a stale label
     * still gives the right result; the label then reads "Hidden" exactly when the app has just
     * been hidden.
     */
    private final void toggleAppHidden() {
        HomeActivity activity = (HomeActivity) this.arg1;
        String[] packageName = (String[]) this.arg2;
        View[] valueView = (View[]) this.arg3;
        boolean hidden = HomeUtils.hiddenApps(activity).contains(packageName[0]);
        activity.setAppHidden(packageName[0], !hidden);
        HomeActivity.setValueText(valueView[0], !hidden ? "Hidden" : "Shown");
        activity.reloadApps();
    }

    /**
     * Runs off the UI thread; if loading throws or returns null, nothing is posted and the dialog
     * stays as it was.
     */
    private final void loadTitleDetails() {
        HomeActivity activity = (HomeActivity) this.arg1;
        CardState item = (CardState) this.arg2;
        TitleDialog dialog = (TitleDialog) this.arg3;
        MediaDetails details;
        try {
            details = activity.catalog.loadDetails(item);
            if (details == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // The UI update is done by DispatchTask kind 1, which gets the dialog, item and details.
        activity.runOnUiThread(new DispatchTask(activity, dialog, item, details, 1));
    }

    /**
     * Decodes a small preview of uri for imageView and posts it to the UI thread only when
     * decoding succeeded.
     */
    private final void loadThumbnail() {
        HomeActivity activity = (HomeActivity) this.arg1;
        Uri uri = (Uri) this.arg3;
        ImageView imageView = (ImageView) this.arg2;
        Bitmap bitmap = null;
        try {
            // From API 29 the content resolver builds the thumbnail at 128 by 72 dp; older
            // versions fall back to a two-pass decode by hand.
            if (Build.VERSION.SDK_INT >= 29) {
                bitmap = HomeRoles.loadThumbnail(activity.getContentResolver(), uri,
                        new Size(activity.dpToPx(128.0F), activity.dpToPx(72.0F)));
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the image size into outWidth, so the stream has to be
                // opened again for the real decode.
                options.inJustDecodeBounds = true;
                try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(stream, null, options);
                }
                // Halve the sample size until the decoded width is just above the target
                options.inSampleSize = 1;
                // For example, a 1920 px wide image with a 256 px target tries 1920/2=960 and
                // 1920/4=480, which both pass, then 1920/8=240, which fails, so the sample size is
                // 4 and the decoded width is 480.
                while (options.outWidth / (options.inSampleSize * 2) >= activity.dpToPx(128.0F)) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap decoded;
                try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(stream, null, options);
                }
                bitmap = decoded;
            }
        } catch (Exception | OutOfMemoryError e) {}
        if (bitmap != null) {
            activity.runOnUiThread(new UiTask(imageView, bitmap, 14));
        }
    }

    /**
     * Runs after the recommendation engine setup; it does nothing once the activity is destroyed,
     * so no dialog or toast is shown on a dead window.
     */
    private final void finishEngineSetup() {
        ResultsApplier callback = (ResultsApplier) this.arg1;
        AlertDialog[] progressDialog = (AlertDialog[]) this.arg2;
        String message = (String) this.arg3;
        HomeActivity activity = callback.activity;
        if (activity.isDestroyed()) {
            return;
        }
        // The progress dialog sits in a one-element array and may still be null if it was never
        // shown.
        Dialog dialog = progressDialog[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        HomeActionTask4 action = new HomeActionTask4(activity, 1);
        // The follow-up action is handed to runWhenPageActive with the "Recommendation Engine"
        // page name instead of being run at once.
        activity.runWhenPageActive("Recommendation Engine", action);
        activity.refreshEngineState();
    }

    /**
     * Blocks its thread while the air, holiday and news fetches run in parallel on the repository
     * pool, then saves the snapshot and posts it to the repository handler.
     */
    private final void refreshInsights() {
        InsightsRepository repository = (InsightsRepository) this.arg1;
        String locationKey = (String) this.arg2;
        ResultsApplier applier = (ResultsApplier) this.arg3;
        SharedPreferences prefs = repository.prefs;
        String[][] sources = InsightsRepository.sources;
        ExecutorService pool = repository.pool;
        Context context = repository.appContext;
        // The previous snapshot is loaded first, so any part that is not refreshed this time keeps
        // its earlier value.
        InsightSnapshot snapshot = repository.loadSnapshot();
        LinkedHashMap sourceNames = snapshot.sources;
        snapshot.locationKey = locationKey;
        long now = System.currentTimeMillis();
        ArrayList<Future> tasks = new ArrayList<>();
        try {
            PlaceInfo location;
            // The location is looked up only when air or festival insights are on; otherwise place
            // becomes null and neither of those fetches is submitted.
            if (!HomeUtils.homePrefs(context).getBoolean("insight_air", true)
                    && !context.getSharedPreferences("home", 0).getBoolean("insight_festivals", true)) {
                location = null;
            } else {
                location = repository.weather.getWeatherLocation();
            }
            if (location != null) {
                PlaceInfo previous = snapshot.place;
                // A new place invalidates the air reading and the holiday list
                if (previous == null || !previous.key().equals(location.key())) {
                    snapshot.air = null;
                    snapshot.holidays.clear();
                }
            }
            snapshot.place = location;
        } catch (Exception e) {
            snapshot.airError = "Location unavailable; choose a city in settings";
        }
        PlaceInfo place = snapshot.place;
        if (place != null && HomeUtils.homePrefs(context).getBoolean("insight_air", true)) {
            tasks.add(pool.submit(new HomeTask(place, snapshot, now, 1)));
        }
        // Holidays are fetched again when the list is empty or the "holidays_at" time is more than
        // 172800000 ms (48 hours) old.
        if (place != null && (HomeUtils.homePrefs(context).getBoolean("insight_festivals", true)
                && (snapshot.holidays.isEmpty() || now - prefs.getLong("holidays_at", 0L) > 172800000L))) {
            tasks.add(pool.submit(new RefreshTask3(repository, place, now, snapshot, 2)));
        }
        // News tasks write into these concurrent maps from pool threads, keyed by source[0]:
        // stories holds each source's items and names its display name.
        ConcurrentHashMap stories = new ConcurrentHashMap<>();
        ConcurrentHashMap names = new ConcurrentHashMap<>();
        if (HomeUtils.homePrefs(context).getBoolean("insight_news", true)) {
            for (String[] source : sources) {
                if (InsightsRepository.isSourceEnabled(context, source[0])) {
                    tasks.add(pool.submit(new HeadlineFetchTask(source, now, stories, names, snapshot)));
                }
            }
        }
        int size = tasks.size();
        // Waits for every task in order; a failed or interrupted task is ignored so the remaining
        // results are still used.
        for (int i = 0; i < size; i++) {
            Future task = tasks.get(i);
            try {
                task.get();
            } catch (Exception e) {}
        }
        // Stories are merged in the order of the sources array, not in finishing order; when no
        // source returned anything, the old stories and source names are kept.
        if (!stories.isEmpty()) {
            ArrayList merged = new ArrayList<>();
            for (String[] source : sources) {
                merged.addAll((Collection) stories.getOrDefault(source[0], Collections.EMPTY_LIST));
            }
            snapshot.stories = InsightsRepository.filterNews(merged, now);
            sourceNames.clear();
            for (String[] source : sources) {
                if (names.containsKey(source[0])) {
                    String key = source[0];
                    sourceNames.put(key, names.get(key));
                }
            }
        }
        // "retry_air" is saved as true only when air insights are on and this run left an air
        // error, such as the location failure message.
        boolean retryAir = context.getSharedPreferences("home", 0).getBoolean("insight_air", true)
                && !snapshot.airError.isEmpty();
        try {
            prefs.edit().putBoolean("retry_air", retryAir).putString("snapshot", snapshot.toJson().toString()).apply();
        } catch (Exception e) {}
        // DispatchTask kind 5 carries the locationKey this refresh was started for together with the
        // finished snapshot.
        repository.mainHandler.post(new DispatchTask(repository, locationKey, applier, snapshot, 5));
    }

    /**
     * Fetches and parses one widget's JSON; data stays null when the fetch or parse throws or when
     * the parsed data is not fresh, and the result is posted in every case.
     */
    private final void fetchWidget() {
        MarketQuotes repository = (MarketQuotes) this.arg1;
        MarketQuoteSource source = (MarketQuoteSource) this.arg2;
        Runnable callback = (Runnable) this.arg3;
        PriceEntry data = null;
        try {
            String url = source.url;
            int type = source.feed;
            String body = InsightsRepository.fetchText(128000, url,
                    type != 3 && type != 4 ? "TvHome/1.0" : "Mozilla/5.0");
            PriceEntry parsed = MarketQuotes.parseQuote(source, new JSONObject(body));
            if (parsed.isFresh(source, System.currentTimeMillis())) {
                data = parsed;
            }
        } catch (Exception e) {}
        repository.handler.post(new DispatchTask(repository, source, data, callback, 6));
    }

    /**
     * withoutService holds the enabled-services list without this service, and services holds it
     * with it.
     */
    private final void restartAccessibilityService() {
        ContentResolver resolver = (ContentResolver) this.arg1;
        String services = (String) this.arg2;
        StringBuilder withoutService = (StringBuilder) this.arg3;
        try {
            // Switch the service off, wait, then switch it back on
            if (RecommendationHelper.swapAccessibilityServices(resolver, services, withoutService.toString())) {
                // The one-second pause keeps the off and on writes apart; accessibility_enabled is
                // set to 1 only after both replacements returned true.
                Thread.sleep(1000L);
                if (RecommendationHelper.swapAccessibilityServices(resolver, withoutService.toString(), services)) {
                    Settings.Secure.putInt(resolver, "accessibility_enabled", 1);
                    return;
                }
            }
            return;
        } catch (RuntimeException | InterruptedException e) {
            Log.w("GlassRepair", "Couldn't switch the service off and on: " + e);
            return;
        }
    }

    /**
     * Called with the refresh result; items is null when the refresh failed.
     */
    private final void onRefreshResult() {
        CricketScoreLoader schedule = (CricketScoreLoader) this.arg1;
        Collection items = (List) this.arg2;
        java.util.function.Consumer callback = (java.util.function.Consumer) this.arg3;
        schedule.refreshBackoffActive[0] = false;
        // The next refresh is in 5 minutes after a failure, in 90 seconds when any match is in
        // play (FilterPredicate(9)), and otherwise in 15 minutes; for example, an empty list waits
        // 15 minutes.
        schedule.refreshBackoffUntil[0] = System.currentTimeMillis()
                + (items == null ? 300000 : items.stream().anyMatch(new FilterPredicate(9)) ? 90000 : 900000);
        // The schedule is updated even when stopped, but the callback gets only non-null results
        // while the schedule is running.
        if (!schedule.closed && items != null) {
            callback.accept(items);
        }
    }

    private final void applyLiveFeed() {
        PlaylistLoader loader = (PlaylistLoader) this.arg1;
        ResultsApplier applier = (ResultsApplier) this.arg2;
        Section feed = (Section) this.arg3;
        // A shut-down loader's feed is dropped so an older load cannot overwrite the rows; the
        // feed becomes the spotlight row, as ShowRowsUpdate does at the end of a load.
        if (!loader.shutdown) {
            HomeActivity activity = applier.activity;
            activity.activeFragment = feed;
            activity.hasPendingRefresh(activity.channelRows);
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    // Finds the sharpest poster file for the request and posts it, or null, to the
                    // binder's handler through DispatchTask kind 0.
                    ImageLoader binder = (ImageLoader) this.arg1;
                    View imageView = (ImageView) this.arg2;
                    ImageAttachListener request = (ImageAttachListener) this.arg3;
                    Context applicationContext = imageView.getContext().getApplicationContext();
                    String url = request.posterUrl;
                    File poster = request.file;
                    int wantedWidth = request.width;
                    // Picks the sharpest poster available, downloading one when needed
                    resolve: {
                        // Locking on PosterUrls.class means only one poster is resolved at a time
                        // across all tasks, so the pruning and downloading below never overlap.
                        synchronized (PosterUrls.class) {
                            int width;
                            if (ArtworkCache.isPortrait(poster)) {
                                width = ArtworkCache.readImageSize(poster)[0];
                            } else {
                                width = 0;
                            }
                            // The current file is good enough when it is at least as wide as
                            // requested, capped at 780 px; for example, a 500 px file passes a 342
                            // px request, and an 800 px file passes any request.
                            if (width > 0 && width >= Math.min(wantedWidth, 780)) {
                                break resolve;
                            }
                            // Next come the file under "trending/sweep" in external storage, then
                            // the cache copy; a cache hit has its modified time refreshed so the
                            // pruning below keeps it longer.
                            String name = ArtworkCache.hashString(url).concat(".jpg");
                            poster = new File(applicationContext.getExternalFilesDir(null), "trending/sweep/" + name);
                            if (PosterUrls.isUsableFile(poster, width)) {
                                break resolve;
                            }
                            File dir = new File(applicationContext.getCacheDir(), "imdb-posters");
                            poster = new File(dir, name);
                            if (PosterUrls.isUsableFile(poster, width)) {
                                poster.setLastModified(System.currentTimeMillis());
                                break resolve;
                            }
                            long now = SystemClock.elapsedRealtime();
                            LruCache retryAfter = PosterUrls.cache;
                            Long until = (Long) retryAfter.get(url);
                            // A URL is downloaded at most once every 1800000 ms (30 minutes) of
                            // elapsedRealtime; the wait is set before trying and is cleared only
                            // by a successful download.
                            if (until == null || now >= until) {
                                retryAfter.put(url, now + 1800000L);
                                // Downloads only when the cache directory exists or can be created
                                // and at least 35651584 bytes (34 MiB) are free.
                                if ((dir.isDirectory() || dir.mkdirs()) && dir.getUsableSpace() >= 35651584L) {
                                    File[] files = dir.listFiles();
                                    if (files != null) {
                                        // Keep the newest posters within the count and size limits
                                        Arrays.sort(files, Comparator.comparingLong(new TimestampKey(0)).reversed());
                                        long keptBytes = 0L;
                                        int keptCount = 0;
                                        boolean pruned = true;
                                        for (File file : files) {
                                            if (file.isFile()) {
                                                // Keeps at most 31 files totalling no more than
                                                // 10485760 bytes (10 MiB), counted in sorted order;
                                                // ".part" files and everything past the limits are
                                                // deleted, and a failed delete stops both the
                                                // pruning and the download.
                                                if (!file.getName().endsWith(".part") && keptCount < 31
                                                        && file.length() + keptBytes <= 10485760L) {
                                                    keptBytes += file.length();
                                                    keptCount++;
                                                } else if (!file.delete()) {
                                                    pruned = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (pruned) {
                                            try {
                                                // The download is capped at 2097152 bytes (2 MiB); a
                                                // file that is not sharper than the current width is
                                                // deleted, and an IOException leaves the retry wait
                                                // in place.
                                                ProgressTracker.downloadImage(url, poster, true, 2097152L);
                                                if (PosterUrls.isUsableFile(poster, width)) {
                                                    PosterUrls.cache.remove(url);
                                                    break resolve;
                                                }
                                                poster.delete();
                                            } catch (IOException e) {}
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when no break was taken, so a failed search posts null
                        // instead of the starting file.
                        poster = null;
                    }
                    binder.mainHandler.post(new DispatchTask(binder, imageView, request, poster, 0));
                    return;
                }
            case 1:
                {
                    // Fetches cricket matches for query, stores the raw response, adds scores and
                    // posts the parsed matches for display.
                    CricketRepository repository = (CricketRepository) this.arg1;
                    String query = (String) this.arg2;
                    ResultsApplier applier = (ResultsApplier) this.arg3;
                    SharedPreferences prefs = repository.prefs;
                    Handler handler = repository.handler;
                    File dir = repository.dir;
                    try {
                        JSONObject response = CricketRepository.fetch(query);
                        if (!dir.isDirectory() && !dir.mkdirs()) {
                            throw new IOException("Cannot create " + dir);
                        }
                        // Writing to a temp file and renaming it means matches.json is only ever
                        // replaced by a complete response.
                        File temp = new File(dir, "matches.json.tmp");
                        try (OutputStream stream = new FileOutputStream(temp)) {
                            stream.write(response.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        if (!temp.renameTo(new File(dir, "matches.json"))) {
                            throw new IOException("Cannot save");
                        }
                        JSONObject info = response.optJSONObject("info");
                        int hits;
                        // The server's "hitsToday" count is used when present; otherwise the
                        // stored count is raised by one.
                        if (info != null) {
                            hits = info.optInt("hitsToday", prefs.getInt("hits", 0) + 1);
                        } else {
                            hits = prefs.getInt("hits", 0) + 1;
                        }
                        ArrayList matches = CricketRepository.parseMatches(
                                RegionLocale.detectRegion(repository.appContext), response);
                        JSONObject scores = repository.fetchScores(query, matches);
                        int size = matches.size();
                        for (int i = 0; i < size; i++) {
                            CricketRepository.applyScores((CricketMatch) matches.get(i), scores);
                        }
                        boolean anyLive = false;
                        for (int i = 0; i < size; i++) {
                            CricketMatch match = (CricketMatch) matches.get(i);
                            // anyLive is true when at least one match is live or about to start;
                            // it is stored as "any_live".
                            anyLive |= match.live || match.liveSoon;
                        }
                        prefs.edit().putLong("ok_at", System.currentTimeMillis()).putInt("hits", hits)
                                .putBoolean("any_live", anyLive).apply();
                        for (int i = 0; i < size; i++) {
                            CricketMatch match = (CricketMatch) matches.get(i);
                            repository.handleMatch(match);
                            Log.i("GlassCricket",
                                    new StringBuilder().append(match.team1).append(" v ").append(match.team2)
                                    .append(match.live ? " (live)" : "").append(" \u2192 ").append(match.target)
                                    .append(match.matchLink != null ? " (match link)" : " (app)").toString());
                        }
                        Log.i("GlassCricket",
                                new StringBuilder().append(matches.size()).append(" matches (")
                                .append(anyLive ? "live" : "none live").append("), ").append(hits)
                                .append(" requests today").toString());
                        // UiTask kind 1 gives the matches to the applier on the handler thread.
                        handler.post(new UiTask(applier, matches, 1));
                    } catch (Exception e) {
                        Log.w("GlassCricket",
                                "Refresh failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
                    } finally {
                        // The finally block posts BackgroundTask kind 0 for the repository after
                        // both success and failure.
                        handler.post(new BackgroundTask(repository, 0));
                    }
                    return;
                }
            case 2:
                {
                    F1DataStore loader = (F1DataStore) this.arg1;
                    TitleDataHelper data = (TitleDataHelper) this.arg2;
                    ResultsApplier applier = (ResultsApplier) this.arg3;
                    // The loader keeps the data even if the activity is gone; the rows are redrawn
                    // only while the activity is alive.
                    loader.data = data;
                    loader.ready = false;
                    HomeActivity activity = applier.activity;
                    if (!activity.isDestroyed()) {
                        activity.f1Data = data;
                        activity.showRows(activity.currentRows);
                    }
                    return;
                }
            case 3:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    Intent intent = (Intent) this.arg2;
                    Dialog dialog = (TitleDialog) this.arg3;
                    // The dialog closes only when the intent actually started, so on failure the
                    // user stays on the details.
                    if (activity.tryStartActivity(intent)) {
                        dialog.dismiss();
                    }
                    return;
                }
            case 4:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    File customImage = (File) this.arg2;
                    String packageName = (String) this.arg3;
                    // The custom image is removed before the reload so the apps list shows the
                    // default image.
                    customImage.delete();
                    activity.reloadApps();
                    Toast.makeText(activity, activity.appLabel(packageName) + " has its own image again",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            case 5:
                {
                    // Runs the setting change first, then reads the state back for the switch, so
                    // the switch shows the stored value and not a guess.
                    Runnable action = (Runnable) this.arg1;
                    View[] valueView = (View[]) this.arg2;
                    BooleanSupplier state = (BooleanSupplier) this.arg3;
                    action.run();
                    QrSettingsView.setToggleState(valueView[0], state.getAsBoolean());
                    return;
                }
            case 6:
                {
                    Runnable action = (Runnable) this.arg1;
                    View[] valueView = (View[]) this.arg2;
                    // The label is computed after the action runs, so it reflects the new value.
                    Supplier label = (Supplier) this.arg3;
                    action.run();
                    HomeActivity.setValueText(valueView[0], (String) label.get());
                    return;
                }
            case 7:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    String option = (String) this.arg2;
                    View[] valueView = (View[]) this.arg3;
                    // Flips the option and then shows the label the activity gives for its new
                    // state.
                    activity.setOptionEnabled(option, !activity.isOptionEnabled(option));
                    HomeActivity.setValueText(valueView[0], activity.optionLabel(option));
                    return;
                }
            case 8:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    MarketQuoteSource source = (MarketQuoteSource) this.arg2;
                    FrameLayout toggle = (FrameLayout) this.arg3;
                    MarketQuotes widgets = activity.marketQuotes;
                    SharedPreferences prefs = widgets.homePrefs;
                    String key = source.prefKey;
                    boolean enabledByDefault = source.enabledByDefault;
                    // The flipped value is written and then read back from preferences for the
                    // toggle, so the toggle shows what was stored.
                    boolean enabled = !prefs.getBoolean(key, enabledByDefault);
                    widgets.homePrefs.edit().putBoolean(key, enabled).apply();
                    activity.setToggleState(toggle, activity.marketQuotes.homePrefs.getBoolean(key, enabledByDefault));
                    activity.refreshWidget(source);
                    return;
                }
            case 9:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    // rows and languages are parallel lists: the language at each index belongs to
                    // the row at the same index.
                    ArrayList rows = (ArrayList) this.arg2;
                    ArrayList languages = (ArrayList) this.arg3;
                    Set selected = activity.catalog.languageSet();
                    for (int i = 0; i < rows.size(); i++) {
                        String language = (String) languages.get(i);
                        // A row without a language stands for "all languages"
                        activity.setToggleState((View) rows.get(i),
                                language == null ? selected.isEmpty() : selected.contains(language));
                    }
                    return;
                }
            // Runs when a language row is picked: a null language clears the set, meaning all
            // languages, and any other language is removed if present or added if not.
            case 10:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    String language = (String) this.arg2;
                    BackgroundTask2 refreshToggles = (BackgroundTask2) this.arg3;
                    Set selected = activity.catalog.languageSet();
                    if (language == null) {
                        selected.clear();
                    } else if (!selected.remove(language)) {
                        selected.add(language);
                    }
                    // The selection is saved as a comma-joined string before the toggles are
                    // redrawn by refreshToggles, which is expected to be a kind-9 task.
                    activity.catalog.prefs.edit().putString("languages", String.join(",", selected)).apply();
                    refreshToggles.run();
                    String profile = RecommendationHelper.getActiveProfileId(activity);
                    // The profile's name and languages are saved with commit, which writes at
                    // once, keyed by the current profile key.
                    activity.getSharedPreferences("profiles", 0).edit()
                            .putString("name." + profile, HomeUtils.cleanLabel(ArtworkHelper.readKeyFile(activity, "profile_name.txt")))
                            .putString("languages." + profile, String.join(",", LanguageFilter.savedLanguages(activity)))
                            .commit();
                    LinkedHashSet current = activity.catalog.languageSet();
                    // An empty selection shows all titles; otherwise the titles are narrowed by
                    // language, and the recommended, popular and recent lists are filtered against
                    // the same set.
                    activity.visibleTitles = current.isEmpty()
                            ? activity.allTitles
                            : activity.titlesForLanguages(activity.sourceTitles, activity.titleLanguages,
                                    activity.catalog.languageSet());
                    activity.recommendedTitles = LanguageFilter.filterByLanguage(activity.recommendedTitles, current);
                    activity.popularTitles = LanguageFilter.filterByLanguage(activity.popularTitles, current);
                    activity.recentTitles = LanguageFilter.filterByLanguage(activity.recentTitles, current);
                    activity.rowsChanged = true;
                    activity.showRows(activity.currentRows);
                    // Focus goes back to the first row because the rows may have changed.
                    activity.focusRow(0, false);
                    if (!current.isEmpty()) {
                        activity.prefetchPosters();
                    }
                    activity.backgroundExecutor.execute(new HomeActionTask2(activity, 19));
                    return;
                }
            case 11:
                {
                    // Handles the result of a details load for titleId; a null result means the
                    // load failed.
                    HomeActivity activity = (HomeActivity) this.arg1;
                    MediaDetails details = (MediaDetails) this.arg2;
                    String titleId = (String) this.arg3;
                    activity.detailsLoading = false;
                    if (!activity.isDestroyed()) {
                        if (details == null) {
                            // A failed title is not tried again for 60000 ms (one minute) of
                            // elapsedRealtime, and a successful one is cached.
                            activity.detailsRetryAt.put(titleId, SystemClock.elapsedRealtime() + 60000L);
                        } else {
                            activity.detailsCache.put(titleId, details);
                        }
                        // The panel is redrawn for the title focused now, which may differ from
                        // titleId.
                        if (activity.detailsShown) {
                            activity.showDetails(activity.focusedTitle.current());
                        }
                    }
                    return;
                }
            case 12:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    ComponentName component = (ComponentName) this.arg2;
                    String label = (String) this.arg3;
                    // Nothing happens when the component is already the screen saver and screen
                    // savers are on; the setting is read with 1 as its default.
                    boolean isCurrent = component.equals(HomeUtils.getScreensaverComponent(activity));
                    if (!isCurrent || Settings.Secure.getInt(activity.getContentResolver(), "screensaver_enabled", 1) == 0) {
                        // Set the screen saver directly when the permission was granted
                        if (activity.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED && !isCurrent) {
                            try {
                                if (HomeUtils.getDreamServices(activity).containsKey(component)
                                        && Settings.Secure.putString(activity.getContentResolver(),
                                        "screensaver_components", component.flattenToString())) {
                                    activity.afterSettingsChange(new HomeActionTask(activity, 4));
                                    return;
                                }
                            } catch (SecurityException e) {}
                        }
                        // Without the permission, or if the write fails, the TV settings screen is
                        // opened; if that fails too, a dialog tells the user where to look.
                        Intent intent = activity.screenSaverSettingsIntent();
                        if (intent == null || !activity.tryStartActivity(intent)) {
                            String message = "Look for Screen saver in TV settings and choose " + label + ".";
                            // Some packages, including this app's own, get an extra sentence of
                            // guidance added to the message.
                            String fullMessage = "com.neilturner.aerialviews".equals(component.getPackageName())
                                    || activity.getPackageName().equals(component.getPackageName())
                                    ? message
                                    + " If your TV has no picker, follow the computer steps at launcher.example/tutorials/settings/#screen-saver."
                                    : message;
                            new AlertDialog.Builder(activity).setTitle("Choose a screen saver").setMessage(fullMessage)
                                    .setPositiveButton("Open TV settings", new DialogClickListener2(activity, 6))
                                    .setNegativeButton("Close", null).show();
                        }
                    }
                    return;
                }
            case 13:
                {
                    HomeActivity activity = (HomeActivity) this.arg1;
                    StreamLink link = (StreamLink) this.arg2;
                    CardState item = (CardState) this.arg3;
                    // Opens the link as a plain ACTION_VIEW; if no activity takes it, the activity
                    // shows the title, label and URL instead.
                    if (!activity.tryStartActivity(new Intent("android.intent.action.VIEW", Uri.parse(link.url)))) {
                        activity.showLinkFallback(item.homeTeam, link.label(), link.url);
                    }
                    return;
                }
            case 14:
                toggleAppHidden();
                return;
            case 15:
                loadTitleDetails();
                return;
            case 16:
                loadThumbnail();
                return;
            case 17:
                finishEngineSetup();
                return;
            case 18:
                refreshInsights();
                return;
            case 19:
                fetchWidget();
                return;
            case 20:
                restartAccessibilityService();
                return;
            case 21:
                onRefreshResult();
                return;
            case 22:
                applyLiveFeed();
                return;
            default:
                {
                    // Resolves area to coordinates, gets a forecast line and stores it with the
                    // area, the unit and the time of success.
                    WeatherRepository repository = (WeatherRepository) this.arg1;
                    String area = (String) this.arg2;
                    ResultsApplier applier = (ResultsApplier) this.arg3;
                    Handler handler = repository.mainHandler;
                    try {
                        double[] location = repository.resolveLocation(area);
                        String line = repository.refreshForecast(location[0], location[1], area);
                        SharedPreferences.Editor editor = repository.prefs.edit().putString("line", line)
                                .putString("weather_area", area);
                        String region = RegionLocale.detectRegion(repository.appContext);
                        // The unit is "F" for regions in IMPERIAL_UNIT_REGIONS and "C" for all
                        // others, taken from the detected region.
                        editor.putString("unit", RegionLocale.IMPERIAL_UNIT_REGIONS.contains(region) ? "F" : "C")
                                .putLong("ok_at", System.currentTimeMillis()).apply();
                        Log.i("GlassWeather", "Weather: " + line);
                        // The line goes to the applier on the main handler only after the
                        // preferences were written.
                        handler.post(new BackgroundTask(applier, line));
                    } catch (Exception e) {
                        Log.w("GlassWeather",
                                "Weather failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
                    } finally {
                        // The finally block posts BackgroundTask kind 13 for the repository after
                        // both success and failure.
                        handler.post(new BackgroundTask(repository, 13));
                    }
                    return;
                }
        }
    }

    /**
     * The general constructor; the caller must pass arguments whose types and order match what run
     * expects for kind.
     */
    public BackgroundTask2(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }
}
