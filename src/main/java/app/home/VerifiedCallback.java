/*
 * Applies a list of items to a ResultsApplier only if the catalog engine and language set still match
 * those captured when the items were requested, so results of an outdated request are dropped.
 */
package app.home;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class VerifiedCallback implements Runnable {
    public final ProgressTracker source;
    public final String expectedKey;
    public final LinkedHashSet expectedSet;
    public final ResultsApplier callback;
    public final ArrayList items;

    public VerifiedCallback(ProgressTracker source, String expectedKey, LinkedHashSet expectedSet,
                     ResultsApplier callback, ArrayList items) {
        this.source = source;
        this.expectedKey = expectedKey;
        this.expectedSet = expectedSet;
        this.callback = callback;
        this.items = items;
    }

    @Override public void run() {
        // Set equality ignores order, so the same languages in another order still pass.
        if (this.expectedKey.equals(ArtworkHelper.getCatalogEngine(source.context))
                && this.expectedSet.equals(source.languageSet()))
            this.callback.applyUpdate(this.items);
    }
}
