/*
 * Runs one settings or home-screen action, chosen by the integer passed at construction and
 * dispatched through a single switch. Some ids rebuild a settings screen on the activity by
 * reopening it and adding rows. Each of those rows carries another task object that runs when the
 * row is chosen. Other ids flip a stored preference, open a system screen or hand the work to the
 * activity. Ids 12 and 15 give their results back through runOnUiThread instead of touching views
 * directly, and all state they change lives on the activity passed in.
 */
package app.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.R;
import com.belbevik.launcher.SleepService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the id and the activity, so each instance performs exactly one action, and
 * a screen builds a fresh instance for every row it adds.
 */
public final class HomeActionTask4 implements Runnable {
    public final       int  actionId;
    public final HomeActivity activity;

    public HomeActionTask4(HomeActivity a, int id) {
        this.actionId = id;
        this.activity = a;
    }

    @Override public void run() {
        HomeActivity a = activity;
        // Any id not listed, negatives included, falls to the default branch and opens
        // notification access settings.
        switch (actionId) {
        case  0:
                a.reopenScreen(a.appSectionId, "Select Content Languages");
                a.gridScreen = true;
                a.gridColumns = 5;
                a.addText("Applies to recommendations and Continue Watching. Select All languages "
                        + "to see titles whose original language is unknown.", 13, 0xFFB2B5C0);
                // A LinkedHashSet keeps first-seen order and drops duplicates: supported codes
                // come first, then codes seen before, then codes in the cache. A code found in
                // several sources therefore appears once, in its earliest place.
                Set<String> langs = new LinkedHashSet<>(LanguageFilter.SUPPORTED_LANGUAGES);
                langs.addAll(a.catalog.loadSeenLanguages());
                langs.addAll(a.catalog.languageSet());
                List<String> rows = new ArrayList<>();
                // The leading null row stands for All languages; rows and items stay
                // index-aligned, so items.get(i) is the view built for rows.get(i).
                rows.add(null);
                rows.addAll(langs);
                final List<View> items = new ArrayList<>();
                // One refresh action is built over both lists and passed to every row's action, so
                // a choice on any row can redraw the state of all rows.
                final Runnable refresh = new BackgroundTask2(a, items, rows, 9);
                for (final String lang : rows) {
                    View item = LayoutInflater.from(a).inflate(R.layout.item_input, a.sectionList, false);
                    item.findViewById(R.id.input_dot).setVisibility(View.GONE);
                    TextView title = item.findViewById(R.id.input_label);
                    title.setText(lang == null ? "All languages"
                            : ProgressTracker.languageDisplayName(lang));
                    title.setTextSize(13);
                    item.setPadding(a.dp(10), 0, a.dp(10), 0);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    item.setTag(new FlagState(true));
                    QrSettingsView.applyRowState(item, false);
                    items.add(item);
                    // Copy captured by the row's action; a null value here selects All languages.
                    final String selected = lang;
                    a.addItemToRow(a.sectionList, item, new BackgroundTask2(a, selected, refresh, 10),
                            42, 8);
                }
                // Runs once after all rows exist, so the initial selection state is drawn before
                // anything is chosen.
                refresh.run();
                a.finishScreen(760);
            break;
        case  1:
                a.reopenScreen(a.appSectionId, "Recommendation Engine");
                // The stored engine string decides which of the two option rows is marked
                // selected; any other value, null included, leaves both unselected.
                String engine = ArtworkHelper.getCatalogEngine(a);
                a.setOptionSelected(a.addInputRow("Sweep TV", null,
                        new HomeActionTask2(a, 12), true),
                        "sweep".equals(engine));
                a.setOptionSelected(a.addInputRow("TMDB", null,
                        new HomeActionTask2(a, 13), true),
                        "tmdb".equals(engine));

                // Key rows appear only for the tmdb engine. The key row shows Not set when the key
                // file reads as null and Saved otherwise, never the key itself.
                if ("tmdb".equals(engine)) {
                    String active = ArtworkHelper.readKeyFile(a, "tmdb_key.txt");
                    View[] tmdbRows = {
                            a.addInputRow("TMDB key", active == null ? "Not set" : "Saved",
                                    new HomeAction(a, active, 7), true),
                            a.addInputRow("Send TMDB key from phone", "Scan a QR code",
                                    new HomeActionTask2(a, 14), true)
                    };
                    // Indents both key rows by 22dp, makes them 44dp tall and shrinks their
                    // labels, so they read as children of the option above; the cast assumes the
                    // rows sit in a LinearLayout.
                    for (View rowView : tmdbRows) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                                rowView.getLayoutParams();
                        params.setMarginStart(a.dp(22));
                        params.height = a.dp(44);
                        rowView.setLayoutParams(params);
                        ((TextView) rowView.findViewById(R.id.input_label)).setTextSize(14.5f);
                    }
                }
                a.finishScreen(530);
            break;
        case  2:
                HomeActivity.buildImdbRatingSettings(a);
            break;
        case  3:
                a.selectDockItem(a.dockIndex - 1);
            break;
        case  4:
                a.refreshDiscoveryButtons();
            break;
        case  5:
                a.openAccessibilitySettings();
            break;
        case  6:
                a.showSettingsChooser();
            break;
        case  7:
                a.openScreen(a.appSectionId, "Hidden apps  ·  OK shows it again");
                List<String[]> hidden = new ArrayList<>();
                // Loops over a copy, so the loop does not depend on setAppHidden changing the
                // collection that hiddenApps returned.
                for (String pkg : new ArrayList<String>(HomeUtils.hiddenApps(a))) {
                    try {
                        ApplicationInfo info = a.packageManager.getApplicationInfo(pkg, 0);
                        hidden.add(new String[] {pkg,
                                String.valueOf(a.packageManager.getApplicationLabel(info))});
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // A package that no longer resolves is unhidden instead of listed, so
                        // stale entries leave the hidden set when this screen opens.
                        a.setAppHidden(pkg, false);
                    }
                }
                hidden.sort(new SortComparator(13));
                for (String[] row : hidden) {
                    // One-slot array filled after addInputRow returns, so the row's action can
                    // reach the very row view it was attached to.
                    View[] rowViews = new View[1];
                    rowViews[0] = a.addInputRow(row[1], "Hidden", new BackgroundTask2(a, row, rowViews, 14), true);
                }
                // Shown only when no hidden package is still installed, or none were hidden.
                if (hidden.isEmpty()) a.addInputRow("No hidden apps", null,
                        new PostedTask(0), true);
                a.finishScreen(360);
            break;
        case  8:
                // Flips the stored flag; a missing value counts as true, so the first toggle
                // stores false.
                a.prefs.edit().putBoolean("drawer_show_other_apps",
                        !a.prefs.getBoolean("drawer_show_other_apps", true)).apply();
            break;
        case  9:
                a.openScreen(a.appSectionId,
                        "Network debugging lets a computer on your network control this TV");
                // The Turn off row appears only when network debugging is on and the app holds
                // WRITE_SECURE_SETTINGS; otherwise only the developer options row is listed.
                if (Settings.Global.getInt(a.getContentResolver(), "adb_enabled", 0) != 0
                        && a.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")
                        == PackageManager.PERMISSION_GRANTED) {
                    a.addInputRow("Turn off", "computers lose access",
                            new HomeActionTask2(a, 10), false);
                }
                a.addInputRow("Developer options", null,
                        new HomeActionTask2(a, 11), false);
                a.finishScreen(460);
            break;
        case 10:
                a.openNetworkDebugging();
            break;
        case 11:
                // Starts with a space so a found version name stands apart from the app name. On
                // lookup failure it becomes empty, giving a title with no version and no stray
                // gap.
                String version = " ";
                try {
                    version += a.packageManager.getPackageInfo(a.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                    version = "";
                }
                a.reopenScreen(a.appSectionId, "Sweep TV" + version + "  ·  MIT License");
                String[][] credits = {
                        {"Weather", "Open-Meteo.com (CC BY 4.0)"},
                        {"Airport temperatures", "aviationweather.gov (NOAA)"},
                        {"Cricket scores", "CricketData.org"},
                        {"Formula 1 results & standings", "Jolpica F1"},
                        {"Formula 1 session status", "ESPN (public scoreboard)"},
                        {"Formula 1 completed sessions", "OpenF1 (free historical data)"},
                        {"Streaming availability", "JustWatch"},
                        {"Catalog fallback", "StreamRadar · TVmaze"},
                        {"Speed test", "Cloudflare"},
                        {"Code from", "tv-vibehack, CleanYourTV, Free My TV, Matinee, Luma, GlassLauncher"},
                        {"Font", "Outfit (SIL OFL)"},
                };
                a.addInputRow("Sweep TV", "Your personalised home", new PostedTask(0), true);
                a.addInputRow("What's new", null,
                        new HomeActionTask4(a, 20), false);
                a.addInputRow("Included components", null,
                        new HomeActionTask4(a, 21), false);
                a.addInputRow("Launcher licence", "MIT",
                        new HomeActionTask4(a, 22), false);
                a.addInputRow("Open-source licences", "Full notices",
                        new HomeActionTask4(a, 23), false);
                a.addInputRow("Profile illustrations",
                        "Twemoji · CC BY 4.0; DiceBear Thumbs · CC0",
                        new HomeActionTask4(a, 24), false);
                android.widget.LinearLayout tmdbRow =
                        (android.widget.LinearLayout) a.addInputRow("Picks", null,
                        new PostedTask(0), true);
                ImageView tmdbLogo = new ImageView(a);
                tmdbLogo.setImageResource(R.drawable.tmdb_logo);
                tmdbLogo.setContentDescription("TMDB");
                // Inserts the logo at childCount - 1, just before the row's last child, so that
                // child stays at the end of the row.
                tmdbRow.addView(tmdbLogo, tmdbRow.getChildCount() - 1,
                        new android.widget.LinearLayout.LayoutParams(a.dp(123), a.dp(16)));
                // The disclaimer row becomes a wrapping label of up to three lines, with its
                // height set to wrap content and 8dp top and bottom padding so the longer text
                // fits.
                View tmdbDisclaimer = a.addInputRow("This application uses TMDB and the TMDB APIs but "
                        + "is not endorsed, certified, or otherwise approved by TMDB.", null,
                        new PostedTask(0), true);
                TextView disclaimerLabel = tmdbDisclaimer.findViewById(R.id.input_label);
                disclaimerLabel.setSingleLine(false); disclaimerLabel.setMaxLines(3);
                disclaimerLabel.setTextSize(14);
                tmdbDisclaimer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tmdbDisclaimer.setPadding(tmdbDisclaimer.getPaddingLeft(), a.dp(8),
                        tmdbDisclaimer.getPaddingRight(), a.dp(8));
                for (String[] credit : credits) {
                    a.addInputRow(credit[0], credit[1], new PostedTask(0), true);
                }

                // The caption row appears only when the wallpaper feature is on and a caption is
                // stored; a missing caption key reads as null.
                SharedPreferences bingPrefs = a.bingFetcher.prefs;
                String bingWallpaperInfo = bingPrefs.getString("caption", null);
                if (a.isBingWallpaperEnabled() && bingWallpaperInfo != null) {
                    a.addInputRow("Wallpaper", "Bing: " + bingWallpaperInfo,
                            new PostedTask(0), true);
                }
                a.finishScreen(720);
            break;
        case 12:
                List<String[]> photos = new ArrayList<>(); // [uri, name, folder, volume, bucket id]
                List<long[]> order = new ArrayList<>(); // date, photo index
                // From API 29 every external volume is queried; older releases use the single
                // external volume.
                Set<String> volumes = android.os.Build.VERSION.SDK_INT >= 29
                        ? android.provider.MediaStore.getExternalVolumeNames(a)
                        : Collections.singleton("external");
                for (String volume : volumes) {
                    Uri collection = android.provider.MediaStore.Images.Media
                            .getContentUri(volume);
                    String[] columns = {
                            android.provider.MediaStore.Images.Media._ID,
                            android.provider.MediaStore.Images.Media.DISPLAY_NAME,
                            android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            android.provider.MediaStore.Images.Media.DATE_MODIFIED,
                            android.provider.MediaStore.Images.Media.BUCKET_ID
                    };
                    try (Cursor cursor = a.getContentResolver().query(collection, columns,
                            null, null,
                            android.provider.MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
                        // The 240 cap counts photos across all volumes, so later volumes add
                        // nothing once earlier ones fill it; a null cursor lists nothing for that
                        // volume.
                        while (cursor != null && cursor.moveToNext() && photos.size() < 240) {
                            Uri photo = android.content.ContentUris.withAppendedId(collection,
                                    cursor.getLong(0));
                            photos.add(new String[]{photo.toString(), cursor.getString(1),
                                    cursor.getString(2) == null ? "" : cursor.getString(2),
                                    volume, cursor.getString(4)});
                            // Each order entry pairs the modified date with the photo's index in
                            // photos, so after sorting, item[1] leads back to the full row.
                            order.add(new long[]{cursor.getLong(3), photos.size() - 1});
                        }
                    } catch (RuntimeException e) {
                        Log.w("GlassHome", "Couldn't list pictures on " + volume + ": " + e);
                    }
                }
                order.sort(new SortComparator(12));

                // Keep at most 60 pictures, in sorted order.
                ArrayList<String[]> wallpaperChoices = new ArrayList<>();
                for (long[] item : order) {
                    if (wallpaperChoices.size() < 60) {
                        wallpaperChoices.add(photos.get((int) item[1]));
                    }
                }

                // Only the finished list of choices goes to the UI thread for display.
                a.runOnUiThread(new HomeUpdateTask2(a, wallpaperChoices, 2));
            break;
        case 13:
                a.reopenScreen(a.appSectionId, "Return to original Home");
                // An empty stored package means the original launcher is unknown, so generic
                // wording is used and it can never count as selected.
                String original = a.prefs.getString("original_tv_home", "");
                String target = original.isEmpty() ? "the TV's original launcher"
                        : RecommendationHelper.getAppLabel(a.packageManager, original);
                ResolveInfo sweepHome = a.findHomeLauncher();
                // Selected only when the stored package equals the package that
                // getDefaultLauncherPackage reports.
                boolean selected = !original.isEmpty()
                        && original.equals(a.getDefaultLauncherPackage(sweepHome));
                boolean trampolineActive = SleepService.isRunning();
                if (selected) {
                    a.addText(target + " is already selected in Android."
                            + (trampolineActive
                            ? " Turn off Sweep TV’s Home button helper to return to it." : ""),
                            15, 0xFFF4F5F8);
                } else {
                    a.addText("Turn off the Sweep TV Home button helper if it is on. Then "
                            + "select " + target + " in Android's Home app settings.", 15,
                            0xFFF4F5F8);
                    Intent homeSettings = new Intent(Settings.ACTION_HOME_SETTINGS);
                    // Offers the system Home settings when some activity handles that intent.
                    // Otherwise it adds a drawer row only when power options can be shown, and if
                    // neither holds no row is added.
                    if (a.canResolve(homeSettings)) {
                        a.addInputRow("Choose Home app", target,
                                new ActivityIntentRunner(a, homeSettings, 5), false);
                    } else if (a.canShowPowerOptions()) {
                        a.addInputRow(HomeActivity.getDrawerLabel(), null,
                                new HomeActionTask(a, 21), false);
                    }
                }
                // The helper row reruns this class with id 5, which opens accessibility settings.
                if (trampolineActive) {
                    a.addInputRow("Home button helper", "Accessibility",
                            new HomeActionTask4(a, 5), false);
                }
                a.finishScreen(540);
            break;
        case 14:
                a.refreshWallpaper();
            break;
        case 15:
                String speed;
                try {
                    // Formats to one decimal in the device locale, e.g. 12.34 becomes 12.3 Mbps ↓;
                    // any IOException from the test shows Test failed instead.
                    speed = String.format(Locale.getDefault(), "%.1f Mbps ↓",
                            LauncherUtils.measureDownloadSpeed());
                } catch (IOException e) {
                    speed = "Test failed";
                }
                a.runOnUiThread(new HomeAction(a, speed, 8));
            break;
        case 16:
                // Flips the stored flag (a missing value counts as true), then refreshes the
                // drawer hint so it reflects the new value.
                a.prefs.edit().putBoolean("double_home_drawer",
                        !a.prefs.getBoolean("double_home_drawer", true)).apply();
                a.updateDrawerHint();
            break;
        case 17:
                a.showHomeButtonHelper(false);
            break;
        case 18:
                // Stores the inverse of the current remote-keys state as SleepService reports it,
                // then refreshes its overlay.
                a.prefs.edit().putBoolean("remote_keys_on",
                        !SleepService.isRemoteKeysEnabled(a)).apply();
                SleepService.refreshOverlay();
            break;
        case 19:
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.neilturner.aerialviews"));
                // If no app store handles the link, the ActivityNotFoundException is caught and a
                // toast asks the user to search instead.
                try {
                    a.startActivity(storeIntent);
                } catch (ActivityNotFoundException notFound) {
                    Toast.makeText(a,
                            "Search for Aerial Views in Google Play",
                            Toast.LENGTH_SHORT).show();
                }
            break;
        case 20:
                a.reopenScreen(a.appSectionId, "What's new in Sweep TV");
                a.addText(ReleaseVersions.getInstalledVersionName(a), 18, a.palette.accent);
                List<String> notes = new ArrayList<>();
                JSONArray loadedNotes = RecentStore.loadBundledConfig(a).optJSONArray("notes");
                // A missing notes array ends the loop at once because optJSONArray returns null;
                // an entry that is not a string becomes its text form, or empty text when it is
                // null.
                for (int i = 0; loadedNotes != null && i < loadedNotes.length(); i++) {
                    notes.add(loadedNotes.optString(i));
                }
                // Guarantees at least one line under the version heading.
                if (notes.isEmpty()) {
                    notes.add("Release notes are unavailable for this build.");
                }
                for (String note : notes) {
                    a.addText(note, 14, a.palette.accent);
                }
                a.finishScreen(560);
            break;
        case 21:
                a.reopenScreen(a.appSectionId, "Included in Sweep TV");
                List<KeyValuePair> copied = new ArrayList<>();
                JSONObject config = RecentStore.loadBundledConfig(a);
                JSONObject upstream = config.optJSONObject("verified_upstream");
                // The commit hash is cut to its first 12 characters, and Math.min keeps shorter
                // hashes whole, e.g. 40 characters give 12 and 7 give 7.
                if (upstream != null) {
                    copied.add(new KeyValuePair(
                            "CleanYourTV " + upstream.optString("release"),
                            "Shared source reviewed · " + upstream.optString("commit").substring(
                                    0, Math.min(12, upstream.optString("commit").length()))
                            + " · " + upstream.optString("review_scope")));
                }
                JSONArray parts = config.optJSONArray("components");
                // Entries that are not JSON objects are skipped.
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    JSONObject part = parts.optJSONObject(i);
                    if (part != null) {
                        copied.add(new KeyValuePair(part.optString("name"),
                                part.optString("detail")));
                    }
                }
                for (KeyValuePair item : copied) {
                    // The detail text shown in the row is shortened through ellipsize with 48; the
                    // full pair goes to the row's action.
                    a.addInputRow(item.key, HomeActivity.ellipsize(48, item.value),
                            new ContinueAction(a, item, 12), false);
                }
                a.addInputRow("Open-source licences", "Full notices",
                        new HomeActionTask2(a, 18), false);
                a.finishScreen(560);
            break;
        case 22:
                a.showLicence("LICENSE");
            break;
        case 23:
                a.showLicence("THIRD_PARTY_NOTICES.md");
            break;
        case 24:
                a.showLicence("TWEMOJI-CC-BY-4.0.txt");
            break;
        case 25:
                // Toggle "Continue Watching" tab visibility.
                a.prefs.edit().putBoolean("show_continue_tab",
                        !a.getSharedPreferences("home", 0).getBoolean("show_continue_tab", true)).apply();
                a.updatePicksCaption();
                a.rebuildRows(0, false);
                a.applySections(a.channelRows);
                // The focus index is read before the guarded task runs and reapplied after it, so
                // the same card position stays selected after the rebuild.
                int restored = a.focusIndex;
                a.runWithGuard(new HomeActionTask(a, 8));
                a.selectCard(restored);
            break;
        case 26:
                // forceRefresh works as an in-progress flag: while it is set, further requests are
                // ignored, so only one check is queued.
                if (!a.forceRefresh) {
                    a.forceRefresh = true;
                    // Show the notice at once; the check itself runs on the executor.
                    a.noticeText = "Checking for updates…";
                    a.refreshLayout();
                    a.executor.execute(new HomeActionTask2(a, 16));
                }
            break;
        case 27:
                // Toggle Formula One category and re-apply sections.
                a.setFeatureEnabled("formula_one", !a.isCricketEnabled("formula_one"));
                a.applySections(a.channelRows);
                a.refreshHomeContent();
            break;
        case 28:
                // Toggle Cricket category and re-apply sections.
                a.setFeatureEnabled("cricket", !a.isCricketEnabled("cricket"));
                a.applySections(a.channelRows);
                a.refreshHomeContent();
            break;
        default:
                HomeActivity.openNotificationAccessSettings(a);
        }
    }
}
