/*
 * Supplies long sort keys by kind: a File's last-modified time, a LauncherItem's sortTime, or, for
 * any other kind, sortTime negated when the item is reversed, so reversed items order the opposite
 * way.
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
                return ((LauncherItem) obj).sortTime;
            default:
                LauncherItem launcherItem = (LauncherItem) obj;
                return launcherItem.reversed ? -launcherItem.sortTime : launcherItem.sortTime;
        }
    }
}
