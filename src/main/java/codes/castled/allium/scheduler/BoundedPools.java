/*
 * Builds fixed-size daemon pools whose work queue is an ArrayBlockingQueue of the given capacity,
 * so a submission finding every thread busy and the queue full is rejected.
 */
package codes.castled.allium.scheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Fixed-size worker pools whose queues can never become an unbounded memory hazard. */
public final class BoundedPools {
    private BoundedPools() {}

    public static ThreadPoolExecutor create(String name, int threads, int queueCapacity) {
        // A null or blank name, fewer than one thread, or a capacity below one is refused.
        if (name == null || name.isBlank() || threads < 1 || queueCapacity < 1)
            throw new IllegalArgumentException("invalid pool " + name + " (" + threads +
                    " threads, queue " + queueCapacity + ")");
        var counter = new AtomicInteger();
        var executor = new ThreadPoolExecutor(
                threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                runnable -> {
                    // Threads are numbered per pool from 0, as name-0, name-1.
                    var thread = new Thread(runnable, name + "-" + counter.getAndIncrement());
                    thread.setDaemon(true);
                    return thread;
                },
                // Bounded backpressure: a full queue is a loud failure, never a silent stall.
                new ThreadPoolExecutor.AbortPolicy());
        // With more than one thread, idle threads exit after 30 seconds and are recreated on
        // demand; a single-thread pool keeps its thread.
        executor.allowCoreThreadTimeOut(threads > 1);
        return executor;
    }
}
