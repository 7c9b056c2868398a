/*
 * A Runnable with two modes over a shared ProgressTracker. Mode 0 builds the catalog rows on
 * whatever thread runs it, then posts a LanguageChangeTask carrying those rows to the catalog's
 * main handler. Mode 1 clears the catalog's refreshing flag. If the refresh generation has moved
 * on since the task was created, it wipes the stored timestamps and schedules a new refresh.
 * Otherwise it reschedules only when the stored settings differ from the values this task
 * captured.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Objects;

public final class RefreshTask implements Runnable {
    public final int mode;
    public final ProgressTracker catalog;
    public final ResultsApplier callback;
    public final String engine;
    public final int expectedGeneration;
    public final String languages;
    public final String tmdbKey;

    /**
     * The two constructors differ only in argument order, and that order selects the mode:
     * callback third gives mode 1, callback last gives mode 0.
     */
    public RefreshTask(ProgressTracker recommendationHelper, int expectedGeneration, ResultsApplier resultsApplier, String languages, String engine, String tmdbKey) {
        this.mode = 1;
        this.catalog = recommendationHelper;
        this.expectedGeneration = expectedGeneration;
        this.callback = resultsApplier;
        this.languages = languages;
        this.engine = engine;
        this.tmdbKey = tmdbKey;
    }

    public RefreshTask(ProgressTracker recommendationHelper, int expectedGeneration, String languages, String engine, String tmdbKey, ResultsApplier resultsApplier) {
        this.mode = 0;
        this.catalog = recommendationHelper;
        this.expectedGeneration = expectedGeneration;
        this.languages = languages;
        this.engine = engine;
        this.tmdbKey = tmdbKey;
        this.callback = resultsApplier;
    }

    @Override
    public final void run() {
        ProgressTracker recommendationHelper = this.catalog;
        switch (this.mode) {
            case 0:
                ArrayList buildRows = recommendationHelper.buildRows();
                recommendationHelper.mainHandler.post(new LanguageChangeTask(recommendationHelper, this.expectedGeneration, this.languages, this.engine, this.tmdbKey, this.callback, buildRows));
                return;
            default:
                Context context = recommendationHelper.context;
                SharedPreferences sharedPreferences = recommendationHelper.prefs;
                recommendationHelper.refreshing = false;
                int generation = recommendationHelper.refreshGeneration;
                int expected = this.expectedGeneration;
                ResultsApplier resultsApplier = this.callback;
                if (generation != expected) {
                    // Removing both timestamps discards the stored record of the last success and
                    // the last attempt before rescheduling.
                    sharedPreferences.edit().remove("ok_at").remove("try_at").apply();
                    recommendationHelper.scheduleRefresh(resultsApplier);
                    return;
                }
                // Nothing to do when the stored settings still match this request.
                if (sharedPreferences.getString("languages", "").equals(this.languages)
                        && this.engine.equals(ArtworkHelper.getCatalogEngine(context))
                        && Objects.equals(this.tmdbKey, ArtworkHelper.getTmdbKey(context))) {
                    return;
                }
                recommendationHelper.scheduleRefresh(resultsApplier);
                return;
        }
    }
}
