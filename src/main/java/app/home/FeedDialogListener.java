/*
 * Handles clicks on publisher-feed dialogs, either showing the feed's status or opening its source
 * link with a label chosen from the feed's kind and URL.
 */
package app.home;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belbevik.launcher.HomeActivity;

public final class FeedDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final HomeActivity activity;
    public final ArtworkInfo feed;

    public FeedDialogListener(HomeActivity activity, ArtworkInfo feed, int action) {
        this.action = action;
        this.activity = activity;
        this.feed = feed;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // An empty status shows a connect prompt instead. The OK button has a null
                // listener, so it only dismisses the dialog.
                new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Publisher feeds")
                        .setMessage(feed.body.isEmpty() ? "Connect to refresh publisher feeds" : feed.body)
                        .setPositiveButton("OK", null).show();
                break;
            default:
                // "air" feeds get one of two station-reading labels, chosen by whether the source
                // URL contains a particular government domain; every other kind gets the holiday
                // calendar label.
                activity.showSourceLink(feed.title, "air".equals(feed.id)
                        ? (feed.link.contains("delhi.gov.in") ? "Delhi government station readings"
                        : "Compare with AQI.in station readings") : "Office Holidays regional calendar", feed.link);
                break;
        }
    }
}
