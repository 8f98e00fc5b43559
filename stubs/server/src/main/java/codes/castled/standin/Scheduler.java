// Stand-in for the Paper server's BukkitScheduler: sync tasks run on the main thread's ticks, async ones on a pool.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps scheduled tasks in an id-keyed map; tick takes the due ones that are neither cancelled nor
 * running, in id order, and marks an async one running and parks it at Long.MAX_VALUE until its
 * pool thread runs it. After a run, a repeating task is due again one period later and a one-shot
 * task leaves the map.
 */
public final class Scheduler {
    final BukkitScheduler api = Proxies.make(BukkitScheduler.class, this);
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Craft Scheduler Thread"); t.setDaemon(true); return t; });

    Scheduler(StandInServer server) { this.server = server; }

    public final class Task {
        final int id = ids.incrementAndGet();
        final Plugin owner; final Object work; final boolean sync; final long period;
        volatile long due; volatile boolean cancelled; volatile boolean running;
        final BukkitTask api = Proxies.make(BukkitTask.class, this);
        Task(Plugin owner, Object work, boolean sync, long delay, long period) {
            this.owner = owner; this.work = work; this.sync = sync; this.period = period; this.due = server.tick() + Math.max(delay, sync ? 0 : 0);
        }
        public int getTaskId() { return id; }
        public Plugin getOwner() { return owner; }
        public boolean isSync() { return sync; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; tasks.remove(id); }
        @SuppressWarnings("unchecked") void run() {
            running = true;
            try { if (work instanceof Consumer<?> c) ((Consumer<BukkitTask>) c).accept(api); else ((Runnable) work).run(); }
            catch (Throwable e) { StandInServer.LOG.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e); }
            finally { running = false; }
            if (period > 0 && !cancelled) due = server.tick() + period; else tasks.remove(id);
        }
        @Override public String toString() { return "BukkitTask#" + id; }
    }

    /** Called on the main thread once per tick: runs due sync tasks, hands due async ones to the pool. */
    void tick(long now) {
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (!t.cancelled && !t.running && t.due <= now) due.add(t);
        due.sort((a, b) -> Integer.compare(a.id, b.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run();
            else { t.running = true; t.due = Long.MAX_VALUE; pool.execute(() -> { t.running = false; t.run(); }); }
        }
    }

    private BukkitTask add(Plugin p, Object work, boolean sync, long delay, long period) { return task(p, work, sync, delay, period).api; }
    private Task task(Plugin p, Object work, boolean sync, long delay, long period) {
        // A disabled plugin gives IllegalArgumentException here, where Bukkit throws
        // IllegalPluginAccessException.
        if (p == null || !p.isEnabled()) throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        Task t = new Task(p, work, sync, delay, period);
        tasks.put(t.id, t);
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, 0); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, 0); }
    /**
     * A negative period becomes 1 and repeats every tick, where Bukkit runs such a task only once.
     */
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, false, 0, 0); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, 0); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, Math.max(1, period)); }
    public void runTask(Plugin p, Consumer<BukkitTask> c) { add(p, c, true, 0, 0); }
    public void runTaskLater(Plugin p, Consumer<BukkitTask> c, long delay) { add(p, c, true, delay, 0); }
    public void runTaskTimer(Plugin p, Consumer<BukkitTask> c, long delay, long period) { add(p, c, true, delay, Math.max(1, period)); }
    public void runTaskAsynchronously(Plugin p, Consumer<BukkitTask> c) { add(p, c, false, 0, 0); }
    public void runTaskLaterAsynchronously(Plugin p, Consumer<BukkitTask> c, long delay) { add(p, c, false, delay, 0); }
    public void runTaskTimerAsynchronously(Plugin p, Consumer<BukkitTask> c, long delay, long period) { add(p, c, false, delay, Math.max(1, period)); }
    public int scheduleSyncDelayedTask(Plugin p, Runnable r, long delay) { return task(p, r, true, delay, 0).id; }
    public int scheduleSyncDelayedTask(Plugin p, Runnable r) { return task(p, r, true, 0, 0).id; }
    public int scheduleSyncRepeatingTask(Plugin p, Runnable r, long delay, long period) { return task(p, r, true, delay, Math.max(1, period)).id; }
    public <T> Future<T> callSyncMethod(Plugin p, Callable<T> call) {
        CompletableFuture<T> f = new CompletableFuture<>();
        runTask(p, () -> { try { f.complete(call.call()); } catch (Throwable e) { f.completeExceptionally(e); } });
        return f;
    }
    public void cancelTask(int id) { Task t = tasks.get(id); if (t != null) t.cancel(); }
    public void cancelTasks(Plugin p) { for (Task t : tasks.values()) if (t.owner == p) t.cancel(); }
    public boolean isCurrentlyRunning(int id) { Task t = tasks.get(id); return t != null && t.running; }
    public boolean isQueued(int id) { Task t = tasks.get(id); return t != null && !t.cancelled; }
    public List<BukkitTask> getPendingTasks() { return tasks.values().stream().map(t -> t.api).toList(); }
}
