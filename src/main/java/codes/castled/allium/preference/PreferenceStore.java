/*
 * Queues each player's preference loads and writes onto background lanes and hands every caller a
 * future for the result. submit picks a lane from the player's UUID, wraps the work in a Task that
 * records itself as the lane's running task, and turns any failure or rejection into an
 * exceptional completion. Every task for one UUID goes to the same single-worker lane, so that
 * player's changes apply in submission order. close shuts every lane, waits on one shared
 * deadline, then drains what is left. It reports un-run writes as lost and a write still running
 * as uncertain.
 */
package codes.castled.allium.preference;

import codes.castled.allium.scheduler.PoolFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public final class PreferenceStore implements AutoCloseable {
    private final PreferenceRepository repository;

    /** Thrown (completing the caller's future) when the store cannot accept more work. */
    public static final class StoreBusyException extends RuntimeException {
        StoreBusyException(String message) {
            super(message);
        }
    }

    /** The result of {@link #close(long)}: what, if anything, did not make it to storage. */
    public record CloseReport(
            boolean completed,
            /** Descriptions of changes that were dropped un-run. */
            List<String> lostWrites,
            /** Descriptions of the change a lane was still running when the timeout expired — it may
             * still have landed, so it is not counted lost. */
            List<String> inProgressWrites,
            /** Number of dropped reads (un-run loads): nothing was mutated. */
            int droppedLoads) {}

    /** Thrown (completing the caller's future) when a queued task is dropped by shutdown before it
     *  ran. The caller still gets an exceptional completion, never a silent one. */
    public static final class DroppedAtShutdownException extends RuntimeException {
        DroppedAtShutdownException() {
            super("not run: preference storage shut down before reaching it");
        }
    }

    /**
     * One queued-or-running unit of storage work. A {@link Runnable} so shutdownNow drains hand it
     * back ({@code List<Runnable>}), and its {@code future} is completed exceptionally for every
     * task that did not get to run.
     */
    private final class Task implements Runnable {
        final Lane lane;
        final UUID uuid;
        /** null for a load — a read mutates nothing, so its loss loses no data. */
        final @org.jetbrains.annotations.Nullable PreferenceChange change;
        /**
         * Wraps the caller's Work so that its value or its error completes future. run only adds
         * the lane bookkeeping around it.
         */
        final Runnable body;
        final CompletableFuture<?> future;

        Task(Lane lane, UUID uuid, @org.jetbrains.annotations.Nullable PreferenceChange change, CompletableFuture<?> future, Runnable body) {
            this.lane = lane;
            this.uuid = uuid;
            this.change = change;
            this.future = future;
            this.body = body;
        }

        @Override
        public void run() {
            // Publishes this task before the body starts so that close can see an in-flight write.
            // The finally clears it even if the body throws.
            lane.running = this;
            try {
                body.run();
            } finally {
                lane.running = null;
            }
        }

        /**
         * Only valid for writes: change is null for loads. close calls this only after checking
         * change != null.
         */
        String describe() {
            return uuid + " " + change.describe();
        }
    }

    /**
     * One FIFO storage lane: a single-thread pool (queue + exactly one worker =
     * sequential application) plus a handle to the task currently running, so close() can report
     * a timed-out in-flight write as uncertain rather than lost.
     */
    private static final class Lane {
        final ThreadPoolExecutor executor;
        /**
         * Written by the lane's worker thread and read by the thread calling close, so it is
         * volatile for visibility across threads.
         */
        volatile Task running;

        Lane(ThreadPoolExecutor executor) {
            this.executor = executor;
        }
    }

    /** A unit of storage work; anything it throws becomes an exceptional completion. */
    @FunctionalInterface
    private interface Work<T> {
        T run() throws Exception;
    }

    // Background storage work is sharded across several single-thread lanes keyed by player
    // UUID: everything for one player hashes to one lane and so keeps its order, while different
    // players' work can overlap.
    private final List<Lane> lanes = new ArrayList<>();
    /**
     * Runs on the lane worker immediately before each repository read, inside the same error
     * capture as the read.
     */
    private final Consumer<UUID> beforeLoad;

    public PreferenceStore(PreferenceRepository repository, int writeThreads, int maxQueuedWrites, Consumer<UUID> beforeLoad) {
        this(repository, writeThreads, maxQueuedWrites, beforeLoad, PoolFactory.STANDALONE);
    }

    public PreferenceStore(PreferenceRepository repository, int writeThreads, int maxQueuedWrites,
                           Consumer<UUID> beforeLoad, PoolFactory poolFactory) {
        this.repository = repository;
        this.beforeLoad = beforeLoad;
        // A writeThreads of zero or less still yields one lane. The lane count never changes after
        // construction, so a UUID always maps to the same lane.
        for (int index = 0; index < Math.max(1, writeThreads); index++) {
            // Each lane is named by its index, and its queue bound is floored at 1 like the thread
            // count.
            lanes.add(new Lane(poolFactory.create("Allium-Preferences-" + index, 1, Math.max(1, maxQueuedWrites))));
        }
    }

    /**
     * Loads a player's preferences on their storage lane. {@code beforeLoad} and the read run
     * inside the worker's exception capture, and a rejected submit yields an exceptional future,
     * so every failure completes the future exceptionally.
     */
    public CompletableFuture<Optional<StoredPreferences>> load(UUID uuid) {
        // A null change marks this task as a load, so close counts it as a dropped read rather
        // than a lost write.
        return submit(uuid, null, () -> {
            beforeLoad.accept(uuid);
            return repository.load(uuid);
        });
    }

    /** Applies one change as that player's next write, returning the stored result. */
    public CompletableFuture<StoredPreferences> apply(UUID uuid, PreferenceChange change) {
        return submit(uuid, change, () -> repository.apply(uuid, change));
    }

    public int pending() {
        // This is the sum of queued plus executing tasks across lanes. ThreadPoolExecutor's active
        // count is approximate, so the total is only a snapshot.
        return lanes.stream().mapToInt(lane -> lane.executor.getQueue().size() + lane.executor.getActiveCount()).sum();
    }

    private <T> CompletableFuture<T> submit(UUID uuid, @org.jetbrains.annotations.Nullable PreferenceChange change, Work<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // floorMod keeps the index non-negative for negative hash codes. With 4 lanes and hashCode
        // -7, floorMod gives 1, where % would give -3 and fail the get.
        Lane lane = lanes.get(Math.floorMod(uuid.hashCode(), lanes.size()));
        try {
            // execute throws RejectedExecutionException synchronously when the queue is full or
            // the pool is shut down. The catch below turns that into the future's failure.
            lane.executor.execute(new Task(lane, uuid, change, future, () -> {
                try {
                    // Catching Throwable, Errors included, means every task that starts completes
                    // its future.
                    future.complete(work.run());
                } catch (Throwable error) {
                    future.completeExceptionally(error);
                }
            }));
        } catch (RejectedExecutionException rejected) {
            // Full queue or a shut-down pool — the caller's future completes exceptionally either way.
            future.completeExceptionally(lane.executor.isShutdown()
                    ? new StoreBusyException("preference storage is shut down")
                    : new StoreBusyException("preference storage queue is full"));
        }
        return future;
    }

    /**
     * Stops accepting work and waits up to {@code millis} for all lanes to drain. If they do not,
     * still-queued tasks are dropped (their futures complete with a DroppedAtShutdownException) and
     * running ones are interrupted. The report separates un-run changes (lost) from changes that
     * were still running (unknown outcome); dropped loads are only counted.
     */
    public CloseReport close(long millis) {
        // Every lane stops accepting work before any waiting begins, so no lane takes new tasks
        // while another is still being awaited.
        lanes.forEach(lane -> lane.executor.shutdown());
        // There is one deadline for all lanes together, not one per lane. A negative millis is
        // treated as 0.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, millis));
        boolean completed = true;
        for (Lane lane : lanes) {
            // Each lane gets only what is left of the shared budget. With millis 5000 and a first
            // lane that takes 4000 ms, the second lane waits at most about 1000 ms. Once the
            // deadline has passed, the wait is 0, which is a non-blocking check.
            long remaining = Math.max(0, deadline - System.nanoTime());
            try {
                completed &= lane.executor.awaitTermination(remaining, TimeUnit.NANOSECONDS);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored for the caller. The break skips waiting on the
                // other lanes, but the code still falls through to the forced drain below.
                Thread.currentThread().interrupt();
                completed = false;
                break;
            }
        }
        // The result counts as completed only if every lane terminated within the deadline.
        if (completed) {
            return new CloseReport(true, List.of(), List.of(), 0);
        }
        List<String> lostWrites = new ArrayList<>();
        List<String> inProgressWrites = new ArrayList<>();
        int droppedLoads = 0;
        for (Lane lane : lanes) {
            // running is read before shutdownNow, because shutdownNow interrupts the worker and
            // the task's finally block may then clear the field.
            Task running = lane.running;
            // A write whose future is already done has landed or failed, so it is not uncertain.
            // Loads are never listed here.
            if (running != null && running.change != null && !running.future.isDone()) {
                inProgressWrites.add(running.describe());
            }
            for (Runnable queued : lane.executor.shutdownNow()) {
                // The cast holds because submit only ever hands Task instances to the executor.
                Task task = (Task) queued;
                if (task.change != null) {
                    lostWrites.add(task.describe());
                } else {
                    droppedLoads++;
                }
                // Every drained task's future is completed exceptionally, so no caller waits
                // forever on work that will never run.
                task.future.completeExceptionally(new DroppedAtShutdownException());
            }
        }
        return new CloseReport(false, List.copyOf(lostWrites), List.copyOf(inProgressWrites), droppedLoads);
    }

    @Override
    public void close() {
        // This waits up to 5 seconds and discards the report.
        close(5_000);
    }
}
