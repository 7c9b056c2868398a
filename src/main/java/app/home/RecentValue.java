/*
 * Pairs a number with a date and says whether the pair counts as a recent reading.
 */
package app.home;

import java.time.LocalDate;
import java.time.ZoneOffset;

/** A numeric value paired with a date. */
public final class RecentValue {
    public final double value;
    public final LocalDate date;

    public RecentValue(double value, LocalDate date) {
        this.value = value;
        this.date = date;
    }

    public boolean isRecent() {
        // If today in UTC is the 10th, dates from the 3rd to the 10th pass; NaN, infinity and zero
        // always fail.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // A finite, positive value dated today or within the previous seven days (UTC).
        return Double.isFinite(value) && value > 0 && !date.isAfter(today)
                && !date.isBefore(today.minusDays(7));
    }
}
