/*
 * Runs every player teleport on a Bukkit or Folia server: requests and accepts, forced staff
 * moves, back, spawn, world, jump and offline teleports all go through begin, which creates at
 * most one Operation per mover. Each Operation is checked, optionally warmed up, checked again by
 * canComplete and then moved by commit. Per-player Session objects hold the back location and
 * cooldowns, loaded from the TeleportRepository on the io executor. A player counts as unavailable
 * until that load finishes and while a history write is still pending. After a move, finishCommit
 * records the new state and saveHistory queues a retried write whose success sends the arrival
 * message. Event handlers interrupt warm-ups, guard world entry and arrival PvP, and enable must
 * run before use while disable drains storage.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagePolicy;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.OnlinePlayerMatcher;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.ride.Rides;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.spawn.SpawnRespawnResolver;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.Nullable;

/**
 * Coordinates one authoritative session per loaded player.  Joining players fail closed until
 * their teleport data loads.  A player is owned by at most one warm-up or selected offline lookup,
 * and external teleports cancel that operation.
 */
public final class TeleportService implements Listener {
    /**
     * Maps each plugin instance to the service that last enabled for it. enable reads and writes
     * it under the map's own lock and refuses a new service while the previous owner is not
     * closed, its executor has not terminated, or it still holds unsaved histories. Weak keys let
     * a plugin instance that is no longer referenced drop out without a disable call.
     */
    private static final Map<PluginStart, TeleportService> OWNERS = new WeakHashMap<>();
    /**
     * Fault names checked through FaultInjection.trip. The write name makes checkWrite throw an
     * SQLException before spawn, logout and history writes. The load name makes a session load
     * throw, so the retry and failure paths can be driven on purpose.
     */
    public static final String FAULT_WRITE_FAIL = "teleport.write-fail";
    public static final String FAULT_LOAD_FAIL = "teleport.load-fail";
    /** Prefix of the per-world enter permissions ({@code allium.worlds.<world>}). */
    public static final String WORLD_PERMISSION_PREFIX = "allium.worlds.";
    /**
     * Owner key for server-wide rows. The default spawn is saved and loaded under it with the name
     * "spawn", and each group spawn with "spawn:" plus the lowercased group.
     */
    public static final UUID SERVER = new UUID(0, 0);
    private final PluginStart plugin;
    private final TeleportRepository repository;
    private final ThreadPoolExecutor io;
    private final DestinationSafety safety;
    private final EndGatewayReturn gatewayReturn;
    private final Consumer<Player> regionalArrival;
    /**
     * Pending tpa, tpahere and tpaall requests. The timer and each new request expire stale
     * entries, and accept, deny, cancel and quit remove them.
     */
    private final RequestTracker requests = new RequestTracker();
    /**
     * One Session per online player. Checks compare the stored Session by identity (see same), so
     * a callback still holding a session from before a rejoin does nothing once joined has stored
     * a fresh one.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * At most one running Operation per mover id. Removal always uses the two-argument remove or
     * an identity check through active. That way a timer tick, regional callback or interrupt
     * aimed at an operation that was already replaced or finished cannot remove its successor.
     */
    private final Map<UUID, Operation> operations = new ConcurrentHashMap<>();
    /**
     * Per-command cooldown overrides consulted in finishCommit after the configured cooldown has
     * been read.
     */
    private final Map<String, ToLongFunction<Player>> cooldownProviders = new ConcurrentHashMap<>();
    /**
     * Latest history write per owner that has not yet reached the repository. While an entry
     * exists, the player counts as not ready, load is postponed, and saveHistory merges its
     * cooldowns into the next write. An entry is removed only when that exact write is saved.
     */
    private final Map<UUID, HistoryWrite> pendingWrites = new ConcurrentHashMap<>();
    /**
     * Writes currently handed to the io executor. queueHistory uses add as a gate so a write that
     * is already being retried is not submitted again. The worker removes it in a finally block,
     * and a rejected submit removes it at once.
     */
    private final Set<HistoryWrite> queuedWrites = ConcurrentHashMap.newKeySet();
    /**
     * State of one tpoffline request, keyed by the sending player. loading stays true while the
     * name and logout row are resolved, which makes beginOwned report the sender as busy. joined
     * clears valid when the looked-up account logs in, and the lookup then fails at its next
     * check.
     */
    private static final class OfflineLookup {
        final Session session;
        volatile UUID target;
        String name;
        volatile boolean loading = true;
        volatile boolean valid = true;
        OfflineLookup(Session session) { this.session = session; }
    }
    /**
     * At most one lookup per sender. offlineCurrent compares by identity, so results of a
     * cancelled or replaced lookup are dropped.
     */
    private final Map<UUID, OfflineLookup> offlineLookups = new ConcurrentHashMap<>();
    /**
     * Movers the service itself is moving right now. externalTeleport ignores teleport events for
     * these ids and interrupt does not discard their operation, so the service's own move is not
     * treated as a foreign teleport.
     */
    private final Set<UUID> committing = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole on reload. Each Operation captures the value current at its start in
     * rules, so a reload does not change a warm-up that is already running.
     */
    private volatile TeleportSettings settings;
    /** Per-player guarded-command steps awaiting their confirming repeat (see the confirmation step). */
    private final Map<UUID, SelectorConfirmation> selectorConfirmations = new ConcurrentHashMap<>();
    /** Post-arrival PvP grace expiry per player id. */
    private final Map<UUID, Long> arrivalPvpGraceUntil = new ConcurrentHashMap<>();
    /**
     * Default spawn, read together with spawnReady; null means none is stored.
     */
    private volatile SavedLocation spawn;
    /** Per-group spawn overrides, keys lowercased ({@link #spawn} is the fallback). */
    private final Map<String, SavedLocation> groupSpawns = new ConcurrentHashMap<>();
    /**
     * False until loadSpawn or publishImportedSpawns has published spawns. Before then the spawn
     * getters return null and the spawn command replies with the loading message.
     */
    private volatile boolean spawnReady;
    /**
     * Set by disable. onServer, onPlayerLater and onOwner check it both when scheduling and when
     * running, and active treats every operation as stale once it is set.
     */
    private volatile boolean closed;
    /**
     * Repeating server task started by enable and cancelled by disable.
     */
    private TaskHandle timer;
    /**
     * Pending confirmation for one actor: the command and target signature a repeat must match,
     * and its expiry in epoch milliseconds.
     */
    private record SelectorConfirmation(String command, String signature, long expiresAt) {}
    /**
     * Actor permissions for one command, read by actorAccess: whether the command node is held,
     * and whether cooldown, warm-up and the unsafe-destination check are bypassed.
     */
    private record ActorAccess(boolean permitted, boolean bypassCooldown, boolean bypassWarmup, boolean unsafe) {}

    /**
     * Per-player teleport state. back and cooldowns are filled from the repository by load and
     * updated on arrival and death, and loaded gates every use through available and ready.
     * historyRevision counts saveHistory calls, so a load whose read started before a newer local
     * write is thrown away and repeated.
     */
    private static final class Session {
        final Player player;
        SavedLocation back;
        boolean backIsDeath;
        final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
        volatile boolean loaded;
        long historyRevision;
        Session(Player player) { this.player = player; }
    }

    /**
     * Mutable countdown of one operation: due is the epoch millisecond at which it completes, and
     * lastSecond is the last whole second shown. lastSecond stays 0 when no countdown was started,
     * which tells discard and commit that no warm-up action bar needs clearing.
     */
    private static final class Warmup {
        long due;
        long lastSecond;
    }
    /**
     * Everything one teleport needs from start to arrival. destination is a supplier read again at
     * completion, so anchors are followed as they move. policy is the caller's extra check, and
     * origin is the start point for the movement test. mayMove comes from the timer.move
     * permission, and backDeath records that a back teleport targets a death location.
     */
    private record Operation(Session session, CommandSender actor, String command, Supplier<Location> destination, @Nullable Player anchor,
            @Nullable RequestTracker.Request request, boolean force, Location origin, long delay, TeleportSettings rules, BooleanSupplier policy,
            boolean mayMove, Warmup warmup, @Nullable Consumer<Boolean> outcome, boolean backDeath) {}
    /**
     * Snapshot for one history write: the back location, the merged cooldown expiries as an
     * immutable map, and the announcement to run on the owner's thread after the repository
     * accepts it.
     */
    private record HistoryWrite(UUID owner, Session session, SavedLocation origin, String command, long until,
            Map<String, Long> cooldowns, Runnable success) {}
    /**
     * Convenience constructor: missing arguments become a new DestinationSafety and a
     * regional-arrival hook that does nothing.
     */
    public TeleportService(PluginStart plugin, TeleportRepository repository, ThreadPoolExecutor io) {
        this(plugin, repository, io, new DestinationSafety());
    }
    public TeleportService(PluginStart plugin, TeleportRepository repository, ThreadPoolExecutor io,
            Consumer<Player> regionalArrival) {
        this(plugin, repository, io, new DestinationSafety(), regionalArrival);
    }
    public TeleportService(PluginStart plugin, TeleportRepository repository, ThreadPoolExecutor io, DestinationSafety safety) {
        this(plugin, repository, io, safety, player -> {});
    }
    /**
     * The gateway helper shares the same DestinationSafety. Settings are read from the current
     * configuration here; unlike reloadSettings, nothing here catches an IllegalArgumentException
     * from that read.
     */
    private TeleportService(PluginStart plugin, TeleportRepository repository, ThreadPoolExecutor io, DestinationSafety safety,
            Consumer<Player> regionalArrival) {
        this.plugin = plugin;
        this.repository = repository;
        this.io = io;
        this.safety = safety;
        this.regionalArrival = regionalArrival;
        this.gatewayReturn = new EndGatewayReturn(safety);
        settings = TeleportSettings.read(plugin.getConfig());
    }


    /**
     * Must run once before any command is served. It claims the plugin's storage first, so a
     * refused replacement throws before registering listeners or reading anything. Spawn loading
     * starts asynchronously, players already online get sessions as if they had just joined, and
     * the repeating task starts last.
     */
    public void enable() {
        synchronized (OWNERS) {
            TeleportService owner = OWNERS.get(plugin);
            if (owner != null && owner != this
                    && (!owner.closed || !owner.io.isTerminated() || !owner.pendingWrites.isEmpty()))
                throw new IllegalStateException("Previous teleport service still owns unfinished storage; replacement refused");
            OWNERS.put(plugin, this);
        }
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        registerWorldPermissions();
        loadSpawn(0);
        // Players online at enable time never fire a join event for this listener, so their
        // sessions are created here, each on that player's own owner thread.
        for (Player player : plugin.getServer().getOnlinePlayers()) onOwner(player, () -> joined(player));
        boolean folia = BukkitServerThread.isFolia();
        timer = plugin.getScheduler().repeatOnServer(() -> {
            long now = System.currentTimeMillis();
            // Expired requests are reported to their requesters on every run, on both platforms.
            for (RequestTracker.Request expired : requests.expire(now)) tell(expired.requester(), Messages.TELEPORT_CANCELLED);
            // Folia warm-ups tick on the mover's entity scheduler instead.
            if (folia) return true;
            // Iterates a copy because complete and tickWarmup can remove entries. Completion is
            // tried once the due time is reached; before that, only the countdown display is
            // refreshed.
            for (Operation operation : List.copyOf(operations.values()))
                if (now >= operation.warmup().due) complete(operation); else tickWarmup(operation, now);
            return true;
        }, 50L, 50L);
    }


    /**
     * Order matters here. Logout locations are saved while sessions still exist, and closed is set
     * early so scheduled continuations do nothing. Running operations are removed and report false
     * to their outcomes. Unsaved histories are queued again before shutdown, because the executor
     * rejects work afterwards. Writes get up to three seconds, and anything still pending is then
     * logged as severe with its full contents.
     */
    public void disable() {
        if (!BukkitServerThread.isFolia())
            for (Session session : List.copyOf(sessions.values())) saveLogout(session.player);
        closed = true;
        if (timer != null) timer.cancel();
        HandlerList.unregisterAll(this);
        for (Operation operation : List.copyOf(operations.values()))
            if (operations.remove(operation.session().player.getUniqueId(), operation)) finish(operation, false);
        // An expiry of Long.MAX_VALUE treats every request as expired; the returned requests are
        // not reported to anyone.
        requests.expire(Long.MAX_VALUE);
        operations.clear();
        offlineLookups.clear();
        selectorConfirmations.clear();
        arrivalPvpGraceUntil.clear();
        sessions.clear();
        // Goes through queueHistory, whose gate skips writes that are already being retried.
        for (HistoryWrite write : pendingWrites.values()) queueHistory(write);
        io.shutdown();
        try {
            if (!io.awaitTermination(3, TimeUnit.SECONDS)) {
                plugin.logger().warning("Teleport shutdown timed out; pending histories: " + pendingWrites.keySet());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (HistoryWrite write : pendingWrites.values()) plugin.logger().severe(
                "Teleport history not saved at shutdown: owner=" + write.owner() + " command=" + write.command()
                        + " origin=" + write.origin() + " cooldowns=" + write.cooldowns());
    }

    /**
     * Reads updated teleport rules.  Publication occurs only in the coordinator commit, so a failure
     * cannot expose half of the previous and next configuration.
     */
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration) {
        // Any parsing failure is thrown here, before the coordinator commits; the returned commit
        // step only swaps the volatile field.
        TeleportSettings prepared = TeleportSettings.read(configuration);
        return ReloadCoordinator.Prepared.of(() -> settings = prepared);
    }

    public boolean reloadSettings() {
        // Used outside the coordinator: a rejected configuration is logged and the previous
        // settings stay in force.
        try { settings = TeleportSettings.read(plugin.getConfig()); return true; }
        catch (IllegalArgumentException exception) {
            plugin.logger().warning("Kept previous teleport settings: " + exception.getMessage());
            return false;
        }
    }

    public TeleportSettings settings() { return settings; }


    /**
     * Guarded commands arm with a confirming repeat: the first invocation with a given
     * target {@code signature} within the configured window is refused and armed, a matching
     * repeat before expiry is granted.  Disabled (window 0) always grants.
     */
    public boolean consumeSelectorConfirmation(UUID actor, String command, String signature) {
        // Example with a 5000 ms window: a first call at 1000 stores an expiry of 6000 and returns
        // false. A repeat with the same command and signature at 4000 returns true and clears the
        // entry. At 7000 the entry has expired, so the call arms again and returns false. A
        // different command or signature replaces the pending entry instead of confirming it.
        long now = System.currentTimeMillis();
        long window = settings.selectorConfirmMillis();
        if (window <= 0) {
            selectorConfirmations.remove(actor);
            return true;
        }
        SelectorConfirmation pending = selectorConfirmations.get(actor);
        if (pending != null && pending.expiresAt() > now
                && pending.command().equals(command) && pending.signature().equals(signature)) {
            selectorConfirmations.remove(actor);
            return true;
        }
        selectorConfirmations.put(actor, new SelectorConfirmation(command, signature, now + window));
        return false;
    }


    public boolean ready(UUID uuid) {
        Session session = sessions.get(uuid);
        // Ready means loaded and with no history write outstanding, the same test available uses
        // apart from its preference check.
        return session != null && session.loaded && !pendingWrites.containsKey(uuid);
    }
    public boolean warming(UUID uuid) { return operations.containsKey(uuid); }
    public boolean historyPending(UUID uuid) { return pendingWrites.containsKey(uuid); }
    public int pendingRequests() { return requests.size(); }

    /** Outgoing and incoming requests a player still holds. */
    public int requestsInvolving(UUID player) { return requests.involving(player, System.currentTimeMillis()); }
    /** Remaining whole seconds on a player's longest outstanding cooldown (0 when none). */
    public long cooldownSeconds(UUID player) {
        // Takes the latest expiry across all commands and rounds the remainder up. An expiry 1500
        // ms away reports 2 seconds, since (1500 + 999) / 1000 = 2. An expiry in the past, or no
        // session, reports 0.
        Session session = sessions.get(player);
        if (session == null) return 0;
        long now = System.currentTimeMillis();
        long latest = 0;
        for (long expires : session.cooldowns.values()) latest = Math.max(latest, expires);
        return latest <= now ? 0 : (latest - now + 999) / 1000;
    }

    /**
     * Checks the permission first, then recipient policy with denial messages, then that the
     * requester's own data is loaded. If the target has tpauto, no request is stored: mover and
     * anchor follow from the kind, and begin starts at once with the anchor's live location as the
     * destination. Otherwise the request gets the configured expiry, and a put that throws
     * IllegalStateException is reported as busy.
     */
    public void request(Player requester, Player target, RequestTracker.Kind kind) {
        if (!requester.hasPermission(kind == RequestTracker.Kind.TO_TARGET ? "allium.tpa" : "allium.tpahere")) { send(requester, Messages.NO_PERMISSION); return; }
        if (!allowed(requester, target, requester, false, true) || !available(requester)) return;
        requests.expire(System.currentTimeMillis());
        if (tpAutoActive(target)) {
            Player mover = kind == RequestTracker.Kind.TO_TARGET ? requester : target;
            Player destination = kind == RequestTracker.Kind.TO_TARGET ? target : requester;
            // Both confirmations are sent only when begin accepts; on a refusal begin has already
            // told the requester why.
            if (begin(mover, requester, kind == RequestTracker.Kind.TO_TARGET ? "tpa" : "tpahere",
                    destination::getLocation, destination, null, false)) {
                send(requester, Messages.TELEPORT_REQUEST_SENT, "{player}", target.getName());
                send(target, Messages.TELEPORT_AUTO_ACCEPTED, "{player}", requester.getName());
            }
            return;
        }
        RequestTracker.Request pending = new RequestTracker.Request(requester.getUniqueId(), target.getUniqueId(), kind,
                System.currentTimeMillis() + settings.requestExpiryMillis());
        try { requests.put(pending); }
        catch (IllegalStateException busy) { send(requester, Messages.TELEPORT_BUSY); return; }
        send(requester, Messages.TELEPORT_REQUEST_SENT, "{player}", target.getName());
        send(target, kind == RequestTracker.Kind.HERE ? Messages.TELEPORT_HERE_RECEIVED : Messages.TELEPORT_REQUEST_RECEIVED, "{player}", requester.getName());
    }

    /** Sends {@code tpahere} requests to every other visible online player. */
    public void requestAll(CommandSender sender, Player requester) {
        // The sender may act for another requester only with the .others node. Targets that fail
        // visibility or policy are skipped silently, since notify is false.
        if (!sender.hasPermission("allium.tpaall") || sender != requester && !sender.hasPermission("allium.tpaall.others")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (!available(requester)) return;
        long now = System.currentTimeMillis();
        requests.expire(now);
        long expiresAt = now + settings.requestExpiryMillis();
        int queued = 0;
        // Iterates a snapshot of the online players. A putAdditional that throws
        // IllegalStateException stops the loop but keeps the requests already queued. The count
        // covers both auto-accepted moves and queued requests.
        for (Player target : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (target == null || !target.isOnline() || target.equals(requester)
                    || !visible(sender, target)
                    || !allowed(requester, target, requester, false, false)) continue;
            // Auto-accepting recipients are teleported immediately;
            // everyone else receives an ordinary pending request.
            if (tpAutoActive(target)) {
                // Auto-accepted targets move to the requester's live location, and each one counts
                // as queued only when begin accepts it.
                if (begin(target, requester, "tpahere", requester::getLocation, requester, null, false)) {
                    send(target, Messages.TELEPORT_AUTO_ACCEPTED, "{player}", requester.getName());
                    queued++;
                }
                continue;
            }
            RequestTracker.Request request = new RequestTracker.Request(requester.getUniqueId(), target.getUniqueId(),
                    RequestTracker.Kind.HERE, expiresAt);
            try { requests.putAdditional(request); }
            catch (IllegalStateException busy) { break; }
            send(target, Messages.TELEPORT_HERE_RECEIVED, "{player}", requester.getName());
            queued++;
        }
        if (queued == 0) { send(sender, Messages.TELEPORT_TPAALL_NONE); return; }
        send(sender, Messages.TELEPORT_TPAALL_SENT, "{count}", Integer.toString(queued), "{target}", requester.getName());
    }
    /**
     * A null selection lets the tracker pick among the recipient's incoming requests. A requester
     * who is gone or hidden has the request silently dropped and shown as no pending request. The
     * request is removed only after begin accepts, so a refused start (cooldown, busy, unsafe)
     * leaves it open to accept again. It travels in the Operation so canComplete checks both
     * players again before arrival.
     */
    public void accept(Player recipient, @Nullable Player selectedRequester) {
        if (!recipient.hasPermission("allium.tpaccept")) { send(recipient, Messages.NO_PERMISSION); return; }
        Optional<RequestTracker.Request> found = requests.incoming(recipient.getUniqueId(),
                selectedRequester == null ? null : selectedRequester.getUniqueId(), System.currentTimeMillis());
        if (found.isEmpty()) { send(recipient, Messages.TELEPORT_NO_PENDING); return; }
        RequestTracker.Request request = found.get();
        Player requester = plugin.getServer().getPlayer(request.requester());
        if (requester == null || !visible(recipient, requester)) { requests.remove(request.requester(), recipient.getUniqueId()); send(recipient, Messages.TELEPORT_NO_PENDING); return; }
        // Policy is evaluated again from the requester's side at accept time, because either
        // player's preference or ignore list may have changed since the request was sent.
        if (!allowed(requester, recipient, requester, false, true)) { requests.remove(request.requester(), recipient.getUniqueId()); return; }
        Player mover = request.kind() == RequestTracker.Kind.TO_TARGET ? requester : recipient;
        Player anchor = request.kind() == RequestTracker.Kind.TO_TARGET ? recipient : requester;
        if (!begin(mover, requester, request.kind() == RequestTracker.Kind.TO_TARGET ? "tpa" : "tpahere",
                anchor::getLocation, anchor, request, false)) return;
        requests.remove(request.requester(), recipient.getUniqueId());
        send(recipient, Messages.TELEPORT_ACCEPTED);
    }

    /**
     * Finds the request the same way accept does; the request is removed and both players are told
     * it was denied, the requester only if online.
     */
    public void deny(Player recipient, @Nullable Player selectedRequester) {
        if (!recipient.hasPermission("allium.tpdeny")) { send(recipient, Messages.NO_PERMISSION); return; }
        Optional<RequestTracker.Request> found = requests.incoming(recipient.getUniqueId(),
                selectedRequester == null ? null : selectedRequester.getUniqueId(), System.currentTimeMillis());
        if (found.isEmpty()) { send(recipient, Messages.TELEPORT_NO_PENDING); return; }
        RequestTracker.Request request = found.get();
        Player requester = plugin.getServer().getPlayer(request.requester());
        if (requester == null || !visible(recipient, requester)) { requests.remove(request.requester(), recipient.getUniqueId()); send(recipient, Messages.TELEPORT_NO_PENDING); return; }
        requests.remove(request.requester(), recipient.getUniqueId());
        send(recipient, Messages.TELEPORT_DENIED);
        tell(request.requester(), Messages.TELEPORT_DENIED);
    }


    public void cancel(Player requester) { cancel(requester, null); }

    /**
     * Without a selection, every request the player sent or received is removed, along with any
     * offline lookup. With a selection, only requests between the two players, in either
     * direction, are removed. Each other player is notified once even if several requests linked
     * them, and only if they can still see the canceller. The reply says cancelled if anything at
     * all was removed or interrupted.
     */
    public void cancel(Player requester, @Nullable Player selectedRecipient) {
        if (!requester.hasPermission("allium.tpacancel")) { send(requester, Messages.NO_PERMISSION); return; }
        UUID requesterId = requester.getUniqueId();
        UUID selectedId = selectedRecipient == null ? null : selectedRecipient.getUniqueId();
        List<RequestTracker.Request> removed = selectedId == null ? requests.cancelPlayer(requesterId) :
                requests.removeIf(request -> request.requester().equals(requesterId) && request.recipient().equals(selectedId)
                        || request.requester().equals(selectedId) && request.recipient().equals(requesterId));
        boolean cancelled = !removed.isEmpty();
        Set<UUID> notified = new HashSet<>();
        for (RequestTracker.Request request : removed) {
            UUID other = request.requester().equals(requesterId) ? request.recipient() : request.requester();
            if (notified.add(other)) {
                Player online = plugin.getServer().getPlayer(other);
                if (online != null && visible(online, requester)) send(online, Messages.TELEPORT_REQUEST_CANCELLED);
            }
        }
        if (selectedId == null) cancelled = offlineLookups.remove(requesterId) != null || cancelled;
        for (Operation operation : List.copyOf(operations.values())) {
            // Without a selection, this matches the player's own move and any operation from a
            // request they sent or received. With a selection, it matches an operation from a
            // request between the two players, or the player's own move anchored on the selected
            // player.
            boolean match = selectedId == null ? operation.session().player == requester ||
                    operation.request() != null && (operation.request().requester().equals(requesterId) || operation.request().recipient().equals(requesterId)) :
                    operation.request() != null && (operation.request().requester().equals(requesterId) && operation.request().recipient().equals(selectedId) ||
                            operation.request().requester().equals(selectedId) && operation.request().recipient().equals(requesterId)) ||
                            operation.session().player == requester && operation.anchor() == selectedRecipient;
            if (match) {
                cancelled = true;
                interrupt(operation, "cancelled");
            }
        }
        send(requester, cancelled ? Messages.TELEPORT_REQUEST_CANCELLED : Messages.TELEPORT_NO_PENDING);
    }


    /**
     * Removes the player's requests in both directions whose other side is offline or can no
     * longer see the player.
     */
    public void cancelInvisibleRequests(Player player) {
        if (player == null) return;
        UUID playerId = player.getUniqueId();
        requests.removeIf(request -> {
            if (request.requester().equals(playerId)) {
                Player recipient = plugin.getServer().getPlayer(request.recipient());
                return recipient == null || !visible(recipient, player);
            }
            if (request.recipient().equals(playerId)) {
                Player requester = plugin.getServer().getPlayer(request.requester());
                return requester == null || !visible(requester, player);
            }
            return false;
        });
    }


    /**
     * Without an explicit value the setting flips, and anything other than ACCEPTS becomes
     * accepting. Turning requests off withdraws incoming requests at once, before the preference
     * write completes and even if it later fails. The reply waits for the write and is sent on the
     * server thread.
     */
    public void toggle(CommandSender sender, Player target, @Nullable Boolean explicit) {
        if (!sender.hasPermission("allium.tptoggle") || sender != target && !sender.hasPermission("allium.tptoggle.others")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        PreferencesModule preferences = preferences();
        if (preferences == null || preferences.acceptance(target.getUniqueId(), PreferenceKey.ACCEPT_TELEPORT_REQUESTS)
                == PreferenceSessions.Acceptance.UNAVAILABLE) {
            send(sender, Messages.PREFERENCES_UNAVAILABLE, "{player}", target.getName());
            return;
        }
        boolean accepted = explicit != null ? explicit : preferences.acceptance(target.getUniqueId(),
                PreferenceKey.ACCEPT_TELEPORT_REQUESTS) != PreferenceSessions.Acceptance.ACCEPTS;
        // Refusing new requests withdraws the refused player's outstanding incoming requests too.
        if (!accepted) cancelIncoming(target.getUniqueId());
        preferences.sessions().change(target.getUniqueId(), PreferenceChange.set(PreferenceKey.ACCEPT_TELEPORT_REQUESTS, accepted))
                .whenComplete((result, error) -> onServer(() -> {
                    if (error != null) send(sender, Messages.TELEPORT_STORAGE_FAILED);
                    else send(sender, accepted ? Messages.TELEPORT_TOGGLE_ON : Messages.TELEPORT_TOGGLE_OFF,
                            "{player}", target.getName());
                }));
    }

    /** Toggles {@code tpauto}: requests to this player are accepted immediately. */
    public void toggleAuto(CommandSender sender, Player target, @Nullable Boolean explicit) {
        // Requires preferences already loaded for the target. Without an explicit value, the
        // current tpAuto flag is flipped. The reply waits for the preference write and reports a
        // storage failure if it fails.
        if (!sender.hasPermission("allium.tpauto")
                || sender != target && !sender.hasPermission("allium.tpauto.others")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        PreferencesModule preferences = preferences();
        if (preferences == null || preferences.effective(target.getUniqueId()).isEmpty()) {
            send(sender, Messages.PREFERENCES_UNAVAILABLE, "{player}", target.getName());
            return;
        }
        boolean enabled = explicit != null ? explicit
                : !preferences.effective(target.getUniqueId()).orElseThrow().tpAuto();
        preferences.sessions()
                .change(target.getUniqueId(), PreferenceChange.set(PreferenceKey.TP_AUTO, enabled))
                .whenComplete((result, error) -> onServer(() -> {
                    if (error != null) send(sender, Messages.TELEPORT_STORAGE_FAILED);
                    else send(sender, enabled ? Messages.TELEPORT_AUTO_ON : Messages.TELEPORT_AUTO_OFF,
                            "{player}", target.getName());
                }));
    }

    /** Whether incoming tpa/tpahere should be accepted immediately. */
    private boolean tpAutoActive(@Nullable Player player) {
        // Needs both the tpauto and tpaccept nodes and loaded preferences with tpAuto on. If any
        // piece is missing, requests stay pending as usual.
        if (player == null || !player.hasPermission("allium.tpauto")
                || !player.hasPermission("allium.tpaccept")) return false;
        PreferencesModule preferences = preferences();
        return preferences != null && preferences.effective(player.getUniqueId())
                .map(EffectivePreferences::tpAuto).orElse(false);
    }

    /** Targeted-block teleport ({@code /jump}). */
    public void jump(Player player) {
        // Traces up to 128 blocks, passing through fluids. A hit block at 10, 64, -3 gives a
        // destination of 10.5, 65.0, -2.5, keeping the player's yaw and pitch. It then runs as an
        // ordinary self teleport, so the warm-up, cooldown and safety rules for jump apply.
        if (!player.hasPermission("allium.jump")) { send(player, Messages.NO_PERMISSION); return; }
        RayTraceResult hit = player.rayTraceBlocks(128, FluidCollisionMode.NEVER);
        if (hit == null || hit.getHitBlock() == null) {
            send(player, Messages.TELEPORT_JUMP_NONE);
            return;
        }
        // Stand on top of the hit block, keeping the current view direction.
        Location spot = hit.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        spot.setYaw(player.getLocation().getYaw());
        spot.setPitch(player.getLocation().getPitch());
        teleport(player, spot, "jump");
    }
    /**
     * Cancels every outstanding request to the recipient and interrupts any running operation
     * started from an accepted request to them.
     */
    private void cancelIncoming(UUID recipient) {
        // Tells each requester whose request was withdrawn, then interrupts any operation started
        // from an accepted request to this recipient.
        for (RequestTracker.Request removed : requests.cancelIncoming(recipient))
            tell(removed.requester(), Messages.TELEPORT_REQUEST_CANCELLED);
        for (Operation operation : List.copyOf(operations.values()))
            if (operation.request() != null && operation.request().recipient().equals(recipient))
                interrupt(operation, "recipient disabled requests");
    }


    /**
     * available rejects a missing session, so the session fetched before that check is only used
     * afterwards. A stored back location whose world is no longer loaded is reported as unsafe.
     * The supplier clones, so every read gets a fresh Location.
     */
    public void back(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (!available(player)) return;
        if (session.back == null) { send(player, Messages.TELEPORT_NO_BACK); return; }
        Location saved = location(session.back);
        if (saved == null) { send(player, Messages.TELEPORT_UNSAFE); return; }
        begin(player, player, "back", saved::clone, null, null, false);
    }


    /** Configured spawn for a player's primary group, or {@code null} when none is set. */
    public @Nullable Location groupSpawn(Player player) {
        // Needs spawns loaded and at least one group spawn; the primary group name is lowercased
        // to match the stored keys. A group spawn whose world is not loaded gives null.
        if (!spawnReady || player == null) return null;
        if (groupSpawns.isEmpty()) return null;
        String group = codes.castled.allium.text.PlayerMeta.primaryGroup(plugin, player)
                .toLowerCase(java.util.Locale.ROOT);
        SavedLocation saved = groupSpawns.get(group);
        return saved == null ? null : location(saved);
    }

    /** Default spawn location, or {@code null} until loaded. */
    public @Nullable Location defaultSpawn() {
        // A stored default spawn whose world is not loaded gives null.
        if (!spawnReady || spawn == null) return null;
        return location(spawn);
    }

    /** The configured spawn for a player: group spawn first, then the default spawn. */
    private @Nullable Location configuredSpawn(Player player) {
        Location group = groupSpawn(player);
        if (group != null) return group;
        return defaultSpawn();
    }

    public boolean isSpawnReady() { return spawnReady; }

    /**
     * Effective spawn for a player: group spawn, then the default spawn, then the first
     * world's spawn when nothing was ever configured.
     */
    public @Nullable Location resolveSpawn(Player player) {
        // Falls back to the first loaded world's spawn only when no default spawn is stored at
        // all. A stored default spawn in an unloaded world gives null instead of that fallback.
        if (!spawnReady) return null;
        var worlds = plugin.getServer().getWorlds();
        Location configured = configuredSpawn(player);
        return configured != null ? configured
                : (spawn == null && !worlds.isEmpty() ? worlds.get(0).getSpawnLocation() : null);
    }

    /**
     * Resolves the destination once at the start; the supplier clones that same location for every
     * read.
     */
    public void spawn(Player player) {
        if (!spawnReady) { send(player, Messages.TELEPORT_LOADING); return; }
        Location saved = resolveSpawn(player);
        if (saved == null) { send(player, Messages.TELEPORT_UNSAFE); return; }
        begin(player, player, "spawn", saved::clone, null, null, false);
    }


    /** Resolves a world by case-insensitive name or environment alias. */
    public @Nullable World resolveWorld(String query) {
        // Exact names win over aliases: "nether" first matches a world literally named nether in
        // any case. Only if none exists does it map to the first loaded world with the NETHER
        // environment. Null, blank or unknown input gives null.
        if (query == null || query.isBlank() || plugin.getServer() == null) return null;
        query = query.trim();
        List<World> worlds = plugin.getServer().getWorlds();
        if (worlds == null || worlds.isEmpty()) return null;
        for (World world : worlds)
            if (world != null && world.getName() != null && world.getName().equalsIgnoreCase(query)) return world;
        World.Environment environment = switch (query.toLowerCase(java.util.Locale.ROOT)) {
            case "overworld", "normal" -> World.Environment.NORMAL;
            case "nether", "world_nether" -> World.Environment.NETHER;
            case "end", "the_end", "world_the_end" -> World.Environment.THE_END;
            default -> null;
        };
        if (environment != null)
            for (World world : worlds) if (world != null && world.getEnvironment() == environment) return world;
        return null;
    }

    /** Lists worlds a player can enter (world enter permission; an unset world node is access). */
    public List<String> accessibleWorlds(CommandSender sender) {
        // A non-player sender gets every world, and a player gets the worlds canEnterWorld allows.
        // The result is sorted case-insensitively and cannot be modified.
        if (plugin.getServer() == null || plugin.getServer().getWorlds() == null) return List.of();
        Player player = sender instanceof Player candidate ? candidate : null;
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (World world : plugin.getServer().getWorlds())
            if (world == null || world.getName() == null) continue;
            else if (player == null || canEnterWorld(player, world)) names.add(world.getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(names);
    }

    /** {@code /world} without a target: lists the worlds this sender can enter. */
    public void listWorlds(CommandSender sender) {
        if (!sender.hasPermission("allium.world")) { send(sender, Messages.NO_PERMISSION); return; }
        List<String> worlds = accessibleWorlds(sender);
        send(sender, Messages.TELEPORT_WORLD_LIST, "{worlds}", worlds.isEmpty() ? "(none)" : String.join(", ", worlds));
    }

    public void world(CommandSender sender, Player player, World world) {
        // Acting on another player needs the .others node and a visible target. A target the
        // sender cannot see is reported as not found rather than denied, so its presence is not
        // revealed.
        if (!sender.hasPermission("allium.world") || sender != player && !sender.hasPermission("allium.world.others")) { send(sender, Messages.NO_PERMISSION); return; }
        if (sender != player && !visible(sender, player)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", player.getName());
            return;
        }
        if (!canEnterWorld(player, world)) {
            send(sender, Messages.WORLD_ACCESS_DENIED, "{world}", world.getName());
            if (sender != player) send(player, Messages.WORLD_ACCESS_DENIED, "{world}", world.getName());
            return;
        }
        // The world is held by id and read again at arrival, so a world unloaded meanwhile makes
        // the destination null. The policy checks world access again right before the move, and
        // for staff moves also visibility and the .others node.
        java.util.UUID targetWorld = world.getUID();
        begin(player, sender, "world", () -> {
            World current = plugin.getServer().getWorld(targetWorld);
            return current == null ? null : current.getSpawnLocation().clone();
        }, null, null, false, () -> {
            World current = plugin.getServer().getWorld(targetWorld);
            return current != null && canEnterWorld(player, current)
                    && (sender == player || visible(sender, player) && sender.hasPermission("allium.world.others"));
        });
    }


    /** Stores the default spawn at the sender's current location. */
    public void setSpawn(Player player) { setSpawn(player, "default"); }

    /**
     * Stores a spawn override at the sender's current location: the default spawn for
     * {@code default}, otherwise a spawn for the named group.
     */
    public void setSpawn(Player player, String group) {
        // After lowercasing, a group name must be 1 to 58 characters of a-z, 0-9, underscore or
        // hyphen. "default" is stored as "spawn" and any other name as "spawn:" plus the name. The
        // location is captured on the calling thread, and memory is updated on the server thread
        // only after the write succeeds.
        if (!player.hasPermission("allium.setspawn")) { send(player, Messages.NO_PERMISSION); return; }
        String normalized = group.toLowerCase(java.util.Locale.ROOT);
        if (!normalized.matches("[a-z0-9_-]{1,58}")) { send(player, Messages.SPAWN_INVALID_GROUP); return; }
        boolean defaultSpawn = normalized.equals("default");
        SavedLocation location = saved(player.getLocation());
        submit(() -> {
            try {
                checkWrite();
                repository.save(SERVER, defaultSpawn ? "spawn" : "spawn:" + normalized, location);
                onServer(() -> {
                    if (defaultSpawn) spawn = location; else groupSpawns.put(normalized, location);
                    send(player, defaultSpawn ? Messages.SPAWN_SET : Messages.SPAWN_GROUP_SET, "{group}", normalized);
                });
            } catch (SQLException exception) { onServer(() -> send(player, Messages.TELEPORT_STORAGE_FAILED)); }
        }, () -> send(player, Messages.TELEPORT_STORAGE_FAILED));
    }


    /**
     * Re-targets end gateway and ender pearl teleports to a safe destination near the
     * requested one when the end-gateway return is enabled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void gatewayReturn(PlayerTeleportEvent event) {
        // Only end gateway and ender pearl causes are handled. A new destination is set only when
        // the safe-return lookup finds one.
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (cause != PlayerTeleportEvent.TeleportCause.END_GATEWAY
                && cause != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;
        safeGatewayReturn(event, event.getTo()).ifPresent(event::setTo);
    }

    /** Applies the same re-targeting to Paper's end gateway entity teleports. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void gatewayEntityReturn(org.bukkit.event.entity.EntityTeleportEvent event) {
        // Matched by class name, so the Paper-only event type is not needed at compile time; other
        // entity teleports pass through untouched.
        if (!event.getClass().getName().equals(
                "com.destroystokyo.paper.event.entity.EntityTeleportEndGatewayEvent")) return;
        safeGatewayReturn(event, event.getTo()).ifPresent(event::setTo);
    }

    private java.util.Optional<Location> safeGatewayReturn(Event event, Location requested) {
        // Config defaults are enabled, a maximum distance of 512 from the centre and a search
        // radius of 5. When disabled, the result is empty and the event is left unchanged.
        var config = plugin.getConfig();
        if (!config.getBoolean("end-gateway.enabled", true)) return java.util.Optional.empty();
        return gatewayReturn.resolve(requested, EndGatewayReturn.exit(event),
                config.getInt("end-gateway.max-distance-from-center", 512),
                config.getInt("end-gateway.search-radius", 5));
    }


    /** Applies the respawn location chosen by the spawn respawn resolver, if any. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void respawn(PlayerRespawnEvent event) {
        // Leaves the server's chosen respawn location in place when the resolver's primary
        // decision gives no location.
        SpawnRespawnResolver.RespawnResolution resolution = SpawnRespawnResolver.evaluateRespawn(
                plugin, event, this, null, null);
        org.bukkit.Location target = resolution.targetLocation(resolution.decision().primary());
        if (target != null) event.setRespawnLocation(target);
    }


    public long cooldownSeconds(CommandSender sender, UUID actor, String command) {
        // Actors with a cooldown bypass always see 0. Otherwise it uses the same round-up as the
        // overall cooldown query, for this one command.
        if (cooldownBypass(sender, command)) return 0L;
        Session session = sessions.get(actor);
        if (session == null) return 0;
        long expires = session.cooldowns.getOrDefault(command, 0L);
        long now = System.currentTimeMillis();
        return expires <= now ? 0L : (expires - now + 999) / 1000;
    }


    /**
     * Safety rules a mover would get with this actor, based on the actor's unsafe permission.
     */
    public TeleportSettings safetyRulesFor(Player mover, CommandSender actor) {
        return safetyRules(mover, actor, settings);
    }


    public TeleportSettings safetyRulesFor(Player mover, boolean unsafePermitted) {
        return safetyRules(mover, unsafePermitted, settings);
    }



    /**
     * Moves already-snapshotted selected entities to a destination whose safety is resolved on
     * the destination chunk's regional thread.  Completes with the number moved, or empty when
     * no safe destination exists.
     */
    public CompletableFuture<OptionalInt> moveSelectedEntities(Player actor, List<Entity> entities, Location destination,
            TeleportSettings rules, BooleanSupplier stillPermitted) {
        // Safety at the destination is resolved regionally first, and the rest runs on the actor's
        // thread. A closed service or a relogged actor cancels the result, a failed stillPermitted
        // completes it with SecurityException, and no safe spot completes it empty. Otherwise each
        // entity is moved separately and the number that reported true is given once all moves
        // finish, so single failures only lower the count.
        CompletableFuture<OptionalInt> result = new CompletableFuture<>();
        safety.resolveRegional(plugin, destination, rules).whenComplete((candidate, error) -> {
            Runnable continuation = () -> {
                try {
                    if (closed || !samePlayer(actor)) { result.cancel(false); return; }
                    if (!stillPermitted.getAsBoolean()) {
                        result.completeExceptionally(new SecurityException("teleport permission changed"));
                        return;
                    }
                    if (error != null || candidate == null || candidate.destination().isEmpty()) {
                        result.complete(OptionalInt.empty());
                        return;
                    }
                    Location destinationSnapshot = candidate.destination().get();
                    List<CompletableFuture<Boolean>> moves = entities.stream()
                            .map(entity -> moveSelectedEntity(actor, entity, destinationSnapshot)).toList();
                    CompletableFuture.allOf(moves.toArray(CompletableFuture[]::new))
                            .thenRun(() -> result.complete(OptionalInt.of((int) moves.stream()
                                    .filter(move -> move.getNow(false)).count())));
                } catch (RuntimeException runtimeFailure) {
                    result.completeExceptionally(runtimeFailure);
                }
            };
            try {
                // A TaskHandle.NONE answer from the scheduler, or its rejection callback, cancels
                // the result instead of leaving it incomplete.
                if (BukkitServerThread.runFor(plugin, plugin.getScheduler(), actor, continuation,
                        () -> result.cancel(false), 0L) == codes.castled.allium.scheduler.TaskHandle.NONE)
                    result.cancel(false);
            } catch (RuntimeException schedulingFailure) {
                result.completeExceptionally(schedulingFailure);
            }
        });
        return result;
    }

    private CompletableFuture<Boolean> moveSelectedEntity(Player actor, Entity entity, Location destination) {
        // Players are never moved here, and an invalid entity, a closed service or a relogged
        // actor gives false. The move runs inline when already on the entity's thread and is
        // scheduled there otherwise. Any failure to schedule or teleport completes with false, so
        // the future always completes.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Runnable move = () -> {
            try {
                if (closed || plugin.getServer().getPlayer(actor.getUniqueId()) != actor
                        || entity instanceof Player || !entity.isValid()) { result.complete(false); return; }
                BukkitServerThread.teleportRegional(entity, destination.clone(),
                                PlayerTeleportEvent.TeleportCause.PLUGIN)
                        .whenComplete((moved, failure) ->
                                result.complete(failure == null && Boolean.TRUE.equals(moved)));
            } catch (RuntimeException failure) { result.complete(false); }
        };
        try {
            codes.castled.allium.scheduler.ServerThread thread =
                    BukkitServerThread.entity(plugin, entity);
            if (thread.isServerThread()) move.run();
            else if (plugin.getScheduler().runOn(thread, move,
                    () -> result.complete(false), 0L) == codes.castled.allium.scheduler.TaskHandle.NONE)
                result.complete(false);
        } catch (RuntimeException schedulingFailure) { result.complete(false); }
        return result;
    }


    public void forceLocation(CommandSender sender, Player target, Location destination, String command) {
        // Callers that do not need the result pass an outcome that ignores it.
        forceLocation(sender, target, destination, command, ignored -> {});
    }

    /**
     * Moves one selected player to a prepared destination.  The command must already validate
     * the destination, world permission and source scope; the shared service adds its command
     * permission, recipient preferences and safety inspection.  Rejections are reported to the
     * outcome as {@code false}.
     */
    public void forceLocation(CommandSender sender, Player target, Location destination, String command,
            Consumer<Boolean> outcome) {
        // Callers pass an already validated destination; this adds the command node and visibility
        // check. The snapshot is cloned again on every read. The policy checks visibility again,
        // and for a player acting on someone else it checks recipient policy both ways, with the
        // toggle bypass decided now. When begin returns false the outcome gets false here; when it
        // returns true, begin delivers the outcome itself.
        if (!sender.hasPermission(permission(command)) || !visible(sender, target)) {
            send(sender, Messages.NO_PERMISSION);
            outcome.accept(false);
            return;
        }
        boolean toggleBypass = overridesToggle(sender, command);
        Location snapshot = destination.clone();
        if (!begin(target, sender, command, snapshot::clone, null, null, false, () -> visible(sender, target)
                && (sender == target || !(sender instanceof Player actor)
                || allowed(actor, target, sender, true, false, toggleBypass)
                && allowed(target, actor, sender, true, false, toggleBypass)), outcome)) outcome.accept(false);
    }


    public void force(CommandSender sender, Player mover, Player anchor, String command) {
        // A player sender may move someone else only when the command is a here-variant, the
        // sender is the mover, the sender holds allium.tp.others, or it is tpo with allium.tpo;
        // console senders skip that test. Policy is checked both ways with the ignore bypass
        // allowed. Every attempt, allowed or not, is written to the audit log before anything else
        // happens.
        boolean toggleBypass = overridesToggle(sender, command);
        boolean others = command.equals("tphere") || command.equals("tpohere") || mover == sender
                || sender.hasPermission("allium.tp.others") || command.equals("tpo") && sender.hasPermission("allium.tpo");
        boolean authorized = sender.hasPermission("allium." + command) && (!(sender instanceof Player) || others)
                && visible(sender, mover) && visible(sender, anchor)
                && allowed(mover, anchor, sender, true, false, toggleBypass)
                && allowed(anchor, mover, sender, true, false, toggleBypass);
        plugin.logger().info("Teleport audit actor=" + sender.getName() + " mover=" + mover.getUniqueId()
                + " target=" + anchor.getUniqueId() + " command=" + command
                + " result=" + (authorized ? "authorized" : "denied") + " reason="
                + (authorized ? "explicit-force-permission" : "permission-or-recipient-policy")
                + " authorized=" + authorized + " toggleBypass=" + toggleBypass);
        if (!authorized) {
            send(sender, Messages.TELEPORT_REFUSED, "{player}", anchor.getName());
            return;
        }
        // force is true, so canComplete repeats these permission and policy checks just before
        // arrival.
        begin(mover, sender, command, anchor::getLocation, anchor, null, true);
    }

    /** Moves every other visible player to the target, reporting how many were started. */

    public void forceAll(CommandSender sender, Player target) {
        // Passes the toggle bypass unconditionally and runs each move in force mode. Each player
        // begin accepts is counted, and the total goes to the audit log. Since actorAccess always
        // lets tpall bypass the warm-up, moves start without a countdown.
        if (!sender.hasPermission("allium.tpall") || !visible(sender, target)) { send(sender, Messages.NO_PERMISSION); return; }
        int accepted = 0;
        for (Player mover : List.copyOf(plugin.getServer().getOnlinePlayers()))
            if (mover != target && visible(sender, mover) && allowed(mover, target, sender, true, false, true)
                    && allowed(target, mover, sender, true, false, true)
                    && begin(mover, sender, "tpall", target::getLocation, target, null, true)) accepted++;
        plugin.logger().info("Teleport audit actor=" + sender.getName()
                + " command=tpall anchor=" + target.getUniqueId() + " moved=" + accepted);
        if (accepted == 0) send(sender, Messages.TELEPORT_ALL_NONE);
        else send(sender, Messages.TELEPORT_ALL, "{count}", Integer.toString(accepted), "{player}", target.getName());
    }

    private static boolean overridesToggle(CommandSender sender, String command) {
        // The general toggle bypass node, or the command's own node for tpo, tpohere and tpall,
        // lets a forced move ignore a recipient who refuses teleport requests.
        return sender.hasPermission("allium.teleport.bypass.toggle") || command.equals("tpo")
                && sender.hasPermission("allium.tpo") || command.equals("tpohere")
                && sender.hasPermission("allium.tpohere") || command.equals("tpall")
                && sender.hasPermission("allium.tpall");
    }

    /**
     * Registers the {@code allium.worlds.<world>} default-TRUE permission for a world
     * (an explicitly set grant or revoke wins over the default).
     */
    public void registerWorldPermission(@Nullable World world) {
        // The node is the prefix plus the lowercased world name, with a default of TRUE. An
        // existing registration is left alone, and an IllegalArgumentException from a concurrent
        // add is swallowed.
        if (world == null || world.getName() == null || plugin.getServer() == null
                || plugin.getServer().getPluginManager() == null) return;
        String name = WORLD_PERMISSION_PREFIX + world.getName().toLowerCase(java.util.Locale.ROOT);
        org.bukkit.plugin.PluginManager plugins = plugin.getServer().getPluginManager();
        if (plugins.getPermission(name) == null) {
            try {
                plugins.addPermission(new org.bukkit.permissions.Permission(name,
                        "Allows entering world " + world.getName(),
                        org.bukkit.permissions.PermissionDefault.TRUE));
            } catch (IllegalArgumentException ignored) { } // registration raced another plugin
        }
    }

    private void registerWorldPermissions() {
        if (plugin.getServer() == null || plugin.getServer().getWorlds() == null) return;
        for (World world : plugin.getServer().getWorlds()) registerWorldPermission(world);
    }

    /**
     * Whether the player may ENTER the world: the derived {@code allium.worlds.<world>} node;
     * when it is unset, the registered permission's default decides (unregistered allows).
     */
    public boolean canEnterWorld(Player player, @Nullable World world) {
        // Checked in order: holding the node allows, and a node explicitly set but not held
        // denies. Otherwise the registered default decides, and only a FALSE default denies. A
        // missing player or world, or a node with no registration, allows.
        if (player == null || world == null || world.getName() == null) return true;
        String node = WORLD_PERMISSION_PREFIX + world.getName().toLowerCase(java.util.Locale.ROOT);
        if (player.hasPermission(node)) return true;      // allow grants and operator defaults win
        if (player.isPermissionSet(node)) return false;   // explicit deny wins
        org.bukkit.plugin.PluginManager plugins = plugin.getServer() == null ? null
                : plugin.getServer().getPluginManager();
        org.bukkit.permissions.Permission registered = plugins == null ? null : plugins.getPermission(node);
        return registered == null || registered.getDefault() != org.bukkit.permissions.PermissionDefault.FALSE;
    }

    /** Teleports to an offline player's last logout location once the account is resolved. */
    public void offline(Player sender, String requestedName) {
        // Refuses when the sender already has an operation or a lookup. An exact-name match that
        // is online becomes a normal tp with no lookup. Otherwise the name is resolved, a target
        // who turns out to be online is refused, and the logout row is loaded on the io executor.
        // Each continuation runs on the sender's thread and first checks that the lookup is still
        // current. The final policy checks again that offline teleport is enabled and the target
        // has not logged in.
        if (!offlineEnabled()) { send(sender, Messages.MODULE_DISABLED); return; }
        if (!sender.hasPermission("allium.tp.offline")) { send(sender, Messages.NO_PERMISSION); return; }
        if (!available(sender)) return;
        if (operations.containsKey(sender.getUniqueId()) || offlineLookups.containsKey(sender.getUniqueId())) {
            send(sender, Messages.TELEPORT_BUSY);
            return;
        }
        if (!NameCache.isValidName(requestedName)) { send(sender, Messages.TELEPORT_OFFLINE_UNAVAILABLE); return; }
        Player online = plugin.getServer().getPlayerExact(requestedName);
        if (online != null) {
            if (!visible(sender, online)) { send(sender, Messages.TELEPORT_OFFLINE_UNAVAILABLE); return; }
            force(sender, sender, online, "tp");
            return;
        }
        PlayerNameService names = plugin.getPlayerNames();
        if (names == null) { send(sender, Messages.TELEPORT_LOADING); return; }
        // Registered before the asynchronous name lookup, so cancel, quit, a rejoin or a second
        // request can replace it while it is in flight.
        OfflineLookup lookup = new OfflineLookup(sessions.get(sender.getUniqueId()));
        offlineLookups.put(sender.getUniqueId(), lookup);
        names.resolve(requestedName).whenComplete((resolved, error) -> onPlayerLater(sender, () -> {
            if (!offlineCurrent(sender, lookup)) return;
            if (error != null) { offlineFailed(sender, lookup, Messages.TELEPORT_STORAGE_FAILED); return; }
            if (resolved.isEmpty()) { offlineFailed(sender, lookup, Messages.TELEPORT_OFFLINE_UNAVAILABLE); return; }
            lookup.target = resolved.get().uuid();
            lookup.name = resolved.get().name();
            if (plugin.getServer().getPlayer(lookup.target) != null) {
                offlineFailed(sender, lookup, Messages.TELEPORT_OFFLINE_UNAVAILABLE);
                return;
            }
            submit(() -> {
                try {
                    Optional<SavedLocation> saved = repository.load(lookup.target, "logout");
                    onPlayerLater(sender, () -> {
                        if (!offlineCurrent(sender, lookup)) return;
                        if (!lookup.valid || plugin.getServer().getPlayer(lookup.target) != null || saved.isEmpty()) {
                            offlineFailed(sender, lookup, Messages.TELEPORT_OFFLINE_UNAVAILABLE);
                            return;
                        }
                        Location destination = location(saved.get());
                        if (destination == null) { offlineFailed(sender, lookup, Messages.TELEPORT_UNSAFE); return; }
                        // Cleared only once a destination is known, so beginOwned's busy check
                        // lets this begin through. If begin refuses, the lookup is removed.
                        lookup.loading = false;
                        if (!begin(sender, sender, "tpoffline", destination::clone, null, null, false, () -> {
                            if (!offlineEnabled() || !offlineCurrent(sender, lookup) || !lookup.valid
                                    || plugin.getServer().getPlayer(lookup.target) != null) return false;
                            return true;
                        })) offlineLookups.remove(sender.getUniqueId(), lookup);
                    }, 0L);
                } catch (SQLException | RuntimeException ignored) {
                    onPlayerLater(sender, () -> offlineFailed(sender, lookup, Messages.TELEPORT_STORAGE_FAILED), 0L);
                }
            }, () -> offlineFailed(sender, lookup, Messages.TELEPORT_BUSY));
        }, 0L));
    }

    private boolean offlineEnabled() {
        // Enabled unless the teleport module is switched off in config or the command manager's
        // family policy disables tpoffline; with no command manager, only the config counts.
        return plugin.getConfig().getBoolean("modules.teleport", true)
                && (plugin.getCommandManager() == null
                || !plugin.getCommandManager().getFamilyPolicy().isDisabled("tpoffline"));
    }

    private boolean offlineCurrent(Player sender, OfflineLookup lookup) {
        // Current means the service is open, this exact lookup is still registered for the sender,
        // and the sender's session is the one that started it.
        return !closed && offlineLookups.get(sender.getUniqueId()) == lookup && same(lookup.session);
    }

    private void offlineFailed(Player sender, OfflineLookup lookup, Messages message) {
        // Removal by value means only the lookup that is still registered reports its failure; a
        // replaced one stays silent.
        if (offlineLookups.remove(sender.getUniqueId(), lookup)) send(sender, message);
    }

    /** Maps Allium commands sharing one command family to their concrete Bukkit nodes. */
    private static String permission(String command) {
        // For example, "there" maps to allium.tpthere, "tpoffline" to allium.tp.offline and "home"
        // to allium.home.
        if (command.equals("tpoffline")) return "allium.tp.offline";
        if (command.equals("there")) return "allium.tpthere";
        return "allium." + command;
    }

    /**
     * The location is captured on the calling thread before the write is queued. Failures and
     * queue rejection are only logged, and the previously saved logout row stays as it was.
     */
    private void saveLogout(Player player) {
        UUID owner = player.getUniqueId();
        SavedLocation saved = saved(player.getLocation());
        submit(() -> {
            try { checkWrite(); repository.save(owner, "logout", saved); }
            catch (SQLException | RuntimeException ignored) {
                // A failed write leaves the previously saved last-known row in place.
                plugin.logger().warning("Logout teleport location could not be saved for " + owner
                        + "; the previous last-known position is retained.");
            }
        },
        // A rejected write is only logged.
        () -> plugin.logger().warning("Logout teleport queue full for " + owner
                + "; the previous last-known position is retained."));
    }

    /**
     * Starts a teleport of the mover to a fixed destination; the command name must consist of
     * lowercase letters.
     */

    public boolean teleport(Player mover, Location destination, String command) {
        // "rtp" passes, while "rtp-portal" or "RTP" throw. The destination is cloned now, so later
        // changes to the caller's Location do not affect the move.
        if (!command.matches("[a-z]+"))
            throw new IllegalArgumentException("canonical teleport command required");
        Location snapshot = destination.clone();
        return begin(mover, mover, command, snapshot::clone, null, null, false);
    }

    /**
     * Starts a policy-gated teleport to a fixed destination and reports whether it began; the
     * final result is passed to the outcome.
     */
    public boolean teleport(Player mover, Location destination, String command, Consumer<Boolean> outcome) {
        Location snapshot = destination.clone();
        // Command validation happens in the overload this calls; a null outcome fails fast here.
        return teleport(mover, () -> snapshot.clone(), command, () -> true, Objects.requireNonNull(outcome));
    }

    /** Optional cooldown overrides keyed by teleport type; a negative result keeps the configured cooldown. */
    public void cooldownProvider(String command, @Nullable ToLongFunction<Player> provider) {
        // Null removes an override. The provider runs on arrival with the mover: a negative result
        // keeps the configured cooldown, and 0 gives none.
        if (provider == null) cooldownProviders.remove(command);
        else cooldownProviders.put(command, provider);
    }

    /**
     * Starts a policy-gated teleport and reports whether it began.  The additional policy is
     * checked when the operation starts and again before arrival.
     */
    public boolean teleport(Player mover, Supplier<Location> destination, String command, BooleanSupplier additionalPolicy) {
        return teleport(mover, destination, command, additionalPolicy, null);
    }

    /**
     * Starts a policy-gated teleport and reports whether it began; a refused start is also
     * reported to the outcome.
     */
    public boolean teleport(Player mover, Supplier<Location> destination, String command,
            BooleanSupplier additionalPolicy, @Nullable Consumer<Boolean> outcome) {
        // Unlike the private begin overloads, a start refused directly is also passed to the
        // outcome here as false.
        if (!command.matches("[a-z]+"))
            throw new IllegalArgumentException("canonical teleport command required");
        boolean started = begin(mover, mover, command, destination, null, null, false,
                Objects.requireNonNull(additionalPolicy), outcome);
        if (!started && outcome != null) outcome.accept(false);
        return started;
    }

    private boolean begin(Player mover, CommandSender actor, String command, Supplier<Location> destination,
            @Nullable Player anchor, @Nullable RequestTracker.Request request, boolean force) {
        // Defaults the extra policy to always true.
        return begin(mover, actor, command, destination, anchor, request, force, () -> true);
    }

    private boolean begin(Player mover, CommandSender actor, String command, Supplier<Location> destination,
            @Nullable Player anchor, @Nullable RequestTracker.Request request, boolean force,
            BooleanSupplier replacementPolicy) {
        // Defaults to no outcome consumer.
        return begin(mover, actor, command, destination, anchor, request, force, replacementPolicy, null);
    }

    private boolean begin(Player mover, CommandSender actor, String command, Supplier<Location> destination,
            @Nullable Player anchor, @Nullable RequestTracker.Request request, boolean force,
            BooleanSupplier replacementPolicy, @Nullable Consumer<Boolean> outcome) {
        // On Folia, an issuing player's permissions are read on that player's own thread, so the
        // call first moves there and repeats itself. Returning true here only means the start was
        // scheduled: a later refusal reaches the outcome, and a rejected hop reports false on the
        // server thread.
        if (BukkitServerThread.isFolia() && actor instanceof Player actingPlayer) {
            codes.castled.allium.scheduler.ServerThread issuerThread =
                    BukkitServerThread.entity(plugin, actingPlayer);
            if (!issuerThread.isServerThread()) {
                plugin.getScheduler().runOn(issuerThread, () -> {
                    if (!begin(mover, actor, command, destination, anchor, request, force,
                            replacementPolicy, outcome) && outcome != null) outcome.accept(false);
                }, () -> {
                    if (outcome != null) onServer(() -> outcome.accept(false));
                }, 0L);
                return true;
            }
        }
        // Actor access is captured here on the actor's thread; the work then moves to the mover's
        // thread if needed, where all mover state is checked.
        ActorAccess actorAccess = actorAccess(actor, command);
        if (BukkitServerThread.isFolia()) {
            codes.castled.allium.scheduler.ServerThread thread = BukkitServerThread.entity(plugin, mover);
            if (!thread.isServerThread()) {
                Runnable rejected = () -> { if (outcome != null) outcome.accept(false); };
                plugin.getScheduler().runOn(thread, () -> {
                    if (!beginOwned(mover, actor, command, destination, anchor, request, force,
                            replacementPolicy, outcome, actorAccess)) rejected.run();
                }, () -> { if (outcome != null) onServer(rejected); }, 0L);
                return true;
            }
        }
        return beginOwned(mover, actor, command, destination, anchor, request, force,
                replacementPolicy, outcome, actorAccess);
    }
    private boolean beginOwned(Player mover, CommandSender actor, String command, Supplier<Location> destination,
            @Nullable Player anchor, @Nullable RequestTracker.Request request, boolean force,
            BooleanSupplier replacementPolicy, @Nullable Consumer<Boolean> outcome, ActorAccess actorAccess) {
        // Checks in order: open service, actor permission, mover data loaded, extra policy, no
        // running operation and no loading offline lookup, then cooldown. Each refusal tells the
        // actor and returns false without changing any state.
        if (closed) return false;
        if (!actorAccess.permitted()) { send(actor, Messages.NO_PERMISSION); return false; }
        if (!available(mover)) return false;
        if (!replacementPolicy.getAsBoolean()) {
            send(actor, Messages.TELEPORT_INTERRUPTED, "{reason}", "destination is no longer available");
            return false;
        }
        OfflineLookup lookup = offlineLookups.get(mover.getUniqueId());
        if (operations.containsKey(mover.getUniqueId()) || lookup != null && lookup.loading) {
            send(actor, Messages.TELEPORT_BUSY);
            return false;
        }
        Session session = sessions.get(mover.getUniqueId());
        long now = System.currentTimeMillis();
        // An expiry 2300 ms away is shown as "3s", because (2300 + 999) / 1000 = 3.
        if (!actorAccess.bypassCooldown() && session.cooldowns.getOrDefault(command, 0L) > now) {
            send(actor, Messages.COOLDOWN_ACTIVE, "{time}",
                    Long.toString((session.cooldowns.get(command) - now + 999) / 1000) + "s");
            return false;
        }
        // Rules are captured once, so reloads after this point do not change this operation.
        TeleportSettings rules = settings;
        boolean async = BukkitServerThread.isFolia();
        // On the synchronous platform the destination is read and checked right away for world
        // access, ungenerated terrain and a safe spot, so a teleport that cannot succeed never
        // starts a warm-up. On Folia these checks run regionally in checkRegionalDestination.
        if (!async) {
            Location initialDestination = destination.get();
            if (!destinationAllowed(mover, actor, initialDestination)) return false;
            if (safety.ungenerated(initialDestination, rules)) {
                send(actor, Messages.TELEPORT_UNGENERATED);
                return false;
            }
            if (safety.resolve(initialDestination, safetyRules(mover, actorAccess.unsafe(), rules)).isEmpty()) {
                send(actor, Messages.TELEPORT_UNSAFE);
                return false;
            }
        }
        // Actors with a warm-up bypass start without delay.
        long warmup = actorAccess.bypassWarmup() ? 0L : rules.warmup(command);
        // Registered before completion or warm-up, because complete and every later callback
        // proceed only while active finds this exact operation.
        Operation operation = new Operation(session, actor, command, destination, anchor, request, force,
                mover.getLocation().clone(), warmup, rules, replacementPolicy,
                typed(mover, "timer.move", command), new Warmup(), outcome,
                command.equals("back") && session.backIsDeath);
        operations.put(mover.getUniqueId(), operation);
        // Folia always checks the destination first and starts any countdown afterwards. Otherwise
        // a zero warm-up completes at once, and a positive one is driven by the enable timer.
        if (async) checkRegionalDestination(operation, true, actorAccess);
        else if (warmup == 0L) complete(operation);
        else startWarmup(operation, now, false);
        return true;
    }

    /** Arms the warm-up countdown; on Folia it also ticks on the mover's own entity scheduler. */
    private void startWarmup(Operation operation, long now, boolean async) {
        // A delay of 3000 ms sets lastSecond to 3 and shows 3; 2500 ms also shows 3. On the
        // non-Folia platform it returns after the message, since the shared timer drives the
        // countdown. On Folia it gets its own repeating task on the mover's scheduler, which stops
        // when the operation is no longer active or after completing it.
        Player mover = operation.session().player;
        operation.warmup().due = now + operation.delay();
        operation.warmup().lastSecond = (operation.delay() + 999) / 1000;
        String seconds = Long.toString(operation.warmup().lastSecond);
        send(mover, Messages.TELEPORT_WARMUP, "{warmup}", seconds, "{time}", seconds);
        if (!async) return;
        plugin.getScheduler().repeatOn(BukkitServerThread.entity(plugin, mover), () -> {
            if (!active(operation)) return false;
            long time = System.currentTimeMillis();
            if (time >= operation.warmup().due) {
                complete(operation);
                return false;
            }
            tickWarmup(operation, time);
            return true;
        }, 50L, 50L);
    }

    /**
     * Sends an action bar update only when the rounded-up second changes: 2200 ms left shows 3,
     * 1200 ms shows 2, and it never shows less than 1. lastSecond stores the value shown.
     */
    private void tickWarmup(Operation operation, long now) {
        long remaining = operation.warmup().due - now;
        if (remaining <= 0) return;
        long seconds = Math.max(1, (remaining + 999) / 1000);
        if (seconds == operation.warmup().lastSecond) return;
        operation.warmup().lastSecond = seconds;
        Player mover = operation.session().player;
        if (samePlayer(mover)) {
            String value = Long.toString(seconds);
            plugin.getMessageManager().sendActionBarUpdate(mover, Messages.TELEPORT_WARMUP, "{warmup}", value, "{time}", value);
        }
    }

    private boolean active(Operation operation) {
        // Stale means the service is closed, or the map holds a different operation or none for
        // the mover.
        return !closed && operations.get(operation.session().player.getUniqueId()) == operation;
    }

    /**
     * Checks everything that could have changed during the warm-up, in this order: extra policy,
     * issuer online, actor permission, cooldown, mover and anchor online, request policy, and for
     * forced moves the permission and two-way recipient policy. The first failure interrupts with
     * its reason and stops.
     */
    private boolean canComplete(Operation operation, ActorAccess actorAccess) {
        if (!active(operation)) return false;
        Player mover = operation.session().player;
        if (!operation.policy().getAsBoolean()) {
            interrupt(operation, "destination is no longer available");
            return false;
        }
        if (operation.actor() instanceof Player player && !samePlayer(player)) {
            interrupt(operation, "issuing player went offline");
            return false;
        }
        if (!actorAccess.permitted()) {
            interrupt(operation, "permission changed");
            return false;
        }
        if (!actorAccess.bypassCooldown() && operation.session().cooldowns.getOrDefault(operation.command(), 0L) > System.currentTimeMillis()) {
            interrupt(operation, "cooldown changed");
            return false;
        }
        if (!same(operation.session()) || operation.anchor() != null && !samePlayer(operation.anchor())) {
            interrupt(operation, "player went offline");
            return false;
        }
        if (operation.request() != null) {
            RequestTracker.Request request = operation.request();
            Player requester = plugin.getServer().getPlayer(request.requester());
            Player recipient = plugin.getServer().getPlayer(request.recipient());
            if (requester == null || recipient == null || !recipient.hasPermission("allium.tpaccept")
                    || !allowed(requester, recipient, requester, false, false)) {
                interrupt(operation, "request policy changed");
                return false;
            }
        }
        if (operation.force() && (operation.command().equals("tp") && operation.actor() instanceof Player
                && mover != operation.actor() && !operation.actor().hasPermission("allium.tp.others")
                || !visible(operation.actor(), mover) || !visible(operation.actor(), operation.anchor())
                || !allowed(mover, operation.anchor(), operation.actor(), true, false,
                overridesToggle(operation.actor(), operation.command()))
                || !allowed(operation.anchor(), mover, operation.actor(),
                true, false, overridesToggle(operation.actor(), operation.command())))) {
            interrupt(operation, "teleport policy changed");
            return false;
        }
        return true;
    }

    /**
     * On Folia, the actor's access is read again on its own thread and the check continues on the
     * mover's, ending in checkRegionalDestination. On the synchronous platform everything happens
     * here. A destination in a now-forbidden world is discarded with only the world denial
     * message, and no safe spot discards with the unsafe message.
     */
    private void complete(Operation operation) {
        if (BukkitServerThread.isFolia()) {
            withRegionalActor(operation, actorAccess -> {
                if (canComplete(operation, actorAccess)) checkRegionalDestination(operation, false, actorAccess);
            });
            return;
        }
        ActorAccess actorAccess = actorAccess(operation.actor(), operation.command());
        if (!canComplete(operation, actorAccess)) return;
        Player player = operation.session().player;
        Location destination = operation.destination().get();
        if (!destinationAllowed(player, operation.actor(), destination)) { discard(operation); return; }
        Optional<Location> safe = safety.resolve(destination, safetyRules(player, actorAccess.unsafe(), operation.rules()));
        if (safe.isEmpty()) { rejectDestination(operation, Messages.TELEPORT_UNSAFE); return; }
        commit(operation, safe.get(), false, actorAccess.bypassCooldown());
    }

    /** Re-reads the issuing player's access on that player's own Folia owner, then continues on the mover's. */
    private void withRegionalActor(Operation operation, Consumer<ActorAccess> action) {
        // If the issuing player's thread rejects the work, the operation is interrupted as if that
        // player went offline. The access snapshot is then handed on to the mover's thread.
        Player mover = operation.session().player;
        Runnable start = () -> {
            if (!active(operation)) return;
            ActorAccess actorAccess = actorAccess(operation.actor(), operation.command());
            onOwner(mover, () -> action.accept(actorAccess));
        };
        if (operation.actor() instanceof Player actor)
            onParticipant(actor, start, () -> onServer(() ->
                    interrupt(operation, "issuing player went offline")));
        else start.run();
    }

    /**
     * Reads the destination on the anchor's owner, then resolves its safety regionally and
     * continues on the mover's owner.  A cancellation while that work is in flight invalidates
     * the operation through the active(operation) checks.
     */

    private void checkRegionalDestination(Operation operation, boolean beforeWarmup, ActorAccess actorAccess) {
        // The destination supplier often reads the anchor's live location, so it is read on the
        // anchor's thread, or the mover's when there is no anchor. A supplier that throws rejects
        // the operation as unsafe. The world permission is checked on the mover's thread, then
        // safety is resolved regionally. A failure while preparing that check takes the same path
        // as a failed result.
        Player mover = operation.session().player;
        Player anchor = operation.anchor() == null ? mover : operation.anchor();
        onParticipant(anchor, () -> {
            if (!active(operation)) return;
            Location candidate;
            try { candidate = samePlayer(anchor) ? operation.destination().get() : null; }
            catch (RuntimeException invalidDestination) {
                onOwner(mover, () -> rejectDestination(operation, Messages.TELEPORT_UNSAFE));
                return;
            }
            onOwner(mover, () -> {
                if (!active(operation)) return;
                if (!destinationAllowed(mover, operation.actor(), candidate)) { discard(operation); return; }
                TeleportSettings rules = safetyRules(mover, actorAccess.unsafe(), operation.rules());
                try {
                    safety.resolveRegional(plugin, candidate, rules).whenComplete((result, error) ->
                            onOwner(mover, () -> regionalDestinationReady(operation, beforeWarmup,
                                    rules, result, error)));
                } catch (RuntimeException preparationFailure) {
                    regionalDestinationReady(operation, beforeWarmup, rules, null, preparationFailure);
                }
            });
        }, () -> onOwner(mover, () -> interrupt(operation, "player went offline")));
    }

    /**
     * If there is no result or no safe spot, the operation is discarded, with the ungenerated
     * message when the result reports unloaded terrain; errors are logged. A usable result goes
     * through canComplete again with fresh actor access. If the mover's safety rules changed
     * meanwhile, for example because flight was lost, the destination is resolved again under the
     * new rules.
     */
    private void regionalDestinationReady(Operation operation, boolean beforeWarmup,
            TeleportSettings prepared, @Nullable DestinationSafety.RegionalResult result, @Nullable Throwable error) {
        if (!active(operation)) return;
        if (result == null || result.destination().isEmpty()) {
            if (error != null) plugin.logger().warning("Regional teleport safety check failed: " + error);
            rejectDestination(operation, result != null && result.ungenerated()
                    ? Messages.TELEPORT_UNGENERATED : Messages.TELEPORT_UNSAFE);
            return;
        }
        withRegionalActor(operation, actorAccess -> {
            if (!canComplete(operation, actorAccess)) return;
            Player mover = operation.session().player;
            if (!prepared.equals(safetyRules(mover, actorAccess.unsafe(), operation.rules()))) {
                checkRegionalDestination(operation, beforeWarmup, actorAccess);
                return;
            }
            // The first check starts the configured countdown before any move.
            if (beforeWarmup && operation.delay() > 0) {
                // On the first check with a delay, the countdown starts now, and complete later
                // repeats the regional check with beforeWarmup false.
                startWarmup(operation, System.currentTimeMillis(), true);
                return;
            }
            // The resolved spot is checked for world access once more before committing.
            Location destination = result.destination().get();
            if (!destinationAllowed(mover, operation.actor(), destination)) { discard(operation); return; }
            commit(operation, destination, true, actorAccess.bypassCooldown());
        });
    }

    /** World ENTER permission gate, notifying both ends when they differ. */
    private boolean destinationAllowed(Player mover, CommandSender actor, @Nullable Location destination) {
        // A destination with no world passes. A forbidden world tells the actor, and also the
        // mover when the mover is someone else.
        if (destination == null || destination.getWorld() == null
                || canEnterWorld(mover, destination.getWorld())) return true;
        send(actor, Messages.WORLD_ACCESS_DENIED, "{world}", destination.getWorld().getName());
        if (actor != mover) send(mover, Messages.WORLD_ACCESS_DENIED, "{world}", destination.getWorld().getName());
        return false;
    }

    /** Discards the operation and tells the actor why, if it was still current. */
    private void rejectDestination(Operation operation, Messages reason) {
        // Only the call that actually removed the operation sends the reason, so racing callbacks
        // report it once.
        if (discard(operation)) send(operation.actor(), reason);
    }

    /** Removes the current operation only when the execution payload that fired is still current. */
    private boolean discard(Operation operation) {
        // Removal by value means a second discard does nothing. Discard also drops the mover's
        // offline lookup, clears a warm-up action bar that was shown, and reports false to the
        // outcome.
        Player mover = operation.session().player;
        UUID moverId = mover.getUniqueId();
        if (!operations.remove(moverId, operation)) return false;
        offlineLookups.remove(moverId);
        if (operation.warmup().lastSecond > 0 && samePlayer(mover))
            plugin.getMessageManager().clearActionBarIfPresent(mover, Messages.TELEPORT_WARMUP);
        finish(operation, false);
        return true;
    }


    /**
     * The synchronous path removes the operation before teleporting, and committing is set so the
     * PlayerTeleportEvent the move fires is not treated as external. The regional path keeps the
     * operation registered until the asynchronous move reports back and only then removes it by
     * value. If something else has already removed it, nothing is reported. committing is cleared
     * in every branch.
     */
    private void commit(Operation operation, Location destination, boolean regional, boolean bypassCooldown) {
        Player mover = operation.session().player;
        UUID ownerId = mover.getUniqueId();
        // Captured before removal so finishCommit can still name the offline target.
        OfflineLookup offlineLookup = operation.command().equals("tpoffline") ? offlineLookups.get(ownerId) : null;
        // The origin, taken just before the move, becomes the new back location.
        Location origin = mover.getLocation().clone();
        if (!regional) { operations.remove(ownerId); offlineLookups.remove(ownerId); }
        committing.add(ownerId);
        if (operation.warmup().lastSecond > 0 && samePlayer(mover))
            plugin.getMessageManager().clearActionBarIfPresent(mover, Messages.TELEPORT_WARMUP);
        if (regional) {
            try {
                BukkitServerThread.teleportRegional(mover, destination, PlayerTeleportEvent.TeleportCause.PLUGIN).whenComplete((moved, error) ->
                        onParticipant(mover, () -> {
                            committing.remove(ownerId);
                            if (!operations.remove(ownerId, operation)) return;
                            offlineLookups.remove(ownerId);
                            if (error != null)
                                plugin.logger().warning("Regional teleport failed: " + error);
                            if (error == null && Boolean.TRUE.equals(moved))
                                finishCommit(operation, origin, offlineLookup, bypassCooldown);
                            else failCommit(operation, "the server refused the move");
                        }, () -> onServer(() -> {
                            committing.remove(ownerId);
                            discard(operation);
                        })));
            } catch (RuntimeException failure) {
                committing.remove(ownerId);
                discard(operation);
                plugin.logger().warning("Regional teleport failed: " + failure);
                send(operation.actor(), Messages.TELEPORT_INTERRUPTED, "{reason}", "server could not start the teleport");
            }
            return;
        }
        boolean moved;
        Rides rides = Rides.current();
        try {
            // Uses Rides.current() when one is available, otherwise the player's own teleport. A
            // false result is reported as cancelled by another plugin.
            moved = rides != null
                    ? rides.teleport(mover, destination, PlayerTeleportEvent.TeleportCause.PLUGIN)
                    : mover.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } catch (RuntimeException exception) { // another plugin or the server aborted the move
            // An exception still reports false to the outcome and clears committing before it
            // propagates.
            finish(operation, false);
            throw exception;
        } finally { committing.remove(ownerId); }
        // The cooldown bypass is read again from the actor's permissions at this moment.
        if (moved) finishCommit(operation, origin, offlineLookup, cooldownBypass(operation.actor(), operation.command()));
        else failCommit(operation, "cancelled by another plugin");
    }

    private void failCommit(Operation operation, String reason) {
        // Reports false to the outcome and tells the actor the reason.
        finish(operation, false);
        send(operation.actor(), Messages.TELEPORT_INTERRUPTED, "{reason}", reason);
    }

    /**
     * Runs only after a confirmed move. Order: outcome true, audit logs, new back location from
     * the origin, cooldown expiry, PvP grace, the Folia arrival hook, then the history write. The
     * arrival message is that write's success callback, so it waits for storage; if every attempt
     * fails, the mover gets the storage failure message and no arrival message.
     */
    private void finishCommit(Operation operation, Location origin, @Nullable OfflineLookup offlineLookup,
            boolean bypassCooldown) {
        Player mover = operation.session().player;
        UUID ownerId = mover.getUniqueId();
        finish(operation, true);
        if (operation.force())
            plugin.logger().info("Teleport audit completed actor=" + operation.actor().getName() + " mover="
                    + ownerId + " target=" + operation.anchor().getUniqueId()
                    + " command=" + operation.command() + " result=completed reason=bukkit-teleport-success world="
                    + mover.getWorld().getUID());
        if (offlineLookup != null) plugin.logger().info("Offline teleport audit actor="
                + mover.getUniqueId() + " target=" + offlineLookup.target
                + " result=completed world=" + mover.getWorld().getUID());

        Session session = operation.session();
        session.back = saved(origin);
        session.backIsDeath = false;
        long cooldown = operation.rules().cooldown(operation.command());
        ToLongFunction<Player> provider = cooldownProviders.get(operation.command());
        if (provider != null) {
            long override = provider.applyAsLong(mover);
            if (override >= 0L) cooldown = override;
        }
        // A 30000 ms cooldown at time t stores t + 30000. With a bypass it stores t, which counts
        // as expired at once but still records the command.
        long expiresAt = System.currentTimeMillis() + (bypassCooldown ? 0 : cooldown);
        session.cooldowns.put(operation.command(), expiresAt);
        // Post-arrival PvP grace window; 0 disables.  Re-armed by every arrival.
        long pvpGrace = operation.rules().arrivalPvpGraceMillis();
        // Each arrival restarts the window from now; guardArrivalPvp reads it.
        if (pvpGrace > 0) arrivalPvpGraceUntil.put(ownerId,
                System.currentTimeMillis() + pvpGrace);
        Location arrival = mover.getLocation();
        // Folia: companions follow through the regional arrival hook.
        if (BukkitServerThread.isFolia()) {
            // A failing hook is logged and does not undo the arrival.
            try { regionalArrival.accept(mover); }
            catch (RuntimeException failure) {
                plugin.logger().warning("Could not start companion follow: " + failure);
            }
        }
        saveHistory(session, session.back, operation.command(), expiresAt, 0, () -> announceArrival(operation, mover, arrival, offlineLookup));
    }

    /** Commands delivered a position summary instead of a success message. */

    private static final Set<String> POSITION_COMMANDS = Set.of("tp", "tpo", "tppos",
            "top", "bottom", "jump", "rtp", "rtpportal", "tphere", "tpohere");

    /**
     * Picks one message family per command, checked in order: there, here-variants with an anchor,
     * position commands without an anchor, world, then the switch. The switch's placeholder is the
     * offline player's name, else the anchor's name, else the command itself.
     */
    private void announceArrival(Operation operation, Player mover, Location destination,
            @Nullable OfflineLookup offlineLookup) {
        String command = operation.command();
        Player anchor = operation.anchor();
        CommandSender actor = operation.actor();
        boolean fromStaff = actor != mover;
        if (command.equals("there")) {
            // Self moves show the new position; otherwise both the mover and the actor are told.
            if (!fromStaff) {
                send(mover, Messages.TELEPORT_THERE, where(destination));
                return;
            }
            send(mover, Messages.TELEPORT_THERE_TARGET, where(destination, "{player}", actor.getName()));
            send(actor, Messages.TELEPORT_THERE_SENT, where(destination, "{player}", mover.getName()));
            return;
        }
        if (anchor != null && (command.equals("tphere") || command.equals("tpohere"))) {
            send(mover, Messages.TELEPORT_HERE_TARGET, "{player}", anchor.getName(), "{target}", anchor.getName());
            if (fromStaff) send(actor, Messages.TELEPORT_HERE_SUCCESS, "{player}", mover.getName());
            return;
        }
        if (anchor == null && POSITION_COMMANDS.contains(command)) {
            send(mover, Messages.TELEPORT_POSITION, where(destination));
            return;
        }
        if (command.equals("world")) {
            send(mover, Messages.TELEPORT_WORLD_SUCCESS, "{world}", worldName(destination));
            return;
        }
        Messages message = switch (command) {
            case "back" -> operation.backDeath() ? Messages.TELEPORT_BACK_DEATH : Messages.TELEPORT_BACK;
            case "spawn" -> Messages.SPAWN_TELEPORT;
            case "tpoffline" -> Messages.TELEPORT_OFFLINE_SUCCESS;
            default -> Messages.TELEPORT_SUCCESS;
        };
        send(mover, message, "{target}", offlineLookup != null ? offlineLookup.name
                : anchor == null ? command : anchor.getName());
    }

    /** Placeholders describing a final position (position notices, {@code there}). */
    private static String[] where(Location location, String... extra) {
        // Location 12.34, 64.0, -5.06 in world "world" gives {x}=12.3, {y}=64.0, {z}=-5.1 and
        // {world}=world, followed by any extra placeholder pairs.
        String[] base = new String[] { "{x}", coordinate(location.getX()), "{y}",
                coordinate(location.getY()), "{z}", coordinate(location.getZ()), "{world}", worldName(location) };
        String[] all = java.util.Arrays.copyOf(base, base.length + extra.length);
        System.arraycopy(extra, 0, all, base.length, extra.length);
        return all;
    }

    private static String worldName(Location location) {
        // Shows "?" when the location has no world.
        return location.getWorld() == null ? "?" : location.getWorld().getName();
    }

    private static String coordinate(double value) {
        // One decimal with the ROOT locale, so the decimal separator is always a dot.
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /**
     * Type-specific names a command resolves permissions for: the type itself first, then its
     * shared group name when it has one.
     */
    static List<String> typeNames(String type) {
        // "tpo" gives [tpo, tp], "tpa" gives [tpa, requests] and "spawn" gives [spawn].
        String compatibility = switch (type) {
            case "home" -> "homes";
            case "warp" -> "warps";
            case "tpa", "tpahere" -> "requests";
            case "tpo" -> "tp";
            case "tpohere" -> "tphere";
            default -> null;
        };
        return compatibility == null ? List.of(type) : List.of(type, compatibility);
    }

    private static boolean typed(CommandSender actor, String scope, String type) {
        // With scope "timer.move" and type "tpahere", this checks
        // allium.teleport.timer.move.tpahere, then allium.teleport.timer.move.requests.
        for (String name : typeNames(type)) if (actor.hasPermission("allium.teleport." + scope + "." + name)) return true;
        return false;
    }

    private static boolean cooldownBypass(CommandSender actor, String type) {
        // The global cooldown bypass node or a per-type one, including the shared group name.
        return actor.hasPermission("allium.teleport.bypass.cooldown") || typed(actor, "cooldown.bypass", type);
    }

    private static ActorAccess actorAccess(CommandSender actor, String type) {
        // tpall always bypasses the warm-up. permitted uses the node mapped by permission, so
        // tpoffline is gated by allium.tp.offline.
        return new ActorAccess(actor.hasPermission(permission(type)), cooldownBypass(actor, type),
                type.equals("tpall") || actor.hasPermission("allium.teleport.bypass.warmup") || typed(actor, "timer.bypass", type),
                actor.hasPermission("allium.teleport.unsafe"));
    }

    private static TeleportSettings safetyRules(Player mover, CommandSender actor, TeleportSettings rules) {
        return safetyRules(mover, actor.hasPermission("allium.teleport.unsafe"), rules);
    }

    private static TeleportSettings safetyRules(Player mover, boolean unsafePermitted, TeleportSettings rules) {
        // Movers who can fly or are in creative or spectator mode get the mover variant of the
        // rules, together with the unsafe flag.
        return rules.forMover(mover.getAllowFlight()
                || mover.getGameMode() == GameMode.CREATIVE || mover.getGameMode() == GameMode.SPECTATOR, unsafePermitted);
    }
    private boolean allowed(Player sender, Player recipient, CommandSender visibilityActor, boolean bypassIgnore, boolean notify) {
        // Defaults to no toggle bypass.
        return allowed(sender, recipient, visibilityActor, bypassIgnore, notify, false);
    }

    private boolean allowed(Player sender, Player recipient, CommandSender visibilityActor,
            boolean bypassIgnore, boolean notify, boolean toggleBypass) {
        // Denials are checked in this order: either player offline or relogged; the recipient
        // hidden from the visibility actor; the sender hidden from the recipient, which is skipped
        // when bypassIgnore is set; self-teleport; unloaded preferences; a recipient refusing
        // requests without an applicable toggle bypass; missing messaging; an unknown ignore
        // state; and an ignore the actor cannot bypass. Only the first denial is sent, and only
        // when notify is set.
        Messages denial = !samePlayer(sender) || !samePlayer(recipient) || !visible(visibilityActor, recipient)
                || !bypassIgnore && !visible(recipient, sender) ? Messages.PLAYER_NOT_FOUND
                : sender == recipient ? Messages.TELEPORT_SELF : null;
        if (denial == null) {
            PreferencesModule preferences = preferences();
            PreferenceSessions.Acceptance acceptance = preferences == null ? PreferenceSessions.Acceptance.UNAVAILABLE
                    : preferences.acceptance(recipient.getUniqueId(), PreferenceKey.ACCEPT_TELEPORT_REQUESTS);
            if (acceptance == PreferenceSessions.Acceptance.UNAVAILABLE)
                denial = Messages.PREFERENCES_UNAVAILABLE;
            else if (acceptance == PreferenceSessions.Acceptance.REFUSES
                    && (!bypassIgnore || !toggleBypass && !visibilityActor.hasPermission("allium.teleport.bypass.toggle")))
                denial = Messages.TELEPORT_REFUSED;
            if (denial == null && messaging() == null) denial = Messages.PREFERENCES_UNAVAILABLE;
            if (denial == null) {
                MessagePolicy.Ignore ignored = messaging().ignores().ignores(recipient.getUniqueId(), sender.getUniqueId());
                if (ignored == MessagePolicy.Ignore.UNKNOWN) denial = Messages.PREFERENCES_UNAVAILABLE;
                else if (ignored == MessagePolicy.Ignore.YES
                        && (!bypassIgnore || !visibilityActor.hasPermission("allium.teleport.bypass.ignore")))
                    denial = Messages.TELEPORT_REFUSED;
            }
        }
        if (denial != null && notify) send(visibilityActor, denial, "{player}", recipient.getName());
        return denial == null;
    }
    private boolean available(Player player) {
        // Unavailable unless the player is the current online object, has a loaded session with no
        // pending history write, and has loaded preferences. Otherwise the player, not the actor,
        // is told their data is still loading.
        Session session = sessions.get(player.getUniqueId());
        PreferencesModule preferences = preferences();
        if (samePlayer(player) && session != null && session.loaded && !pendingWrites.containsKey(player.getUniqueId())
                && preferences != null && !preferences.effective(player.getUniqueId()).isEmpty()) return true;
        send(player, Messages.TELEPORT_LOADING);
        return false;
    }

    private void finish(Operation operation, boolean completed) {
        // Outcome exceptions are logged, so a failing handler cannot break the teleport flow.
        if (operation.outcome() == null) return;
        try { operation.outcome().accept(completed); }
        catch (RuntimeException exception) {
            plugin.logger().warning("Teleport outcome handler failed for "
                    + operation.command() + ": " + exception.getMessage());
        }
    }

    private void interrupt(Operation operation, String reason) {
        // Runs on the mover's thread. A mover in committing is left alone, so an event raised by
        // its own move cannot cancel it. Only the call that removes the operation tells the mover.
        Player mover = operation.session().player;
        onOwner(mover, () -> {
            if (!committing.contains(mover.getUniqueId()) && discard(operation))
                send(mover, Messages.TELEPORT_INTERRUPTED, "{reason}", reason);
        });
    }
    private void saveHistory(Session session, SavedLocation origin, String command, long expiresAt, int attempt, Runnable success) {
        // Incrementing historyRevision invalidates any load that read the repository before this
        // write. Cooldowns from a still-pending write are merged under the session's values, so an
        // earlier unsaved expiry is not lost when this write replaces it in pendingWrites.
        session.historyRevision++;
        Map<String, Long> merged = new HashMap<>();
        HistoryWrite previous = pendingWrites.get(session.player.getUniqueId());
        if (previous != null) merged.putAll(previous.cooldowns());
        merged.putAll(session.cooldowns);
        HistoryWrite write = new HistoryWrite(session.player.getUniqueId(), session, origin, command,
                expiresAt, Map.copyOf(merged), success);
        pendingWrites.put(write.owner(), write);
        queueHistory(write);
    }

    private void queueHistory(HistoryWrite write) {
        // One writer per history: retry timers and load callbacks may submit repeatedly while the merged
        // snapshot is unchanged, but must not build an arbitrarily deep executor queue behind one outage.
        if (!queuedWrites.add(write)) return;
        // Up to four attempts, sleeping 250, 500 and then 750 ms between them on the io thread. A
        // save that succeeds removes the pending entry only if it is still this write, then runs
        // the announcement on the owner's thread if the session is unchanged. After the fourth
        // failure the write stays pending for a later join or disable.
        try { io.execute(() -> {
            try {
                for (int attempt = 0; attempt < 4; attempt++) {
                    try {
                        checkWrite();
                        repository.saveHistory(write.owner(), write.origin(), write.cooldowns());
                        pendingWrites.remove(write.owner(), write);
                        onPlayerLater(write.session().player, () -> {
                            if (same(write.session())) write.success().run();
                        }, 0L);
                        return;
                    } catch (SQLException | RuntimeException exception) {
                        // On the last attempt the player is told storage failed, and the pending
                        // entry stays.
                        if (attempt == 3) {
                            // The history stays pending: a later join re-queues it, and disable
                            // reports it instead of silently forgetting it.
                            plugin.logger().severe("Teleport history remains unsaved for "
                                    + write.owner() + ": " + exception.getMessage());
                            onServer(() -> send(write.session().player, Messages.TELEPORT_STORAGE_FAILED));
                            return;
                        }
                        plugin.logger().warning("Retrying teleport history " + write.owner() + ": " + exception.getMessage());
                        try { Thread.sleep(250L * (attempt + 1)); } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            } finally {
                // A later distinct history, or a later overlapping join/teleport request, may enqueue again.
                queuedWrites.remove(write);
            }
        }); } catch (RejectedExecutionException queueFailure) {
            // A rejected submit releases the gate at once so a later join can queue the write
            // again.
            queuedWrites.remove(write);
            plugin.logger().severe("Teleport history queue unavailable for "
                    + write.owner() + "; retained for retry");
            onServer(() -> send(write.session().player, Messages.TELEPORT_STORAGE_FAILED));
        }
    }


    private void joined(Player player) {
        // Cancels the player's own lookup and invalidates other players' lookups that target this
        // player, who is now online. A new session replaces any older one. A history left from a
        // previous stay is queued again before loading, so load waits for it.
        offlineLookups.remove(player.getUniqueId());
        for (OfflineLookup offline : offlineLookups.values()) if (player.getUniqueId().equals(offline.target)) offline.valid = false;
        Session session = new Session(player);
        sessions.put(player.getUniqueId(), session);
        HistoryWrite pending = pendingWrites.get(player.getUniqueId());
        if (pending != null) queueHistory(pending);
        load(session, 0);
    }

    /**
     * While a history write is pending it only polls again, and only while that write is queued;
     * after a failed write the polling ends and the player stays unready. Otherwise back and
     * cooldowns are read on the io executor and applied on the player's thread if the session is
     * unchanged. Loaded cooldowns are merged with putAll, so stored values overwrite same-named
     * local entries and other local entries stay.
     */
    private void load(Session session, int attempt) {
        if (!same(session)) return;
        HistoryWrite pending = pendingWrites.get(session.player.getUniqueId());
        if (pending != null) {
            // Never let a delayed pre-quit snapshot replace a newer in-memory value before it is queued. Only
            // retry while the history's live writer owns it; this prevents an unbounded no-op busy loop.
            if (queuedWrites.contains(pending))
                onPlayerLater(session.player, () -> load(session, attempt), 250L);
            return;
        }
        long requestRevision = session.historyRevision;
        submit(() -> {
            try {
                if (FaultInjection.trip(FAULT_LOAD_FAIL)) throw new SQLException("injected teleport load failure");
                Optional<SavedLocation> back = repository.load(session.player.getUniqueId(), "back");
                Map<String, Long> cooldowns = repository.loadCooldowns(session.player.getUniqueId());
                onPlayerLater(session.player, () -> {
                    if (same(session)) {
                        // Equal revisions mean no saveHistory ran since the read started;
                        // otherwise the load starts over.
                        if (session.historyRevision != requestRevision) { load(session, attempt); return; }
                        session.back = back.orElse(null);
                        session.cooldowns.putAll(cooldowns);
                        session.loaded = true;
                    }
                }, 0L);
            } catch (SQLException | RuntimeException ignored) {
                onPlayerLater(session.player, () -> retryLoad(session, attempt), 0L);
            }
        }, () -> retryLoad(session, attempt));
    }

    private void retryLoad(Session session, int attempt) {
        // Attempts 0 to 2 schedule another load after delays of 250, 500 and 750. After the fourth
        // failed load the player stays unready and a warning is logged.
        if (closed || !same(session)) return;
        if (attempt < 3) onPlayerLater(session.player, () -> load(session, attempt + 1), 250L * (attempt + 1));
        else plugin.logger().warning("Teleport data unavailable for " + session.player.getUniqueId() + " after bounded retries");
    }


    private void loadSpawn(int attempt) {
        // Loads the default and group spawns together and publishes both on the server thread,
        // with spawnReady set last. Failures retry on the same schedule as session loads.
        if (closed) return;
        submit(() -> {
            try {
                Optional<SavedLocation> saved = repository.load(SERVER, "spawn");
                java.util.Map<String, SavedLocation> groups = repository.loadGroupSpawns();
                onServer(() -> {
                    spawn = saved.orElse(null);
                    groupSpawns.clear();
                    groupSpawns.putAll(groups);
                    spawnReady = true;
                });
            } catch (SQLException | RuntimeException ignored) { onServer(() -> retrySpawn(attempt)); }
        }, () -> retrySpawn(attempt));
    }

    private void retrySpawn(int attempt) {
        // Retries up to three more times with growing delays, then gives up with a warning;
        // spawnReady stays false.
        if (closed) return;
        if (attempt < 3) plugin.getScheduler().runOnServerLater(() -> loadSpawn(attempt + 1), 250L * (attempt + 1));
        else plugin.logger().warning("Teleport spawn unavailable after bounded retries");
    }

    /** Publishes imported spawns immediately instead of waiting for a reload. */
    public void publishImportedSpawns(@Nullable SavedLocation defaultSpawn, java.util.Map<String, SavedLocation> groups) {
        // Replaces both spawn sets at once. A null default leaves only the group spawns and the
        // first-world fallback of resolveSpawn.
        if (closed) return;
        spawn = defaultSpawn;
        groupSpawns.clear();
        if (groups != null) groupSpawns.putAll(groups);
        spawnReady = true;
    }

    private void submit(Runnable work, Runnable rejected) {
        // A full or shut-down executor runs the rejected callback on the calling thread instead.
        try { io.execute(work); }
        catch (RejectedExecutionException queueFailure) { rejected.run(); }
    }
    private void checkWrite() throws SQLException {
        // Called inside each write before touching the repository.
        if (FaultInjection.trip(FAULT_WRITE_FAIL)) throw new SQLException("injected teleport write failure");
    }

    private void onServer(Runnable work) {
        // Checks closed both when scheduling and when running, so work queued just before disable
        // does nothing.
        if (!closed) plugin.getScheduler().runOnServer(() -> { if (!closed) work.run(); });
    }
    private void onPlayerLater(Player player, Runnable work, long delayTicks) {
        // Scheduled for the player's own thread after the given delay; if the scheduler refuses,
        // the work is dropped.
        if (!closed) BukkitServerThread.runFor(plugin, plugin.getScheduler(), player,
                () -> { if (!closed) work.run(); }, () -> {}, delayTicks);
    }

    /** Runs on the caller's Folia owner and silently drops the continuation after the plugin closes. */
    private void onOwner(CommandSender owner, Runnable continuation) {
        // Adds the closed check around onParticipant and ignores rejection.
        if (!closed) onParticipant(owner, () -> { if (!closed) continuation.run(); }, () -> {});
    }

    /**
     * Runs work on the participant's own Folia owner (the global owner for non-players).  If that
     * owner rejects it, the rejected callback runs instead.
     */

    private void onParticipant(CommandSender owner, Runnable continuation, Runnable rejected) {
        // Outside Folia it runs inline. On Folia it runs inline when already on the owner's
        // thread; otherwise it is scheduled there, and the rejected callback runs if the scheduler
        // refuses.
        if (!BukkitServerThread.isFolia()) { continuation.run(); return; }
        codes.castled.allium.scheduler.ServerThread thread = owner instanceof Player player
                ? BukkitServerThread.entity(plugin, player) : BukkitServerThread.global(plugin);
        if (thread.isServerThread()) continuation.run();
        else plugin.getScheduler().runOn(thread, continuation, rejected, 0L);
    }
    private boolean same(Session session) {
        // Same session means it is still the stored one and its player object is still the online
        // one.
        return sessions.get(session.player.getUniqueId()) == session && samePlayer(session.player);
    }
    private boolean samePlayer(Player player) {
        // Compares by identity: a player who relogged has a new object, so old references fail
        // this check.
        return player != null && player.isOnline() && plugin.getServer().getPlayer(player.getUniqueId()) == player;
    }


    private boolean visible(CommandSender sender, Player target) {
        // Defers to the messaging module when it is enabled. Otherwise non-player senders see
        // everyone, and players see a target they can see unless it has true vanished metadata and
        // they lack allium.vanish.see.
        if (target == null) return false;
        if (messaging() != null) return messaging().messaging().visibleTo(sender, target);
        if (!(sender instanceof Player viewer)) return true;
        if (!viewer.canSee(target)) return false;
        return viewer.hasPermission("allium.vanish.see")
                || target.getMetadata("vanished").stream().noneMatch(value -> value.asBoolean());
    }
    private @Nullable PreferencesModule preferences() {
        // A missing or disabled module gives null, which callers treat as unavailable.
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module && module.isEnabled() ? module : null;
    }

    private @Nullable MessagingModule messaging() {
        return plugin.getModuleManager().getModule("messaging") instanceof MessagingModule module && module.isEnabled() ? module : null;
    }
    public Player find(CommandSender sender, String input) {
        // Matches only online players visible to the sender.
        return OnlinePlayerMatcher.match(plugin, plugin.getServer().getOnlinePlayers(), input,
                online -> visible(sender, online));
    }
    private SavedLocation saved(Location location) {
        // Stores the world by id and name; location resolves by id only.
        return new SavedLocation(location.getWorld().getUID(), location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    private Location location(SavedLocation saved) {
        // Null when the world is not loaded.
        World world = plugin.getServer().getWorld(saved.worldId());
        return world == null ? null : new Location(world, saved.x(), saved.y(), saved.z(), saved.yaw(), saved.pitch());
    }
    private void tell(UUID uuid, Messages message) { Player player = plugin.getServer().getPlayer(uuid); if (player != null) send(player, message); }
    /**
     * Offline or relogged player recipients are skipped, and on Folia the send moves to the
     * recipient's own thread.
     */
    private void send(CommandSender sender, Messages message, String... placeholders) {
        if (!BukkitServerThread.isFolia()) {
            if (!(sender instanceof Player player) || samePlayer(player)) plugin.getMessageManager().send(sender, message, placeholders);
            return;
        }
        onOwner(sender, () -> {
            if (!(sender instanceof Player player) || samePlayer(player)) plugin.getMessageManager().send(sender, message, placeholders);
        });
    }


    /**
     * Whether this player is within the post-arrival PvP grace window.  Lazily expires the
     * bookkeeping entry so the map cannot grow with expired ids.
     */
    public boolean hasArrivalPvpGrace(UUID playerId) {
        // Expired entries are removed with the two-argument remove, so a newer grace written
        // meanwhile survives.
        Long until = arrivalPvpGraceUntil.get(playerId);
        if (until == null) return false;
        if (System.currentTimeMillis() >= until) {
            arrivalPvpGraceUntil.remove(playerId, until);
            return false;
        }
        return true;
    }


    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) { joined(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        // Saves the logout location and drops the player's lookup, confirmation and grace. It
        // interrupts every operation the player is part of as mover, actor, anchor or request
        // party, and cancels their requests without notifying the other side.
        Player player = event.getPlayer();
        saveLogout(player);
        offlineLookups.remove(player.getUniqueId());
        selectorConfirmations.remove(player.getUniqueId());
        arrivalPvpGraceUntil.remove(player.getUniqueId());
        for (Operation operation : List.copyOf(operations.values())) if (operation.actor() == player || operation.session().player == player
                || operation.anchor() == player || operation.request() != null && (operation.request().requester().equals(player.getUniqueId()) || operation.request().recipient().equals(player.getUniqueId()))) interrupt(operation, "player went offline");
        requests.cancelPlayer(player.getUniqueId());
        // Do not let an older session's delayed load or retry purge the current joiner's state.
        Session session = sessions.get(player.getUniqueId());
        // Removed only when the stored session belongs to this exact player object.
        if (session != null && session.player == player) sessions.remove(player.getUniqueId());
    }


    /**
     * Cancels player-caused damage while the defender or the attacker is inside the arrival grace
     * window and tells the attacker why.  Environmental damage is untouched -- the rule is
     * player-vs-player only.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void guardArrivalPvp(EntityDamageByEntityEvent event) {
        // The defender is checked first, so when both players are in grace the attacker gets the
        // target message. Self-damage and non-player damagers are ignored.
        if (!(event.getEntity() instanceof Player defender)) return;
        Player attacker = resolvePlayerAttacker(event.getDamager());
        if (attacker == null || attacker.getUniqueId().equals(defender.getUniqueId())) return;
        if (hasArrivalPvpGrace(defender.getUniqueId())) {
            event.setCancelled(true);
            send(attacker, Messages.TELEPORT_ARRIVAL_PVP_TARGET, "{player}", defender.getName());
        } else if (hasArrivalPvpGrace(attacker.getUniqueId())) {
            // The grace is reciprocal: a player who just arrived cannot deal PvP damage either.
            event.setCancelled(true);
            send(attacker, Messages.TELEPORT_ARRIVAL_PVP_SELF);
        }
    }

    /** Maps a damager to the player responsible, projectiles/clouds/TNT included. */
    private static @Nullable Player resolvePlayerAttacker(Entity damager) {
        // Finds the responsible player for direct hits, projectiles, lingering clouds and primed
        // TNT; anything else counts as a non-player damager.
        if (damager instanceof Player player) return player;
        if (damager instanceof org.bukkit.entity.Projectile projectile
                && projectile.getShooter() instanceof Player shooter) return shooter;
        if (damager instanceof org.bukkit.entity.AreaEffectCloud cloud
                && cloud.getSource() instanceof Player source) return source;
        if (damager instanceof org.bukkit.entity.TNTPrimed tnt
                && tnt.getSource() instanceof Player source) return source;
        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        // Only operations without the timer.move permission react. A tolerance of 0.5 allows a
        // squared distance of 0.25, so a move 0.6 blocks away (0.36) interrupts.
        Operation operation = operations.get(event.getPlayer().getUniqueId());
        Location to = event.getTo();
        // A world change or a move beyond the tolerance interrupts the warm-up.
        if (operation != null && !operation.mayMove() && to != null && (operation.origin().getWorld() != to.getWorld()
                || operation.origin().distanceSquared(to) > operation.rules().movementTolerance()
                * operation.rules().movementTolerance())) interrupt(operation, "movement");
    }

    /** Any damage to a player interrupts their running operation. */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void damage(EntityDamageEvent event) {
        // Only damage with a positive final amount interrupts, and cancelled events are ignored.
        if (!(event.getEntity() instanceof Player player) || event.getFinalDamage() <= 0) return;
        Operation operation = operations.get(player.getUniqueId());
        if (operation != null) interrupt(operation, "damage");
    }


    /**
     * Re-checks the world ENTER permission whenever a teleport crosses worlds, whatever
     * started it.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void guardWorldAccess(PlayerTeleportEvent event) {
        // Runs at LOW so a denial cancels the event before MONITOR listeners, including
        // externalTeleport, which ignores cancelled events. Moves within one world are skipped.
        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || to.getWorld() == null
                || from != null && to.getWorld().equals(from.getWorld())) return;
        if (canEnterWorld(event.getPlayer(), to.getWorld())) return;
        event.setCancelled(true);
        send(event.getPlayer(), Messages.WORLD_ACCESS_DENIED, "{world}", to.getWorld().getName());
    }

    /** Late-loaded worlds get their ENTER permission node too. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void worldLoaded(org.bukkit.event.world.WorldLoadEvent event) {
        // Covers worlds loaded after enable, which registerWorldPermissions did not see.
        registerWorldPermission(event.getWorld());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void externalTeleport(PlayerTeleportEvent event) {
        // The service's own moves are in committing and skipped; any other teleport event
        // interrupts the mover's operation.
        if (committing.contains(event.getPlayer().getUniqueId())) return;
        Operation operation = operations.get(event.getPlayer().getUniqueId());
        if (operation != null) interrupt(operation, "another teleport");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void death(PlayerDeathEvent event) {
        // Removes the grace and interrupts any running operation first. The death spot becomes
        // back when death-back is configured or the player holds the on-death node. It is saved as
        // a history write for "death" without adding a cooldown, and the notice goes only to
        // players holding both the on-death node and allium.back.
        Player player = event.getEntity();
        arrivalPvpGraceUntil.remove(player.getUniqueId());
        Operation operation = operations.get(player.getUniqueId());
        if (operation != null) interrupt(operation, "death");
        boolean autoBack = player.hasPermission(PERMISSION_BACK_ON_DEATH);
        if (!settings.deathBack() && !autoBack) return;
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        session.back = saved(player.getLocation());
        session.backIsDeath = true;
        saveHistory(session, session.back, "death", 0, 0, () -> {});
        // Only players who may use {@code back} are told about it.
        if (autoBack && player.hasPermission("allium.back"))
            send(player, Messages.TELEPORT_BACK_ON_DEATH);
    }

    /** Records the death location as the {@code back} destination and announces it. */
    public static final String PERMISSION_BACK_ON_DEATH = "allium.back.ondeath";
}
