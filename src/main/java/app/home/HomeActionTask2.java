/*
 * Runs one of many home-screen actions chosen by the kind number given at construction, each
 * acting on the shared HomeActivity: dock columns, wallpaper and shuffle settings, debugging
 * settings, catalog engine, the phone pairing dialog, release checks, card and carousel advancing,
 * deferred row application and accessibility-service repair. Several kinds queue further work by
 * wrapping another HomeActionTask2 (kind 17 refreshes home state) or by posting to the UI thread,
 * the executor or the root view. Kinds 16 and 19 do their blocking work on whatever thread runs
 * them and then hand the result to the UI thread through runOnUiThread, while the other kinds
 * touch views and activity fields directly.
 */
package app.home;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the activity and an action number. The activity keeps one instance as focusTask, which the
 * default branch reposts so that it keeps checking at intervals.
 */
public final class HomeActionTask2 implements Runnable {
    public final int kind;
    public final HomeActivity activity;

    public HomeActionTask2(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0: {
                // Case 0 sends the Aerial Views preset for the device's video quality tier, while
                // cases 1 to 3 fix the tier at 3, 2 and 1.
                int tier = DeviceCapabilities.getVideoQualityTier(activity);
                activity.sendAerialPreset(tier);
                return;
            }
            case 1: {
                activity.sendAerialPreset(3);
                return;
            }
            case 2: {
                activity.sendAerialPreset(2);
                return;
            }
            case 3: {
                activity.sendAerialPreset(1);
                return;
            }
            case 4: { // launchAerialViews
                PackageManager pm = activity.packageManager;
                String pkg = "com.neilturner.aerialviews";
                // The Leanback launch intent is null when the package is not installed or has no
                // TV launcher entry, and then nothing happens.
                Intent intent = pm.getLeanbackLaunchIntentForPackage(pkg);
                if (intent != null) {
                    activity.launchIntent(intent);
                }
                return;
            }
            case 5: {
                activity.toggleWallpaperPaused();
                // After the toggle, home state is refreshed through kind 17, routed through
                // runWithGuard rather than run inline.
                activity.runWithGuard(new HomeActionTask2(activity, 17));
                return;
            }
            case 6: {
                activity.lastAction = null;
                activity.requestStoragePermission();
                return;
            }
            case 7: {
                // Flips the picture-of-the-day flag, which defaults to true. A stored true gives
                // picVal 0, so false is written, and a missing or false value writes true. The
                // wallpaper is then refreshed and requested again.
                int picVal = activity.prefs.getBoolean("wallpaper_picture_of_day", true) ? 0 : 1;
                activity.prefs.edit().putBoolean("wallpaper_picture_of_day", picVal != 0).apply();
                activity.refreshWallpaper();
                activity.requestWallpaper();
                return;
            }
            case 8: {
                // Steps to the next shuffle interval and wraps around. With four options and
                // current index 3, idx becomes (3 + 1) % 4 = 0. The stored day and attempt keys
                // are removed in the same edit, so the old values are not carried over to the new
                // interval before refreshShuffle runs.
                int idx = (activity.wallShuffleIndex() + 1) % HomeActivity.shuffleMinuteOptions.length;
                activity.lastMode = activity.lastMode + 1;
                int minutes = HomeActivity.shuffleMinuteOptions[idx];
                activity.prefs.edit().putInt("wall_folder_shuffle_minutes", minutes).remove("wall_folder_day").remove("wall_folder_attempt").apply();
                activity.refreshShuffle();
                return;
            }
            case 9: { // reset the wallpaper
                activity.clearWallpaperFolder();
                // getExternalFilesDir returns null when external storage is unavailable, and then
                // the deletion is skipped. Delete results are ignored because any of the three
                // names may not exist.
                File ext = activity.getExternalFilesDir(null);
                String[] names = {"wallpaper.jpg", "wallpaper.png", "wallpaper.webp"};
                if (ext != null) {
                    for (int j = 0; j < names.length; j++) {
                        String name = names[j];
                        File f = new File(ext, name);
                        f.delete();
                    }
                }
                // Once the files are gone, the wallpaper is reloaded, home state is refreshed
                // through kind 17 and the first card is selected.
                activity.refreshWallpaper();
                activity.requestWallpaper();
                activity.runWithGuard(new HomeActionTask2(activity, 17));
                activity.selectCard(0);
                return;
            }
            case 10: { // turn off network debugging
                ContentResolver cr = activity.getContentResolver();
                String key = "adb_enabled";
                try {
                    // Writing adb_enabled needs WRITE_SECURE_SETTINGS. Without it the write throws
                    // a SecurityException, caught here as a RuntimeException, and the user is sent
                    // to Developer options to switch debugging off by hand.
                    Settings.Global.putInt(cr, key, 0);
                    String msg = "Network debugging is off. Turn it on again in Developer options.";
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                } catch (RuntimeException e) {
                    Log.w("GlassHome", "Couldn't turn off debugging: " + e);
                    Intent ret = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    activity.launchIntent(ret);
                }
                return;
            }
            case 11: { // open Developer options
                Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                activity.launchIntent(intent);
                return;
            }
            case 12: {
                String engine = "sweep";
                // Cases 12 and 13 switch the catalog engine to the fixed names sweep and tmdb.
                activity.setCatalogEngine(engine);
                return;
            }
            case 13: {
                String engine = "tmdb";
                activity.setCatalogEngine(engine);
                return;
            }
            case 14: { // show the QR page for entering the TMDB key from a phone
                // Without a local IPv4 address the phone could not reach the page, so only a long
                // toast is shown.
                Inet4Address addr = PhonePage.findLocalAddress(activity);
                if (addr == null) {
                    String msg = "The TV isn't on a home Wi-Fi or Ethernet network, so the phone can't reach it";
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                } else {
                    TextView status = new TextView(activity);
                    // The one-slot array lets ProgressListener, built before the dialog exists,
                    // reach the dialog once it is stored at the end of this branch. The status
                    // view is the line the listener updates.
                    AlertDialog[] dialog = new AlertDialog[1];
                    PhonePage page;
                    String url;
                    try {
                        // Starting the page can throw IOException, and then no dialog is built.
                        // The page's URL feeds both the QR code and the text under it.
                        page = new PhonePage(addr, false, "", null, new ProgressListener(activity, status, dialog));
                        url = page.url;
                    } catch (IOException e) {
                        String msg = "Couldn't open the page for your phone";
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ImageView qr = activity.createQrView(url);
                    LinearLayout box = new LinearLayout(activity);
                    // The children are stacked and centred horizontally. All sizes go through dp,
                    // so they scale with screen density.
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setGravity(Gravity.CENTER_HORIZONTAL);
                    int padSide = activity.dp(24.0f);
                    int padTop = activity.dp(8.0f);
                    int padSide2 = activity.dp(24.0f);
                    box.setPadding(padSide, padTop, padSide2, 0);
                    int qrSize = activity.dp(180.0f);
                    box.addView(qr, new LinearLayout.LayoutParams(qrSize, qrSize));
                    TextView urlText = new TextView(activity);
                    urlText.setText(url);
                    float textSize = 12.0f;
                    urlText.setTextSize(textSize);
                    int utPadTop = activity.dp(8.0f);
                    urlText.setPadding(0, utPadTop, 0, 0);
                    box.addView(urlText);
                    String waiting = "Waiting for your phone\u2026 The page works once, for 5 minutes.";
                    status.setText(waiting);
                    int stPadTop = activity.dp(6.0f);
                    status.setPadding(0, stPadTop, 0, 0);
                    box.addView(status);
                    int theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
                    String pairing = "Send from your phone";
                    builder = builder.setTitle(pairing);
                    String scanMsg = "Scan with your phone on the same Wi-Fi as the TV to enter your TMDB key.";
                    builder = builder.setMessage(scanMsg);
                    builder = builder.setView(box);
                    String close = "Close";
                    builder = builder.setNegativeButton(close, null);
                    // DismissHandler2 receives the page whenever the dialog closes, whether by
                    // Close or by any other dismissal.
                    builder = builder.setOnDismissListener(new DismissHandler2(activity, page, 2));
                    AlertDialog ad = builder.create();
                    dialog[0] = ad;
                    ad.show();
                }
                return;
            }
            case 15: {
                boolean includeUnmatched = false;
                // Cases 15 and 21 load the app list on the executor for the first network label.
                // They differ only in the boolean passed to AppListTask: false here, true in case
                // 21.
                String query = HomeActivity.networkLabels[0][0];
                AppListTask cmd = new AppListTask(activity, includeUnmatched, query);
                activity.executor.execute(cmd);
                return;
            }
            case 16: { // check for updates, then report on the UI thread
                // resultText starts as the unavailable message, and only a successful fetch and
                // parse replaces it. Either way the outcome is passed to the UI thread at the end.
                String resultText = "Release check unavailable. Press OK to try again.";
                HttpURLConnection connection = null;
                try {
                    String url = "https://api.github.com/repos/example-owner/example-repo/releases?per_page=20";
                    // Both timeouts are five seconds and redirects are not followed. Any reply
                    // other than 200, a redirect included, therefore leaves the unavailable text.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/vnd.github+json");
                    connection.setRequestProperty("User-Agent", "Sweep-TV");
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        String offer;
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            for (;;) {
                                int read = in.read(buf);
                                if (read == -1) break;
                                // The size cap is checked before each write. The body may reach
                                // 262144 bytes, and the read that would pass that limit throws
                                // IOException, which the catch turns into the unavailable text.
                                // For example, with 260000 bytes buffered, a full 4096-byte read
                                // gives 264096 and aborts.
                                if (out.size() + read > 262144) {
                                    throw new IOException("Release list too large");
                                }
                                out.write(buf, 0, read);
                            }
                            // The buffered body is decoded as UTF-8 and parsed as a JSON array.
                            // ReleaseVersions compares it with the installed version name and
                            // returns the text to show. A JSONException from malformed data also
                            // keeps the unavailable text.
                            offer = ReleaseVersions.checkForUpdate(ReleaseVersions.getInstalledVersionName(activity),
                                    new JSONArray(out.toString(StandardCharsets.UTF_8.name())));
                        }
                        resultText = offer;
                    }
                } catch (IOException | JSONException e) {
                    // keep the "unavailable" text
                } finally {
                    // The connection is released on every path, failures included.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // HomeAction kind 9 carries the text to the UI thread.
                Runnable applyOffer = new HomeAction(activity, resultText, 9);
                activity.runOnUiThread(applyOffer);
                return;
            }
            case 17: {
                activity.refreshHomeState();
                return;
            }
            case 18: {
                String file = "THIRD_PARTY_NOTICES.md";
                activity.showLicence(file);
                return;
            }
            case 19: {
                // Cache entries are read on the current thread and handed to HomeUpdateTask2 kind
                // 3 on the UI thread.
                ArrayList cacheEntries = activity.catalog.buildRows();
                Runnable apply = new HomeUpdateTask2(activity, cacheEntries, 3);
                activity.runOnUiThread(apply);
                return;
            }
            case 20: {
                activity.addAppRows();
                activity.finishScreen(670);
                return;
            }
            case 21: {
                boolean includeUnmatched = true;
                String query = HomeActivity.networkLabels[0][0];
                AppListTask cmd = new AppListTask(activity, includeUnmatched, query);
                activity.executor.execute(cmd);
                return;
            }
            case 22: {
                // GONE takes the scroll view out of layout.
                activity.scrollView.setVisibility(View.GONE);
                return;
            }
            case 23: { // advance to the next card, cross-fading when animations are on
                ArrayList cardViews = activity.carouselCards;
                // A card advances only when auto-advance is on, the window has focus, the mode is
                // neither 8 nor 5, edit mode is off, themeTransition.progress is 0 and there are at
                // least two cards. Otherwise nothing moves, but the next advance is still
                // scheduled at the end.
                if (activity.autoAdvance && activity.hasWindowFocus()) {
                    int mode = activity.mode;
                    if (mode != 8 && mode != 5 && !activity.editMode
                            && activity.themeTransition.progress == 0.0f && cardViews.size() > 1) {
                        // next wraps around: with three cards and index 2, next is 0.
                        int next = (activity.selectedIndex + 1) % cardViews.size();
                        float scale = Settings.Global.getFloat(activity.getContentResolver(), "animator_duration_scale", 1.0f);
                        // A zero animator duration scale or disabled animators means no
                        // cross-fade, and focus jumps straight to the next row through showCarouselCard.
                        if (!(scale <= 0.0f) && ValueAnimator.areAnimatorsEnabled()) {
                            View currentCard = (View) cardViews.get(activity.selectedIndex);
                            View nextCard = (View) cardViews.get(next);
                            // selectedIndex moves before the animation starts, so code that reads
                            // it during the 220 ms fade already sees the new card.
                            activity.selectedIndex = next;
                            if (nextCard != activity.meters) {
                                activity.applyCardWidth(nextCard);
                            }
                            // The outgoing card is hidden from accessibility services and the
                            // incoming one exposed. The incoming card starts
                            // transparent, 4 dp lower and VISIBLE. CrossfadeListener drives both
                            // cards from the 0-to-1 progress, and ViewSwapListener is notified of
                            // the animation's start and end.
                            currentCard.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            nextCard.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                            nextCard.setAlpha(0.0f);
                            nextCard.setTranslationY((float) activity.dp(4.0f));
                            nextCard.setVisibility(View.VISIBLE);
                            ValueAnimator progressAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
                            // The running animator is stored on the activity, which gives the
                            // activity a handle on the fade.
                            activity.animator = progressAnim;
                            long duration = 220L;
                            progressAnim.setDuration(duration);
                            int px = activity.dp(4.0f);
                            CrossfadeListener listener = new CrossfadeListener(currentCard, px, nextCard);
                            progressAnim.addUpdateListener(listener);
                            ViewSwapListener swap = new ViewSwapListener(activity, currentCard, nextCard);
                            progressAnim.addListener(swap);
                            progressAnim.start();
                        } else {
                            activity.showCarouselCard(next);
                        }
                    }
                }
                // The next advance is scheduled on every run, whether or not a card moved.
                activity.scheduleCarouselAdvance();
                return;
            }
            case 24: {
                activity.dismissPending();
                return;
            }
            case 25: {
                // Acts only while auto-advance is on and the window is focused. The next cycle is
                // scheduled inside this check, so when the check fails the dock cycle stops
                // rescheduling itself. The carousel index is incremented first, and
                // advanceCarousel animates only if the duration scale is positive and animators
                // are enabled.
                if (activity.autoAdvance && activity.hasWindowFocus()) {
                    activity.carouselIndex = activity.carouselIndex + 1;
                    float scale = Settings.Global.getFloat(activity.getContentResolver(), "animator_duration_scale", 1.0f);
                    boolean animated = scale > 0.0f && ValueAnimator.areAnimatorsEnabled();
                    activity.advanceCarousel(animated);
                    activity.scheduleDockCycle();
                }
                return;
            }
            case 26: {
                activity.buildContextMenu();
                return;
            }
            case 27: { // apply deferred rows once the user has settled, keeping the focused tile
                HashMap cardTags = activity.cardTags;
                if (activity.appDecorator != null && activity.autoAdvance) {
                    // Deferred rows wait until input settles. newer is 650 ms after the last key
                    // press (0 when none was recorded), raised to lastRefresh2 while sections
                    // exist. For example, a last key at 10000 ms with now at 10300 ms gives newer
                    // 10650. Outside modes 3, 4, 6 and 7, rows apply at once. In those modes
                    // without autoScroll, a retry is posted 350 ms later.
                    long now = SystemClock.uptimeMillis();
                    long lastKey = activity.lastKeyTime;
                    long newer = 0L;
                    if (lastKey != 0L) {
                        newer = 650L + lastKey;
                    }
                    if (!activity.sections.isEmpty()) {
                        newer = Math.max(newer, activity.lastRefresh2);
                    }
                    int mode = activity.mode;
                    if (mode != 3 && mode != 7 && mode != 6 && mode != 4 || activity.autoScroll || now >= newer) {
                        ArtworkSource deferred = activity.appDecorator;
                        // The pending rows are cleared before they are applied, so a later run
                        // does not apply them twice.
                        activity.appDecorator = null;
                        // When the search matches the one already shown, the rows are not
                        // reapplied. Only autoScroll is cleared, and in mode 5 on row index 1
                        // focus is reset and every card tag is passed to LauncherConsumer.
                        if (((String) deferred.first).equals(activity.lastSearch)) {
                            activity.autoScroll = false;
                            if (activity.mode == 5 && activity.lastRowIndex == 1) {
                                activity.resetFocus();
                                cardTags.forEach(new LauncherConsumer(activity, 0));
                            }
                        } else {
                            ArrayList sourceRows = (ArrayList) deferred.second;
                            // In mode 6, the focused row's id and the focused tile's key are
                            // recorded before applySections replaces the sections. The key is the
                            // cache key for system rows, the CricketMatch id when the payload is
                            // one, and otherwise the source id as a string. The same rule is used
                            // below to find the tile again.
                            boolean isDetail = activity.mode == 6;
                            String keepRowId;
                            if (isDetail && activity.currentRow < activity.sections.size()) {
                                keepRowId = ((Section) activity.sections.get(activity.currentRow)).id;
                            } else {
                                keepRowId = null;
                            }
                            Object keepTileKey = null;
                            if (keepRowId != null) {
                                ArrayList rowItems = ((Section) activity.sections.get(activity.currentRow)).items;
                                if (activity.rowOffsets[activity.currentRow] < rowItems.size()) {
                                    CardState ci = (CardState) rowItems.get(activity.rowOffsets[activity.currentRow]);
                                    if (RecommendationHelper.isSystemRow(ci.pickId)) {
                                        keepTileKey = ci.cacheKey();
                                    } else {
                                        Object pay = ci.payload;
                                        if (pay instanceof CricketMatch) {
                                            keepTileKey = ((CricketMatch) pay).id;
                                        } else {
                                            keepTileKey = String.valueOf(ci.sourceId);
                                        }
                                    }
                                }
                            }
                            activity.lastSearch = (String) deferred.first;
                            activity.applySections(sourceRows, (LinkedHashMap) deferred.third);
                            if (activity.mode == 5 && activity.lastRowIndex == 1) {
                                activity.resetFocus();
                                cardTags.forEach(new LauncherConsumer(activity, 0));
                            }
                            if (isDetail && !activity.sections.isEmpty()) {
                                // The row defaults to the old index clamped to the new section
                                // count, then becomes the row whose id matches keepRowId (the last
                                // match if ids repeat). Within that row, the position defaults to
                                // the old offset clamped to the last item, then moves to the tile
                                // whose key equals keepTileKey. If no key was kept, nothing
                                // matches. Example: an old offset of 7 in a row that now has 5
                                // items gives position 4 unless the tile is found.
                                int row = Math.min(activity.currentRow, activity.sections.size() - 1);
                                for (int r = 0; r < activity.sections.size(); r++) {
                                    if (((Section) activity.sections.get(r)).id.equals(keepRowId)) {
                                        row = r;
                                    }
                                }
                                ArrayList keepRowItems = ((Section) activity.sections.get(row)).items;
                                int pos = Math.min(activity.rowOffsets[row], keepRowItems.size() - 1);
                                for (int r = 0; r < keepRowItems.size(); r++) {
                                    CardState it = (CardState) keepRowItems.get(r);
                                    String k;
                                    if (RecommendationHelper.isSystemRow(it.pickId)) {
                                        k = it.cacheKey();
                                    } else {
                                        Object pay = it.payload;
                                        if (pay instanceof CricketMatch) {
                                            k = ((CricketMatch) pay).id;
                                        } else {
                                            k = String.valueOf(it.sourceId);
                                        }
                                    }
                                    if (k.equals(keepTileKey)) {
                                        pos = r;
                                    }
                                }
                                activity.selectCardAt(row, pos, 0);
                            }
                            activity.autoScroll = false;
                        }
                    } else {
                        // not settled yet: retry later
                        long delay = newer - now;
                        // The delay is exactly the time left until newer, so the retry lands just
                        // as input counts as settled.
                        activity.rootView.postDelayed(activity.focusRestorer, delay);
                    }
                }
                return;
            }
            case 28: {
                activity.requestTileRefresh();
                return;
            }
            default: { // watch the sleep accessibility service and rebind it when it is listed but not running
                // Watches the sleep accessibility service. It counts as stalled when SleepService
                // is not running yet is either enabled in system settings or recorded by class
                // name in the accessibility_helpers preferences.
                HomeActionTask2 focusTask = activity.focusTask;
                if (activity.autoAdvance) {
                    Class<?> serviceClass = SleepService.class;
                    boolean stalled;
                    if (SleepService.isRunning() || !RecommendationHelper.isSleepServiceEnabled(activity)
                            && !activity.getSharedPreferences("accessibility_helpers", Context.MODE_PRIVATE).contains(serviceClass.getName())) {
                        stalled = false;
                    } else {
                        stalled = true;
                    }
                    String perm = "android.permission.WRITE_SECURE_SETTINGS";
                    // A repair is attempted once per stall. dockFocused records that the attempt
                    // was made and is cleared only when the service is no longer stalled.
                    // WRITE_SECURE_SETTINGS is needed to change accessibility settings.
                    if (stalled && !activity.dockFocused && activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                        activity.dockFocused = true;
                        if (activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                            boolean healthy = RecommendationHelper.isSleepServiceEnabled(activity);
                            // If the service is missing from the enabled list,
                            // RecommendationHelper repairs the settings. Otherwise the list is
                            // rebuilt without this service, and a background thread named
                            // ServiceRebind receives both the original and the reduced list so the
                            // service can be switched off and on.
                            if (!healthy) {
                                RecommendationHelper.repairAccessibilityServices(activity);
                            } else {
                                ContentResolver resolver = activity.getContentResolver();
                                String key = "enabled_accessibility_services";
                                String content = Settings.Secure.getString(resolver, key);
                                ComponentName self = new ComponentName(activity, serviceClass);
                                StringBuilder kept = new StringBuilder();
                                String separator = ":";
                                // Entries are colon-separated component names. Empty entries are
                                // dropped, and the rest are kept with single colons between them;
                                // for example, A::B:S, where S names this service, becomes A:B.
                                String[] parts = content.split(separator);
                                int length = parts.length;
                                int index = 0;
                                while (true) {
                                    if (index >= length) break;
                                    String part = parts[index];
                                    boolean blank = part.isEmpty();
                                    if (!blank) {
                                        ComponentName entry = ComponentName.unflattenFromString(part);
                                        boolean same = self.equals(entry);
                                        if (!same) {
                                            int len = kept.length();
                                            if (len > 0) {
                                                kept.append(':');
                                            }
                                            kept.append(part);
                                        }
                                    }
                                    index = index + 1;
                                }
                                String msg = "Accessibility service listed but not running: switching it off and on";
                                Log.i("GlassRepair", msg);
                                BackgroundTask2 bt = new BackgroundTask2(resolver, content, kept, 20);
                                new Thread(bt, "ServiceRebind").start();
                            }
                        }
                        long refocusDelay = 5000L;
                        // After a repair attempt, the check runs again in 5 seconds.
                        activity.rootView.postDelayed(focusTask, refocusDelay);
                    } else {
                        if (!stalled) {
                            activity.dockFocused = false;
                        }
                        // With no repair attempted, the stall state is published to
                        // hasAccessibility and both hints are refreshed. The check reposts itself
                        // every 5 seconds only while stalled, so it stops once the service
                        // recovers.
                        activity.hasAccessibility = stalled;
                        activity.updateControlsHint();
                        activity.updateDrawerHint();
                        if (stalled) {
                            long refocusDelay = 5000L;
                            activity.rootView.postDelayed(focusTask, refocusDelay);
                        }
                    }
                }
                return;
            }
        }
    }
}
