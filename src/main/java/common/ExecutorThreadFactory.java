/*
 * Creates non-daemon, normal-priority threads for an executor. All of them go into one thread
 * group named from a fixed prefix and the caller's id. Each thread is numbered in creation order
 * and gets a handler that logs any uncaught exception.
 */
package common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorThreadFactory implements ThreadFactory {

    private static final String THREAD_GROUP_PREFIX = "jarp-pool";

    private final ThreadGroup group;
    private final AtomicInteger creationCounter;
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    /***
     * Constructor.
     * @param id    Unique ID to identify the set of threads created by this factory.
     */
    public ExecutorThreadFactory(String id) {
        this.group = new ThreadGroup(THREAD_GROUP_PREFIX + "-" + id);
        this.creationCounter = new AtomicInteger();
        this.exceptionHandler = new ThreadExceptionHandler();

        group.setDaemon(false);
        // Caps the priority of threads in this group; each thread is also set to NORM_PRIORITY
        // explicitly.
        group.setMaxPriority(Thread.NORM_PRIORITY);
    }


    @Override
    public Thread newThread(Runnable runnable) {

        // getAndIncrement starts numbering at 0 and keeps it unique across concurrent callers,
        // e.g. id "io" gives jarp-pool-io-0, then jarp-pool-io-1.
        final String name = group.getName() + "-" + creationCounter.getAndIncrement();

        final Thread thread = new Thread(group, runnable, name);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.setDaemon(false);
        thread.setUncaughtExceptionHandler(exceptionHandler);

        return thread;
    }
}
