/*
 * Dispatches on action to one HomeActivity operation, with argument holding an item key, package
 * name, preference key or message depending on the case. Cases 10 and 12 work as a chain: case 10
 * saves the key and posts a new HomeAction with case 12 to show the resulting message. Case 3
 * opens a temporary phone page and shows its address as a QR code in a dialog.
 */
package app.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

import java.io.IOException;
import java.net.Inet4Address;

/** Runs one of several HomeActivity actions, chosen by action, with a string argument. */
public final class HomeAction implements Runnable {
    public final int action;
    public final HomeActivity activity;
    public final String argument;

    public HomeAction(HomeActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> {
                int featuredIndex = activity.findFeaturedIndex(argument);
                // The card opens only when the index falls inside the featured rows, 0 to rowCount
                // - 1; otherwise nothing happens.
                if (featuredIndex >= 0 && featuredIndex < activity.rowCount) {
                    activity.closeDrawer(); activity.openCard(argument, true);
                }
            }
            case 1 -> {
                activity.selectDockItem(activity.cardIndex);
                // On the first run the setup finish screen is shown instead of the action,
                // first_setup_opened is stored and firstRun is cleared.
                if (activity.firstRun) {
                    activity.appSectionId = 3;
                    activity.showSetupFinish();
                    activity.prefs.edit().putBoolean("first_setup_opened", true).apply();
                    activity.firstRun = false;
                } else {
                    activity.handleAction(argument);
                }
            }
            case 2 -> {
                Uri uri = Uri.parse("package:" + argument);
                activity.launchIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
            }
            case 3 -> {
                activity.lastAction = argument;
                // With no local IPv4 address only a toast appears, and no page is opened.
                Inet4Address local = PhonePage.findLocalAddress(activity);
                if (local == null) Toast.makeText(activity,
                        "The TV isn't on a home Wi-Fi or Ethernet network, so the phone can't reach it",
                        Toast.LENGTH_LONG).show();
                else {
                    // The tile this dialog is for, or null for the wallpaper.
                    String openAction = activity.lastAction;
                    // The phone page is opened before the dialog; its address goes into the QR code.
                    TextView status = new TextView(activity);
                    // A one-element array lets UploadCallback reach the dialog, which is created
                    // only after the callback.
                    AlertDialog[] window = new AlertDialog[1];
                    PhonePage page;
                    String url;
                    try {
                        page = new PhonePage(local, true, openAction == null
                                ? "the TV screen" : activity.resolveName(openAction)
                                + "'s tile", null,
                                new UploadCallback(
                                        activity, status, openAction, window));
                        url = page.url;
                    } catch (IOException e) {
                        Toast.makeText(activity,
                                "Couldn't open the page for your phone", Toast.LENGTH_SHORT).show();
                        // If the page cannot be opened, no dialog is built.
                        return;
                    }
                    LinearLayout body = new LinearLayout(activity);
                    body.setOrientation(LinearLayout.VERTICAL);
                    body.setGravity(Gravity.CENTER_HORIZONTAL);
                    body.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), 0);
                    body.addView(activity.buildQrView(url), new LinearLayout.LayoutParams(activity.dp(180), activity.dp(180)));
                    TextView addr = new TextView(activity);
                    addr.setText(url);
                    addr.setTextSize(12);
                    addr.setPadding(0, activity.dp(8), 0, 0);
                    body.addView(addr);
                    status.setText("Waiting for your phone… The page works once, for 5 minutes.");
                    status.setPadding(0, activity.dp(6), 0, 0);
                    body.addView(status);
                    // The dismiss listener receives the page, whichever way the dialog is closed.
                    window[0] = new AlertDialog.Builder(activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle(openAction == null ? "Wallpaper from your phone"
                                    : "A picture for " + activity.resolveName(openAction))
                            .setMessage("Scan this with your phone's camera (on the same Wi-Fi "
                                    + "as the TV), then choose a photo.")
                            .setView(body).setNegativeButton("Close", null)
                            .setOnDismissListener(new DismissHandler2(
                                    activity, page, 2))
                            .create();
                    window[0].show();
                }
            }
            case 4 -> {
                activity.lastAction = argument;
                activity.requestStoragePermission();
            }
            case 5 -> {
                // Flips a boolean preference whose default is true, so a key that was never
                // written becomes false on the first call.
                activity.prefs.edit().putBoolean(argument, !activity.prefs.getBoolean(argument, true)).apply();
                activity.resetAttempt();
            }
            case 6 -> {
                int featuredIndex = activity.findFeaturedIndex(argument);
                if (featuredIndex >= 0 && featuredIndex < activity.rowCount) {
                    activity.selectDockItem(featuredIndex);
                } else if (featuredIndex >= activity.rowCount) {
                    // Indexes at or past rowCount address app rows, so with rowCount 4, index 6
                    // selects app row 2. A negative index falls back to cardIndex.
                    activity.selectAppRow(featuredIndex - activity.rowCount);
                } else {
                    activity.selectDockItem(activity.cardIndex);
                }
            }
            // Only whether argument is non-null is passed to the input dialog, not the argument
            // itself.
            case 7 -> activity.showInputDialog("TMDB key",
                    "Enter an API key or API Read Access Token from TMDB Settings → API.", null,
                    true, argument != null, new SettingsConsumer(activity, 1));
            case 8 -> {
                activity.speedTestRunning = false;
                activity.speedTestResult = argument;
                // The status view is updated only while the activity lives and the view is
                // attached, but speedTestRunning and speedTestResult are set in every case.
                if (!activity.isDestroyed() && activity.speedTestRow.isAttachedToWindow())
                    HomeActivity.setInputStatus(activity.speedTestRow, argument);
            }
            case 9 -> {
                if (!activity.isDestroyed()) {
                    activity.forceRefresh = false;
                    activity.noticeText = argument;
                    if ("System".equals(activity.currentScreenName)) activity.refreshLayout();
                }
            }
            case 10 -> {
                String message = activity.saveTmdbKey(argument);
                // The message is posted with case 12, so the toast and the page refresh happen on
                // the UI thread.
                activity.runOnUiThread(new HomeAction(activity, message, 12));
            }
            case 11 -> {
                activity.prefs.edit().remove("shortcut_" + argument).apply();
                activity.showSettingsChooser();
            }
            case 12 -> {
                if (!activity.isDestroyed()) {
                    Toast.makeText(activity, argument, Toast.LENGTH_LONG).show();
                    activity.runWhenPageActive("Recommendation Engine", new HomeActionTask4(activity, 1));
                    activity.resetAppSelections();
                }
            }
            case 13 -> activity.handleAction(argument);
            default -> {
                // Any other action selects the featured item when its index is in range and
                // cardIndex otherwise; app rows are never chosen here.
                int featuredIndex = activity.findFeaturedIndex(argument);
                activity.selectDockItem(featuredIndex >= 0 && featuredIndex < activity.rowCount
                        ? featuredIndex : activity.cardIndex);
            }
        }
    }
}
