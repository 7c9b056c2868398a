/*
 * Runs one HomeActivity action, chosen by the id fixed at construction, so one class serves many
 * menu items and callbacks. Most ids toggle a preference or a feature section and let the activity
 * refresh. Others open a settings screen with reopenScreen, append rows, then scroll. Id 6 reads
 * cached match data on the running thread and posts the result with runOnUiThread. Several cases
 * build further tasks with their own ids, so behaviour depends on those ids.
 */
package app.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;

import org.json.JSONObject;

/** A UI task of HomeActivity, dispatched by id. */
public final class HomeMenuTask implements Runnable {
    public final int id;
    public final HomeActivity activity;

    public HomeMenuTask(HomeActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    public final void run() {
        HomeActivity home = activity;
        switch (id) {
            case 0 -> { // toggle the greeting
                // The default is true, so the first toggle turns the greeting off. apply updates
                // the in-memory value at once, so updateClockHeader already sees it.
                home.prefs.edit().putBoolean("header_greeting",
                        !home.prefs.getBoolean("header_greeting", true)).apply();
                home.updateClockHeader();
            }
            // Flips a feature section. Ids 10, 11, 14, 15 and 16 follow the same pattern for other
            // keys.
            case 1 -> home.setSectionEnabled(
                    "sweep_insights",
                    !home.isFeatureEnabled("sweep_insights"));
            case 2 -> { // market prices settings screen
                // The screen is reopened before any rows are appended to sectionList.
                home.reopenScreen(home.appSectionId, "Market prices");
                home.gridScreen = true;
                home.gridColumns = 5;
                // Builds one page per category. The heading text comes from the category number, 1
                // to 5.
                for (int category : DeviceCapabilities.copyLevels(5)) {
                    LinearLayout page = new LinearLayout(home);
                    TextView heading = new TextView(home);
                    heading.setText(switch (category) {
                        case 1 -> "Crypto";
                        case 2 -> "Metals";
                        case 3 -> "Mag 7";
                        case 4 -> "India";
                        case 5 -> "Indices";
                        default -> throw new NullPointerException();
                    });
                    heading.setTextSize(15f);
                    heading.setTextColor(0xFFF4F5F8);
                    heading.setTypeface(home.getResources().getFont(R.font.outfit));
                    heading.setFontVariationSettings("'wght' 600");
                    heading.setGravity(Gravity.CENTER_VERTICAL);
                    // Accessibility headings exist from API 28, so older devices skip this.
                    if (Build.VERSION.SDK_INT >= 28) {
                        TextStyles.markAsHeading(heading);
                    }
                    page.addView(heading, new LinearLayout.LayoutParams(home.dp(92f), home.dp(42f)));
                    LinearLayout list = new LinearLayout(home);
                    list.setOrientation(LinearLayout.VERTICAL);
                    // A zero width with weight 1 lets the list take the space left beside the 92dp
                    // heading.
                    page.addView(list, new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    home.sectionList.addView(page, new LinearLayout.LayoutParams(-1, -2));
                    // After the loop this points at the last category page.
                    home.currentSection = page;
                    for (MarketQuoteSource key : MarketQuoteSource.values()) {
                        if (key.category != category) {
                            continue;
                        }
                        // Kind 3 keys show "Points" instead of a currency unit, and they are not
                        // registered in home.cache.
                        boolean currency = key.currency != 3;
                        String label = key.label;
                        String status = currency
                                ? DeviceCapabilities.getPriceUnit(home.marketQuotes.sourceKind(key))
                                : "Points";
                        View row = home.buildSettingsTile(
                                key.icon, label, status);
                        ImageView icon = row.findViewWithTag("settings-icon");
                        // Clearing the tag means a later lookup by "settings-icon" in this row no
                        // longer finds this icon.
                        icon.setTag(null);
                        // Removing the tint lets the key's icon keep its own colours.
                        icon.setImageTintList(null);
                        icon.setPadding(0, 0, 0, 0);
                        FrameLayout.LayoutParams iconParams =
                                new FrameLayout.LayoutParams(home.dp(18f), home.dp(18f), Gravity.CENTER_VERTICAL | Gravity.START);
                        iconParams.setMarginStart(home.dp(8f));
                        icon.setLayoutParams(iconParams);
                        TextView labelText = row.findViewById(R.id.input_label);
                        labelText.setTextSize(13f);
                        home.applyTextStyle(labelText, 4);
                        TextView statusText = row.findViewById(R.id.input_status);
                        statusText.setTextSize(10.5f);
                        statusText.setSingleLine(true);
                        home.applyTextStyle(statusText, 22);
                        // The tick shows the stored preference, falling back to the key's default.
                        home.setRowSelected(row, home.marketQuotes.homePrefs.getBoolean(key.prefKey, key.enabledByDefault));
                        View tick = row.findViewWithTag("selection-tick");
                        FrameLayout.LayoutParams tickParams =
                                new FrameLayout.LayoutParams(home.dp(15f), home.dp(15f), Gravity.TOP | Gravity.END);
                        tickParams.topMargin = home.dp(6f);
                        tickParams.setMarginEnd(home.dp(5f));
                        tick.setLayoutParams(tickParams);
                        // Presses on the row are handled by BackgroundTask2 with id 8, which is
                        // bound to this key and row.
                        home.addItemToRow(list, row, new BackgroundTask2(home, key, row, 8), 42, 5);
                        if (currency) {
                            // Maps the row view to its key, for currency rows only.
                            home.cache.put(row, key);
                        }
                    }
                }
                home.showStatus("OK to add or remove · Hold OK for USD / INR",
                        12f, 0xFFB2B5C0);
                home.styleQrButton();
                home.finishScreen(818);
            }
            case 3 -> { // news sources settings screen
                home.reopenScreen(home.appSectionId, "News sources");
                // Each pair holds a display name and a key suffix. For example, the WSJ row reads
                // and writes "insight_source_wsj".
                String[][] sources = {{"WSJ", "wsj"}, {"CNN", "cnn"},
                        {"CNBC", "cnbc"}, {"TechCrunch AI", "techcrunch"}};
                int i = 0;
                for (; i < sources.length; i++) {
                    String[] pair = sources[i];
                    String key = "insight_source_" + pair[1];
                    home.addSourceRow(pair[0],
                            new PrefFlag(home, key, 1),
                            new HomeAction(home, key, 5));
                }
                home.finishScreen(440);
            }
            case 4 -> {
                home.showLocationDialog();
            }
            case 5 -> {
                home.refreshDiscoveryButtons();
            }
            case 6 -> { // load matches from the cache file and show them on the UI thread
                // File reading and JSON parsing happen on whatever thread runs this task; only the
                // display step goes to the UI thread.
                CricketRepository cr = home.cricketSource;
                ArrayList matches = new ArrayList<>();
                // On a read or parse failure, break load skips the merge and leaves matches as the
                // empty list.
                load: {
                    // When exists() returns null, no file is read and an empty list is shown.
                    if (cr.exists() != null) {
                        try (InputStream in = new FileInputStream(
                                new File(cr.dir, "matches.json"))) {
                            JSONObject json = new JSONObject(new String(
                                    CricketRepository.readAll(in), StandardCharsets.UTF_8));
                            matches = CricketRepository.parseMatches(
                                    RegionLocale.detectRegion(cr.appContext), json);
                        } catch (Exception e) {
                            break load;
                        }
                        // Each parsed match is merged with the stored status and saved back.
                        // Exceptions here are outside the try.
                        JSONObject status = cr.loadStatus();
                        for (Object o : matches) {
                            CricketMatch m = (CricketMatch) o;
                            CricketRepository.mergeStatus(m, status);
                            cr.saveMatch(m);
                        }
                    }
                }
                // Posted on every path, so the UI also receives an empty result.
                home.runOnUiThread(new HomeUpdateTask2(home, matches, 0));
            }
            case 7 -> home.addAppRows();
            case 8 -> { // hide the hint
                home.subtitleView.setVisibility(View.GONE);
                home.updateControlsHint();
            }
            case 9 -> {
                home.openFallback();
            }
            case 10 -> home.setSectionEnabled(
                    "sweep_imdb_top_tv",
                    !home.isFeatureEnabled("sweep_imdb_top_tv"));
            case 11 -> home.setSectionEnabled(
                    "sweep_rt_popular",
                    !home.isFeatureEnabled("sweep_rt_popular"));
            case 12 -> { // app sections settings screen, loaded in the background
                home.reopenScreen(home.appSectionId, "App sections");
                home.showStatus("Loading app sections…", 12f, 0xFFB2B5C0);
                home.finishScreen(670);
                // The current settingsGeneration is captured now and handed to the background task
                // with id 6.
                int gen = home.settingsGeneration;
                home.executor.execute(new HomeActionRunnable(home, gen, 6));
            }
            case 13 -> { // sports settings screen
                home.reopenScreen(home.appSectionId, "Sports");
                home.addSportsShortcuts();
                home.finishScreen(480);
            }
            case 14 -> home.setSectionEnabled(
                    "sweep_recommendations",
                    !home.isFeatureEnabled("sweep_recommendations"));
            case 15 -> home.setSectionEnabled(
                    "sweep_new_releases",
                    !home.isFeatureEnabled("sweep_new_releases"));
            case 16 -> home.setSectionEnabled(
                    "sweep_imdb_top_250",
                    !home.isFeatureEnabled("sweep_imdb_top_250"));
            case 17 -> {
                home.selectDockItem(home.cardIndex);
                // Selects the current dock card first, then turns the insights section off.
                home.setSectionEnabled("sweep_insights", false);
            }
            case 18 -> {
                home.openFallback();
            }
            case 19 -> {
                // Skipped once the activity has been destroyed.
                if (!home.isDestroyed()) {
                    home.requestRefresh(home.channelRows);
                }
            }
            case 20 -> { // toggle the all-apps button on the dock
                // The default is false, so the first toggle shows the button. The dock is then
                // hidden and the theme reapplied.
                home.prefs.edit().putBoolean("dock_all_apps_button",
                        !home.prefs.getBoolean("dock_all_apps_button", false)).apply();
                home.setDockVisible(false);
                home.applyTheme();
            }
            case 21 -> home.showEditDockPage(0);
            case 22 -> home.selectDockItem(home.cardIndex);
            case 23 -> { // toggle the random theme
                SharedPreferences.Editor editor = home.prefs.edit();
                // Turning randomising off removes the start-time key rather than writing a flag.
                // Turning it on stores the current epoch millis from the clock in accentColors.
                if (home.isRandomiseEnabled()) {
                    editor.remove("randomise_themes_since");
                } else {
                    editor.putLong("randomise_themes_since", ((Clock) home.accentColors.clock).instant().toEpochMilli());
                }
                editor.apply();
                // After apply, the wallpaper state and the visuals that depend on it are refreshed
                // in this order.
                home.refreshWallpaperState();
                home.refreshWallpaper();
                home.refreshHighlights();
                home.requestWallpaper();
                home.refreshFocus();
            }
            case 24 -> { // turn the random theme off, then open the wallpaper menu
                // Randomising is always switched off before the wallpaper menu opens.
                if (home.isRandomiseEnabled()) {
                    home.prefs.edit().remove("randomise_themes_since").apply();
                    home.refreshWallpaperState();
                }
                if (!home.usesCustomWallpaper()) {
                    home.applyThemeWallpaper();
                } else {
                    home.refreshWallpaper();
                }
                home.showWallpaperMenu();
            }
            case 25 -> { // try opening the settings in turn, with a message when all fail
                // The first intent that starts ends the task. Only when every intent fails, or the
                // list is empty, is the unavailable message shown.
                ArrayList intents = HomeActivity.settingsIntents();
                for (Object o : intents) {
                    if (home.tryStartActivity((Intent) o)) {
                        return;
                    }
                }
                home.showSettingsUnavailable();
            }
            case 26 -> {
                HomeActivity.requestHomeRole(home);
            }
            case 27 -> { // request the permission to read the TV listings
                // Request code 8 identifies this request in the permission result callback. If the
                // request throws, a dialog is shown instead.
                if (home.needsListingsPermission()) {
                    try {
                        home.requestPermissions(
                                new String[]{"android.permission.READ_TV_LISTINGS"},
                                8);
                    } catch (IllegalArgumentException | SecurityException e) {
                        home.showListingsDialog();
                    }
                }
            }
            case 28 -> HomeActivity.populateAerialSettings(home);
            // Any other id, including negative ones, shows the home button help.
            default -> home.showHomeButtonHelp();
        }
    }
}
