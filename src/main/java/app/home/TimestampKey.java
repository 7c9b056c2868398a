/*
 * Supplies long sort keys by kind: a File's last-modified time, a CricketMatch's scheduled time,
 * or, for any other kind, that time negated when the match has ended, so ended matches order the
 * opposite way.
 */
package app.home;

import java.io.File;
import java.util.function.ToLongFunction;

public final class TimestampKey implements ToLongFunction {
    public final int kind;

    public TimestampKey(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object obj) {
        switch (this.kind) {
            case 0:
                return ((File) obj).lastModified();
            case 1:
                return ((CricketMatch) obj).scheduledAt;
            default:
                CricketMatch match = (CricketMatch) obj;
                return match.ended ? -match.scheduledAt : match.scheduledAt;
        }
    }
}
