/*
 * Three constants; CALENDAR is stored under insight_festivals, not under a key that follows its
 * constant name.
 */
package app.home;

/** Each insight tile has a preference key plus its display label. */
public enum InsightType {
    AIR("insight_air", "Show AQI"),
    CALENDAR("insight_festivals", "Show calendar events"),
    NEWS("insight_news", "Show news headlines");
    public final String prefKey; public final String description;
    InsightType(String prefKey, String description) {
        this.prefKey = prefKey; this.description = description;
    }
}
