/*
 * Replaces the activity's title list with the incoming titles, filtered by the saved language set.
 * It then rebuilds the home lists for the current time and refreshes pending artwork and picks,
 * doing nothing once the activity is destroyed.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.util.ArrayList;

// Applies newly loaded titles to the home screen.
public final class ResultsApplier {
    public final HomeActivity activity;

    public ResultsApplier(HomeActivity activity) {
        this.activity = activity;
    }

    public void applyUpdate(ArrayList<CardState> content) {
        final HomeActivity a = activity;
        if (a.isDestroyed()) return;
        a.allMovies = LanguageFilter.filterByLanguage(content, a.catalog.languageSet());
        a.buildHomeLists(System.currentTimeMillis());
        a.hasPendingRefresh(a.channelRows);
        a.refreshPicks();
    }
}
