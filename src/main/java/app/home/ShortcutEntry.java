/*
 * Plain holder that pairs a key and title with a PendingIntent to launch.
 */
package app.home;

import android.app.PendingIntent;

public final class ShortcutEntry {
    public String key;
    public String title;
    public PendingIntent intent;
}
