/*
 * A predicate over LauncherItem that is true for entries that are neither hidden nor pinned and
 * were last seen before a grace period ending at the cutoff.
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
        LauncherItem item = (LauncherItem) o;
        if (!item.hidden && !item.pinned) {
            boolean longLived = item.longLived;
            long cutoffTime = cutoff;
            // The grace period is five days (432000000 ms) for long-lived items and one hour
            // otherwise. With a cutoff of 500000000, a long-lived item counts as stale below
            // 68000000 and a short-lived one below 496400000.
            if (longLived ? item.lastSeen < cutoffTime - 5 * 86400000L : item.lastSeen < cutoffTime - 3600000L) {
                return true;
            }
        }
        return false;
    }
}
