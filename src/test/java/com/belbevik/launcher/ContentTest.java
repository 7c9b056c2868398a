/*
 * The content area's jobs, through the app's own classes on the stand-ins and the data in
 * src/test/resources/content (region IN): Continue watching picks from Watch Next and recent
 * cards with their artwork, channel rows, both recommendation engines, the picks row, the title
 * dialog and the Spotify row.
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.home.ArtworkCache;
import app.home.BackgroundTask2;
import app.home.CardState;
import app.home.Section;
import app.home.TitleDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.WebStandIn;

/**
 * Each test gets its own HomeActivity from start, and the static helpers read its sections and
 * cardList, treating every entry in both as a CardState, so a failed cast there points to a
 * different card type rather than a missing title.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * A relative path, so it resolves against the directory the tests run from.
     */
    static final File DATA = new File("src/test/resources/content");
    /**
     * Channel row ids join the package and the channel name with a bar; row and titles match these
     * strings exactly, so the app must build the same id.
     */
    static final String NETFLIX = "com.netflix.ninja|Popular on Netflix";
    static final String YOUTUBE = "com.google.android.youtube.tv|Recommended";
    /**
     * Read when the instance is made, before inIndia runs; JUnit makes a new instance per test, so
     * each test restores the zone that was in force before it.
     */
    final TimeZone zone = TimeZone.getDefault();
    /**
     * Set only by start; it stays null in a test that fails before start, and tearDown then skips
     * the lifecycle calls.
     */
    ActivityController<HomeActivity> controller;

    /**
     * Runs before every test, so each one sees Asia/Kolkata as the local zone whatever the
     * machine's own zone is.
     */
    @Before
    public void inIndia() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Device.setUp(DATA);
    }

    /**
     * Undoes the setup in reverse: the activity first, then the web side, then the zone.
     */
    @After
    public void tearDown() {
        // Pause, stop and destroy walk the lifecycle back down in order from the resumed state
        // that setup left.
        if (controller != null) controller.pause().stop().destroy();
        WebStandIn.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * WebStandIn is started before the activity is built, so it is already serving the files under
     * DATA/web when setup creates and resumes the activity.
     */
    HomeActivity start() throws Exception {
        WebStandIn.start(new File(DATA, "web"));
        // setup drives create, start, resume and makes the window visible in one call.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.windowFocusChanged(true);
        // From here frames come at the display's rate as the clock moves, not back to back: the
        // picks row times its scroll by the real clock between frames.
        ShadowChoreographer.setPaused(true);
        return controller.get();
    }

    /**
     * Creates any missing parent folders, then overwrites the file with the text as UTF-8.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Each step sleeps 5 ms of real time and then moves the main looper's clock 50 ms, so other
     * threads get real time to post results that the looper then runs. idle(15000) is 300 steps:
     * 15 s on the looper, about 1.5 s of real sleep. Counts round up to whole steps, so idle(120)
     * moves 150 ms, and idle(0) does nothing.
     */
    static void idle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Polls with idle(50), one looper step per round, until the condition holds or the deadline
     * passes; the final assert checks it once more, so a condition that turns true on the last
     * round still passes.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to a minute of real time (System.nanoTime is the machine's clock here), for the fetches.
        long until = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < until) idle(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Down and any hold event share the same downTime, which ties them to one press; the hold is a
     * repeat (count 1) flagged FLAG_LONG_PRESS and stamped 600 ms after the down. The up uses the
     * current uptime.
     */
    static void press(HomeActivity a, int code, boolean hold) {
        long down = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (hold) a.dispatchKeyEvent(new KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0,
                KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /**
     * First section whose id matches, or -1 when none does; tests use -1 to check that a row is
     * gone or never built.
     */
    static int row(HomeActivity a, String id) {
        for (int i = 0; i < a.sections.size(); i++) {
            if (a.sections.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * Gives the homeTeam of each card in the row, and an empty list for a missing row, so contains
     * checks turn false instead of throwing.
     */
    static List<String> titles(HomeActivity a, String id) {
        ArrayList<String> titles = new ArrayList<>();
        int index = row(a, id);
        if (index >= 0) {
            for (Object card : a.sections.get(index).items) titles.add(((CardState) card).homeTeam);
        }
        return titles;
    }

    /**
     * Searches the picks in cardList, not the rows; null when no pick has that title, which
     * waitFor treats as not yet loaded.
     */
    static CardState pick(HomeActivity a, String title) {
        for (Object card : a.cardList) {
            if (((CardState) card).homeTeam.equals(title)) return (CardState) card;
        }
        return null;
    }

    /**
     * The recent entry is written with the current time before start, so it exists at launch; its
     * empty image means its picture has to come from elsewhere.
     */
    @Test
    public void continueWatchingShowsWatchNextAndRecentCardsWithArtwork() throws Exception {
        // The app's external files folder, where the recent list and the saved catalogues live.
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        write(new File(ext, "recent/recent.json"), "[{\"id\": \"1a2b\", \"pkg\": \"com.graymatrix.did\", "
                + "\"title\": \"Saffron Street\", \"at\": " + System.currentTimeMillis() + ", \"image\": \"\"}]");
        HomeActivity a = start();
        // The catalogue's picks may come first; Watch Next and the recent titles then lead.
        waitFor(() -> a.cardList.size() >= 3 && "recent".equals(((CardState) a.cardList.get(2)).league)
                && ((CardState) a.cardList.get(0)).thumbFile != null);
        // Newest first; the Hotstar card has no artwork of its own and gets the IN cover pack's.
        CardState monsoon = (CardState) a.cardList.get(0);
        assertEquals("Monsoon Letters", monsoon.homeTeam);
        assertEquals("regional-portraits", monsoon.thumbFile.getParentFile().getName());
        assertTrue(ArtworkCache.isPortrait(monsoon.thumbFile) && ArtworkCache.isWide(monsoon.cacheFile));
        CardState harbor = (CardState) a.cardList.get(1);
        assertEquals("Season 1 · Episode 3 · Netflix", harbor.status);
        // Its pictures are still on their way in while the card shows (from its Watch Next entry,
        // or first from the same title's artwork that the catalogue already fetched).
        waitFor(() -> ArtworkCache.isWide(((CardState) a.cardList.get(1)).cacheFile)
                && ArtworkCache.isPortrait(((CardState) a.cardList.get(1)).thumbFile));
        // Checks the score carried over from the Watch Next entry for Harbor Lights.
        assertEquals(0.2f, harbor.score, 0.001f);
        CardState recent = (CardState) a.cardList.get(2);
        assertEquals("recent", recent.league);
        assertEquals("Saffron Street", recent.homeTeam);
        // The caption joins its parts with two spaces on each side of the dot and names the first
        // pick.
        assertEquals("Continue watching  ·  Monsoon Letters  ·  JioHotstar", a.picksCaption.getText().toString());
    }

    /**
     * The saved order is newline separated and puts YouTube ahead of Netflix, the opposite of
     * nothing being saved.
     */
    @Test
    public void channelRowsFollowTheSavedOrderAndHide() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("channels", 0).edit()
                .putString("order", YOUTUBE + "\n" + NETFLIX).apply();
        HomeActivity a = start();
        waitFor(() -> row(a, NETFLIX) >= 0 && row(a, YOUTUBE) >= 0);
        assertTrue(row(a, YOUTUBE) < row(a, NETFLIX));
        assertEquals("YouTube · Recommended", a.sections.get(row(a, YOUTUBE)).summary);
        assertEquals(List.of("Morning Stretch"), titles(a, YOUTUBE));
        // Holding OK on a row hides it.
        a.selectCard(row(a, NETFLIX), 0, 0);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
        waitFor(() -> row(a, NETFLIX) < 0);
        assertTrue(a.prefs.getStringSet("hidden_sections", null).contains(NETFLIX));
        // Mode 1 is the state the page settles in once rows are loaded; the picks test sees the
        // same value.
        assertEquals(1, a.mode);
    }

    /**
     * The region catalogue must be saved under trending/sweep/IN.json once fetched.
     */
    @Test
    public void managedCatalogMergesTheRegionCatalogWithTheStarter() throws Exception {
        HomeActivity a = start();
        waitFor(() -> titles(a, "sweep_recommendations").contains("Saffron Street")
                && titles(a, "sweep_app_recommendations|com.netflix.ninja").contains("Harbor Lights"));
        File ext = a.getExternalFilesDir(null);
        assertTrue(new File(ext, "trending/sweep/IN.json").isFile());
        // Northbound (starter catalog) is on Apple TV, which this TV lacks.
        assertFalse(titles(a, "sweep_recommendations").contains("Northbound"));
        assertEquals(List.of("Saffron Street"), titles(a, "sweep_app_recommendations|com.graymatrix.did"));
    }

    @Test
    public void catalogWithoutItsAppsOffersMoreToExplore() throws Exception {
        for (String app : new String[] {"com.netflix.ninja", "in.startv.hotstar", "com.graymatrix.did",
                "com.google.android.youtube.tv"}) {
            // The launcher activity and its filters first: Robolectric keeps a removed package's filters.
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            // Assumes each app's launcher activity is named the package plus .MainActivity.
            pm.removeActivity(new ComponentName(app, app + ".MainActivity"));
            pm.removePackage(app);
        }
        HomeActivity a = start();
        waitFor(() -> titles(a, "sweep_explore").contains("Saffron Street"));
        // With none of the catalogue's apps installed there is no recommendations row, only the
        // explore row.
        assertEquals(-1, row(a, "sweep_recommendations"));
        CardState saffron = (CardState) a.sections.get(row(a, "sweep_explore")).items.get(
                titles(a, "sweep_explore").indexOf("Saffron Street"));
        assertEquals("ZEE5 · Tamil · Film", saffron.status);
    }

    /**
     * The tmdb engine is chosen and the key file written before start, so both are in place when
     * the activity launches.
     */
    @Test
    public void tmdbEngineBuildsRowsFromItsPicksAndTheLanguageChoiceFiltersThem() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("home", 0).edit()
                .putString("catalog_engine", "tmdb").apply();
        write(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "tmdb_key.txt"), "testkey");
        HomeActivity a = start();
        waitFor(() -> titles(a, "sweep_recommendations").contains("The Lighthouse Keeper's Map"));
        // Monsoon Letters is already in Continue watching, so the row leaves it out.
        assertFalse(titles(a, "sweep_recommendations").contains("Monsoon Letters"));
        assertTrue(new File(a.getExternalFilesDir(null), "trending/picks.json").isFile());
        assertEquals("Film · Drama · Netflix", a.allMovies.get(0).status);
        // Choosing Hindi (the Content Languages page's action) keeps only Hindi titles.
        new BackgroundTask2(a, "hi", new BackgroundTask2(a, new ArrayList(), new ArrayList(), 9), 10).run();
        waitFor(() -> !titles(a, "sweep_recommendations").contains("The Lighthouse Keeper's Map"));
        // After the Hindi choice, every card left in allMovies is Monsoon Letters.
        for (Object card : a.allMovies) assertEquals("Monsoon Letters", ((CardState) card).homeTeam);
    }

    @Test
    public void picksScrollWithTheDpadAndAdvanceAfterTwentySeconds() throws Exception {
        HomeActivity a = start();
        // Waits for at least three picks and for mode 1 before sending keys.
        waitFor(() -> a.cardList.size() >= 3 && a.mode == 1);
        // UP moves from mode 1 to mode 2, and DOWN later brings it back.
        press(a, KeyEvent.KEYCODE_DPAD_UP, false);
        assertEquals(2, a.mode);
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        assertEquals(1, a.picksRow.getCurrentIndex());
        assertTrue(a.picksCaption.getText().toString().contains(((CardState) a.cardList.get(1)).homeTeam));
        // After the press, 15 s pass with the index still 1, then 26 more; over these 41 s the
        // index moves only once, from 1 to 2.
        idle(15000);
        assertEquals(1, a.picksRow.getCurrentIndex());
        idle(26000);
        assertEquals(2, a.picksRow.getCurrentIndex());
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, false);
        assertEquals(1, a.mode);
    }

    @Test
    public void titleDialogShowsTheDetailsAndPlaysTheTitleInItsApp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("home", 0).edit()
                .putString("catalog_engine", "tmdb").apply();
        write(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "tmdb_key.txt"), "testkey");
        HomeActivity a = start();
        waitFor(() -> pick(a, "The Lighthouse Keeper's Map") != null);
        // Selects the pick by its index in cardList before OK opens its dialog.
        a.selectPick(a.cardList.indexOf(pick(a, "The Lighthouse Keeper's Map")), false, 0);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        TitleDialog dialog = a.titleDialog;
        assertNotNull(dialog);
        // The metadata line fills in after the details arrive, so the test waits for Mystery
        // before checking the full line.
        waitFor(() -> dialog.metaLine.getText().toString().contains("Mystery"));
        assertEquals("2026  ·  Film  ·  Drama / Mystery  ·  TMDB 7.6 / 10", dialog.metaLine.getText().toString());
        assertEquals("A keeper's map leads two strangers along the coast.", dialog.overview.getText().toString());
        assertEquals("Starring  Maya Ellison, Tom Radley", dialog.castLine.getText().toString());
        // A TMDB pick has no link into the app: its action opens the app.
        assertEquals("Open Netflix", dialog.actionLabel.getText().toString());
        // Clicking the action closes the dialog and starts an activity in the Netflix package.
        dialog.actionRow.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("com.netflix.ninja", shadowOf(a).getNextStartedActivity().getPackage());
        // A Watch Next card's link plays in its app once the app takes such links.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.netflix.ninja", "com.netflix.ninja.MainActivity"), links);
        // showDetails opens the dialog straight from the Harbor Lights pick, without the key
        // press.
        a.showDetails(pick(a, "Harbor Lights"));
        assertEquals("Play", a.titleDialog.actionLabel.getText().toString());
        a.titleDialog.actionRow.performClick();
        // The intent from the first click was already taken at the earlier check, so this returns
        // the Play intent.
        Intent played = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.netflix.com/watch/81000013", played.getDataString());
        assertEquals("com.netflix.ninja", played.getPackage());
    }

    @Test
    public void spotifyRowShowsThePlaylists() throws Exception {
        HomeActivity a = start();
        // The row must hold seven cards, and every one is titled Test Mix.
        waitFor(() -> titles(a, "sweep_spotify").size() == 7 && titles(a, "sweep_spotify").stream().allMatch("Test Mix"::equals));
        CardState first = (CardState) a.sections.get(row(a, "sweep_spotify")).items.get(0);
        assertTrue(first.cacheFile.isFile());
        // The card keeps an intent URI in overview, parsed in intent scheme to check its link and
        // package.
        Intent open = Intent.parseUri(first.overview, Intent.URI_INTENT_SCHEME);
        assertEquals("https://open.spotify.com/playlist/37i9dQZEVXbLZ52XmnySJg", open.getDataString());
        assertEquals("com.spotify.tv.android", open.getPackage());
        assertFalse(a.playlists.close);
    }
}
