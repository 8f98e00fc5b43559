/*
 * Turns millisecond requests into server tasks measured in ticks, delayed async jobs on one daemon
 * timer thread, and tracked bounded worker pools, and shuts all of them down together. Server work
 * goes through onServer, which wraps it in a ServerTask. That task stays in serverTasks until it
 * runs once, is cancelled or is retired by its owner, while the ServerThread target does the
 * actual scheduling. Every user callback is wrapped by guard or a try block, so a failure reaches
 * the errors consumer instead of the running thread. The volatile closed flag is set first by
 * close and checked on every scheduling path; after that, new requests get TaskHandle.NONE or, for
 * pools, an exception.
 */
package codes.castled.allium.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class AlliumScheduler implements TaskScheduler {
    /**
     * Pairs a pool with its name so close can report which pools failed to terminate.
     */
    private record Pool(String name, ThreadPoolExecutor executor) {}

    private final ServerThread server;
    private final Consumer<String> errors;
    private final ScheduledThreadPoolExecutor timer;
    private final List<Pool> pools = new CopyOnWriteArrayList<>();
    /**
     * Live server tasks that close must cancel; one-shot tasks leave this set when they start,
     * repeating ones only when cancelled or retired.
     */
    private final Set<TaskHandle> serverTasks = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public AlliumScheduler(ServerThread server, Consumer<String> errors) {
        this.server = Objects.requireNonNull(server, "server");
        this.errors = Objects.requireNonNull(errors, "errors");
        timer = new ScheduledThreadPoolExecutor(1, runnable -> {
            var thread = new Thread(runnable, "Allium-Timer");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled async futures leave the timer queue at once instead of waiting out their
        // delay, and after shutdown no still-delayed task runs.
        timer.setRemoveOnCancelPolicy(true);
        timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    @Override public boolean isServerThread() { return server.isServerThread(); }

    @Override
    public TaskHandle runOnServer(Runnable task) {
        return runOnServerLater(task, 0);
    }

    @Override
    public TaskHandle runOnServerLater(Runnable task, long delayMillis) {
        return runOn(server, task, () -> {}, delayMillis);
    }

    @Override
    public TaskHandle runOn(ServerThread target, Runnable task, Runnable retired, long delayMillis) {
        var work = guard("server task", task);
        // A period of 0 makes this one-shot; the delay is rounded up to whole ticks, so 30 ms
        // becomes 1 tick.
        return onServer(target, handle -> work.run(),
                guard("retired server task", retired), ticks(delayMillis), 0);
    }

    @Override
    public TaskHandle repeatOnServer(BooleanSupplier step, long delayMillis, long periodMillis) {
        return repeatOn(server, step, delayMillis, periodMillis);
    }

    @Override
    public TaskHandle repeatOn(ServerThread target, BooleanSupplier step, long delayMillis, long periodMillis) {
        Objects.requireNonNull(step, "step");
        if (periodMillis <= 0) throw new IllegalArgumentException("period must be positive");
        // The period is at least one tick. A step returning false cancels its own handle, while a
        // thrown error is only reported and the task keeps repeating.
        return onServer(target, handle -> {
            try {
                if (!step.getAsBoolean()) handle.cancel();
            } catch (Throwable error) {
                report("repeating server task", error);
            }
        }, () -> {}, ticks(delayMillis), Math.max(1, ticks(periodMillis)));
    }

    @Override
    public TaskHandle runAsyncLater(Runnable task, long delayMillis) {
        // Closed before the call, or rejected because the timer shut down between this check and
        // schedule, both give TaskHandle.NONE; negative delays are treated as zero.
        if (closed) return TaskHandle.NONE;
        try {
            var future = timer.schedule(guard("async task", task),
                    Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
            return new TaskHandle() {
                // cancel(false) does not interrupt a run already in progress.
                @Override public void cancel() { future.cancel(false); }
                @Override public boolean isCancelled() { return future.isCancelled(); }
            };
        } catch (RejectedExecutionException rejected) {
            return TaskHandle.NONE;
        }
    }

    @Override
    public ThreadPoolExecutor boundedPool(String name, int threads, int queueCapacity) {
        if (closed) throw new IllegalStateException("the scheduler is closed");
        var executor = BoundedPools.create(name, threads, queueCapacity);
        // Pruning terminated pools keeps the list from growing with pools callers already shut
        // down; duplicate names stay as separate entries.
        pools.removeIf(tracked -> tracked.executor().isTerminated());
        pools.add(new Pool(name, executor));
        // close may have run between the first check and the add, so the pool stops itself.
        if (closed) {
            executor.shutdown();
            throw new IllegalStateException("the scheduler is closed");
        }
        return executor;
    }

    private TaskHandle onServer(ServerThread target, Consumer<TaskHandle> step,
                                Runnable retired, long delayTicks, long periodTicks) {
        if (closed) return TaskHandle.NONE;
        var task = new ServerTask();
        serverTasks.add(task);
        // This second check covers close running between the first check and the add: close may
        // have copied serverTasks before this task joined, so the task cancels itself instead of
        // outliving the scheduler.
        if (closed) {
            task.cancel();
            return TaskHandle.NONE;
        }
        try {
            // The platform runs the first lambda each time the task is due and the second if the
            // owner retires first; start and retire decide, under the task's lock, whether each
            // may still act.
            task.attach(target.schedule(() -> {
                if (task.start(periodTicks == 0)) step.accept(task);
            }, () -> {
                if (task.retire()) retired.run();
            }, delayTicks, periodTicks));
        } catch (RuntimeException | Error error) {
            // If the platform refuses the task, it is cancelled so it no longer counts in
            // serverTasks, then the error propagates.
            task.cancel();
            throw error;
        }
        return task;
    }

    /**
     * finished and cancelled are guarded by the instance lock, and platform is the ServerThread's
     * handle, set by attach only after scheduling returns.
     */
    private final class ServerTask implements TaskHandle {
        private TaskHandle platform;
        private boolean finished, cancelled;

        void attach(TaskHandle handle) {
            synchronized (this) {
                if (!cancelled) {
                    platform = handle;
                    return;
                }
            }
            // A cancel that arrived before the platform handle existed had nothing to cancel, so
            // the handle is cancelled here, outside the lock.
            handle.cancel();
        }

        /**
         * A one-shot task becomes finished on its first start, so a later cancel or retire does
         * nothing; a repeating task stays tracked and returns true each time until cancelled or
         * closed.
         */
        synchronized boolean start(boolean oneShot) {
            if (finished || cancelled || closed) return false;
            if (oneShot) {
                finished = true;
                serverTasks.remove(this);
            }
            return true;
        }

        /**
         * Marks the task both finished and cancelled, so the retired callback runs at most once,
         * and not at all once the scheduler is closed.
         */
        synchronized boolean retire() {
            if (finished || cancelled) return false;
            finished = true;
            cancelled = true;
            serverTasks.remove(this);
            return !closed;
        }

        @Override
        public void cancel() {
            TaskHandle handle;
            // Only the flags change under the lock; the platform cancel runs outside it, and a
            // null platform means attach will cancel the handle when it arrives.
            synchronized (this) {
                if (finished || cancelled) return;
                cancelled = true;
                handle = platform;
            }
            serverTasks.remove(this);
            if (handle != null) handle.cancel();
        }

        @Override
        public synchronized boolean isCancelled() {
            // Also true when the platform cancelled the task by itself.
            return cancelled || platform != null && platform.isCancelled();
        }
    }

    public int scheduledServerTasks() {
        return serverTasks.size();
    }

    public List<String> close(long timeoutMillis) {
        closed = true;
        // Iterating a copy lets each cancel remove itself from the set; the clear drops anything
        // left.
        new ArrayList<>(serverTasks).forEach(TaskHandle::cancel);
        serverTasks.clear();
        // The timer drops pending async jobs, while pools are only shut down so their queued work
        // can still finish within the timeout.
        timer.shutdownNow();
        pools.forEach(pool -> pool.executor().shutdown());

        // One deadline is shared by all pools: with a 1000 ms timeout and a first pool taking 700
        // ms, the next pool waits at most about 300 ms.
        var deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMillis));
        var failures = new ArrayList<String>();
        for (var pool : pools) {
            try {
                if (!pool.executor().awaitTermination(Math.max(0, deadline - System.nanoTime()),
                        TimeUnit.NANOSECONDS)) {
                    // A pool that did not finish in time is named in the result and stopped
                    // forcibly.
                    failures.add(pool.name());
                    pool.executor().shutdownNow();
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt status before recording the pool as failed.
                Thread.currentThread().interrupt();
                failures.add(pool.name());
                pool.executor().shutdownNow();
            }
        }
        return failures;
    }

    public boolean isClosed() { return closed; }

    private Runnable guard(String purpose, Runnable task) {
        // A null callback fails here, at scheduling time, rather than when the task later runs.
        Objects.requireNonNull(task, "task");
        return () -> {
            try {
                task.run();
            } catch (Throwable error) {
                report(purpose, error);
            }
        };
    }

    private void report(String purpose, Throwable error) {
        errors.accept("An Allium " + purpose + " failed: " + error);
    }

    static long ticks(long millis) {
        // Rounds up to whole ticks: 1 to 50 ms give 1 tick, 51 ms gives (51 + 49) / 50 = 2, and
        // zero or negative gives 0.
        return millis <= 0 ? 0 : (millis + MILLIS_PER_TICK - 1) / MILLIS_PER_TICK;
    }
}
