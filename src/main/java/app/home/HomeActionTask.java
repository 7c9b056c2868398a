/*
 * Runs one of many home-screen actions on a single HomeActivity, chosen by the action code given
 * at construction. Each case is a short run of calls on the activity. These rebuild a settings
 * screen, refresh the dock or picks, pass work to another thread or to the UI thread, or drive the
 * sleep and lock controls through SleepService. Only case 0 has its own timing rule, and only case
 * 20 starts a thread directly. The task keeps no state between runs, so one instance can be posted
 * again and again.
 */
package app.home;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

public final class HomeActionTask implements Runnable {
    /**
     * Chooses the case in run; any code above 27 falls to the default, which shows the home button
     * help.
     */
    public final int action;
    public final HomeActivity activity;

    public HomeActionTask(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The sleep option chosen in case 22; it stays 0 when no option is longer than the
        // remaining time, and that 0 is then scheduled as is.
        int best = 0;
        switch (action) {
            case 0:
                // Auto-advance the picks after 20 seconds without key input.
                if (activity.autoAdvance && activity.hasWindowFocus() && activity.themeTransition.progress == 0.0F) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // Mode 5, edit mode and any open card each block the advance.
                    if (activity.mode != 5 && !activity.editMode && activity.cardCount == 0) {
                        long lastKey = activity.lastKeyTime;
                        // A lastKeyTime of 0 means no key has been recorded, which counts as idle.
                        // Otherwise at least 20000 ms of uptime must pass: a key at 100000 allows
                        // an advance from 120000 on.
                        if (lastKey == 0L || uptimeMillis - lastKey >= 20000L) {
                            // Picks are refreshed before the size check, so the count and the wrap
                            // use the current list.
                            activity.refreshPicks();
                            // With fewer than two cards there is nothing to advance to.
                            if (activity.cardList.size() >= 2) {
                                // Wraps to the first card after the last one: index 4 of 5 cards
                                // gives (4 + 1) % 5 = 0.
                                int nextIndex = (activity.picksRow.getCurrentIndex() + 1) % activity.cardList.size();
                                // Mode 2 moves within the picks; every other mode switches page
                                // and then refreshes the selection and theme to match.
                                if (activity.mode == 2) {
                                    activity.selectPick(nextIndex, true, 1);
                                } else {
                                    activity.selectPage(nextIndex, true, 1);
                                    activity.refreshSelection();
                                    activity.applyTheme();
                                }
                                // A nonzero focusIndex2 clears canReturnHome after the move.
                                if (activity.focusIndex2 != 0) {
                                    activity.canReturnHome = false;
                                }
                            }
                        }
                    }
                }
                // Runs on every path through case 0, including when any of the checks above fail.
                activity.scheduleWallpaperRotation();
                return;
            case 1:
                HomeActivity.buildAppearanceSettings(activity);
                return;
            case 2:
                {
                    // Reopens the settings screen under the same section with the Dock title, adds
                    // its rows and finally scrolls to y 690.
                    activity.reopenScreen(activity.appSectionId, "Dock");
                    activity.addDockSettingsItems();
                    // The row gets its value through SettingSupplier code 7 and acts through
                    // HomeMenuTask code 20.
                    activity.addSettingsRow("Show All Apps button", new SettingSupplier(activity, 7), new HomeMenuTask(activity, 20));
                    // The row text shows the current dock count, for example "6 in Dock", and
                    // follows the Dock size steps.
                    View editRow = activity.addInputRow("Edit Dock apps", activity.dockSize + " in Dock", new HomeMenuTask(activity, 21), false);
                    activity.rowValues.put(editRow, () -> activity.dockSize + " in Dock");
                    activity.styleQrButton();
                    activity.finishScreen(690);
                    return;
                }
            case 3:
                HomeActivity.buildContentSettings(activity);
                return;
            case 4:
                HomeActivity.buildScreenSaverSettings(activity);
                return;
            case 5:
                HomeActivity.buildHomePageSettings(activity);
                return;
            case 6:
                HomeActivity.buildRemoteSettings(activity);
                return;
            case 7:
                HomeActivity.populateSystemSettings(activity);
                return;
            case 8:
                {
                    activity.buildContinueWatching();
                    return;
                }
            case 9:
                activity.dockReady2 = false;
                // Turns for_you off and removes both tab keys in one edit, which apply writes in
                // the background, before the rows are rebuilt.
                activity.prefs.edit().putBoolean("for_you", false).remove("show_trending_tab").remove("show_recently_released_tab").apply();
                activity.updatePicksCaption();
                activity.rebuildRows(0, false);
                // Reselects the dock item at cardIndex after the rebuild.
                activity.selectDockItem(activity.cardIndex);
                return;
            case 10:
                {
                    // Hands HomeMenuTask code 19 to the UI thread, so this case can be started
                    // from any thread.
                    activity.runOnUiThread(new HomeMenuTask(activity, 19));
                    return;
                }
            case 11:
                {
                    activity.refreshDock(false);
                    return;
                }
            case 12:
                {
                    // Posts HomeActionTask4 code 4 to the UI thread.
                    activity.runOnUiThread(new HomeActionTask4(activity, 4));
                    return;
                }
            case 13:
                {
                    // Dock items are filtered again from the full home item list before the picks
                    // are refreshed.
                    activity.dockItems = activity.filterHomeItems(activity.getHomeItems());
                    activity.refreshPicks();
                    return;
                }
            case 14:
                {
                    activity.showSetupFinish();
                    return;
                }
            case 15:
                // Reopens the settings screen under the current section and runs the action for
                // columnCount. It then hides the dock and refreshes the focused row.
                activity.reopenScreen(activity.appSectionId = activity.appSectionId, "Sweep TV settings");
                activity.runAction(activity.columnCount);
                activity.dockVisible = false;
                activity.refreshFocusedRow();
                return;
            case 16:
                activity.showSettings(activity.appSectionId);
                return;
            case 17:
                HomeActivity.buildHomeAppSettings(activity);
                return;
            case 18:
                {
                    activity.updateHighlight();
                    return;
                }
            case 19:
                {
                    activity.populateInputs(true);
                    return;
                }
            case 20:
                // speedTestRunning is set before the thread starts, so a second call does nothing until
                // something clears the flag.
                if (!activity.speedTestRunning) {
                    activity.speedTestRunning = true;
                    // The status is stored and shown at once, so the row reads Testing… before any
                    // result arrives.
                    activity.speedTestResult = "Testing…";
                    HomeActivity.setInputStatus(activity.speedTestRow, "Testing…");
                    // The test runs on its own named thread, off the caller's thread.
                    new Thread(new HomeActionTask4(activity, 15), "download-speed-test").start();
                }
                return;
            case 21:
                {
                    activity.openRecentApps();
                    return;
                }
            case 22:
                {
                    // When the sleep service is not running, the screen is blanked instead.
                    if (SleepService.isRunning()) {
                        // Step to the next longer sleep option, or 0 after the last one.
                        int remaining = SleepTimer.getRemainingMinutes(activity);
                        int[] options = SleepTimer.minuteOptions;
                        // Takes the first of the three options that is longer than the minutes
                        // left. With options of, say, 30, 60 and 90 and 40 minutes left, best is
                        // 60; with 95 left none qualifies and 0 is scheduled.
                        for (int j = 0; j < 3; j++) {
                            int option = options[j];
                            if (option > remaining) {
                                best = option;
                                break;
                            }
                        }
                        SleepTimer.scheduleSleep(activity, best);
                        return;
                    }
                    activity.blankScreen();
                    return;
                }
            case 23:
                {
                    // Blanks the screen only when the lock request reports failure.
                    if (!SleepService.lockScreen()) {
                        activity.blankScreen();
                    }
                    return;
                }
            case 24:
                {
                    AccessibilityService service = SleepService.instance;
                    // If no accessibility service instance exists or it refuses the global action,
                    // the screen is blanked instead.
                    if (service == null || !service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)) {
                        activity.blankScreen();
                    }
                    return;
                }
            case 25:
                {
                    // Asks before freeing memory. Cancel only closes the dialog, while Continue
                    // runs DialogClickListener2 code 1, which requests the cleanup.
                    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Free memory").setMessage("Close recent background apps where your TV allows it? Some apps may reload next time.").setNegativeButton("Cancel", null).setPositiveButton("Continue", new DialogClickListener2(activity, 1)).show();
                    return;
                }
            case 26:
                // The subtitle is GONE, so it takes no space before the controls hint is updated.
                activity.subtitleView.setVisibility(View.GONE);
                activity.updateControlsHint();
                return;
            case 27:
                // "Get a new code" on an expired Customize from phone dialog opens a fresh page.
                activity.showPhoneCustomizer();
                return;
            default:
                {
                    activity.showHomeButtonHelp();
                    return;
                }
        }
    }
}
