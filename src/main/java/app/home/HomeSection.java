/*
 * Lists home-screen sections, each with a preference key, display title, default enabled state and
 * optional flag string. Most entries pass these values directly. RAM, STORAGE and UPTIME instead
 * pass ids 1, 2 and 3 to the int constructor, which looks up all three values through
 * DeviceCapabilities.
 */
package app.home;

public enum HomeSection {
    TIME_BACKGROUND("background_by_time", "Background follows the time of day",
            false, null),
    GREETING("header_greeting", "Show greeting",
            true, null),
    RAM(1), STORAGE(2), UPTIME(3),
    /**
     * Market sections reuse their MarketQuoteSource key as the preference key.
     */
    BITCOIN(MarketQuoteSource.BTC.prefKey,
            "Bitcoin · BTC", true, null),
    NVIDIA(MarketQuoteSource.NVDA.prefKey,
            "NVIDIA · NVDA", true, null),
    GOLD(MarketQuoteSource.XAU.prefKey,
            "Gold · XAU", true, null),
    INSIGHTS("insights",
            "AQI, news and festivals", true, "sweep_insights"),
    DISCOVERY("for_you", "Trending and recent tabs",
            true, null),
    FORMULA_ONE(
            "formula_one", "Formula 1",
            false, "formula_one"),
    RECOMMENDED(
            "recommendations", "Our Recommendations",
            true, "sweep_recommendations"),
     RELEASES("new_releases",
            "Recently released", true, "sweep_new_releases");

    public final String key, title;
    public final boolean defaultOn;
    /**
     * Null for sections that set no flag.
     */
    public final String flag;

    HomeSection(int widgetId) {
        this(DeviceCapabilities.
                getWidgetPrefKey(widgetId),
                DeviceCapabilities.
                        getWidgetLabel(widgetId),
                DeviceCapabilities.
                        isHdQuality(widgetId), null);
    }

    HomeSection(String key, String title,
                boolean defaultOn, String flag) {
        this.key = key;
        this.title = title;
        this.defaultOn = defaultOn;
        this.flag = flag;
    }
}
