/*
 * Opens live TV for one TV input. Id 0 views the input's passthrough channel through launchIntent,
 * which dereferences input, so it needs a non-null input. Any other id tries the input's channel
 * list with startActivity. When input is null or no activity handles that list, it falls back to
 * the list of all channels.
 */
package app.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;

import com.belbevik.launcher.HomeActivity;

/** Opens a TV input's passthrough channel (id 0) or its channel list (any other id). */
public final class TvInputLaunchTask implements Runnable {
    public final int id;
    public final HomeActivity activity;
    public final TvInputInfo input;

    public TvInputLaunchTask(HomeActivity activity, TvInputInfo input, int id) {
        this.id = id;
        this.activity = activity;
        this.input = input;
    }

    public final void run() {
        HomeActivity home = activity;
        switch (id) {
            case 0 -> { // Open the input's passthrough channel
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        TvContract.buildChannelUriForPassthroughInput(input.getId()),
                        "vnd.android.cursor.item/channel");
                home.launchIntent(intent);
            }
            default -> { // Show the input's channel list, or all channels when that fails
                // A null input skips straight to the list of all channels.
                if (input != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            TvContract.buildChannelsUriForInput(input.getId()),
                            "vnd.android.cursor.dir/channel");
                    try {
                        home.startActivity(
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(TvContract.Channels.CONTENT_URI,
                        "vnd.android.cursor.dir/channel");
                home.launchIntent(intent);
            }
        }
    }
}
