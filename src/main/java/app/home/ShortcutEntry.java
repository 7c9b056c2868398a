/*
 * Plain holder that pairs a notification's title and text with a PendingIntent to launch.
 */
package app.home;

import android.app.PendingIntent;

public final class ShortcutEntry {
    public String title;
    public String text;
    public PendingIntent intent;
}
