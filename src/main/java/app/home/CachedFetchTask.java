/*
 * Runs fetchMatches on whatever thread executes it and writes the result to the store's cache. It
 * then posts a BackgroundTask2 to store.handler, so the listener is reached on that handler's
 * thread.
 */
package app.home;

import java.util.ArrayList;

/** Fetches the list off the main thread, stores it, and posts the result to the handler. */
public final class CachedFetchTask implements Runnable {
    public final CricketScoreLoader store;
    public final boolean twentyFourHour;
    public final long timestamp;
    public final SettingsConsumer listener;

    public CachedFetchTask(CricketScoreLoader store, boolean twentyFourHour, long timestamp,
                    SettingsConsumer listener) {
        this.store = store;
        this.twentyFourHour = twentyFourHour;
        this.timestamp = timestamp;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A failed fetch leaves the list null; the result is posted either way.
        ArrayList<CricketMatch> matches = null;
        try {
            matches = CricketScoreLoader.fetchMatches(twentyFourHour, timestamp);
            // Reached only when the fetch succeeded. If writeCache throws, the fetched list is
            // still posted.
            store.writeCache(matches, System.currentTimeMillis());
        } catch (Exception ignored) { }
        store.handler.post(new BackgroundTask2(
                store, matches, listener, 21));
    }
}
