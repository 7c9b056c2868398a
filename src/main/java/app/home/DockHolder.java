/*
 * Payload of one Formula One card, built by TitleDataHelper.buildFormulaOneData and drawn by
 * RaceCardView according to kind: "next" (the next grand prix with a countdown and the
 * championship leaders), "drivers" or "teams" (the standings leader, or the champion once the
 * season is over), "weekend" (the sessions of the current race weekend) and any other kind as a
 * result table, "latest" for a race result and "session" for a session result.
 */
package app.home;

import java.util.ArrayList;

public final class DockHolder {
    public String kind = "";
    // Spoken before the label, such as "Next Grand Prix".
    public String heading = "";
    // The grand prix, leader or session name.
    public String label = "";
    // Status text: shown in place of a countdown, or in an empty result table.
    public String imageUrl = "";
    // Lines: the f1/ asset key of the circuit picture, the locality and the country.
    public String note = "";
    public boolean champion;
    // Race start in epoch milliseconds while it is ahead; 0 otherwise.
    public long countdown;
    // Strings: the start time and circuit of a "next" card, or "Session · State" lines.
    public final ArrayList items = new ArrayList();
    // CardData rows: leaders or result positions.
    public final ArrayList leaders = new ArrayList();
}
