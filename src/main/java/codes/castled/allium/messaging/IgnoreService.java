/*
 * Keeps each player's ignore set in memory, filled from IgnoreRepository, and answers ignore
 * checks from memory alone. Sets are loaded at pre-login, at join when missing, and for players
 * already online at enable. A sweeper every 30 s discards sets preloaded more than 60 s ago for
 * players still offline. add and remove change the set first, then run the repository write on the
 * writes executor. The outcome completes a future that reverts the change on failure and delivers
 * the result to the callback on a server thread. disable tears down in the reverse order of
 * enable.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Per-player ignore lists, kept in memory and written through to storage.
 *
 * <p>Lists are preloaded at pre-login and claimed at join; quit evicts them,
 * and a sweeper drops preloaded lists of players who never joined within
 * 60 seconds. Mutations apply in memory first and are reverted if the write
 * fails.
 */
public final class IgnoreService implements Listener {

    /** Per-player cap on ignore list entries. */
    public static final int MAX_ENTRIES = 500;

    private final PluginStart plugin;
    private final IgnoreRepository repository;
    /**
     * Runs both the initial loads and the write-throughs. disable shuts it down, so no task can be
     * submitted afterwards.
     */
    private final ThreadPoolExecutor writes;
    /**
     * Maps owner to a synchronized set. A missing key means the list is not loaded: ignores
     * answers UNKNOWN and add and remove answer NOT_LOADED.
     */
    private final Map<UUID, Set<UUID>> lists = new ConcurrentHashMap<>();
    /**
     * Maps a UUID to the System.nanoTime of its pre-login. Join clears the entry, so what remains
     * marks lists loaded for players who never arrived.
     */
    private final Map<UUID, Long> pending = new ConcurrentHashMap<>();
    /**
     * Set by enable and cancelled by disable. It stays null if disable runs without a prior
     * enable.
     */
    private TaskHandle sweeper;

    public IgnoreService(PluginStart plugin, IgnoreRepository repository, ThreadPoolExecutor writes) {
        this.plugin = plugin;
        this.repository = repository;
        this.writes = writes;
    }

    public IgnoreRepository repository() {
        return repository;
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        // Loads are submitted to the executor so enable does not block on the database. A rejected
        // submit leaves that player unloaded until they rejoin.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            UUID uuid = player.getUniqueId();
            submit(() -> load(uuid));
        }
        sweeper = plugin.getScheduler().repeatOnServer(() -> {
            // For a sweep at time T the threshold is T minus 60 s. An entry stamped at T minus 61
            // s for an offline player is dropped, while one stamped at T minus 59 s waits 30 s for
            // the next sweep. A list can therefore linger about 90 s.
            long threshold = System.nanoTime() - TimeUnit.SECONDS.toNanos(60);
            pending.forEach((uuid, at) -> {
                // remove(uuid, at) succeeds only if the stamp is unchanged. A newer pre-login that
                // re-stamped the entry during the sweep keeps its list.
                if (at < threshold && Bukkit.getPlayer(uuid) == null && pending.remove(uuid, at)) {
                    lists.remove(uuid);
                }
            });
            return true;
        }, 30_000L, 30_000L);
    }

    private void load(UUID uuid) {
        try {
            // The set is wrapped so that add and list can lock on the set itself. put replaces any
            // earlier set for this UUID.
            lists.put(uuid, Collections.synchronizedSet(new LinkedHashSet<>(repository.load(uuid))));
        } catch (SQLException exception) {
            // Removing the entry makes the player read as not loaded, rather than as having an
            // empty list that would let every sender through.
            lists.remove(uuid);
            plugin.logger().warning("Could not load the ignore list of " + uuid + ": " + exception.getMessage()
                    + ". Messages to them are refused until it loads (they rejoin).");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // MONITOR priority runs after other handlers have settled the login result, so only
        // allowed logins load. The load runs synchronously on the async pre-login thread.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        load(event.getUniqueId());
        // Stamped after the load finishes, so the sweeper's 60 s is measured from here.
        pending.put(event.getUniqueId(), System.nanoTime());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Join claims the preloaded list, so the sweeper no longer considers it.
        pending.remove(uuid);
        // The list is missing when the pre-login load failed or was swept. Until the reload
        // finishes, ignores answers UNKNOWN for this player.
        if (!lists.containsKey(uuid)) submit(() -> load(uuid));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        lists.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Local decision: is {@code owner} ignoring {@code sender}.
     *
     * @return YES/NO from a loaded list, UNKNOWN when the list is not loaded
     */
    public MessagePolicy.Ignore ignores(UUID owner, UUID sender) {
        Set<UUID> list = lists.get(owner);
        // Returning UNKNOWN leaves the decision to the caller instead of treating an unloaded list
        // as empty.
        if (list == null) return MessagePolicy.Ignore.UNKNOWN;
        return list.contains(sender) ? MessagePolicy.Ignore.YES : MessagePolicy.Ignore.NO;
    }

    /** A snapshot of the loaded list, or null if not loaded on this instance. */
    public Set<UUID> list(UUID owner) {
        Set<UUID> list = lists.get(owner);
        if (list == null) return null;
        // Iterating a synchronized set needs the lock held, and Set.copyOf iterates. The copy is
        // immutable and does not keep insertion order.
        synchronized (list) {
            return Set.copyOf(list);
        }
    }

    public enum Change { DONE, UNCHANGED, FULL, NOT_LOADED }

    /** A storage write that may throw an SQLException. */
    @FunctionalInterface
    private interface Write {
        boolean run() throws SQLException;
    }

    /**
     * Add to the in-memory list (synchronously, so the very next block check
     * sees it), then write through. State reverts if the write fails; the
     * callback receives whether the change was persisted.
     */
    public Change add(UUID owner, UUID ignored, Consumer<Boolean> callback) {
        Set<UUID> list = lists.get(owner);
        if (list == null) return Change.NOT_LOADED;
        synchronized (list) {
            // The size check and the add share one lock, so two concurrent adds at 499 entries
            // cannot both pass and reach 501. At 500 entries even an already-present UUID gets
            // FULL rather than UNCHANGED.
            if (list.size() >= MAX_ENTRIES) return Change.FULL;
            if (!list.add(ignored)) return Change.UNCHANGED;
        }
        // The revert targets the set captured above. If the player quit and a new set was loaded
        // meanwhile, the revert only touches the old set.
        write(owner, () -> repository.add(owner, ignored), () -> list.remove(ignored), callback);
        return Change.DONE;
    }

    /** @see #add(UUID, UUID, Consumer) */
    public Change remove(UUID owner, UUID ignored, Consumer<Boolean> callback) {
        Set<UUID> list = lists.get(owner);
        if (list == null) return Change.NOT_LOADED;
        // An absent entry returns UNCHANGED, and no write is issued.
        if (!list.remove(ignored)) return Change.UNCHANGED;
        write(owner, () -> repository.remove(owner, ignored), () -> list.add(ignored), callback);
        return Change.DONE;
    }

    private void write(UUID owner, Write write, Runnable revert, Consumer<Boolean> callback) {
        // Completed exactly once: by the task, or right away below when the submit is rejected.
        CompletableFuture<Boolean> persisted = new CompletableFuture<>();
        if (!submit(() -> {
            try {
                // The boolean result is discarded and only an SQLException counts as failure. A
                // duplicate insert or a delete of a missing row therefore still reports true.
                write.run();
                persisted.complete(true);
            } catch (SQLException exception) {
                plugin.logger().warning("Could not save an ignore list change: " + exception.getMessage());
                persisted.complete(false);
            }
        })) {
            // A rejected submit, for example after disable has shut the executor down, counts as a
            // failed write and so reverts the change.
            persisted.complete(false);
        }
        // thenAccept runs on whichever thread completed the future, either the executor thread or
        // the caller when the submit was rejected. The revert happens there, before the callback
        // is scheduled.
        persisted.thenAccept(ok -> {
            if (!ok) revert.run();
            // On Folia with the owner online, the callback goes through runFor for that player,
            // with the same callback passed in both runnable slots. Otherwise it goes to the
            // general server scheduler.
            Player player = BukkitServerThread.isFolia() && plugin.getServer() != null ? plugin.getServer().getPlayer(owner) : null;
            if (player != null) {
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> callback.accept(ok), () -> callback.accept(ok), 0L);
            } else {
                plugin.getScheduler().runOnServer(() -> callback.accept(ok));
            }
        });
    }

    /**
     * Turns executor rejection into false so that callers can revert instead of propagating the
     * exception.
     */
    private boolean submit(Runnable task) {
        try {
            writes.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            return false;
        }
    }

    public void disable() {
        // Unregistering first stops new events from queuing loads while the executor drains.
        HandlerList.unregisterAll(this);
        if (sweeper != null) sweeper.cancel();
        writes.shutdown();
        try {
            // Waits up to 5 s for queued writes. On timeout the still-queued count is logged, then
            // shutdownNow discards those tasks.
            if (!writes.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.logger().warning(
                        "Ignore list writes did not finish within 5 s; " + writes.getQueue().size() + " were dropped.");
                writes.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag. The in-memory state is cleared below either way.
            Thread.currentThread().interrupt();
        }
        lists.clear();
        pending.clear();
    }
}
