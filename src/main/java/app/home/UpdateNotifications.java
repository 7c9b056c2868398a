/*
 * Collects the app-update notifications currently on the status bar into a shared list of
 * ShortcutEntry items, and then signals the main thread. refresh() filters them by package,
 * channel and tag, skips group summaries when there are other notifications, and copies each
 * title, body text and content intent. The new list replaces the old one whole under the class
 * lock, and a PostedTask is posted so that readers react on the main looper.
 */
package app.home;

import android.app.Notification;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class UpdateNotifications {
    public static Runnable listener;
    public static List<ShortcutEntry> notifications = Collections.emptyList();

    public static final List<String> updateChannels = Arrays.asList("updates-available", "required");
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void refresh(StatusBarNotification[] active) {
        ArrayList filtered = new ArrayList<>();

        // A null array yields an empty list, so earlier entries are still cleared.
        if (active != null) {
            for (StatusBarNotification sbn : active) {
                Notification notification = sbn.getNotification();

                // Only two sources count: the package checked here on one of the updateChannels,
                // or the shell package with this exact tag.
                boolean isAppUpdate = "com.android.vending".equals(sbn.getPackageName())
                        && updateChannels.contains(notification.getChannelId());

                boolean isTestNotification = "com.android.shell".equals(sbn.getPackageName())
                        && "glass-update-test".equals(sbn.getTag());

                if (!isAppUpdate && !isTestNotification) {
                    continue;
                }

                // Group summaries are skipped unless they are the only notification
                boolean isGroupSummary = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
                // The count is taken over every active notification, including those this filter
                // rejects.
                if (isGroupSummary && active.length > 1) {
                    continue;
                }

                Bundle extras = notification.extras;
                ShortcutEntry notificationEntry = new ShortcutEntry();

                CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
                notificationEntry.title = title == null ? "" : title.toString().trim();

                CharSequence body = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                // The expanded text is preferred, and the short text is used when there is none.
                if (body == null) {
                    body = extras.getCharSequence(Notification.EXTRA_TEXT);
                }
                notificationEntry.text = body == null ? "" : body.toString().trim();

                notificationEntry.intent = notification.contentIntent;

                // An entry needs a title or a body to be kept.
                if (!notificationEntry.title.isEmpty() || !notificationEntry.text.isEmpty()) {
                    filtered.add(notificationEntry);
                }
            }
        }

        // The list is replaced rather than mutated, so a reader holding the old list never sees it
        // change.
        synchronized (UpdateNotifications.class) {
            notifications = filtered;
        }

        mainHandler.post(new PostedTask(1));
    }
}
