/*
 * A predicate over CricketMatch that is true for matches that have neither ended nor are in play
 * (so have not started) and were scheduled before a grace period ending at the cutoff.
 */
package app.home;

import java.util.function.Predicate;

public final class StaleEntryFilter implements Predicate {
    public final long cutoff;

    public StaleEntryFilter(long cutoff) {
        this.cutoff = cutoff;
    }

    @Override
    public final boolean test(Object o) {
        CricketMatch item = (CricketMatch) o;
        if (!item.ended && !(item.live || item.paused)) {
            boolean longLived = item.intl;
            long cutoffTime = cutoff;
            // The grace period is five days (432000000 ms) for intl matches and one hour
            // otherwise. With a cutoff of 500000000, an intl match counts as stale below
            // 68000000 and any other below 496400000.
            if (longLived ? item.scheduledAt < cutoffTime - 5 * 86400000L : item.scheduledAt < cutoffTime - 3600000L) {
                return true;
            }
        }
        return false;
    }
}
