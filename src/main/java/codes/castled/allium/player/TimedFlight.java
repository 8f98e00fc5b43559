/*
 * Keeps a per-player balance of flight seconds, loads it from the repository on join, and spends
 * one second per tick while a player's timed flight is active and the spending rules hold.
 * Sessions live in a concurrent map keyed by UUID. A global repeating task, or one task per player
 * when isFolia() is true, calls tick, and a second task flushes spent-but-unsaved seconds every
 * SAVE_MILLIS. All storage work runs on the io executor, and results come back through server and
 * onPlayer, which drop work once closed is set. enable must run before use, and close ends
 * everything, including the executor.
 */
package codes.castled.allium.player;

import codes.castled.allium.PluginStart;
import codes.castled.allium.flight.FlightTimeRepository;
import codes.castled.allium.message.Messages;
import codes.castled.allium.placeholder.PlaceholderFormats;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.sql.SQLException;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Tracks a stored flight balance that is spent each second while timed flight is active. */
public final class TimedFlight implements Listener, AutoCloseable {
    /**
     * ONLY_WHILE_FLYING is the config key read by reload; when true, seconds are spent only while
     * the player is actually flying rather than merely allowed to fly.
     */
    public static final String PERMISSION = "allium.tfly", ONLY_WHILE_FLYING = "timed-flight.count-only-while-flying";
    /**
     * Milliseconds between periodic flushes of unsaved seconds, also used as the first delay.
     */
    static final long SAVE_MILLIS = 30_000;
    /**
     * Remaining-second values that trigger a warning; checked after the decrement, so a balance
     * going from 61 to 60 warns with 60.
     */
    static final Set<Long> WARNINGS = Set.of(60L, 30L, 10L, 5L, 4L, 3L, 2L, 1L);

    /**
     * LOADING means there is no matching loaded session yet; NONE means the balance is zero or
     * below.
     */
    public enum Toggle { ON, OFF, NONE, LOADING }
    public enum Change { SET, ADD, TAKE, RESET }

    /**
     * Per-player state: the volatile fields are read from other threads, while unsaved and
     * pendingChanges are only touched under the session's monitor.
     */
    static final class Session {
        final Player player;
        final UUID id;
        volatile long seconds;
        volatile boolean loaded, active, spending;
        /**
         * unsaved counts seconds spent locally but not yet subtracted in storage; pendingChanges
         * counts submitted changes whose result has not come back, and while it is nonzero tick
         * and flush skip the session.
         */
        long unsaved;
        int pendingChanges;

        Session(Player player) {
            this.player = player;
            this.id = player.getUniqueId();
        }
    }

    private final PluginStart plugin;
    private final FlightTimeRepository repository;
    private final ThreadPoolExecutor io;
    private final FlightRestoration flights;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Both start as NONE so close can cancel them unconditionally; tick stays NONE when isFolia()
     * is true because join schedules per-player tasks instead.
     */
    private TaskHandle tick = TaskHandle.NONE, save = TaskHandle.NONE;
    private volatile boolean closed, onlyWhileFlying;

    public TimedFlight(PluginStart plugin, FlightTimeRepository repository, ThreadPoolExecutor io,
            FlightRestoration flights) {
        this.plugin = plugin;
        this.repository = repository;
        this.io = io;
        this.flights = flights;
    }

    public void enable() {
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        // Players already online when enable runs get sessions as if they had just joined.
        for (Player player : plugin.getServer().getOnlinePlayers()) join(player);
        // Returning false ends the repeating task; a 1000 ms period means each tick spends exactly
        // one second.
        if (!BukkitServerThread.isFolia()) tick = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) return false;
            tick();
            return true;
        }, 1000, 1000);
        save = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) return false;
            sessions.values().forEach(this::flush);
            return true;
        }, SAVE_MILLIS, SAVE_MILLIS);
    }

    /**
     * closed is set first so callbacks in server, onPlayer and the repeating tasks become no-ops,
     * then every session is flushed before io.shutdown, so those final saves are already queued
     * and still run; the wait is capped at three seconds.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        tick.cancel();
        save.cancel();
        HandlerList.unregisterAll(this);
        for (Session session : sessions.values()) {
            flush(session);
            if (!BukkitServerThread.isFolia() && session.active && session.player.isOnline()) stopFlying(session);
        }
        sessions.clear();
        io.shutdown();
        try {
            if (!io.awaitTermination(3, TimeUnit.SECONDS)) {
                plugin.logger().warning("Timed flight shutdown timed out; spent time may not all be saved.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public void reload() {
        onlyWhileFlying = plugin.getConfig().getBoolean(ONLY_WHILE_FLYING, false);
    }

    public boolean countsOnlyWhileFlying() {
        return onlyWhileFlying;
    }

    /**
     * Requires the session to hold this exact Player object, so a stale session from an earlier
     * login with the same UUID never counts; when isFolia() is true the cached spending flag set
     * by tick is used instead of querying the player.
     */
    public boolean running(Player player) {
        Session session = sessions.get(player.getUniqueId());
        return session != null && session.player == player && session.active
                && (BukkitServerThread.isFolia() ? session.spending : spends(player));
    }

    /**
     * Only survival and adventure players with flight allowed spend time, so creative and
     * spectator players keep their balance.
     */
    private boolean spends(Player player) {
        return player.getAllowFlight()
                && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)
                && (!onlyWhileFlying || player.isFlying());
    }

    /**
     * Unknown or offline players report 0, the same as an empty balance.
     */
    public long seconds(UUID uuid) {
        Session s = sessions.get(uuid);
        return s == null ? 0 : s.seconds;
    }

    public boolean active(UUID uuid) {
        Session s = sessions.get(uuid);
        return s != null && s.active;
    }

    /**
     * Turning off also flushes so spent seconds reach storage at once; turning on computes
     * spending immediately so running is correct before the first tick, and a balance of 0 returns
     * NONE without touching flight.
     */
    public Toggle toggle(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || session.player != player || !session.loaded) return Toggle.LOADING;
        if (session.active) {
            stopFlying(session);
            flush(session);
            return Toggle.OFF;
        }
        if (session.seconds <= 0) return Toggle.NONE;
        session.active = true;
        player.setAllowFlight(true);
        player.setFallDistance(0);
        session.spending = spends(player);
        flights.changed(player);
        return Toggle.ON;
    }

    /**
     * On Folia with a session, the change is queued from the player's scheduler, and the lambda
     * checks that the map still holds the same session; the fallback queues it with no session via
     * the server scheduler. The callback gets the new balance, or empty on failure.
     */
    public void change(UUID uuid, Change type, long amount, Consumer<OptionalLong> callback) {
        Session verifiedSession = sessions.get(uuid);
        if (BukkitServerThread.isFolia() && verifiedSession != null) {
            BukkitServerThread.runFor(plugin, plugin.getScheduler(), verifiedSession.player,
                    () -> queueChange(uuid, type, amount, sessions.get(uuid) == verifiedSession
                            ? verifiedSession : null, callback),
                    () -> server(() -> queueChange(uuid, type, amount, null, callback)), 0L);
        } else queueChange(uuid, type, amount, verifiedSession, callback);
    }

    /**
     * Under the lock, unsaved seconds move into this change as leadingDelta and pendingChanges
     * rises, which stops tick from decrementing until the stored result arrives. Example: with 5
     * unsaved seconds, ADD 100 stores add(95). After close nothing is queued and the callback
     * never runs.
     */
    private void queueChange(UUID uuid, Change type, long amount, Session session, Consumer<OptionalLong> callback) {
        if (closed) return;
        long leadingDelta;
        if (session == null) {
            submitChange(uuid, type, amount, null, 0, callback);
            return;
        }
        synchronized (session) {
            leadingDelta = session.unsaved;
            session.unsaved = 0;
            session.pendingChanges++;
            submitChange(uuid, type, amount, session, leadingDelta, callback);
        }
    }

    private void submitChange(UUID uuid, Change type, long amount, Session session,
            long leadingDelta, Consumer<OptionalLong> callback) {
        try {
            io.execute(() -> {
                long result;
                try {
                    // SET and RESET overwrite storage, so leadingDelta is dropped; relative
                    // changes subtract it, so TAKE 20 with 3 unsaved seconds adds -23.
                    result = switch (type) {
                        case SET -> repository.set(uuid, amount);
                        case RESET -> repository.set(uuid, 0);
                        // Unsaved spent seconds are folded into relative changes.
                        case ADD -> repository.add(uuid, amount - leadingDelta);
                        case TAKE -> repository.add(uuid, -amount - leadingDelta);
                    };
                } catch (SQLException | RuntimeException exception) {
                    plugin.logger().warning("Timed flight storage failed for " + uuid + ": "
                            + exception.getMessage());
                    // Puts leadingDelta back into unsaved and lowers pendingChanges, so a later
                    // flush still saves those seconds.
                    changeFailed(session, leadingDelta);
                    server(() -> callback.accept(OptionalLong.empty()));
                    return;
                }
                // The stored result replaces the local balance and marks it loaded. pendingChanges
                // is decremented only when the submitting session is still current, since a
                // session from a rejoin never counted this change. A result of 0 ends active
                // flight with the expiry message.
                server(() -> {
                    Session current = sessions.get(uuid);
                    if (current == null) {
                        callback.accept(OptionalLong.of(result));
                        return;
                    }
                    // If the session was replaced or removed, the callback still fires with the
                    // result through the server scheduler.
                    onPlayer(current, () -> {
                        synchronized (current) {
                            if (session == current) current.pendingChanges--;
                            current.seconds = result;
                            current.loaded = true;
                            if (result == 0 && current.active) {
                                stopFlying(current);
                                send(current.player, Messages.TFLY_EXPIRED);
                            }
                        }
                        callback.accept(OptionalLong.of(result));
                    }, () -> server(() -> callback.accept(OptionalLong.of(result))));
                });
            });
        } catch (RejectedExecutionException exception) {
            changeFailed(session, leadingDelta);
            callback.accept(OptionalLong.empty());
        }
    }

    /**
     * Undoes queueChange's bookkeeping; a null session had none to undo.
     */
    private static void changeFailed(Session session, long leadingDelta) {
        if (session == null) return;
        synchronized (session) {
            session.pendingChanges--;
            session.unsaved += leadingDelta;
        }
    }

    /**
     * Driven by the single global task; per-player tasks call tick(session) directly instead.
     */
    void tick() {
        sessions.values().forEach(this::tick);
    }

    /**
     * Each call spends at most one second. If flight was revoked elsewhere, timed flight ends
     * quietly with no message or save. Example: 31 seconds becomes 30, unsaved rises by 1, and the
     * 30-second warning is sent.
     */
    private void tick(Session session) {
        synchronized (session) {
            if (closed || !session.active || session.pendingChanges != 0) return;
            Player player = session.player;
            if (!player.isOnline()) return;
            if (!player.getAllowFlight()) {
                session.active = false;
                session.spending = false;
                return;
            }
            session.spending = spends(player);
            if (!session.spending) return;
            // Math.max keeps the balance from going below zero.
            session.seconds = Math.max(0, session.seconds - 1);
            session.unsaved++;
            if (session.seconds == 0) {
                stopFlying(session);
                send(player, Messages.TFLY_EXPIRED);
                // Expiry flushes immediately instead of waiting up to SAVE_MILLIS for the save
                // task.
                flush(session);
            } else if (WARNINGS.contains(session.seconds)) {
                send(player, Messages.TFLY_WARNING, "{time}", PlaceholderFormats.duration(session.seconds));
            }
        }
    }

    /**
     * Players holding allium.fly keep their flight, and only the session flags are cleared.
     */
    private void stopFlying(Session session) {
        session.active = false;
        session.spending = false;
        Player player = session.player;
        if (player.hasPermission("allium.fly")) return;
        player.setFlying(false);
        player.setAllowFlight(false);
        flights.changed(player);
    }

    /**
     * The two-argument flush runs inside the lock, so a rejected submission restores unsaved under
     * that same lock.
     */
    void flush(Session session) {
        synchronized (session) {
            long amount = session.unsaved;
            // While a change is pending, the unsaved time travels with that change.
            if (amount <= 0 || session.pendingChanges != 0) return;
            session.unsaved = 0;
            flush(session, amount);
        }
    }

    /**
     * On storage failure the amount is added back to unsaved, so the next flush retries it.
     */
    private void flush(Session session, long amount) {
        UUID id = session.id;
        try {
            io.execute(() -> {
                try {
                    repository.add(id, -amount);
                } catch (SQLException | RuntimeException exception) {
                    plugin.logger().warning("Could not save spent flight time for " + id + ": "
                            + exception.getMessage());
                    synchronized (session) {
                        session.unsaved += amount;
                    }
                }
            });
        } catch (RejectedExecutionException exception) { session.unsaved += amount; }
    }

    /**
     * The session is stored before its balance loads, so toggle returns LOADING until a load or
     * change result sets loaded. The per-player task ends once closed, once a newer session
     * replaces this one, or once the player goes offline. If the load fails, loaded stays false.
     */
    private void join(Player player) {
        Session session = new Session(player);
        sessions.put(session.id, session);
        if (BukkitServerThread.isFolia()) plugin.getScheduler().repeatOn(BukkitServerThread.entity(plugin, player), () -> {
            if (!closed && sessions.get(session.id) == session && player.isOnline()) {
                tick(session);
                return true;
            }
            return false;
        }, 1000, 1000);
        try {
            io.execute(() -> {
                try {
                    long seconds = repository.seconds(session.id);
                    server(() -> onPlayer(session, () -> { session.seconds = seconds; session.loaded = true; }, () -> {}));
                } catch (SQLException | RuntimeException exception) {
                    plugin.logger().warning("Could not load flight time for " + session.id + ": "
                            + exception.getMessage());
                }
            });
        } catch (RejectedExecutionException exception) {
            plugin.logger().warning("Timed flight storage is busy; "
                    + player.getName() + "'s flight time is unavailable.");
        }
    }

    /**
     * MONITOR priority makes this run after the other handlers for the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        join(event.getPlayer());
    }

    /**
     * Ignores a quit whose Player is not the session's, and the two-argument remove deletes only
     * this exact session, so a newer session for the same UUID stays.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || session.player != event.getPlayer()) return;
        flush(session);
        sessions.remove(event.getPlayer().getUniqueId(), session);
    }

    /**
     * closed is checked both when scheduling and when running, so work scheduled just before close
     * does nothing.
     */
    private void server(Runnable task) {
        if (!closed) plugin.getScheduler().runOnServer(() -> { if (!closed) task.run(); });
    }

    /**
     * Runs action only while the session is still the one in the map, otherwise onMissing. When
     * isFolia() is true, check is dispatched through runFor with onMissing as the fallback;
     * otherwise it runs on the current thread.
     */
    private void onPlayer(Session session, Runnable action, Runnable onMissing) {
        Runnable check = () -> {
            if (closed) return;
            if (sessions.get(session.id) == session) action.run();
            else onMissing.run();
        };
        if (BukkitServerThread.isFolia()) BukkitServerThread.runFor(plugin, plugin.getScheduler(), session.player, check, onMissing, 0L);
        else check.run();
    }

    /**
     * Offline players get no message.
     */
    private void send(Player player, Messages message, String... replacements) {
        if (player.isOnline()) plugin.getMessageManager().send(player, message, replacements);
    }
}
