/*
 * Payload of one "At a glance" insight card: air quality, news or the next holiday.
 * InsightSnapshot.buildInsights fills it, InfoCardView draws it, and FeedDialogListener reads it
 * again to show the card's publisher status or open its source link. Strings start empty and time
 * at 0, so a card that leaves a field unset still draws.
 */
package app.home;

import java.util.ArrayList;

public final class ArtworkInfo {
    // "air", "news" or "festival".
    public String id = "";
    // Small heading such as "AIR · DELHI".
    public String subtitle = "";
    public String title = "";
    // Source page, opened from the card.
    public String link = "";
    // Main value: the AQI, the headline or the holiday.
    public String primary = "";
    // Second line: the AQI band, "source · topic" or the holiday's date.
    public String secondary = "";
    public String status = "";
    public int accentColor;
    // Full text for the card's details.
    public String body = "";
    // RecordInfo headlines the news card may rotate through.
    public final ArrayList stories = new ArrayList();
    // Start of the next holiday in epoch milliseconds; 0 when there is none.
    public long time;
}
