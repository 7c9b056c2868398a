/*
 * Consumer that applies a value from a settings input, chosen by mode. Mode 0 saves the weather
 * location text, and mode 1 removes or checks a TMDB key. Any other mode replaces the media item
 * list and redraws the media row. The object must be of the type its mode casts to.
 */
package app.home;

import android.widget.Toast;

import com.belbevik.launcher.HomeActivity;

import java.util.List;
import java.util.function.Consumer;

public final class SettingsConsumer implements Consumer {
    public final int mode;

    public final HomeActivity activity;

    public SettingsConsumer(HomeActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
        switch (mode) {
            case 0: {
                String saved = (String) object;
                // Only a successful write triggers the page refresh, clock update and
                // resetAttempt; on failure a toast is all that happens.
                if (!ArtworkHelper.writeKeyFile(activity, "location.txt",
                                                saved)) {
                    Toast.makeText(activity, "Couldn't save the location", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity,
                                   (saved.isEmpty()) ? ((activity.weatherRepository
                                                     .isAutomaticCity()) ? "Using automatic city" : "Weather location removed")
                                   : "Weather location saved",
                                   Toast.LENGTH_SHORT).show();
                    activity.runWhenPageActive("System", new HomeActionTask(activity, 7));
                    activity.updateClockHeader();
                    activity.resetAttempt();
                }

                return;
            }
            case 1: {
                String saved = (String) object;
                // An empty key deletes the key file by writing null; a non-empty key is not
                // written here, only checked.
                if (saved.isEmpty()) {
                    if (!ArtworkHelper.writeKeyFile(activity, "tmdb_key.txt", null)) {
                        Toast.makeText(activity, "Couldn't remove the TMDB key", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "TMDB key removed", Toast.LENGTH_SHORT).show();
                        activity.runWhenPageActive("Recommendation Engine", new HomeActionTask4(activity, 1));
                        activity.refreshRecommendations();
                    }

                } else {
                    Toast.makeText(activity, "Checking the key with TMDB…", Toast.LENGTH_SHORT).show();
                    // The check runs on a new thread named "KeyCheck", so accept returns at once;
                    // HomeAction mode 10 handles the result.
                    new Thread(new HomeAction(activity, saved, 10), "KeyCheck").start();
                }
                return;
            }
            default:
                // The whole list replaces the activity's feed matches, and the row redraw then
                // shows it.
                activity.feedMatches = (List) object;
                activity.refreshRow(activity.mediaRow);
                return;
        }
    }
}
