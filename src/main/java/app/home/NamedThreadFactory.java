/*
 * Thread factory for the image executors, naming each thread by kind: 0 the ImageLoader decode
 * thread, 1 its poster fetch thread, 2 the ImageUtils asset thread. Each task runs through
 * BackgroundTask kind 1, so it works at background priority, and the threads are daemons.
 */
package app.home;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable task) {
        String name;
        switch (kind) {
            case 0:
                name = "ImageDecode";
                break;
            case 1:
                name = "ImageFetch";
                break;
            default:
                name = "AssetImages";
                break;
        }
        Thread thread = new Thread(new BackgroundTask(task, 1), name);
        thread.setDaemon(true);
        return thread;
    }
}
