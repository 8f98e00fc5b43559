/*
 * Declares the scheduling operations the plugin uses, all timed in milliseconds; scoped targets
 * are optional and fail by default.
 */
package codes.castled.allium.scheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Schedules work on the server thread, on bounded worker pools, and
 * asynchronously after a delay.
 */
public interface TaskScheduler {
    /**
     * Fifty milliseconds per tick, so twenty ticks a second; AlliumScheduler rounds delays up to
     * whole ticks.
     */
    long MILLIS_PER_TICK = 50;

    boolean isServerThread();
    TaskHandle runOnServer(Runnable task);
    TaskHandle runOnServerLater(Runnable task, long delayMillis);
    /**
     * Runs pinned to a concrete owner. The default does not support scoped
     * execution targets.
     */
    default TaskHandle runOn(ServerThread target, Runnable task, Runnable retired,
                             long delayMillis) {
        throw new UnsupportedOperationException("This scheduler does not manage scoped execution targets");
    }
    /**
     * In AlliumScheduler a task returning false stops its own repetition.
     */
    TaskHandle repeatOnServer(BooleanSupplier task, long delayMillis, long periodMillis);
    default TaskHandle repeatOn(ServerThread target, BooleanSupplier task, long delayMillis,
                                long periodMillis) {
        throw new UnsupportedOperationException("This scheduler does not manage scoped execution targets");
    }
    TaskHandle runAsyncLater(Runnable task, long delayMillis);
    ThreadPoolExecutor boundedPool(String name, int threads, int queueCapacity);
    /** Executor that hands work to the server thread. */
    default Executor serverExecutor() { return this::runOnServer; }
}
