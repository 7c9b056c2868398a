/*
 * For each (file, source) pair it is given, records the file's parent directory and submits a
 * DispatchTask for that owner, file, cache key and source to the shared executor. The set, list
 * and executor belong to the caller, so when iteration ends the caller holds every parent
 * directory and a Future for every submitted task.
 */
package app.home;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

public final class ThumbnailSubmitter implements BiConsumer {
    public final ProgressTracker owner;
    public final HashSet parentDirs;
    public final ArrayList futures;
    public final ExecutorService executor;
    public final String cacheKey;

    public ThumbnailSubmitter(ProgressTracker owner, HashSet parentDirs,
                               ArrayList futures, ExecutorService executor,
                               String cacheKey) {
        this.owner = owner;
        this.parentDirs = parentDirs;
        this.futures = futures;
        this.executor = executor;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        File file = (File) obj;
        String source = (String) obj2;
        File parent = file.getParentFile();
        // The set keeps one entry per directory even when many files share it; a file with no
        // parent adds null.
        this.parentDirs.add(parent);
        DispatchTask task = new DispatchTask(
                this.owner, file, this.cacheKey, source);
        Future future = this.executor.submit(task);
        this.futures.add(future);
    }
}
