/*
 * Fetches one news feed and stores its stories and a status line in shared concurrent maps under
 * the key a[0]. a[1] is the fetched URL, and a[2] and a[3] go to parseRssFeed together with
 * cutoff. On any failure, cached stories for the same key that isFresh still accepts become the
 * result, so several feeds can run in parallel and each always writes both maps.
 */
package app.home;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** Fetches one news source's headlines; on failure it falls back to the cached ones still valid. */
public final class HeadlineFetchTask implements Runnable {
    public final String[] args;
    public final long cutoff;
    public final ConcurrentHashMap listsByKey;
    public final ConcurrentHashMap statusByKey;
    public final InsightSnapshot cache;

    public HeadlineFetchTask(String[] args, long cutoff, ConcurrentHashMap listsByKey,
                             ConcurrentHashMap statusByKey, InsightSnapshot cache) {
        this.args = args;
        this.cutoff = cutoff;
        this.listsByKey = listsByKey;
        this.statusByKey = statusByKey;
        this.cache = cache;
    }

    @Override
    public final void run() {
        String[] a = args;
        ConcurrentHashMap out = listsByKey, msg = statusByKey;
        try {
            // The first argument is 1000000 and the last is the user agent sent with the request.
            String text = InsightsRepository.fetchText(
                    1000000, a[1], "SweepTV/1.0");
            ArrayList list = InsightsRepository.parseRssFeed(
                    text, a[0], a[2], a[3], cutoff);
            // An empty parse counts as a failure, so the cache fallback runs.
            if (list.isEmpty()) throw new IOException();
            out.put(a[0], list);
            msg.put(a[0], "Updated "
                    + InsightsRepository.formatTime(cutoff));
        } catch (Exception e) {
            ArrayList list = new ArrayList<>();
            for (Object o : cache.stories) {
                RecordInfo item = (RecordInfo) o;
                // Keeps cached stories whose source equals the feed key and that isFresh still
                // accepts against cutoff.
                if (item.source.equals(a[0])
                        && InsightsRepository.isFresh(item, cutoff)) {
                    list.add(item);
                }
            }
            // A list is always stored, even an empty one, so this key is present after every run.
            out.put(a[0], list);
            msg.put(a[0], list.isEmpty()
                    ? "Unavailable"
                    : "Unavailable · showing dated cached headlines");
        }
    }
}
