/*
 * Function adapter that queues a FetchTask for a fixed tag, key and file on the catalog's fetch
 * pool each time it is applied.
 */
package app.home;

import java.io.File;
import java.util.function.Function;

public final class SubmitFunction implements Function {
    public final ProgressTracker service;
    public final String tag;
    public final String key;
    public final File file;

    public SubmitFunction(ProgressTracker service, File file, String tag, String key) {
        super();
        this.service = service;
        this.tag = tag;
        this.key = key;
        this.file = file;
    }

    /** Submits a fetch task to the catalog's fetch pool and returns its future. */
    @Override
    public final Object apply(Object object) {
        // The argument is ignored; every call submits a new task, so applying twice fetches twice.
        return service.fetchPool.submit(new FetchTask(tag, key, file));
    }
}
