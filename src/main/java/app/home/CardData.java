/*
 * One row of a Formula One card: a position, a driver or team, the points or time shown beside it,
 * the f1/ asset keys of the driver photo and team logo, and the team colour behind the photo.
 */
package app.home;

public final class CardData {
    public String key = "";
    public String label = "";
    public String points = "";
    public String photoKey = "";
    public String logoKey = "";
    public int color = 0xFF3A3A46;
}
