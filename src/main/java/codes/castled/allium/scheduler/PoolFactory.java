/*
 * Creates a named, bounded worker pool. STANDALONE builds an untracked pool straight from
 * BoundedPools, for code running without a scheduler; inside the plugin, TaskScheduler::boundedPool
 * serves as a factory, so the scheduler tracks the pool and shuts it down on close.
 */
package codes.castled.allium.scheduler;

import java.util.concurrent.ThreadPoolExecutor;

/** Source of fixed-size worker pools with bounded queues. */
@FunctionalInterface
public interface PoolFactory {
    /** Pools nobody tracks; whoever creates one must shut it down. */
    PoolFactory STANDALONE = BoundedPools::create;

    ThreadPoolExecutor create(String name, int threads, int queueCapacity);
}
