/*
 * Applies catalog results handed to it, but only if all the state captured when the work began
 * still holds. The refresh generation, the saved languages, the catalog engine and the TMDB key
 * must all be unchanged. Any mismatch drops the results silently, so a newer refresh or a settings
 * change wins over stale work.
 */
package app.home;

import android.content.Context;

import java.util.ArrayList;
import java.util.Objects;

public final class LanguageChangeTask implements Runnable {

    public final ProgressTracker host;
    public final int expectedRevision;
    public final String expectedLanguages;
    public final String expectedRegion;
    public final String expectedSetting;
    public final ResultsApplier listener;
    public final ArrayList items;

    public LanguageChangeTask(ProgressTracker host, int expectedRevision,
            String expectedLanguages, String expectedRegion, String expectedSetting,
            ResultsApplier listener, ArrayList items) {
        this.host = host;
        this.expectedRevision = expectedRevision;
        this.expectedLanguages = expectedLanguages;
        this.expectedRegion = expectedRegion;
        this.expectedSetting = expectedSetting;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public final void run() {
        // Apply the results only if nothing they depend on has changed since.
        Context c = host.context;
        // A newer refresh has bumped refreshGeneration, so these results are stale.
        if (host.refreshGeneration != expectedRevision) {
            return;
        }
        if (!expectedLanguages.equals(host.prefs.getString("languages", ""))) {
            return;
        }
        if (!expectedRegion.equals(ArtworkHelper.getCatalogEngine(c))) {
            return;
        }
        // Objects.equals is used because either key may be null.
        if (!Objects.equals(expectedSetting, ArtworkHelper.getTmdbKey(c))) {
            return;
        }

        // Reached only when all four checks match.
        listener.applyUpdate(items);
    }
}
