/*
 * Checks the home screen's header and info cards against the files under src/test/resources/web:
 * the clock and system meters, weather for a typed place, the insight cards and their dialogs,
 * market quotes, cricket score cards and Formula One cards. Before and After start and stop
 * WebStandIn around each test, and await polls the main looper while background fetches complete.
 * Several tests then stop WebStandIn and build a second activity, so what that screen shows can
 * only come from results saved by the first.
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import app.home.ArtworkHelper;
import app.home.CardState;
import app.home.CricketMatch;
import app.home.DockHolder;
import app.home.HomeActionRunnable;
import app.home.InfoCardView;
import app.home.MarketQuoteSource;
import app.home.RaceCardView;
import app.home.ScoreCardView;
import app.home.Section;
import app.home.SettingsConsumer;

import java.io.File;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class HeaderTest {
    @Before
    public void web() throws Exception {
        WebStandIn.start(new File("src/test/resources/web"));
    }

    @After
    public void stop() {
        WebStandIn.stop();
    }

    static HomeActivity start() {
        // A plain setup() with no device directory; each test relies on its own preferences and
        // key files written beforehand.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The slot of the "At a glance" row's news card once the row's card carries the headlines, or -1. */
    static int newsSlot(HomeActivity a) {
        // A row index of -1 skips the loop and returns -1, and a news card with no stories does
        // not count, so callers wait until headlines have arrived.
        int row = ContentTest.row(a, "sweep_insights");
        for (int i = 0; row >= 0 && i < a.sections.get(row).items.size(); i++) {
            Object payload = ((CardState) a.sections.get(row).items.get(i)).payload;
            if (payload instanceof app.home.ArtworkInfo && "news".equals(((app.home.ArtworkInfo) payload).id)
                    && !((app.home.ArtworkInfo) payload).stories.isEmpty()) return i;
        }
        return -1;
    }

    /** Runs the main looper until the condition holds, while background fetches finish. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 polls of 20 ms, about 30 s, stopping as soon as the condition holds; the
        // final assert fails the test on a timeout.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void clockAndMetersFollowTheTickAndSettings() {
        HomeActivity a = start();
        // Clearing the text first proves the TIME_TICK broadcast rewrote it; "h:mm" is a 12-hour
        // time without a leading zero, such as 9:05.
        a.clockView.setText("");
        a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm")), a.clockView.getText().toString());
        assertTrue(a.dateView.getText().toString().startsWith("Good "));
        assertEquals("[RAM, Storage]", a.meters.labels.toString());
        int width = a.meters.getWidth();
        // This action adds the Uptime meter, and after the looper idles the meters view must be
        // wider than before.
        new HomeActionRunnable(a, 3, 0).run();
        assertEquals("[RAM, Storage, Uptime]", a.meters.labels.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.meters.getWidth() > width);
        assertTrue(a.carouselCards.contains(a.meters));
    }

    @Test
    public void typedPlaceGivesTheForecastWithTheAirportTemperature() throws Exception {
        HomeActivity a = start();
        // The typed place is the weather location; the wait lasts until the big line shows the
        // expected reading and forecast.
        new SettingsConsumer(a, 0).accept("London");
        // 46 °F (7.8 °C) at London City beats the forecast's 54 °F; the sky and highs and lows come from
        // the forecast, in the US units of the test device's locale.
        await(() -> a.bigWeather.getText().toString().startsWith("46° Overcast  ·  56° / 43°"));
        assertEquals("London", a.weatherRepository.getWeatherLocation().city);
    }

    @Test
    public void insightsBecomeCardsAndDialogs() throws Exception {
        // Written before start, so the very first start fetches insights for this place.
        ArtworkHelper.writeKeyFile(androidx(), "location.txt", "London");
        HomeActivity a = start();
        await(() -> a.insightSnapshot.air != null && !a.insightSnapshot.stories.isEmpty() && !a.insightSnapshot.holidays.isEmpty());
        // After scheduleCarouselAdvance, carousel slots 2 and 4 hold the air-quality and holiday
        // cards.
        a.scheduleCarouselAdvance();
        InfoCardView air = (InfoCardView) a.carouselCards.get(2);
        assertEquals("42 Good · US AQI estimate", air.data.primary + " " + air.data.secondary + " · " + air.data.status);
        assertEquals("Winter Fair", ((InfoCardView) a.carouselCards.get(4)).data.primary);
        // OK on the news card of the home rows' "At a glance" row.
        await(() -> newsSlot(a) >= 0);
        // Selecting the news slot and pressing OK opens a two-story list, and picking the first
        // shows a message ending in that story's link.
        a.selectCard(ContentTest.row(a, "sweep_insights"), newsSlot(a), 0);
        ContentTest.press(a, android.view.KeyEvent.KEYCODE_DPAD_CENTER, false);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, list.getListView().getCount());
        shadowOf(list).clickOnItem(0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("https://www.cnbc.com/2026/nvidia-ai-chips.html"));
        // The saved snapshot is what the next start shows before any fetch.
        WebStandIn.stop();
        a.finish();
        // With WebStandIn stopped, this title can only come from the snapshot the first screen
        // saved.
        assertEquals("Nvidia unveils faster AI chips for US data centers", ((app.home.RecordInfo) start().insightSnapshot.stories.get(0)).title);
    }

    @Test
    public void marketCardShowsChosenSourcesInTheChosenCurrency() throws Exception {
        HomeActivity a = start();
        // Enabling a source and its currency, then refreshing, must produce an exchange rate, a
        // cached quote and saved entries in market_quotes before the card is shown.
        a.prefs.edit().putBoolean("market_reliance", true).putString("market_reliance_currency", "USD").apply();
        a.refreshWidget(MarketQuoteSource.RELIANCE);
        await(() -> a.marketQuotes.fxRate != null && a.marketQuotes.cachedQuotes.get(MarketQuoteSource.RELIANCE) != null
                && a.getSharedPreferences("market_quotes", 0).contains("market_reliance")
                && a.getSharedPreferences("market_quotes", 0).contains("market_btc"));
        // Showing market slot 3 gives the quote converted to US dollars.
        a.marketIndex = 3;
        a.showMarket();
        assertEquals("$15.12", a.marketCard.currentCard.subtitle);
        WebStandIn.stop();
        // With WebStandIn stopped, the next screen shows a saved quote and keeps the market card
        // in its carousel.
        HomeActivity next = start();
        assertEquals("$97,123.45", next.marketCard.currentCard.subtitle);
        assertTrue(next.carouselCards.contains(next.marketCard));
    }

    @Test
    public void cricketScoresBecomeScoreCards() throws Exception {
        androidx().getSharedPreferences("home", 0).edit().putBoolean("cricket", true).apply();
        HomeActivity a = start();
        // Without a CricketData.org key the scores feed fills the cricket row.
        await(() -> {
            // Called on every poll, so the carousel keeps advancing while the cricket fetch
            // completes.
            a.scheduleCarouselAdvance();
            return !a.cricketMatches.isEmpty();
        });
        CardState first = (CardState) HomeActivity.buildCricketSection(a.cricketMatches).items.get(0);
        ScoreCardView card = (ScoreCardView) a.buildCardView(first);
        assertEquals("Live", card.statusText);
        assertEquals("320 & 45/1", ((CricketMatch) first.payload).score1);
        await(() -> card.homeLogo != null);
        // Writing a key file and refreshing switches the source, which the new first score proves.
        ArtworkHelper.writeKeyFile(a, "cricket_key.txt", "key");
        a.scheduleRefresh();
        await(() -> "249/5 (47.2)".equals(((CricketMatch) a.cricketMatches.get(0)).score1));
        // An empty match list still yields one card, with a null payload.
        assertEquals(null, ((CardState) HomeActivity.buildCricketSection(new java.util.ArrayList()).items.get(0)).payload);
        // The next start shows the feed's last list as cached until a fetch succeeds.
        WebStandIn.stop();
        HomeActivity next = start();
        await(() -> !next.feedMatches.isEmpty());
        // With WebStandIn stopped, the second screen's feed list comes from storage, and its card
        // is labelled Cached.
        CardState cached = (CardState) HomeActivity.buildCricketSection(next.feedMatches).items.get(0);
        assertEquals("Cached", ((ScoreCardView) next.buildCardView(cached)).statusText);
    }

    @Test
    public void formulaOneCardsComeFromTheSeasonData() throws Exception {
        androidx().getSharedPreferences("home", 0).edit().putBoolean("formula_one", true).apply();
        HomeActivity a = start();
        // The wait ends once the calendar holds one race and f1Store reports not ready.
        await(() -> a.f1Data.getRaceTable("calendar").length() == 1 && !a.f1Store.ready);
        // Built for the current time and default zone, the row holds five cards in a fixed order,
        // the first listing leaders.
        Section row = a.f1Data.buildFormulaOneData(System.currentTimeMillis(), java.util.TimeZone.getDefault());
        StringBuilder kinds = new StringBuilder();
        for (Object item : row.items) kinds.append(((DockHolder) ((CardState) item).payload).kind).append(' ');
        assertEquals("next weekend drivers teams latest ", kinds.toString());
        DockHolder next = (DockHolder) ((CardState) row.items.get(0)).payload;
        assertEquals("Lando Norris", ((app.home.CardData) next.leaders.get(0)).label);
        RaceCardView card = (RaceCardView) a.buildCardView((CardState) row.items.get(0));
        // Adding the card at 460×580 gives it a size, and only then are its hero image and driver
        // bitmaps awaited.
        a.cardsView.addView(card, 460, 580);
        await(() -> card.heroBitmap != null && card.bitmaps.containsKey("landonorris"));
    }

    static android.content.Context androidx() {
        // Gives the application context, so preferences and key files can be written before any
        // activity exists.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
