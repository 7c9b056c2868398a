/*
 * One cricket match as the score sources fill it (CricketScoreLoader from the ESPN score panel,
 * CricketRepository from CricketData.org) and as ScoreCardView draws it. Side 1 is the home side.
 * live, paused and ended come from one match state, so at most one is true; a match with none of
 * them has not started. stateRank and sortMillis order a list: live matches first, then paused,
 * then upcoming ones soonest first, then ended ones latest first.
 */
package app.home;

public final class CricketMatch {
    public String id = "", name = "", status = "", phase = "", session = "", kind = "", league = "", venue = "";
    // Local start-time text; set only while the match has not begun.
    public String start;
    public String fullName1 = "", fullName2 = "", shortName1 = "", shortName2 = "", team1 = "", team2 = "";
    public String score1 = "", score2 = "", image1 = "", image2 = "";
    public long scheduledAt;
    public boolean live, paused, ended, intl;
    // Not started but due within the next half hour.
    public boolean liveSoon;
    // Package of the TV app that opens the match, or null when none is installed.
    public String target;
    // Web page of this match, or null.
    public String matchLink;
    // Time of the cache the match was read from; 0 for a match fetched just now.
    public long cachedAt;

    public boolean started() {
        return live || paused || ended;
    }

    public int stateRank() {
        return live ? 0 : paused ? 1 : ended ? 3 : 2;
    }

    public long sortMillis() {
        return ended ? -scheduledAt : scheduledAt;
    }
}
