/*
 * Loads and parses market quotes and a USD-to-INR rate, keeping the last known values in a
 * preferences store so they are available before any new fetch. The constructor restores the
 * cached rate and one cached quote per source, and silently skips anything missing or malformed.
 * The parse methods check each payload against the expected symbol, currency and instrument type,
 * and throw on any mismatch. This object owns a three-thread pool and a main-thread handler; close
 * stops both and sets closed.
 */
package app.home;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.belbevik.launcher.HomeActivity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarketQuotes implements AutoCloseable {
    public boolean closed;
    public long updatedAt;
    /**
     * close calls shutdownNow on this pool, so the instance cannot run new work after it is
     * closed.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    public final EnumSet enabled = EnumSet.noneOf(MarketQuoteSource.class);
    public RecentValue fxRate;
    public final SharedPreferences homePrefs;
    public final SharedPreferences marketPrefs;
    public final EnumMap quotes = new EnumMap(MarketQuoteSource.class);
    public final EnumMap cachedQuotes = new EnumMap(MarketQuoteSource.class);
    public final Handler handler = new Handler(Looper.getMainLooper());

    public MarketQuotes(HomeActivity context) {
        this.marketPrefs = context.getSharedPreferences("market_quotes", 0);
        this.homePrefs = context.getSharedPreferences("home", 0);
        try {
            // A missing entry defaults to "{}", which fails the read of "base" and leaves fxRate
            // null.
            this.fxRate = parseFxRate(new JSONObject(this.marketPrefs.getString("usd_inr", "{}")));
        } catch (Exception e) {
        }
        MarketQuoteSource[] types = MarketQuoteSource.values();
        for (MarketQuoteSource type : types) {
            try {
                // getDouble and getLong throw for absent fields, so an empty cache entry is skipped.
                JSONObject payload = new JSONObject(this.marketPrefs.getString(type.prefKey, "{}"));
                this.cachedQuotes.put(type, new PriceEntry(payload.getDouble("price"), payload.getLong("at"), payload.optString("session")));
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public final void close() {
        this.closed = true;
        this.executor.shutdownNow();
        // Passing null removes every pending callback and message posted through this handler.
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Accepts only a payload whose base is USD, reading rates.INR and the date field. Any other
     * base throws IllegalArgumentException, and a missing key throws JSONException.
     */
    public static RecentValue parseFxRate(JSONObject payload) throws JSONException {
        if (!"USD".equals(payload.getString("base"))) {
            throw new IllegalArgumentException("Unexpected FX base");
        }
        return new RecentValue(payload.getJSONObject("rates").getDouble("INR"), LocalDate.parse(payload.getString("date")));
    }

    /**
     * Returns sources in enum declaration order. A source is included when its home preference
     * under the same prefKey is true, or, if that preference is unset, when the source is enabled
     * by default.
     */
    public final ArrayList enabledQuotes() {
        ArrayList sources = new ArrayList();
        MarketQuoteSource[] types = MarketQuoteSource.values();
        for (MarketQuoteSource type : types) {
            if (this.homePrefs.getBoolean(type.prefKey, type.enabledByDefault)) {
                sources.add(type);
            }
        }
        return sources;
    }

    /**
     * Chooses a parser from the source's feed number. Any feed other than 1, 2 and 4 falls through
     * to the data/primaryData/secondaryData layout at the end. All times are returned as epoch
     * milliseconds.
     */
    public static PriceEntry parseQuote(MarketQuoteSource source, JSONObject payload) throws JSONException {
        JSONObject meta;
        int feed = source.feed;
        int currency = source.currency;
        String expectedSymbol = source.symbol;
        if (feed == 1) {
            return new PriceEntry(payload.getDouble("price"), Instant.parse(payload.getString("time")).toEpochMilli(), "");
        }
        if (feed == 2) {
            if (!"USD".equals(payload.getString("currency")) || !expectedSymbol.equals(payload.getString("symbol"))) {
                throw new IllegalArgumentException("Unexpected metal currency or symbol");
            }
            return new PriceEntry(payload.getDouble("price"), Instant.parse(payload.getString("updatedAt")).toEpochMilli(), "");
        }
        if (feed == 4) {
            JSONObject result = payload.getJSONObject("chart").getJSONArray("result").getJSONObject(0);
            meta = result.getJSONObject("meta");
            // Currency 3 switches validation to an index check. Otherwise the instrument must be
            // an equity priced in the unit that DeviceCapabilities gives for that currency.
            int isIndex = currency == 3 ? 1 : 0;
            if (!expectedSymbol.equals(meta.getString("symbol")) || (isIndex != 0 ? !"INDEX".equals(meta.getString("instrumentType")) : (!"EQUITY".equals(meta.getString("instrumentType")) || !DeviceCapabilities.getPriceUnit(currency).equals(meta.getString("currency"))))) {
                throw new IllegalArgumentException("Unexpected chart symbol, type or currency");
            }
            // regularMarketTime is in seconds, so it is scaled to milliseconds; for example,
            // 1700000000 becomes 1700000000000.
            return new PriceEntry(meta.getDouble("regularMarketPrice"), meta.getLong("regularMarketTime") * 1000, "Last quote");
        }
        JSONObject data = payload.getJSONObject("data");
        if (!expectedSymbol.equals(data.getString("symbol"))) {
            throw new IllegalArgumentException("Unexpected Nasdaq symbol");
        }
        PriceEntry primaryQuote = parseLastTrade(data.optString("marketStatus"), data.optJSONObject("primaryData"));
        PriceEntry previousQuote = parseLastTrade("Closed", data.optJSONObject("secondaryData"));
        if (primaryQuote == null) {
            if (previousQuote == null) {
                throw new IllegalArgumentException("No timestamped Nasdaq quote");
            }
            return previousQuote;
        }
        // When both quotes parse, the later timestamp wins and a tie goes to the primary quote.
        // For example, a primary quote at time 1000 and a previous quote at 2000 returns the
        // previous one.
        return (previousQuote == null || previousQuote.timestamp <= primaryQuote.timestamp) ? primaryQuote : previousQuote;
    }

    public static PriceEntry parseLastTrade(String marketStatus, JSONObject section) {
        if (section == null) {
            return null;
        }
        try {
            // Strips an optional case-insensitive "closed at " prefix and a trailing " ET",
            // leaving text in the month-day-year-time form parsed next.
            String rawDate = section.getString("lastTradeTimestamp").trim().replaceAll("(?i)^closed at +", "").replaceFirst(" ET$", "");
            // The timestamp is read as New York local time, so the zone rules decide whether
            // daylight saving applies.
            long epochMilli = LocalDateTime.parse(rawDate, DateTimeFormatter.ofPattern("MMM d, uuuu h:mm a", Locale.US)).atZone(ZoneId.of("America/New_York")).toInstant().toEpochMilli();
            // Dollar signs and thousands separators are removed first, so "$1,234.50" parses as
            // 1234.5.
            double price = Double.parseDouble(section.getString("lastSalePrice").replace("$", "").replace(",", "").trim());
            String lowerStatus = marketStatus.toLowerCase(Locale.ROOT).replace('-', ' ');
            // Label precedence is after-hours, then pre-market, then "Last trade" for a closed
            // market or a non-real-time section, and otherwise "Nasdaq". Hyphens become spaces
            // first, so "Pre-Market" still matches "pre".
            String sourceLabel = lowerStatus.contains("after") ? "After hours" : lowerStatus.contains("pre") ? "Pre-market" : (lowerStatus.contains("closed") || !section.optBoolean("isRealTime")) ? "Last trade" : "Nasdaq";
            return new PriceEntry(price, epochMilli, sourceLabel);
        } catch (Exception unparseableQuote) {
            return null;
        }
    }

    /**
     * Returns 3 for index sources. Otherwise it returns 2 when the currency stored for this source
     * is INR, and 1 for anything else. If no currency is stored, the source's native unit is used.
     */
    public final int sourceKind(MarketQuoteSource source) {
        if (source.currency == 3) {
            return 3;
        }
        String key = source.prefKey + "_currency";
        String defaultValue = DeviceCapabilities.getPriceUnit(source.currency);
        return "INR".equals(this.homePrefs.getString(key, defaultValue)) ? 2 : 1;
    }
}
