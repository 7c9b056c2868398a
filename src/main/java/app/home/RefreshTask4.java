/*
 * Runs one refresh pass and always posts a follow-up RefreshTask to the main thread. A "tmdb"
 * source with a key goes through refresh, and anything else goes through refreshCatalog. The fetch
 * is recorded in prefs only on success. The locally built RefreshTask then runs inline.
 */
package app.home;

import android.os.Handler;
import android.util.Log;

public final class RefreshTask4 implements Runnable {
    public final ProgressTracker repository;
    public final int generation;
    public final String languages;
    public final String source;
    public final String tmdbKey;
    public final ResultsApplier target;
    public final String region;
    public final long fetchedAt;
    public RefreshTask4(ProgressTracker repository, int generation, String languages, String source, String tmdbKey, ResultsApplier target,
                                        String region, long fetchedAt) {
        this.repository = repository;
        this.generation = generation;
        this.languages = languages;
        this.source = source;
        this.tmdbKey = tmdbKey;
        this.target = target;
        this.region = region;
        this.fetchedAt = fetchedAt;
    }

    @Override
    public final void run() {


        // The handler is read before the try so the finally block can still post when the refresh
        // throws.
        Handler handler = repository.mainHandler;


        RefreshTask task;
        task = new RefreshTask(repository, generation, languages, source, tmdbKey, this.target);
        try {
            try {
                if ("tmdb".equals(source) && (tmdbKey != null)) {
                    repository.refresh(tmdbKey);
                } else {
                    repository.refreshCatalog(region, source, task );
                }
                // Skipped whenever the refresh throws, so "ok_at" and "languages_fetched" only
                // advance after a completed refresh.
                repository.prefs.edit().putLong("ok_at", fetchedAt)
                        .putString("languages_fetched", languages)
                        .apply();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and skips task.run(), but the finally block still
                // posts to the main handler.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ex) {
                // Only the exception class name is logged; execution then falls through to
                // task.run() as on success.
                Log.w("GlassTrending", "Refresh failed: " + ex.getClass().getSimpleName());
            }
            task.run();
        } finally  {
            // Posted on every exit path, including interrupt; this RefreshTask takes its arguments
            // in a different constructor order from the one run inline.
            handler.post(task = new RefreshTask(repository, generation, this.target, languages, source, tmdbKey));
        }

    }
}
