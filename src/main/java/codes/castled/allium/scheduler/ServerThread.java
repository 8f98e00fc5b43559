/*
 * Abstracts where server-side work runs: an ownership check plus scheduling in ticks, which
 * AlliumScheduler builds on.
 */
package codes.castled.allium.scheduler;

/** The server thread of a platform: the Bukkit main thread, or a runtime-resolved Folia entity, region or global owner. */
public interface ServerThread {
    boolean isServerThread();
    /**
     * A period of zero runs once; a positive period repeats.
     */
    TaskHandle schedule(Runnable task, long delayTicks, long periodTicks);

    /**
     * Runs {@code task} on this owner, or invokes {@code retired} if the owner has
     * retired before the task may execute. The default ignores {@code retired}.
     */
    default TaskHandle schedule(Runnable task, Runnable retired, long delayTicks, long periodTicks) {
        return schedule(task, delayTicks, periodTicks);
    }
}
