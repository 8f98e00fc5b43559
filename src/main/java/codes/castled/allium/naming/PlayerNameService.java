/*
 * Keeps a bounded in-memory index of player UUIDs and names so commands can complete and resolve
 * names without waiting on the database. enable migrates the store, starts listening for joins and
 * quits, and records online players. It then loads recent history from the repository on the io
 * executor; disable stops that load and empties the cache. Joins write to both the cache and the
 * store, while quits refresh only the cache. resolve checks online players before falling back to
 * an async store lookup whose future completes on the io thread. The enabled flag and the
 * NameCache are shared between the server thread and io tasks.
 */
package codes.castled.allium.naming;

import codes.castled.allium.PluginStart;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The player-name index: an in-memory {@link NameCache} warmed at startup, kept fresh
 * by joins, quits and {@link #resolve}, and persisted through the async repository.
 *
 * <p>Tab completion merges online players with the cache. Vanished players are screened
 * out of completions at suggestion time — see {@link PlayerNameVisibility}.
 */
public final class PlayerNameService implements Listener {

    /** Upper bound on the completions returned by {@link #complete}. */
    public static final int COMPLETION_LIMIT = 50;

    private final PluginStart plugin;
    private final PlayerNameRepository repository;
    private final NameCache cache;
    /**
     * Runs the repository writes and lookups from record, resolve and the history load, so those
     * never block the calling thread.
     */
    private final Executor io;
    /**
     * Volatile because enable and disable write it on the calling thread, while the
     * history-loading task on io reads it.
     */
    private volatile boolean enabled;

    public PlayerNameService(PluginStart plugin, PlayerNameRepository repository,
                             int cacheCapacity, Executor io) {
        this.plugin = plugin;
        this.repository = repository;
        // The history load later asks the cache for this same capacity, so it never requests more
        // rows than the cache was sized for.
        this.cache = new NameCache(cacheCapacity);
        this.io = io;
    }

    /**
     * Migrates the store, registers the join listener and warms the cache.
     *
     * @throws SQLException when the migration fails
     */
    public void enable() throws SQLException {
        // Migration runs first and synchronously, so a failing migration throws before the flag is
        // set or the listener is registered.
        repository.migrate();
        this.enabled = true;
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        // Online players first.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Online players are recorded before the history load is queued, and each one is also
            // written to the store asynchronously.
            record(player);
        }
        // History fills the rest of the capacity off-thread.
        io.execute(() -> {
            try {
                for (NameCache.Entry entry : repository.recent(cache.capacity())) {
                    // Checked per entry so that a disable during the load stops further puts into
                    // the cache that disable is clearing.
                    synchronized (this) {
                        if (!enabled) {
                            return;
                        }
                        cache.put(entry.uuid(), entry.name(), entry.lastSeen());
                    }
                }
                plugin.logger().info("Player name index: " + cache.size()
                        + " known names loaded for completion (capacity " + cache.capacity() + ").");
            } catch (SQLException | RuntimeException exception) {
                // Completion still works for players seen since boot.
                plugin.logger().warning("Player name index could not be loaded: "
                        + exception.getMessage());
            }
        });
    }

    public void disable() {
        // The flag is cleared before the cache so the background history load stops adding entries
        // instead of refilling the emptied cache.
        synchronized (this) {
            this.enabled = false;
            HandlerList.unregisterAll(this);
            this.cache.clear();
        }
    }

    public NameCache cache() {
        return cache;
    }

    /**
     * Tab-completion candidates for a prefix. Never blocks the caller.
     *
     * <p>Online names are merged first with a one-off scan through
     * {@link PlayerNameVisibility}, and the name cache contributes the players who are not
     * here. Cached entries are screened against the online visibility again when they merge
     * in. Capped at {@link #COMPLETION_LIMIT} (and at the caller's own {@code limit}).
     */
    public List<String> complete(CommandSender sender, String prefix, int limit) {
        // The effective cap clamps the caller's limit to 0..COMPLETION_LIMIT: a limit of 10 gives
        // 10, 100 gives 50, and -5 gives 0, which returns an empty list at once.
        int ceiling = Math.min(Math.max(0, limit), COMPLETION_LIMIT);
        if (ceiling == 0) {
            return List.of();
        }
        // Matching is case-insensitive and uses a locale-independent lowercase.
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        // visibility is keyed by UUID and visibleByName by lowercased name; both are filled in one
        // pass over online players, so canSee runs once per player per call.
        Map<UUID, OnlineName> visibility = new HashMap<>();
        Map<String, Boolean> visibleByName = new HashMap<>();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String name = player.getName();
            String lowerName = name.toLowerCase(Locale.ROOT);
            boolean visible = PlayerNameVisibility.canSee(sender, player);
            visibility.put(player.getUniqueId(), new OnlineName(name, visible));
            visibleByName.put(lowerName, visible);
            // Online matches go first, in server iteration order. The size check stops adding
            // names at the cap, but visibility is still recorded for every player.
            if (visible && lowerName.startsWith(lowerPrefix) && names.size() < ceiling) {
                names.add(name);
            }
        }
        // The filter rejects an entry whose UUID is online but hidden, or online under a different
        // name, e.g. a cached Steve whose UUID is now online as Alex. An offline UUID whose name
        // equals an online player's name takes that player's visibility, so a hidden player does
        // not leak; names matching nobody online pass.
        for (String name : cache.complete(prefix, ceiling, entry -> {
            OnlineName online = visibility.get(entry.uuid());
            if (online != null) {
                return online.visible() && online.name().equalsIgnoreCase(entry.name());
            }
            return visibleByName.getOrDefault(entry.name().toLowerCase(Locale.ROOT), true);
        })) {
            if (names.size() == ceiling) {
                break;
            }
            // Duplicates are compared ignoring case, so a cached alex is skipped when Alex already
            // came from the online pass.
            if (!names.stream().anyMatch(name::equalsIgnoreCase)) {
                names.add(name);
            }
        }
        // Returns an unmodifiable copy that keeps insertion order, online names first.
        return List.copyOf(names);
    }

    /**
     * A snapshot of one online player's current name and whether this sender may see them, taken
     * once per complete call.
     */
    private record OnlineName(String name, boolean visible) {
    }

    /**
     * Finds who a name means: an online player first, then the store. A cached entry the
     * store no longer maps to the same player is dropped.
     */
    public CompletableFuture<Optional<NameCache.Entry>> resolve(String name) {
        // Only an exact online name short-circuits: that player's current name is cached with the
        // current time, and the returned future is already complete.
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null) {
            NameCache.Entry entry = new NameCache.Entry(
                    online.getUniqueId(), online.getName(), System.currentTimeMillis());
            cache.put(entry.uuid(), entry.name(), entry.lastSeen());
            return CompletableFuture.completedFuture(Optional.of(entry));
        }
        // The cached entry is captured before the async lookup, so the task compares the store
        // result with what the cache held at call time.
        NameCache.Entry cached = cache.byName(name).orElse(null);
        CompletableFuture<Optional<NameCache.Entry>> result = new CompletableFuture<>();
        try {
            io.execute(() -> {
                try {
                    Optional<NameCache.Entry> found = repository.byName(name);
                    // The captured entry is invalidated when the store has no match or maps the
                    // name to a different UUID, e.g. a name now held by another player. A store
                    // match is then put into the cache.
                    if (cached != null && (found.isEmpty()
                            || !found.get().uuid().equals(cached.uuid()))) {
                        cache.invalidate(cached);
                    }
                    found.ifPresent(entry -> cache.put(entry.uuid(), entry.name(), entry.lastSeen()));
                    result.complete(found);
                } catch (SQLException | RuntimeException exception) {
                    result.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException gone) {
            result.completeExceptionally(gone);
        }
        return result;
    }

    /**
     * At monitor priority the handler only observes the join, recording the name to both the cache
     * and the store.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        record(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // A quit refreshes the name and last-seen time in the cache only; nothing is written to
        // the store here.
        cache.put(event.getPlayer().getUniqueId(), event.getPlayer().getName(), System.currentTimeMillis());
    }

    /** Records a name into memory immediately and into the store asynchronously. */
    private void record(Player player) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        // One timestamp is taken so the cache and the store record the same last-seen value.
        long now = System.currentTimeMillis();
        cache.put(uuid, name, now);
        io.execute(() -> {
            try {
                // A store failure is logged and leaves the cache entry already written in place.
                repository.record(uuid, name, now);
            } catch (SQLException exception) {
                plugin.logger().warning("Could not record the name of " + name + ": "
                        + exception.getMessage());
            }
        });
    }
}
