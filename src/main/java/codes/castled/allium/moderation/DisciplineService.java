/*
 * Enforces bans, IP bans, freezes, jails, kicks, warnings and notes, keeping an in-memory mirror
 * of ModerationRepository rows. Commands enter through dispatch, which resolves the target name
 * asynchronously and then calls mutate or a jail helper. Those hand their storage work to write,
 * which hops between the io executor and the server or owning-region thread and re-checks
 * authority on each side. Login and join events load a per-session Connection that gates the
 * player, while move, teleport, vehicle and respawn listeners hold constrained players in place.
 * stateLock, per-target pending tokens and revision counters keep concurrent session loads from
 * overwriting newer writes.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandUsageCard;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.discord.StaffPosts;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.spawn.SpawnRespawnPolicy;
import codes.castled.allium.teleport.DestinationSafety;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.teleport.TeleportSettings;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextSender;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;

/** Runtime adapter and single owner of discipline state, Bukkit adaptation, and SQL orchestration. */
public final class DisciplineService implements Listener {
    /**
     * Maps each plugin instance to the service that last enabled on it, so a new instance can
     * refuse to start while the previous one is still open or its executor still runs. Weak keys
     * let a discarded plugin object drop out of the map.
     */
    private static final Map<PluginStart, DisciplineService> OWNERS = new WeakHashMap<>();
    /**
     * Holders of this node always pass canModerate, and in kickAll they also ignore the configured
     * exempt permission.
     */
    public static final String BYPASS_PERMISSION = "allium.moderation.bypass";
    /**
     * Players holding this node are always skipped by kickall, even when the actor holds the
     * bypass node.
     */
    public static final String KICKALL_EXEMPT_PERMISSION = "allium.kickall.exempt";
    /**
     * Default staff ranks, lowest first: each entry is a comma-separated set of permission nodes
     * and its index is the rank. rank() scans from the last entry down, so a sender holding both
     * allium.kick and allium.ban ranks 3, not 1.
     */
    private static final List<String> DEFAULT_RANKS = List.of(
            "allium.mute,allium.unmute,allium.warn,allium.notes",
            "allium.freeze,allium.kick,allium.kickall",
            "allium.jail,allium.togglejail,allium.tempban",
            "allium.ban,allium.ipban,allium.tempbanip,allium.unbanip");
    /**
     * Destination settings handed to DestinationSafety for every jail and return-point lookup, in
     * both the synchronous and the async form.
     */
    private static final TeleportSettings JAIL_SAFETY = new TeleportSettings(
            0, 0, 1000, false, true, false, 0, 0,
            true, true, true, true, false, Map.of());

    private final PluginStart plugin;
    private final ModerationRepository repository;
    /**
     * Runs every repository call. When it is an ExecutorService, disable shuts it down and waits
     * for queued work, and enable checks that a previous instance's executor has terminated.
     */
    private final Executor io;
    /**
     * Current time, in the same unit as the durationMillis values added to it. It drives every
     * expiry check, the rate limit and the record timestamps.
     */
    private final LongSupplier clock;
    /**
     * Immutable snapshot of the moderation config. reloadSettings swaps the whole record, so a
     * reader never sees a mix of old and new values.
     */
    private record Settings(boolean allowLoginFailure, boolean ipBans, String exemptPermission, long preloadMillis, int retries, long retryMillis, long rateMillis,
                            List<String> ranks) {
        /**
         * With no config at all the built-in defaults apply. Otherwise every key read is
         * validated, and the first bad value throws IllegalArgumentException; reloadSettings
         * catches it and keeps the previous record.
         */
        static Settings read(ConfigurationSection config) {
            String p = "moderation.discipline.";
            if (config == null) {
                return new Settings(false, false, "allium.moderation.exempt", 2000, 4, 1000,
                        1000, DEFAULT_RANKS);
            }
            // A scalar where a section belongs would make every nested key fall back to its
            // default without notice, so it is rejected up front.
            for (String parent : List.of("moderation", "moderation.discipline", "moderation.load-retry")) {
                if (config.contains(parent) && !config.isConfigurationSection(parent)) {
                    throw new IllegalArgumentException(parent + " must be a section");
                }
            }
            // The policy accepts DENY or ALLOW in any letter case; any other value fails instead
            // of defaulting.
            String policy = config.getString(p + "ban-load-failure-policy", "DENY");
            if (!"DENY".equalsIgnoreCase(policy) && !"ALLOW".equalsIgnoreCase(policy)) {
                throw new IllegalArgumentException(p + "ban-load-failure-policy must be DENY or ALLOW");
            }
            if (config.contains(p + "ip-ban-enabled") && !config.isBoolean(p + "ip-ban-enabled")) {
                throw new IllegalArgumentException(p + "ip-ban-enabled must be a boolean");
            }
            if (config.contains(p + "exempt-permission") && !config.isString(p + "exempt-permission")) {
                throw new IllegalArgumentException(p + "exempt-permission must be a permission string");
            }
            if (config.contains(p + "staff-rank-permissions") && !config.isList(p + "staff-rank-permissions")) {
                throw new IllegalArgumentException(p + "staff-rank-permissions must be a list");
            }
            // A present list is copied into an immutable list; an absent one uses DEFAULT_RANKS.
            List<String> ranks = config.isList(p + "staff-rank-permissions")
                    ? List.copyOf(config.getStringList(p + "staff-rank-permissions")) : DEFAULT_RANKS;
            // Each rank must be lowercase node characters separated by single commas.
            // "allium.kick,allium.ban" passes, but "allium.kick, allium.ban" fails on the space
            // and "Allium.kick" fails on the capital.
            for (String it : ranks) {
                if (!it.matches("[a-z0-9_.]+(,[a-z0-9_.]+)*")) {
                    throw new IllegalArgumentException(
                            "Staff ranks must contain comma-separated permission nodes");
                }
            }
            // Only ALLOW enables admission during storage failure. The preload and retry keys are
            // read from moderation.* paths, outside the discipline subsection.
            return new Settings("ALLOW".equalsIgnoreCase(policy),
                    config.getBoolean(p + "ip-ban-enabled", false),
                    config.getString(p + "exempt-permission", "allium.moderation.exempt"),
                    number(config, "moderation.preload-wait-millis", 2000, 0, 10000),
                    (int) number(config, "moderation.load-retry.retries", 4, 0, 10),
                    number(config, "moderation.load-retry.first-delay-millis",
                            1000, 50, 60000),
                    number(config, p + "rate-limit-millis", 1000, 0, 60000),
                    ranks);
        }

        /**
         * Reads a whole number within [min, max], or returns the fallback when the key is missing.
         * A YAML 1500 passes. 1.5 fails because its double and long forms differ, "1500" written
         * as a string fails because it is not a Number, and NaN or infinity fail the finiteness
         * test.
         */
        private static long number(ConfigurationSection config, String p, long fallback,
                                   long min, long max) {
            Object raw = config.get(p);
            if (raw == null) {
                return fallback;
            }
            if (!(raw instanceof Number value)
                    || !Double.isFinite(value.doubleValue())
                    || value.doubleValue() != value.longValue()
                    || value.longValue() < min || value.longValue() > max) {
                throw new IllegalArgumentException(p + " must be an integer from "
                        + min + " to " + max);
            }
            return value.longValue();
        }
    }

    /**
     * One login session. It is created at pre-login, or at join when pre-login made none, filled
     * in by loadConnection, and attached to a Player on join. current() compares the stored
     * instance, so a newer session for the same UUID invalidates work started for an older one.
     */
    private static final class Connection {
        /**
         * The sweep reads this to drop sessions that never got a player within 60 seconds, such as
         * a login refused later by another handler.
         */
        final long createdNanos = System.nanoTime();
        final String address; volatile Player player; volatile boolean loaded;
        /**
         * The ban storage returned for this UUID, or for its address when IP bans are on. Once
         * loaded is true, pre-login trusts it over the in-memory map. failed only records that the
         * last load attempt did not complete.
         */
        volatile BanRecord authoritativeLoginBan; volatile boolean failed;
        Connection(String address) { this.address = address; }
    }
    /**
     * Captures who issued a command and the allium.<action> node their label maps to. player is
     * non-null only for in-game senders, so authorized() can also require their session to still
     * be the live one.
     */
    private record Actor(CommandSender sender, String permission, Player player, String name) { }
    /** Scopes an Allium-authorized move distinctly from every other teleport. */
    private record ScopedMove(Player player, Location destination) { }
    /**
     * Marks a release whose storage delete is in flight; while it exists the player stays
     * constrained and is not ready. onRespawn sets unsafeRespawn on the server thread and the io
     * task reads it before and after the delete, which is why the flag is volatile.
     */
    private static final class PendingRelease {
        final Player player; final JailAssignment assignment; volatile boolean unsafeRespawn;
        PendingRelease(Player player, JailAssignment assignment) {
            this.player = player; this.assignment = assignment;
        }
    }
    /**
     * Storage step of a write, run on the io executor. An SQLException or RuntimeException from it
     * becomes a logged failure, a failureAction run and an unavailable reply.
     */
    @FunctionalInterface private interface SqlWork<T> { T run() throws SQLException; }
    /**
     * Server-side step run after storage succeeds. Returning false answers "not active" and
     * suppresses the staff notice.
     */
    @FunctionalInterface private interface Commit<T> { boolean apply(T value); }

    /**
     * Serializes publishes, catalog swaps and the check-then-apply of session loads, so a load
     * cannot apply rows that a write published over in between.
     */
    private final Object stateLock = new Object();
    /**
     * Live sessions by UUID. On quit an entry is removed only when the quitting Player owns it, so
     * a session created by a quick rejoin survives the old object's quit.
     */
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, FreezeRecord> frozen = new ConcurrentHashMap<>();
    private final Map<UUID, JailAssignment> prisoners = new ConcurrentHashMap<>();
    /**
     * Token of the single write allowed in flight per UUID. Comparing the token identity lets
     * finish release only its own slot.
     */
    private final Map<UUID, Object> pending = new ConcurrentHashMap<>();
    /**
     * Per-UUID count of writes started. loadConnection snapshots it and retries the load if the
     * count moved meanwhile.
     */
    private final Map<UUID, Long> revisions = new ConcurrentHashMap<>();
    /**
     * Time of each player's last accepted action, used by rate(); cleared on quit and on disable.
     */
    private final Map<UUID, Long> lastActions = new ConcurrentHashMap<>();
    private volatile Consumer<StaffPosts.Notice> notices = notice -> { };
    /**
     * Teleports this service started itself, keyed by UUID, so onTeleport lets exactly that
     * destination through for a constrained player.
     */
    private final Map<UUID, ScopedMove> scopedMoves = new ConcurrentHashMap<>();
    private final Map<UUID, PendingRelease> releases = new ConcurrentHashMap<>();
    /**
     * UUIDs whose Folia expired release is between destination lookup and movement; it stops the
     * sweep and a join from starting two releases at once.
     */
    private final Set<UUID> expiredReleasesInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Number of writes in flight, including restoreRelease retries. The write paths cap it at 256,
     * and enable requires it to be zero.
     */
    private final AtomicInteger writes = new AtomicInteger();
    /**
     * Bumped by every publish. A session load that overlaps any publish, for any UUID, retries
     * instead of applying.
     */
    private final AtomicLong stateRevision = new AtomicLong();
    private final DestinationSafety safety = new DestinationSafety();
    /**
     * Immutable snapshot replaced whole on each change by copying into a HashMap and back, so
     * readers on any thread can iterate without locking.
     */
    private volatile Map<UUID, BanRecord> bans = Map.of();
    /**
     * Jail catalog keyed by name, replaced whole like bans.
     */
    private volatile Map<String, JailRecord> jails = Map.of();
    private volatile Settings settings;
    private volatile boolean catalogReady;
    /**
     * Starts true, so listeners and queued tasks do nothing until enable.
     */
    private volatile boolean closed = true;
    /**
     * Generation counter bumped by enable and disable; loadCatalog drops results from an older
     * generation.
     */
    private long lifecycle;
    private TaskHandle sweep;

    /**
     * Unlike reloadSettings, a malformed config here lets the IllegalArgumentException escape, so
     * the service is never built with bad settings.
     */
    public DisciplineService(PluginStart plugin, ModerationRepository repository,
                             Executor io, LongSupplier clock) {
        this.plugin = Objects.requireNonNull(plugin);
        this.repository = Objects.requireNonNull(repository);
        this.io = Objects.requireNonNull(io);
        this.clock = Objects.requireNonNull(clock);
        settings = Settings.read(plugin.getConfig());
    }

    /**
     * Must run before any command or event handling. After the ownership check it opens a new
     * generation, reloads settings, registers listeners and starts the catalog load. It then gives
     * sessions to players who are already online and schedules the periodic sweep.
     */
    public void enable() {
        synchronized (OWNERS) {
            DisciplineService previous = OWNERS.get(plugin);
            // Refuses while the previous instance is still open or its executor has not
            // terminated, since both would write to the same storage.
            if (previous != null && (!previous.closed || previous.io instanceof ExecutorService oldExecutor && !oldExecutor.isTerminated())) {
                throw new IllegalStateException("Previous discipline service still owns unfinished storage");
            }
            OWNERS.put(plugin, this);
        }
        // Enabling again while writes from this instance are still counted is refused.
        if (writes.get() != 0) throw new IllegalStateException("Discipline writes still draining");
        // catalogReady stays false until loadCatalog publishes, so dispatch answers "unavailable"
        // until then.
        closed = false; catalogReady = false; long generation = ++lifecycle;
        reloadSettings();
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        loadCatalog(generation, 0);
        // Players already online at enable time get a fresh session and load through onConnected.
        for (Player player : plugin.getServer().getOnlinePlayers()) onConnected(player);
        if (plugin.getScheduler() != null) {
            // Each period it drops unattached sessions older than 60 seconds and releases expired
            // jail terms, and it reports false once the service is closed.
            sweep = plugin.getScheduler().repeatOnServer(() -> {
                if (closed) return false;
                connections.entrySet().removeIf(entry -> entry.getValue().player == null
                        && System.nanoTime() - entry.getValue().createdNanos > TimeUnit.SECONDS.toNanos(60));
                tickExpiredJails();
                return true;
            }, 2000, 2000);
        }
    }

    /**
     * Bumps lifecycle so a catalog load still in flight discards its result, then unregisters
     * listeners and clears per-session maps. It waits up to 3 seconds for the executor before
     * forcing shutdown. Release entries are only logged, not cleared.
     */
    public void disable() {
        closed = true; lifecycle++; if (sweep != null) sweep.cancel();
        HandlerList.unregisterAll(this);
        connections.clear(); lastActions.clear(); scopedMoves.clear();
        expiredReleasesInFlight.clear();
        // Only an owned ExecutorService is shut down; any other Executor is left running.
        if (io instanceof ExecutorService executor) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    plugin.logger().severe("Discipline executor did not drain; unresolved UUIDs: "
                            + pending.keySet());
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); executor.shutdownNow();
            }
        }
        if (!pending.isEmpty()) {
            plugin.logger().warning("Discipline stopped with unresolved checkpoints: " + pending.keySet());
        }
        if (!releases.isEmpty()) {
            plugin.logger().severe("Discipline stopped with unresolved exact jail returns: " + releases.keySet());
        }
        // finish decrements writes only for a token it actually removes, so running it over every
        // leftover entry counts each write once.
        for (var entry : pending.entrySet()) finish(entry.getKey(), entry.getValue());
    }

    /**
     * A bad config keeps the previous record, and the ALLOW warning is repeated on every reload
     * while that policy stays in effect.
     */
    public void reloadSettings() {
        try {
            settings = Settings.read(plugin.getConfig());
        } catch (IllegalArgumentException e) {
            plugin.logger().warning("Kept previous discipline settings: " + e.getMessage());
        }
        // Checked after the try, so the warning reflects whichever record is now active, new or
        // kept.
        if (settings.allowLoginFailure()) {
            plugin.logger().warning("DISCIPLINE BAN FAILURE POLICY IS ALLOW: "
                    + "unknown bans may enter during storage failures; known active bans still deny login.");
        }
    }

    /**
     * A UUID is ready only with a loaded session and no write or release in flight. A player whose
     * unjail is still being stored is not ready, so jail, unjail and the expiry sweep skip them.
     */
    public boolean ready(UUID uuid) {
        Connection connection = connections.get(uuid);
        return !closed && connection != null && connection.loaded
                && !pending.containsKey(uuid) && !releases.containsKey(uuid);
    }

    /** Installs the staff notice publisher; null installs a no-op. */
    public void setNotices(Consumer<StaffPosts.Notice> notices) {
        this.notices = notices == null ? notice -> { } : notices;
    }

    private static StaffPosts.Notice notice(String action, String actor, String target,
                                            String reason, Long expiresAt, String jail) {
        return new StaffPosts.Notice(action, actor, target, reason, expiresAt, jail);
    }

    public boolean isFrozen(UUID uuid) { return frozen.containsKey(uuid); }
    /**
     * Expired assignments stay in prisoners until a release commits, so the expiry is checked on
     * every call.
     */
    public boolean jailed(UUID uuid) {
        JailAssignment assignment = prisoners.get(uuid);
        return assignment != null && !assignment.isExpired(clock.getAsLong());
    }
    public Optional<JailAssignment> jailAssignment(UUID uuid) {
        JailAssignment assignment = prisoners.get(uuid);
        return assignment == null || assignment.isExpired(clock.getAsLong())
                ? Optional.empty() : Optional.of(assignment);
    }
    /**
     * Only the UUID key is consulted. An IP ban stored under the banned player's UUID also counts
     * here, whatever address it carries.
     */
    public boolean isBanned(UUID uuid) {
        BanRecord ban = bans.get(uuid);
        return ban != null && !ban.isExpired(clock.getAsLong());
    }
    /**
     * Trims the request and scans every unexpired ban, regardless of the ip-ban-enabled setting
     * that activeBan honours.
     */
    public boolean isIpBanned(String address) {
        if (address == null || address.isBlank()) return false;
        long now = clock.getAsLong();
        String requested = address.trim();
        for (BanRecord ban : bans.values()) {
            if (requested.equals(ban.ipAddress()) && !ban.isExpired(now)) return true;
        }
        return false;
    }
    /** Point-in-time count of in-flight writes. */
    public int pendingWrites() { return writes.get(); }
    /**
     * Lower-cases the prefix before matching, then returns the names sorted and at most 50 of
     * them.
     */
    public List<String> completeJails(String prefix) {
        String needle = prefix.toLowerCase(Locale.ROOT);
        return jails.keySet().stream().filter(name -> name.startsWith(needle))
                .sorted().limit(50).toList();
    }

    /**
     * Never on oneself, always for console or bypass holders, and otherwise only on an online
     * target the actor can see who lacks the exempt node and ranks strictly below the actor.
     */
    public boolean canModerate(CommandSender actor, UUID target) {
        if (actor instanceof Player player && player.getUniqueId().equals(target)) return false;
        if (actor instanceof ConsoleCommandSender || actor.hasPermission(BYPASS_PERMISSION)) {
            return true;
        }
        Player targetPlayer = plugin.getServer().getPlayer(target);
        if (targetPlayer == null || !targetPlayer.isOnline()
                || !PlayerNameVisibility.canSeeTarget(actor, targetPlayer)) {
            return false;
        }
        String exempt = settings.exemptPermission();
        if (exempt != null && !exempt.isBlank() && targetPlayer.hasPermission(exempt)) {
            return false;
        }
        // With default ranks, an allium.jail holder (rank 2) may act on an allium.kick holder
        // (rank 1) but not on another rank-2 member. A target with no rank (-1) always passes,
        // even against an unranked actor.
        int targetRank = rank(targetPlayer); int actorRank = rank(actor);
        return targetRank < 0 || targetRank < actorRank;
    }

    /**
     * A refusal sends its own message. A permitted action must still pass the per-player rate
     * limit, which sends a busy message when it fails.
     */
    public boolean authorizeAction(CommandSender sender, UUID target) {
        if (!canModerate(sender, target)) { send(sender, refusal(sender, target)); return false; }
        return rate(sender);
    }

    /**
     * Mirrors canModerate's early exits. Self or a visible online target yields "exempt", anything
     * else yields "offline", so a hidden player is reported as offline.
     */
    private Messages refusal(CommandSender actor, UUID target) {
        if (actor instanceof Player player && player.getUniqueId().equals(target)) {
            return Messages.DISCIPLINE_EXEMPT;
        }
        Player targetPlayer = plugin.getServer().getPlayer(target);
        return targetPlayer != null && targetPlayer.isOnline()
                && PlayerNameVisibility.canSeeTarget(actor, targetPlayer)
                ? Messages.DISCIPLINE_EXEMPT : Messages.DISCIPLINE_OFFLINE;
    }

    /**
     * Returns the highest index whose nodes the sender holds, or -1. Blank fragments are skipped
     * and nodes are trimmed before the permission check.
     */
    private int rank(CommandSender sender) {
        List<String> ranks = settings.ranks();
        for (int i = ranks.size() - 1; i >= 0; i--) {
            for (String permission : ranks.get(i).split(",")) {
                if (!permission.isBlank() && sender.hasPermission(permission.trim())) return i;
            }
        }
        return -1;
    }

    /**
     * Non-player senders are never limited. With 1000 ms, an action at t=5000 blocks the next
     * until t=6000, and a refused attempt does not move the timer. A limit of 0 refuses nothing
     * unless the clock runs backwards.
     */
    private boolean rate(CommandSender sender) {
        if (!(sender instanceof Player player)) return true;
        long now = clock.getAsLong(); Long last = lastActions.get(player.getUniqueId());
        if (last != null && now - last < settings.rateMillis()) {
            send(sender, Messages.DISCIPLINE_BUSY); return false;
        }
        lastActions.put(player.getUniqueId(), now); return true;
    }

    /**
     * Loads every active ban, freeze, jailed player and jail on the io executor, then swaps them
     * in together. Failures and executor rejection retry with backoff up to the configured count.
     * A result that arrives after close, or from an older generation, is dropped.
     */
    private void loadCatalog(long generation, int attempt) {
        submit(() -> {
            try {
                Map<UUID, BanRecord> nextBans = new HashMap<>();
                for (BanRecord ban : repository.loadActiveBans()) nextBans.put(ban.playerUuid(), ban);
                // Discipline is not imported from native storage; record only the size of the mismatch.
                try {
                    // The relative path resolves against the process working directory. Any
                    // failure of this audit is logged and does not stop the snapshot load.
                    Path nativeBans = Path.of("banned-players.json");
                    if (Files.isRegularFile(nativeBans)) {
                        int diverged = NativeBanAudit.unknownCount(Files.readString(nativeBans), nextBans.keySet());
                        if (diverged > 0) {
                            plugin.logger().warning("NATIVE BAN DIVERGENCE: " + diverged
                                    + " banned-players.json entries are unknown to Allium; native and Allium bans use independent storage. No entries imported.");
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    plugin.logger().warning("Native ban divergence audit unavailable: "
                            + e.getMessage());
                }
                // All reads finish before the lock is taken, so storage latency never blocks other
                // state changes.
                List<FreezeRecord> nextFrozen = repository.loadFrozenPlayers();
                List<JailAssignment> nextPrisoners = repository.loadJailedPlayers();
                Map<String, JailRecord> nextJails = jailMap(repository.loadJails());
                // Held so the swap cannot interleave with a session load's apply or a write's
                // publish.
                synchronized (stateLock) {
                    // A disable or re-enable since this load started makes its rows stale for the
                    // current generation.
                    if (closed || lifecycle != generation) return;
                    bans = Map.copyOf(nextBans); frozen.clear();
                    for (FreezeRecord record : nextFrozen) frozen.put(record.playerUuid(), record);
                    prisoners.clear();
                    for (JailAssignment assignment : nextPrisoners) prisoners.put(assignment.playerUuid(), assignment);
                    jails = nextJails; catalogReady = true;
                }
            } catch (SQLException | RuntimeException e) {
                plugin.logger().warning("Discipline startup snapshot unavailable: " + e.getMessage());
                // The next attempt carries the same generation, so a retry scheduled before a
                // disable still discards its result.
                retry(() -> loadCatalog(generation, attempt + 1), attempt);
            }
        }, () -> {
            plugin.logger().warning("Discipline startup snapshot rejected by bounded storage executor");
            retry(() -> loadCatalog(generation, attempt + 1), attempt);
        });
    }

    /** Replaces the published jails and assignments with imported ones; null leaves a part unchanged. */
    public void publishImportedJails(List<JailRecord> importedJails,
                                     List<JailAssignment> importedPrisoners) {
        // The lock keeps the import from interleaving with a session load. prisoners is cleared
        // and refilled, not merged, so assignments absent from the import disappear.
        synchronized (stateLock) {
            if (closed) return;
            if (importedJails != null) jails = jailMap(importedJails);
            if (importedPrisoners != null) {
                prisoners.clear();
                for (JailAssignment prisoner : importedPrisoners) {
                    prisoners.put(prisoner.playerUuid(), prisoner);
                }
            }
        }
    }

    /**
     * Runs at MONITOR so earlier handlers have already decided, and only logins still allowed are
     * checked. It blocks this async login thread for at most preload-wait-millis while
     * loadConnection runs.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        if (closed || event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        String address = event.getAddress().getHostAddress();
        Connection connection = new Connection(address);
        connections.put(event.getUniqueId(), connection);
        CompletableFuture<Void> wait = new CompletableFuture<>();
        loadConnection(event.getUniqueId(), connection, 0, wait);
        try {
            // A wait of 0 skips blocking, so the decision falls back to the in-memory snapshot
            // unless the load already finished. A timeout or failure simply ends the wait.
            if (settings.preloadMillis() > 0) wait.get(settings.preloadMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        catch (ExecutionException | TimeoutException ignored) { }
        // A finished load answers from storage; otherwise the snapshot decides, so a ban already
        // known in memory still denies while storage is down.
        BanRecord ban = connection.loaded ? connection.authoritativeLoginBan : activeBan(event.getUniqueId(), address);
        if (ban != null) deny(event, ban);
        else if (!connection.loaded && !settings.allowLoginFailure()) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    text(Messages.DISCIPLINE_LOGIN_UNAVAILABLE, ""));
        } else if (!connection.loaded) {
            plugin.logger().warning("ALLOW admitted unresolved discipline state for "
                    + event.getUniqueId());
        }
        // A refused login will not join, so its session is dropped now rather than by the sweep.
        // remove(key, value) leaves a newer session for the same UUID untouched.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            connections.remove(event.getUniqueId(), connection);
        }
    }

    private void deny(AsyncPlayerPreLoginEvent event, BanRecord ban) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                text(Messages.DISCIPLINE_BAN_DENIED, ban.reason()));
    }
    /**
     * Checks the UUID ban first. Only with ip-ban-enabled does it then take any unexpired ban
     * whose recorded address equals this one exactly. bans is read once into a local so the scan
     * sees a single snapshot.
     */
    private BanRecord activeBan(UUID uuid, String address) {
        Map<UUID, BanRecord> snapshot = bans; long now = clock.getAsLong();
        BanRecord byUuid = snapshot.get(uuid);
        if (byUuid != null && !byUuid.isExpired(now)) return byUuid;
        if (settings.ipBans() && address != null) {
            for (BanRecord ban : snapshot.values()) {
                if (address.equals(ban.ipAddress()) && !ban.isExpired(now)) return ban;
            }
        }
        return null;
    }

    /**
     * Loads one UUID's ban, freeze and jail plus the jail list, and applies them only if nothing
     * was written meanwhile. wait completes after the first attempt whatever its outcome, so
     * pre-login waits for that attempt alone and later retries reuse the completed future.
     */
    private void loadConnection(UUID uuid, Connection connection, int attempt, CompletableFuture<Void> wait) {
        if (!current(uuid, connection)) { wait.complete(null); return; }
        // Snapshots taken before submitting. If either revision has moved by apply time, a write
        // published during the load and the loaded rows may predate it.
        long expectedRevision = revisions.getOrDefault(uuid, 0L);
        long expectedGlobal = stateRevision.get();
        submit(() -> {
            try {
                BanRecord nextUuidBan = repository.loadActiveBan(uuid).orElse(null);
                BanRecord nextIpBan = settings.ipBans() && connection.address != null
                        ? repository.loadBanByIp(connection.address).orElse(null) : null;
                FreezeRecord nextFreeze = repository.loadFrozen(uuid).orElse(null);
                JailAssignment nextJail = repository.loadJailed(uuid).orElse(null);
                Map<String, JailRecord> nextJails = jailMap(repository.loadJails());
                synchronized (stateLock) {
                    if (!current(uuid, connection)) return;
                    // Retrying instead of applying keeps older rows from replacing a value a write
                    // just published. A pending token for this UUID has the same effect.
                    if (expectedRevision != revisions.getOrDefault(uuid, 0L)
                            || expectedGlobal != stateRevision.get() || pending.containsKey(uuid)) {
                        retry(() -> loadConnection(uuid, connection, attempt + 1, wait), attempt);
                        return;
                    }
                    Map<UUID, BanRecord> nextBans = new HashMap<>(bans);
                    // A UUID ban takes precedence over an IP ban as the login answer.
                    connection.authoritativeLoginBan = nextUuidBan != null ? nextUuidBan : nextIpBan;
                    // The UUID's old entry is removed first, so a ban lifted in storage also
                    // leaves the snapshot. An IP ban found is filed under the banned player's own
                    // UUID.
                    nextBans.remove(uuid);
                    if (nextUuidBan != null) nextBans.put(uuid, nextUuidBan);
                    if (nextIpBan != null) nextBans.put(nextIpBan.playerUuid(), nextIpBan);
                    bans = Map.copyOf(nextBans);
                    if (nextFreeze == null) frozen.remove(uuid); else frozen.put(uuid, nextFreeze);
                    if (nextJail == null) prisoners.remove(uuid); else prisoners.put(uuid, nextJail);
                    jails = nextJails; connection.loaded = true; connection.failed = false;
                }
                // Enforcement needs the Player, so it runs only once join has attached one and
                // that object is still the live one for the UUID.
                server(() -> { if (currentPlayer(uuid, connection)) enforceLoaded(connection.player); });
            } catch (SQLException | RuntimeException e) {
                // A superseded session's failure is dropped without logging or retry.
                if (current(uuid, connection)) {
                    connection.failed = true; plugin.logger().warning("Discipline session load failed for " + uuid + ": " + e.getMessage());
                    retry(() -> loadConnection(uuid, connection, attempt + 1, wait), attempt);
                }
            } finally {
                wait.complete(null);
            }
        }, () -> { connection.failed = true; wait.complete(null);
            retry(() -> loadConnection(uuid, connection, attempt + 1, wait), attempt); });
    }

    /**
     * Builds an immutable name-keyed map. If two records share a name, the later one wins.
     */
    private static Map<String, JailRecord> jailMap(List<JailRecord> records) {
        Map<String, JailRecord> result = new HashMap<>();
        for (JailRecord record : records) result.put(record.name(), record);
        return Map.copyOf(result);
    }

    /**
     * True only while this exact instance is the one stored for the UUID and the service is open.
     */
    private boolean current(UUID uuid, Connection connection) {
        return !closed && connections.get(uuid) == connection;
    }
    /**
     * Also requires an attached, online Player that the server still returns for the UUID, ruling
     * out a stale object from an earlier join.
     */
    private boolean currentPlayer(UUID uuid, Connection connection) {
        return current(uuid, connection) && connection.player != null && connection.player.isOnline()
                && plugin.getServer().getPlayer(uuid) == connection.player;
    }

    /**
     * Attaches the player to the session made at pre-login. A new load starts instead when no
     * session exists (players online at enable) or the stored one already belongs to a different
     * Player object.
     */
    private void onConnected(Player player) {
        UUID uuid = player.getUniqueId();
        Connection connection = connections.get(uuid);
        if (connection == null || (connection.player != null && connection.player != player)) {
            // No session from pre-login, or it belongs to another player object: start and load a fresh one.
            connection = new Connection(player.getAddress() == null ? null
                    : player.getAddress().getAddress().getHostAddress());
            connections.put(uuid, connection);
            connection.player = player;
            loadConnection(uuid, connection, 0, new CompletableFuture<>());
        } else {
            connection.player = player;
        }
        // A session that loaded during pre-login is enforced now; otherwise loadConnection
        // enforces once it finishes.
        if (connection.loaded) enforceLoaded(player);
    }

    /**
     * LOWEST runs before the other priorities, so the session is attached before later join
     * handlers see the player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        onConnected(event.getPlayer());
    }

    /**
     * At MONITOR the quit has already been decided. The Player identity check keeps a quit from
     * removing a session that belongs to a newer object.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Connection connection = connections.get(player.getUniqueId());
        if (connection != null && connection.player == player) connections.remove(player.getUniqueId(), connection);
        lastActions.remove(player.getUniqueId());
    }

    /**
     * On Folia the check is scheduled onto the thread that owns the player; elsewhere it runs
     * inline.
     */
    private void enforceLoaded(Player player) {
        if (BukkitServerThread.isFolia()) {
            UtilitySupport.onOwner(plugin, player, () -> enforceLoadedOnOwner(player));
            return;
        }
        enforceLoadedOnOwner(player);
    }

    /**
     * Re-validates the session, then kicks a banned player or keeps a jailed one in their jail. An
     * expired term starts a release instead, and a jail missing from the catalog leaves the player
     * where they are.
     */
    private void enforceLoadedOnOwner(Player player) {
        Connection connection = connections.get(player.getUniqueId());
        if (connection == null || !connection.loaded || !currentPlayer(player.getUniqueId(), connection)) return;
        BanRecord ban = activeBan(player.getUniqueId(), connection.address);
        if (ban != null) { player.kickPlayer(text(Messages.DISCIPLINE_BAN_DENIED, ban.reason())); return; }
        JailAssignment assignment = prisoners.get(player.getUniqueId());
        if (assignment != null) {
            PendingRelease release = releases.get(player.getUniqueId());
            // An unjail in progress for this same player is left alone, unless a respawn flagged
            // its return point; then the player is brought back under the jail.
            if (release != null && release.player == player && !release.unsafeRespawn) return;
            // Expiry is checked before the jail lookup, so an expired term is released even if its
            // jail was deleted.
            if (assignment.isExpired(clock.getAsLong())) { releaseExpiredJail(player, assignment); return; }
            JailRecord jail = jails.get(assignment.jailName());
            if (jail == null) return;
            // On Folia the position is captured now and the destination is resolved
            // asynchronously. The player moves only if they were not already exactly there.
            if (BukkitServerThread.isFolia()) {
                Location current = player.getLocation().clone();
                safeAsync(jail.location()).whenComplete((destination, throwable) -> {
                    if (!closed && throwable == null && destination != null && !destination.isEmpty()
                            && !samePosition(current, destination.get())) {
                        moveRegional(player, destination.get());
                    }
                });
                return;
            }
            Location destination = safe(jail.location());
            // A player already at the resolved spot is not teleported again.
            if (destination != null && !samePosition(player.getLocation(), destination)) {
                move(player, destination);
            }
        }
    }

    /**
     * Called by the sweep. It copies the assignments so the loop sees one snapshot while releases
     * modify prisoners.
     */
    void tickExpiredJails() {
        long now = clock.getAsLong();
        for (JailAssignment assignment : List.copyOf(prisoners.values())) {
            if (!assignment.isExpired(now)) continue;
            UUID uuid = assignment.playerUuid();
            // Players not ready, offline, or represented by a stale Player object are skipped
            // until a later sweep.
            if (!ready(uuid)) continue;
            Player player = plugin.getServer().getPlayer(uuid);
            if (!sameSession(player)) continue;
            releaseExpiredJail(player, assignment);
        }
    }

    /** Moves the player to the saved return location and, once moved, commits the release. */
    private void releaseExpiredJail(Player player, JailAssignment assignment) {
        UUID uuid = assignment.playerUuid();
        // A write or release already running for this UUID owns the outcome, so nothing new
        // starts.
        if (pending.containsKey(uuid) || releases.containsKey(uuid)) return;
        if (BukkitServerThread.isFolia()) {
            // add() fails while a Folia release for this UUID is between lookup and movement,
            // which prevents a duplicate.
            if (!expiredReleasesInFlight.add(uuid)) return;
            safeAsync(assignment.returnLocation()).whenComplete((destination, throwable) -> {
                if (closed || throwable != null || destination == null || destination.isEmpty()
                        || !sameSession(player)) {
                    expiredReleasesInFlight.remove(uuid);
                    return;
                }
                moveRegional(player, destination.get()).whenComplete((moved, movedFailure) -> {
                    expiredReleasesInFlight.remove(uuid);
                    if (!closed && movedFailure == null && Boolean.TRUE.equals(moved)
                            && sameSession(player)) {
                        commitExpiredJailRelease(player, assignment);
                    }
                });
            });
            return;
        }
        Location destination = safe(assignment.returnLocation());
        // With no destination or a refused teleport the assignment stays, and the next sweep tries
        // again.
        if (destination == null || !move(player, destination)) return;
        commitExpiredJailRelease(player, assignment);
    }

    /**
     * Deletes an expired assignment after the player has been moved out. It claims the releases
     * slot before the pending token so the player stays constrained throughout. It backs out if
     * 256 writes are running or another write holds the token, and its revision bump makes any
     * overlapping session load retry.
     */
    private void commitExpiredJailRelease(Player player, JailAssignment assignment) {
        UUID uuid = assignment.playerUuid();
        if (pending.containsKey(uuid) || releases.containsKey(uuid)) return;
        PendingRelease release = new PendingRelease(player, assignment);
        if (releases.putIfAbsent(uuid, release) != null) return;
        Object token = new Object();
        // The release is removed again on refusal, so a busy system leaves no stale release entry
        // behind.
        if (writes.get() >= 256 || pending.putIfAbsent(uuid, token) != null) {
            releases.remove(uuid, release); return;
        }
        // Counted and revisioned exactly like a command write, so finish accounts for it the same
        // way.
        writes.incrementAndGet(); revisions.merge(uuid, 1L, Long::sum);
        submit(() -> {
            if (closed) { finish(uuid, token); releases.remove(uuid, release); return; }
            try {
                // If a respawn has already flagged the return point, storage is not touched and
                // the catch path returns the player to enforcement.
                if (release.unsafeRespawn) {
                    throw new SQLException("Return location became unsafe during expired release");
                }
                boolean changed = repository.removeJailed(uuid, "System");
                if (changed) {
                    // Removes only this same assignment object, so a re-jail published meanwhile
                    // is kept.
                    publish(() -> prisoners.remove(uuid, assignment));
                }
                serverFor(player, () -> {
                    try {
                        // If a respawn flagged the release after the delete, the assignment is
                        // republished and written back by restoreRelease, and the release entry
                        // stays until storage agrees.
                        if (release.unsafeRespawn && changed) {
                            publish(() -> prisoners.put(uuid, assignment));
                            restoreRelease(uuid, release, 0);
                            return;
                        }
                        releases.remove(uuid, release);
                        if (changed && sameSession(player)) {
                            send(player, Messages.DISCIPLINE_JAIL_RELEASED);
                        }
                    } finally {
                        finish(uuid, token);
                    }
                });
                // serverFor runs nothing once closed, so the token is released here instead.
                if (closed) finish(uuid, token);
            } catch (SQLException | RuntimeException e) {
                plugin.logger().warning("Expired jail release storage failed for "
                        + uuid + ": " + e.getMessage());
                // On failure the token is freed first; the release is then dropped and enforcement
                // runs again for the still-published assignment.
                finish(uuid, token);
                serverFor(player, () -> {
                    releases.remove(uuid, release);
                    if (sameSession(player)) enforceLoaded(player);
                });
            }
        }, () -> {
            finish(uuid, token);
            serverFor(player, () -> {
                releases.remove(uuid, release);
                if (sameSession(player)) enforceLoaded(player);
            });
        });
    }

    /**
     * True means the player may not change position, teleport or mount. It also holds for any
     * player without a loaded current session, so nobody moves before their discipline state is
     * known.
     */
    private boolean constrained(Player player) {
        UUID uuid = player.getUniqueId();
        Connection connection = connections.get(uuid);
        return connection == null || connection.player != player || !connection.loaded
                || isFrozen(uuid) || jailed(uuid) || releases.containsKey(uuid);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event instanceof PlayerTeleportEvent) return; // teleports are handled by onTeleport
        if (event.getTo() == null) return;
        // Only world and x, y, z are compared, so a constrained player can still turn their head.
        // A move without a destination is ignored.
        if (constrained(event.getPlayer()) && !samePosition(event.getFrom(), event.getTo())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // A teleport this service started passes when its destination matches the scoped move
        // exactly. Any other teleport of a constrained player is cancelled, whatever its source.
        ScopedMove scoped = scopedMoves.get(event.getPlayer().getUniqueId());
        if (scoped != null && scoped.player() == event.getPlayer()
                && samePosition(scoped.destination(), event.getTo())) {
            return;
        }
        if (constrained(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        // Mounting is blocked for the same players who may not move.
        if (event.getEntered() instanceof Player player && constrained(player)) event.setCancelled(true);
    }

    /** Whether this exact player object has a jail release in progress. */
    public boolean hasPendingRelease(Player player) {
        if (player == null) return false;
        // Compared by identity, so a release recorded for an earlier Player object of the same
        // UUID does not count.
        PendingRelease pending = releases.get(player.getUniqueId());
        return pending != null && pending.player == player;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        PendingRelease release = releases.get(player.getUniqueId());
        boolean hasPendingJailRelease = release != null && release.player == player;
        Connection connection = connections.get(player.getUniqueId());
        JailAssignment assignment = prisoners.get(player.getUniqueId());
        // Despite the name, freeze state plays no part: this is true for any loaded, current
        // player with an assignment, expired or not.
        boolean frozenJailed = connection != null && connection.loaded
                && connection.player == player && assignment != null;
        SpawnRespawnPolicy.RespawnDecision decision =
                SpawnRespawnPolicy.decideRespawn(SpawnRespawnPolicy.RespawnContext.builder()
                        .deathRespawn(event.getRespawnReason() == PlayerRespawnEvent.RespawnReason.DEATH)
                        .pendingJailRelease(hasPendingJailRelease)
                        .jailed(frozenJailed)
                        .build());
        // A return point that resolves becomes the respawn location, and the release continues.
        if (decision.primary() == SpawnRespawnPolicy.RespawnTarget.JAIL_RELEASE_RETURN) {
            Location destination = safeIfOwnedRegion(release.assignment.returnLocation());
            if (destination != null) {
                event.setRespawnLocation(destination);
                return;
            }
            // No safe return location: mark the release so its commit is rolled back.
            release.unsafeRespawn = true;
            // Without an assignment there is no jail to fall back to, so the default respawn
            // stands.
            if (!frozenJailed) return;
        } else if (decision.primary() != SpawnRespawnPolicy.RespawnTarget.JAIL
                || !frozenJailed) {
            return;
        }
        JailRecord jail = jails.get(assignment.jailName());
        if (jail == null) return;
        // On Folia this resolves only when the jail chunk belongs to the current thread's region.
        Location destination = safeIfOwnedRegion(jail.location());
        if (destination != null) {
            event.setRespawnLocation(destination);
        } else if (BukkitServerThread.isFolia() && plugin.getScheduler() != null) {
            BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
                if (!closed && sameSession(player)) enforceLoaded(player);
            }, () -> { }, 50);
        }
    }

    /**
     * On Folia it resolves only when the current thread owns the chunk's region, because
     * synchronous world access from another region's thread is not allowed there. Off Folia it
     * always resolves.
     */
    private Location safeIfOwnedRegion(SavedLocation location) {
        if (!BukkitServerThread.isFolia()) return safe(location);
        World world = plugin.getServer().getWorld(location.worldId());
        if (world == null) return null;
        // Coordinates become chunk indices by flooring, then shifting right by 4. x=-0.5 floors to
        // -1 and gives chunk -1, and x=31.9 floors to 31 and gives chunk 1.
        int chunkX = (int) Math.floor(location.x()) >> 4;
        int chunkZ = (int) Math.floor(location.z()) >> 4;
        // A null result makes callers fall back to their own handling rather than block on another
        // region.
        if (!BukkitServerThread.region(plugin, world, chunkX, chunkZ).isServerThread()) return null;
        return safe(location);
    }

    /**
     * Teleports on the player's owning thread and completes true only when the teleport reports
     * success. The ScopedMove is registered before teleporting and removed when the move finishes
     * or throws, so onTeleport lets only this move through. A stale session completes false
     * without moving.
     */
    private CompletableFuture<Boolean> moveRegional(Player player, Location destination) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        UtilitySupport.onOwner(plugin, player, () -> {
            if (closed || !sameSession(player)) {
                result.complete(false); return;
            }
            // Dismounts first, as move() does, so the teleport is not refused for a mounted
            // player.
            player.leaveVehicle();
            ScopedMove scoped = new ScopedMove(player, destination.clone());
            scopedMoves.put(player.getUniqueId(), scoped);
            try {
                BukkitServerThread.teleportRegional(player, destination,
                        PlayerTeleportEvent.TeleportCause.PLUGIN)
                        .whenComplete((moved, throwable) -> {
                            scopedMoves.remove(player.getUniqueId(), scoped);
                            result.complete(throwable == null && Boolean.TRUE.equals(moved));
                        });
            } catch (RuntimeException e) {
                scopedMoves.remove(player.getUniqueId(), scoped);
                result.complete(false);
            }
        });
        return result;
    }

    /**
     * Kicks on the owning thread, and only if the object is still the live session by the time the
     * task runs.
     */
    private void kickOnOwner(Player player, String message) {
        UtilitySupport.onOwner(plugin, player, () -> {
            if (sameSession(player)) player.kickPlayer(message);
        });
    }

    /**
     * The synchronous counterpart: the teleport event fires inside player.teleport while the
     * ScopedMove is registered, and finally removes it on any outcome. The destination is cloned,
     * so later changes to the caller's Location cannot alter what onTeleport allows.
     */
    private boolean move(Player player, Location destination) {
        player.leaveVehicle();
        ScopedMove scoped = new ScopedMove(player, destination.clone());
        scopedMoves.put(player.getUniqueId(), scoped);
        try {
            return player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } finally {
            scopedMoves.remove(player.getUniqueId(), scoped);
        }
    }
    /**
     * Exact comparison of world and coordinates, ignoring yaw and pitch. Any null gives false, and
     * Double.compare also tells 0.0 from -0.0.
     */
    private static boolean samePosition(Location left, Location right) {
        return left != null && right != null && Objects.equals(left.getWorld(), right.getWorld())
                && Double.compare(left.getX(), right.getX()) == 0
                && Double.compare(left.getY(), right.getY()) == 0
                && Double.compare(left.getZ(), right.getZ()) == 0;
    }
    /**
     * Throws NullPointerException for a Location without a world; setJail catches only
     * IllegalArgumentException.
     */
    private SavedLocation saved(Location location) {
        World world = Objects.requireNonNull(location.getWorld());
        return new SavedLocation(world.getUID(), world.getName(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }
    /**
     * Returns null when the world is not loaded or DestinationSafety yields nothing under
     * JAIL_SAFETY.
     */
    private Location safe(SavedLocation location) {
        World world = plugin.getServer().getWorld(location.worldId());
        if (world == null) return null;
        return safety.resolve(new Location(world, location.x(), location.y(), location.z(),
                location.yaw(), location.pitch()), JAIL_SAFETY).orElse(null);
    }

    /**
     * Async form of safe(). An unloaded world completes immediately with an empty Optional.
     */
    private CompletableFuture<Optional<Location>> safeAsync(SavedLocation location) {
        World world = plugin.getServer().getWorld(location.worldId());
        if (world == null) return CompletableFuture.completedFuture(Optional.empty());
        return safety.resolveAsync(plugin, new Location(world, location.x(), location.y(), location.z(),
                location.yaw(), location.pitch()), JAIL_SAFETY);
    }

    /**
     * Single entry point for every discipline command. It maps aliases to an action, checks the
     * allium.<action> node and refuses everything until the catalog has loaded. It then validates
     * argument counts and parses durations. A target name is resolved asynchronously before acting
     * on the sender's thread.
     */
    public void dispatch(CommandSender sender, String label, String[] args) {
        String normalized = label.toLowerCase(Locale.ROOT);
        // A namespaced label such as "allium:banip" becomes "banip" and then "ipban".
        if (normalized.contains(":")) normalized = normalized.substring(normalized.indexOf(':') + 1);
        String action = switch (normalized) {
            case "pardon" -> "unban"; case "banip" -> "ipban"; case "pardonip" -> "unbanip";
            case "tjail" -> "togglejail"; case "remjail", "rmjail" -> "deljail"; default -> normalized;
        };
        // The node follows the canonical action, so /pardon needs allium.unban and /rmjail needs
        // allium.deljail.
        Actor actor = new Actor(sender, "allium." + action, sender instanceof Player p ? p : null,
                plain(sender.getName()));
        if (!authorized(actor)) { send(sender, Messages.NO_PERMISSION); return; }
        // Permission is checked before availability, so an unauthorized sender hears "no
        // permission" even while the catalog loads.
        if (closed || !catalogReady) { send(sender, Messages.DISCIPLINE_UNAVAILABLE); return; }
        if ((action.equals("ipban") || action.equals("tempbanip")) && !settings.ipBans()) {
            send(sender, Messages.DISCIPLINE_IP_DISABLED); return;
        }
        if (action.equals("banlist")) {
            if (args.length != 0) { usage(sender, "/banlist"); return; }
            listBans(sender); return;
        }
        if (action.equals("jails")) {
            if (args.length != 0) { usage(sender, "/jails"); return; }
            listJails(sender); return;
        }
        if (action.equals("jailedplayers")) {
            if (args.length != 0) { usage(sender, "/jailedplayers"); return; }
            listJailedPlayers(sender); return;
        }
        if (action.equals("setjail")) {
            if (args.length != 1 || !(sender instanceof Player)) {
                usage(sender, "/setjail <name>"); return;
            }
            setJail(actor, args[0]); return;
        }
        if (action.equals("deljail")) {
            if (args.length != 1) { usage(sender, "/deljail <jail>"); return; }
            deleteJail(actor, args[0]); return;
        }
        if (action.equals("kickall")) { kickAll(actor, args); return; }
        if (action.equals("unnote")) { dispatchUnnote(actor, args); return; }
        if (!List.of("kick", "ban", "tempban", "unban", "ipban", "tempbanip", "unbanip", "freeze",
                "jail", "unjail", "togglejail", "warn", "notes").contains(action)) {
            usage(sender, "/" + action); return;
        }
        // Argument shape checks. "/tempban Steve" lacks a duration, and "/notes Steve add" lacks
        // the note text. "/notes Steve list x" and "/notes Steve remove 4 x" carry extra words,
        // and "/unban Steve now" has more than the single name allowed.
        if (args.length == 0 || ((action.equals("tempban") || action.equals("tempbanip")) && args.length < 2)
                || (action.equals("jail") && args.length < 2)
                || (action.equals("notes") && args.length > 1
                && !args[1].equalsIgnoreCase("list") && !args[1].equalsIgnoreCase("add")
                && !args[1].equalsIgnoreCase("remove"))
                || (action.equals("notes") && args.length > 2 && args[1].equalsIgnoreCase("list"))
                || (action.equals("notes") && args.length == 2
                && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove")))
                || (action.equals("notes") && args.length > 3 && args[1].equalsIgnoreCase("remove"))
                || ((action.equals("unjail") || action.equals("unban") || action.equals("unbanip"))
                && args.length != 1)) {
            usage(sender, usage(action)); return;
        }
        Long parsedDuration = null;
        if (action.equals("tempban") || action.equals("tempbanip")) {
            OptionalLong duration = DurationParser.parseMillis(args[1]);
            // Rejecting a duration above Long.MAX_VALUE minus now keeps now + duration from
            // overflowing into a negative expiry.
            if (duration.isEmpty() || duration.getAsLong() > Long.MAX_VALUE - clock.getAsLong()) {
                usage(sender, usage(action));
                return;
            }
            parsedDuration = duration.getAsLong();
        }
        final Long durationMillis = parsedDuration;
        // A literal address bypasses name resolution and player rank checks; ipban has no such
        // branch and always resolves a player.
        if (action.equals("tempbanip") && ModerationRepository.isLiteralIp(args[0])) {
            tempBanLiteralIp(actor, args[0].trim(), durationMillis, reason(args, 2));
            return;
        }
        if (action.equals("unbanip") && ModerationRepository.isLiteralIp(args[0])) {
            unbanLiteralIp(actor, args[0].trim());
            return;
        }
        if (plugin.getPlayerNames() == null) { send(sender, Messages.DISCIPLINE_UNAVAILABLE); return; }
        try {
            // Authority is checked again after resolution, since the sender may have lost
            // permission or logged out meanwhile.
            plugin.getPlayerNames().resolve(args[0]).whenComplete((resolved, throwable) -> serverFor(sender, () -> {
                if (!authorized(actor)) return;
                if (throwable != null) { send(sender, Messages.DISCIPLINE_UNAVAILABLE); return; }
                if (resolved == null || resolved.isEmpty()) {
                    send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0])); return;
                }
                NameCache.Entry target = resolved.get();
                // "/notes Steve" and "/notes Steve list" only read, so they skip canModerate and
                // the rate limit.
                if (action.equals("notes")
                        && (args.length == 1 || args[1].equalsIgnoreCase("list"))) {
                    listHistory(actor, target, false); return;
                }
                if (action.equals("notes") && args.length == 3
                        && args[1].equalsIgnoreCase("remove")) {
                    // Removing a note by name also needs allium.unnote for players; console skips
                    // that check.
                    if (sender instanceof Player && !sender.hasPermission("allium.unnote")) {
                        send(sender, Messages.NO_PERMISSION); return;
                    }
                    Long id = parseNoteId(args[2]);
                    if (id == null) {
                        send(sender, Messages.DISCIPLINE_NOTE_INVALID_ID, "{id}", args[2]);
                        return;
                    }
                    // An invalid id is rejected before authorizeAction, so a typo does not use up
                    // the sender's rate-limit window.
                    if (!authorizeAction(sender, target.uuid())) return;
                    removeNote(actor, target.uuid(), id);
                    return;
                }
                // "/warn Steve history" and "/warn Steve list" read the warnings instead of adding
                // one whose reason is that word.
                if (action.equals("warn") && args.length == 2
                        && (args[1].equalsIgnoreCase("history") || args[1].equalsIgnoreCase("list"))) {
                    listHistory(actor, target, true); return;
                }
                if (!authorizeAction(sender, target.uuid())) return;
                mutate(actor, action, target, args, durationMillis);
            }));
        } catch (RejectedExecutionException e) { send(sender, Messages.DISCIPLINE_UNAVAILABLE); }
    }

    /**
     * Usage text per action. The first word after the slash also names the permission shown on the
     * usage card.
     */
    private static String usage(String action) {
        return switch (action) {
            case "tempban" -> "/tempban <player> <duration> [reason]";
            case "tempbanip" -> "/tempbanip <player|ip> <duration> [reason]";
            case "unbanip" -> "/unbanip <player|ip>";
            case "jail" -> "/jail <player> <jail> [reason]";
            case "togglejail" -> "/togglejail <player> [jail] [time]";
            case "deljail" -> "/deljail <jail>";
            case "notes" -> "/notes <player> [list|add <note>|remove <id>]";
            case "unnote" -> "/unnote <id> | /unnote <player> <id>";
            case "freeze" -> "/freeze <player> [on|off] [reason]";
            case "unban", "unjail" -> "/" + action + " <player>";
            default -> "/" + action + " <player> [reason]";
        };
    }

    /**
     * Carries out one player-targeted action once authorized. visible is the online target only
     * when the actor can see them, so a hidden player counts as offline for kicks and for taking
     * an IP address.
     */
    private void mutate(Actor actor, String action, NameCache.Entry target, String[] args, Long durationMillis) {
        UUID uuid = target.uuid();
        Player player = plugin.getServer().getPlayer(uuid);
        Player visible = player != null && player.isOnline() && PlayerNameVisibility.canSeeTarget(actor.sender(), player)
                ? player : null;
        // "/tempban Steve 2h griefing again" takes the reason from index 2, giving "griefing
        // again", while "/ban Steve griefing" takes it from index 1. freeze works out its own
        // start further down.
        String reason = reason(args, action.equals("tempban") || action.equals("tempbanip")
                || action.equals("jail") || action.equals("notes") ? 2 : 1);
        String actorName = actor.name(); long now = clock.getAsLong();
        switch (action) {
            case "kick" -> {
                // Kicks need a visible online target; anything else answers "player not found"
                // before any write starts.
                if (visible == null) {
                    send(actor.sender(), Messages.PLAYER_NOT_FOUND, "{player}", target.name()); return;
                }
                write(actor, uuid, player, () -> {
                    repository.recordAudit("KICK", actorName, uuid, target.name(), reason);
                    return reason;
                }, applied -> {
                    if (sameSession(player)) {
                        kickOnOwner(player, text(Messages.DISCIPLINE_KICK_NOTICE, reason));
                        return true;
                    }
                    return false;
                }, action, target.name(), notice("kick", actorName, target.name(), reason, null, null));
            }
            case "ban", "tempban", "ipban", "tempbanip" -> {
                boolean ipBan = action.equals("ipban") || action.equals("tempbanip");
                String address = null;
                // IP bans take the visible player's current address. tempbanip on an offline
                // target falls back to the address on their existing ban, and with neither the
                // command is refused.
                if (ipBan) {
                    if (visible != null && visible.getAddress() != null) {
                        address = visible.getAddress().getAddress().getHostAddress();
                    } else if (action.equals("tempbanip")) {
                        BanRecord existing = bans.get(uuid);
                        if (existing != null && existing.ipAddress() != null) {
                            address = existing.ipAddress();
                        }
                    }
                    if (address == null) {
                        send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE);
                        return;
                    }
                }
                String bannedAddress = address;
                // A null expiry makes the ban permanent. createdAt and expiry share the same now,
                // so the displayed term equals the requested one.
                BanRecord ban = new BanRecord(uuid, target.name(), actorName, reason, now,
                        durationMillis == null ? null : now + durationMillis, bannedAddress);
                write(actor, uuid, player, () -> { repository.saveBan(ban);
                    // The snapshot is replaced only after saveBan returns, inside publish, so
                    // overlapping session loads retry.
                    publish(() -> { Map<UUID, BanRecord> next = new HashMap<>(bans); next.put(uuid, ban); bans = Map.copyOf(next); }); return ban; },
                        applied -> {
                            if (sameSession(player)) kickOnOwner(player, text(Messages.DISCIPLINE_BAN_DENIED, applied.reason()));
                            if (ipBan && bannedAddress != null) {
                                // Other online players on the banned address are kicked too,
                                // except the target and anyone the actor may not moderate.
                                kickMatchingIp(actor.sender(), bannedAddress, applied.reason(), uuid);
                            }
                            return true;
                        }, action, target.name(),
                        notice(ipBan ? "ipban" : action, actorName, target.name(), reason, ban.expiresAt(), null));
            }
            // The snapshot entry is dropped even when storage reported no row; changed only
            // chooses between the success and "not active" replies.
            case "unban" -> write(actor, uuid, player, () -> { boolean changed = repository.removeBan(uuid, actorName);
                        publish(() -> { Map<UUID, BanRecord> next = new HashMap<>(bans); next.remove(uuid); bans = Map.copyOf(next); }); return changed; },
                    applied -> applied, action, target.name(),
                    notice("unban", actorName, target.name(), null, null, null));
            case "unbanip" -> {
                BanRecord ban = bans.get(uuid);
                // The address comes from the target's recorded ban first, then from their visible
                // connection. With neither, the command answers "not active" without writing.
                String address = ban != null && ban.ipAddress() != null ? ban.ipAddress()
                        : visible != null && visible.getAddress() != null ? visible.getAddress().getAddress().getHostAddress() : null;
                if (address == null) { send(actor.sender(), Messages.DISCIPLINE_NOT_ACTIVE, "{player}", target.name()); return; }
                write(actor, uuid, player, () -> { int n = repository.removeBansByIp(address, actorName);
                    if (n > 0) {
                        publish(() -> { Map<UUID, BanRecord> next = new HashMap<>(bans);
                        next.values().removeIf(it -> address.equals(it.ipAddress())); bans = Map.copyOf(next); });
                    }
                    return n > 0; }, applied -> applied, "unbanip", target.name(),
                        notice("unban", actorName, target.name(), null, null, null));
            }
            case "freeze" -> {
                // Without on or off the freeze toggles. "/freeze Steve" freezes an unfrozen
                // player, and "/freeze Steve off cheating" unfreezes with the reason taken from
                // index 2.
                boolean next = !isFrozen(uuid); int reasonStart = 1;
                if (args.length > 1 && (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
                    next = args[1].equalsIgnoreCase("on"); reasonStart = 2;
                }
                FreezeRecord record = new FreezeRecord(uuid, target.name(), actorName, reason(args, reasonStart), now);
                boolean desired = next;
                write(actor, uuid, player, () -> {
                    if (desired) repository.setFrozen(record); else repository.removeFrozen(uuid, actorName);
                    publish(() -> { if (desired) frozen.put(uuid, record); else frozen.remove(uuid); });
                    // Freezing dismounts the player on their owning thread. The commit reports
                    // success either way, so unfreeze also posts its notice.
                    return desired; }, applied -> { if (applied && sameSession(player)) {
                        UtilitySupport.onOwner(plugin, player, () -> {
                            if (sameSession(player)) player.leaveVehicle();
                        });
                    } return true; }, desired ? "freeze" : "unfreeze",
                                target.name(), notice(desired ? "freeze" : "unfreeze",
                                        actorName, target.name(), record.reason(), null, null));
            }
            case "jail" -> jail(actor, target, player, args[1], reason, null);
            case "unjail" -> unjail(actor, target, player);
            case "togglejail" -> toggleJail(actor, target, player, args);
            // The repository returns the stored entry, and sendSuccess reads the reason for
            // warnings and the id for notes from it.
            case "warn", "notes" -> write(actor, uuid, player, () -> action.equals("warn")
                        ? repository.addWarning(uuid, target.name(), actorName, reason)
                        : repository.addNote(uuid, target.name(), actorName, reason), record -> {
                    if (action.equals("warn") && sameSession(player)) literal(player, Messages.DISCIPLINE_WARNING_NOTICE, record.reason());
                    return true; }, action, target.name(),
                        notice(action.equals("warn") ? "warn" : "note", actorName, target.name(), reason, null, null));
            default -> throw new IllegalArgumentException(action);
        }
    }

    /**
     * Bans an address not tied to a player. It refuses outright if any online player on that
     * address is beyond the actor's authority. The ban is stored under
     * ModerationRepository.ipBanUuid(address) with playerDiscipline false, so no rank check runs
     * against that key.
     */
    private void tempBanLiteralIp(Actor actor, String address, long duration, String reason) {
        if (!rate(actor.sender())) return;
        for (Player online : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (online == null || !online.isOnline() || online.getAddress() == null) continue;
            if (address.equalsIgnoreCase(online.getAddress().getAddress().getHostAddress())
                    && !canModerate(actor.sender(), online.getUniqueId())) {
                send(actor.sender(), Messages.DISCIPLINE_EXEMPT);
                return;
            }
        }
        UUID uuid = ModerationRepository.ipBanUuid(address);
        long now = clock.getAsLong();
        // The address doubles as the player name, so banlist shows the address.
        BanRecord ban = new BanRecord(uuid, address, actor.name(), reason, now,
                now + duration, address);
        write(actor, uuid, null, () -> {
            repository.saveBan(ban);
            publish(() -> {
                Map<UUID, BanRecord> next = new HashMap<>(bans);
                next.put(uuid, ban); bans = Map.copyOf(next);
            });
            return ban;
        }, applied -> {
            kickMatchingIp(actor.sender(), address, applied.reason(), null);
            return true;
        }, "tempbanip", address, () -> { }, null, false);
    }

    /**
     * Removes every ban recorded with this address, player bans included, and updates the snapshot
     * only when storage removed at least one.
     */
    private void unbanLiteralIp(Actor actor, String address) {
        if (!rate(actor.sender())) return;
        UUID uuid = ModerationRepository.ipBanUuid(address);
        write(actor, uuid, null, () -> {
            int removed = repository.removeBansByIp(address, actor.name());
            if (removed > 0) {
                publish(() -> {
                    Map<UUID, BanRecord> next = new HashMap<>(bans);
                    next.values().removeIf(ban -> address.equals(ban.ipAddress()));
                    bans = Map.copyOf(next);
                });
            }
            return removed > 0;
        }, applied -> applied, "unbanip", address, () -> { }, null, false);
    }

    /**
     * Address matching ignores case, so textual addresses differing only in hex letter case still
     * match. exempt skips the banned player already kicked by the caller.
     */
    private void kickMatchingIp(CommandSender actor, String address, String reason, UUID exempt) {
        String kickMessage = text(Messages.DISCIPLINE_BAN_DENIED, reason);
        for (Player online : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (online == null || !online.isOnline() || online.getAddress() == null
                    || exempt != null && exempt.equals(online.getUniqueId())) continue;
            if (!address.equalsIgnoreCase(online.getAddress().getAddress().getHostAddress())
                    || !canModerate(actor, online.getUniqueId())) continue;
            kickOnOwner(online, kickMessage);
        }
    }

    /**
     * When the target is not actively jailed this jails them; when they are, it releases, extends
     * or refuses depending on the arguments.
     */
    private void toggleJail(Actor actor, NameCache.Entry target, Player player, String[] args) {
        JailAssignment active = prisoners.get(target.uuid());
        if (active == null || active.isExpired(clock.getAsLong())) {
            String jail;
            // The jail is the given name, or the only jail when exactly one exists. With none this
            // reports an empty catalog, and with several it shows usage.
            if (args.length >= 2) {
                jail = args[1];
            } else if (jails.size() == 1) {
                jail = jails.keySet().iterator().next();
            } else if (jails.isEmpty()) {
                send(actor.sender(), Messages.DISCIPLINE_JAILS_EMPTY); return;
            } else {
                usage(actor.sender(), usage("togglejail")); return;
            }
            Long duration = null; if (args.length >= 3) {
                OptionalLong parsed = DurationParser.parseMillis(args[2]);
                if (parsed.isEmpty() || parsed.getAsLong() > Long.MAX_VALUE - clock.getAsLong()) {
                    usage(actor.sender(), usage("togglejail")); return;
                }
                duration = parsed.getAsLong();
            }
            // The reason starts at index 3: "/togglejail Steve cells 1h spamming" jails in cells
            // for 1h with the reason "spamming".
            jail(actor, target, player, jail, args.length >= 4 ? reason(args, 3) : "No reason supplied.", duration);
            return;
        }
        // Already jailed: no extra argument, or the current jail's name, releases the player.
        if (args.length == 1 || (args.length == 2 && args[1].equalsIgnoreCase(active.jailName()))) {
            unjail(actor, target, player); return;
        }
        // "/togglejail Steve 30m" re-jails in the current jail with a new term counted from now
        // and keeps the reason. A word that does not parse is reported as already jailed.
        if (args.length == 2) {
            OptionalLong parsed = DurationParser.parseMillis(args[1]);
            if (parsed.isPresent() && parsed.getAsLong() <= Long.MAX_VALUE - clock.getAsLong()) {
                jail(actor, target, player, active.jailName(), active.reason(), parsed.getAsLong());
            } else {
                send(actor.sender(), Messages.DISCIPLINE_ALREADY_JAILED,
                        "{player}", target.name(), "{jail}", active.jailName());
            }
            return;
        }
        // Three or more arguments naming the current jail re-jail with the given term and an
        // optional new reason. A different jail name is refused.
        if (args[1].equalsIgnoreCase(active.jailName())) {
            OptionalLong parsed = DurationParser.parseMillis(args[2]);
            if (parsed.isEmpty() || parsed.getAsLong() > Long.MAX_VALUE - clock.getAsLong()) {
                usage(actor.sender(), usage("togglejail")); return;
            }
            String jailReason = args.length >= 4 ? reason(args, 3) : active.reason();
            jail(actor, target, player, active.jailName(), jailReason, parsed.getAsLong());
            return;
        }
        send(actor.sender(), Messages.DISCIPLINE_ALREADY_JAILED,
                "{player}", target.name(), "{jail}", active.jailName());
    }

    /**
     * Saves the sender's position as a jail after checking that it resolves to a destination. An
     * IllegalArgumentException while building the record is answered with a usage card.
     */
    private void setJail(Actor actor, String name) {
        Player player = actor.player();
        JailRecord record;
        try {
            record = new JailRecord(name, saved(player.getLocation()));
        } catch (IllegalArgumentException e) {
            usage(player, "/setjail <name>");
            return;
        }
        // On Folia the check is asynchronous, and authority is re-checked on the sender's thread
        // before saving.
        if (BukkitServerThread.isFolia()) {
            safeAsync(record.location()).whenComplete((destination, throwable) ->
                    serverFor(player, () -> {
                        if (!authorized(actor)) return;
                        if (throwable != null || destination == null || destination.isEmpty()) {
                            send(player, Messages.DISCIPLINE_UNSAFE_LOCATION);
                        } else {
                            commitSetJail(actor, player, record);
                        }
                    }));
            return;
        }
        if (safe(record.location()) == null) {
            send(player, Messages.DISCIPLINE_UNSAFE_LOCATION); return;
        }
        commitSetJail(actor, player, record);
    }

    /**
     * The rate limit is applied here, after the location check, so an unusable spot does not start
     * the sender's cooldown.
     */
    private void commitSetJail(Actor actor, Player player, JailRecord record) {
        if (!rate(player)) return;
        // setjail and deljail both write under new UUID(0, 0), so only one catalog write runs at a
        // time. playerDiscipline false skips rank and session checks for that key.
        write(actor, new UUID(0, 0), null, () -> {
            repository.saveJail(record, actor.name());
            publish(() -> { Map<String, JailRecord> next = new HashMap<>(jails);
                next.put(record.name(), record); jails = Map.copyOf(next); });
            return record; }, applied -> true,
                "setjail", record.name(), () -> { }, null, false);
    }

    /**
     * Names are normalized through ModerationRepository.jailName, and a name it rejects is
     * reported as not found.
     */
    private void deleteJail(Actor actor, String name) {
        final String normalized; try {
            normalized = ModerationRepository.jailName(name);
        } catch (IllegalArgumentException e) {
            send(actor.sender(), Messages.DISCIPLINE_JAIL_NOT_FOUND, "{jail}", plain(name)); return;
        }
        if (!jails.containsKey(normalized)) {
            send(actor.sender(), Messages.DISCIPLINE_JAIL_NOT_FOUND, "{jail}", normalized); return;
        }
        // Any assignment naming this jail blocks deletion, expired ones included, since they stay
        // in prisoners until released.
        for (JailAssignment assignment : prisoners.values()) {
            if (normalized.equals(assignment.jailName())) {
                send(actor.sender(), Messages.DISCIPLINE_JAIL_IN_USE, "{jail}", normalized); return;
            }
        }
        if (!rate(actor.sender())) return;
        write(actor, new UUID(0, 0), null, () -> {
                    boolean changed = repository.deleteJail(normalized, actor.name());
                    if (changed) {
                        publish(() -> { Map<String, JailRecord> next = new HashMap<>(jails);
                            next.remove(normalized); jails = Map.copyOf(next); });
                    }
                    return changed; },
                applied -> applied, "deljail", normalized, () -> { }, null, false);
    }

    /**
     * Kicks every online player except the sender. No rank check and no pending token are
     * involved, so repeated kickalls are limited by rate() alone.
     */
    private void kickAll(Actor actor, String[] args) {
        if (!rate(actor.sender())) return;
        String reason = reason(args, 0);
        String rendered = text(Messages.DISCIPLINE_KICK_NOTICE, reason);
        CommandSender sender = actor.sender();
        String exempt = settings.exemptPermission();
        boolean privileged = sender instanceof ConsoleCommandSender
                || sender.hasPermission(BYPASS_PERMISSION);
        int kicked = 0; for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (player == null || !player.isOnline()) continue;
            if (sender instanceof Player self && self.getUniqueId().equals(player.getUniqueId())) continue;
            // The kickall node always protects. The configured exempt node protects too, unless
            // the actor is console or holds bypass.
            if (player.hasPermission(KICKALL_EXEMPT_PERMISSION)) continue;
            if (!privileged && exempt != null && !exempt.isBlank() && player.hasPermission(exempt)) continue;
            kickOnOwner(player, rendered); kicked++; }
        if (kicked == 0) { send(sender, Messages.DISCIPLINE_KICKALL_NONE); return; }
        int count = kicked; send(sender, Messages.DISCIPLINE_KICKALL_SUCCESS, "{count}", Integer.toString(count));
        // The audit row is written after the kicks on the io executor. A storage failure or
        // rejection is only logged or ignored and changes nothing already done.
        submit(() -> {
            try { repository.recordAudit("KICKALL", actor.name(), null, "all(" + count + ")", reason); }
            catch (SQLException | RuntimeException e) {
                plugin.logger().warning("Discipline kickall audit failed: " + e.getMessage());
            } }, () -> { });
    }

    /**
     * Jails a player in the named jail, looked up in lower case. A new assignment needs the target
     * online and ready so their current spot can become the return point. An existing assignment
     * keeps its original return point, so re-jailing never replaces it with a jail position.
     */
    private void jail(Actor actor, NameCache.Entry target, Player player, String jailName, String reason, Long durationMillis) {
        JailRecord jail = jails.get(jailName.toLowerCase(Locale.ROOT));
        if (jail == null) { send(actor.sender(), Messages.DISCIPLINE_JAIL_NOT_FOUND, "{jail}", plain(jailName)); return; }
        if (BukkitServerThread.isFolia()) {
            JailAssignment existing = prisoners.get(target.uuid());
            // An offline or not-ready target without an assignment cannot be jailed, since there
            // would be no return point to store.
            if (existing == null && (player == null || !player.isOnline() || !ready(target.uuid()))) {
                send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE); return;
            }
            CompletableFuture<Optional<Location>> destination = safeAsync(jail.location());
            CompletableFuture<SavedLocation> existingReturn = new CompletableFuture<>();
            if (existing != null) existingReturn.complete(existing.returnLocation());
            else UtilitySupport.onOwner(plugin, player, () -> {
                // Reading the player's location must happen on the thread that owns them; a stale
                // session completes with null, which later answers "unavailable".
                if (!closed && sameSession(player)) existingReturn.complete(saved(player.getLocation()));
                else existingReturn.complete(null);
            });
            // The destination and the return point are produced on different threads and joined;
            // both must be present before committing.
            destination.thenCombine(existingReturn,
                            (resolved, captured) -> new Object[] { resolved, captured })
                    .whenComplete((value, throwable) -> serverFor(actor.sender(), () -> {
                        if (!authorized(actor)) return;
                        if (throwable != null || value == null) {
                            send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE); return;
                        }
                        @SuppressWarnings("unchecked")
                        Optional<Location> safeLocation = (Optional<Location>) value[0];
                        SavedLocation captured = (SavedLocation) value[1];
                        if (safeLocation == null || safeLocation.isEmpty()) {
                            send(actor.sender(), Messages.DISCIPLINE_UNSAFE_LOCATION); return;
                        }
                        if (captured == null) {
                            send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE); return;
                        }
                        commitJail(actor, target, player, jail, captured, safeLocation.get(), reason, durationMillis);
                    }));
            return;
        }
        if (safe(jail.location()) == null) { send(actor.sender(), Messages.DISCIPLINE_UNSAFE_LOCATION); return; }
        JailAssignment existing = prisoners.get(target.uuid());
        if (existing == null && (player == null || !player.isOnline() || !ready(target.uuid()))) {
            send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE);
            return;
        }
        // Off Folia the destination is resolved again inside commitJail, so the Folia-only
        // destination argument is null.
        commitJail(actor, target, player, jail,
                existing == null ? saved(player.getLocation()) : existing.returnLocation(),
                null, reason, durationMillis);
    }

    /**
     * Builds the assignment and stores it, then moves an online target. The expiry is createdAt +
     * duration: now 1,000,000 with 3,600,000 ms gives 4,600,000, and null means indefinite.
     */
    private void commitJail(Actor actor, NameCache.Entry target, Player player, JailRecord jail,
                            SavedLocation capturedReturn, Location foliaDestination,
                            String reason, Long durationMillis) {
        long createdAt = clock.getAsLong();
        Long expiresAt = durationMillis == null ? null : createdAt + durationMillis;
        JailAssignment assignment = new JailAssignment(target.uuid(), target.name(), actor.name(),
                reason, createdAt, jail.name(), capturedReturn, expiresAt);
        write(actor, target.uuid(), player, () -> {
                    // Storage is re-read inside the write, so a return point already stored
                    // survives even if the in-memory copy lacked the assignment.
                    JailAssignment existing = repository.loadJailed(target.uuid()).orElse(null);
                    JailAssignment saved = existing == null ? assignment : new JailAssignment(
                            assignment.playerUuid(), assignment.playerName(), assignment.actorName(),
                            assignment.reason(), assignment.createdAt(), assignment.jailName(),
                            existing.returnLocation(), assignment.expiresAt());
                    // setJailed returning false means the jail has gone, and it is reported as a
                    // storage failure.
                    if (!repository.setJailed(saved)) throw new SQLException("Jail no longer exists");
                    publish(() -> prisoners.put(target.uuid(), saved)); return saved; },
                applied -> {
                    // An online target is moved in after storing; an offline one is moved by
                    // enforcement when they next load. A failed move answers "not active" while
                    // the stored assignment stays.
                    if (sameSession(player)) {
                        if (BukkitServerThread.isFolia()) {
                            if (foliaDestination == null) return false;
                            moveRegional(player, foliaDestination); return true;
                        }
                        Location destination = safe(jail.location());
                        if (destination == null || !move(player, destination)) return false;
                    }
                    return true; }, "jail", target.name(),
                        notice("jail", actor.name(), target.name(), reason, expiresAt, jail.name()));
    }

    /**
     * Requires the prisoner online and ready. They are moved to their return point first, and
     * storage changes only after the move succeeds, so a failed teleport leaves the jail record
     * untouched.
     */
    private void unjail(Actor actor, NameCache.Entry target, Player player) {
        JailAssignment assignment = prisoners.get(target.uuid());
        if (assignment == null) { send(actor.sender(), Messages.DISCIPLINE_NOT_ACTIVE, "{player}", target.name()); return; }
        // Checked again after the Folia lookup, since the player may have rejoined or started
        // another write meanwhile.
        if (!sameSession(player) || !ready(target.uuid())) { send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE); return; }
        if (BukkitServerThread.isFolia()) {
            safeAsync(assignment.returnLocation()).whenComplete((destination, throwable) -> serverFor(actor.sender(), () -> {
                if (!authorized(actor)) return;
                if (throwable != null) { send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE); return; }
                if (destination == null || destination.isEmpty()) {
                    send(actor.sender(), Messages.DISCIPLINE_UNSAFE_LOCATION); return;
                }
                if (!sameSession(player) || !ready(target.uuid())) {
                    send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE); return;
                }
                moveRegional(player, destination.get()).whenComplete((moved, movedThrowable) ->
                        serverFor(actor.sender(), () -> {
                            if (closed) return;
                            if (movedThrowable != null || !Boolean.TRUE.equals(moved)) {
                                sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE);
                                return;
                            }
                            commitUnjail(actor, target, player, assignment);
                        }));
            }));
            return;
        }
        // If the return point no longer resolves, the release is refused rather than teleporting
        // anywhere else.
        Location destination = safe(assignment.returnLocation());
        if (destination == null) {
            send(actor.sender(), Messages.DISCIPLINE_UNSAFE_LOCATION);
            return;
        }
        if (!move(player, destination)) {
            send(actor.sender(), Messages.DISCIPLINE_UNAVAILABLE);
            return;
        }
        commitUnjail(actor, target, player, assignment);
    }

    /**
     * The release entry keeps the player constrained while the delete runs. failureAction drops it
     * and re-enforces the assignment on busy, rejection or storage failure, which returns the
     * player to the jail.
     */
    private void commitUnjail(Actor actor, NameCache.Entry target, Player player,
                              JailAssignment assignment) {
        PendingRelease release = new PendingRelease(player, assignment);
        // Put before write claims its token, so the player is constrained even during the
        // authority hop.
        releases.put(target.uuid(), release);
        write(actor, target.uuid(), player, () -> {
                    if (release.unsafeRespawn) {
                        throw new SQLException("Return location became unsafe during release");
                    }
                    boolean changed = repository.removeJailed(target.uuid(), actor.name());
                    if (changed) {
                        publish(() -> prisoners.remove(target.uuid(), assignment));
                    }
                    return changed;
                }, applied -> {
                    // If a respawn flagged the release during the write, the deleted row is
                    // written back and the release stays until restoreRelease succeeds. The reply
                    // is then "not active".
                    if (release.unsafeRespawn && applied) {
                        publish(() -> prisoners.put(target.uuid(), assignment));
                        restoreRelease(target.uuid(), release, 0); return false;
                    }
                    releases.remove(target.uuid(), release);
                    return applied; },
                "unjail", target.name(), () -> {
                    releases.remove(target.uuid(), release);
                    if (sameSession(player)) enforceLoaded(player);
                }, notice("unjail", actor.name(), target.name(), null, null, null));
    }

    /**
     * Durations show the full term, expiresAt minus createdAt, not the time left; a 2h ban reads
     * as 2h however long the write took.
     */
    private void sendSuccess(CommandSender sender, String action, String targetName, Object applied) {
        switch (action) {
            case "kick" -> send(sender, Messages.KICK, "{player}", targetName, "{reason}",
                    applied instanceof String reason ? reason : "No reason supplied.");
            case "ban", "tempban", "ipban", "tempbanip" -> {
                if (!(applied instanceof BanRecord ban)) {
                    send(sender, Messages.DISCIPLINE_SUCCESS, "{action}", action, "{player}", targetName);
                    return;
                }
                boolean ipBan = action.equals("ipban") || action.equals("tempbanip");
                if (ban.expiresAt() == null) {
                    send(sender, ipBan ? Messages.BAN_IP : Messages.BAN, "{player}", targetName,
                            "{reason}", ban.reason());
                } else {
                    send(sender, ipBan ? Messages.BAN_IP_TEMP : Messages.BAN_TEMP, "{player}", targetName,
                            "{duration}", DurationParser.formatRemaining(ban.expiresAt() - ban.createdAt()),
                            "{reason}", ban.reason());
                }
            }
            case "unban" -> send(sender, Messages.UNBAN, "{player}", targetName);
            case "unbanip" -> send(sender, Messages.UNBAN_IP, "{player}", targetName);
            case "freeze" -> send(sender, Messages.FREEZE_DONE, "{player}", targetName);
            case "unfreeze" -> send(sender, Messages.UNFREEZE_DONE, "{player}", targetName);
            case "jail" -> {
                if (applied instanceof JailAssignment assignment) {
                    String duration = assignment.expiresAt() == null ? "indefinite"
                            : DurationParser.formatRemaining(assignment.expiresAt() - assignment.createdAt());
                    send(sender, Messages.JAILED, "{player}", targetName, "{jail}", assignment.jailName(),
                            "{duration}", duration, "{reason}", assignment.reason());
                } else {
                    send(sender, Messages.DISCIPLINE_SUCCESS, "{action}", action, "{player}", targetName);
                }
            }
            case "unjail" -> send(sender, Messages.UNJAILED, "{player}", targetName);
            case "warn" -> send(sender, Messages.WARN, "{player}", targetName,
                    "{reason}", applied instanceof HistoryEntry entry ? entry.reason() : "No reason supplied.");
            case "notes" -> send(sender, Messages.NOTE_ADDED, "{player}", targetName,
                    "{id}", applied instanceof HistoryEntry entry ? Long.toString(entry.id()) : "?");
            default -> send(sender, Messages.DISCIPLINE_SUCCESS, "{action}", action, "{player}", targetName);
        }
    }

    /**
     * Writes the original assignment back after a release that must be undone. Failures retry with
     * backoff, and once retries run out the release entry stays, so the player remains constrained
     * and not ready.
     */
    private void restoreRelease(UUID uuid, PendingRelease release, int attempt) {
        // Counted in writes without a pending token, so other writes for the UUID are not blocked
        // while this repeats.
        writes.incrementAndGet();
        submit(() -> {
            try {
                if (!repository.setJailed(release.assignment)) {
                    throw new SQLException("Jail missing during return restoration");
                }
                server(() -> {
                    releases.remove(uuid, release);
                    if (sameSession(release.player)) enforceLoaded(release.player);
                });
            } catch (SQLException | RuntimeException e) {
                plugin.logger().severe("Exact jail return retained but restoration unresolved for "
                        + uuid + ": " + e.getMessage());
                retry(() -> restoreRelease(uuid, release, attempt + 1), attempt);
            } finally {
                writes.decrementAndGet();
            }
        }, () -> {
            writes.decrementAndGet();
            plugin.logger().severe("Jail return restoration rejected; retained original for " + uuid);
            retry(() -> restoreRelease(uuid, release, attempt + 1), attempt);
        });
    }

    /**
     * Player-discipline write with no failure action and no staff notice.
     */
    private <T> void write(Actor actor, UUID target, Player player, SqlWork<T> work,
                           Commit<T> commit, String action, String targetName) {
        write(actor, target, player, work, commit, action, targetName, () -> { }, null, true);
    }

    /**
     * Player-discipline write that posts the given notice when the commit confirms a change.
     */
    private <T> void write(Actor actor, UUID target, Player player, SqlWork<T> work,
                           Commit<T> commit, String action, String targetName,
                           StaffPosts.Notice postAction) {
        write(actor, target, player, work, commit, action, targetName, () -> { }, postAction, true);
    }

    /**
     * Player-discipline write with a failure action that runs on busy, rejection, lost authority
     * or storage failure.
     */
    private <T> void write(Actor actor, UUID target, Player player, SqlWork<T> work,
                           Commit<T> commit, String action, String targetName,
                           Runnable failureAction, StaffPosts.Notice postAction) {
        write(actor, target, player, work, commit, action, targetName, failureAction, postAction, true);
    }

    /**
     * Main pipeline. It claims a per-target token and counts the write, re-checks authority on the
     * sender's thread, then runs storage on io. It commits on the sender's thread and releases the
     * token in finally. playerDiscipline false is used for the jail catalog and literal-address
     * writes, which have no player to outrank.
     */
    private <T> void write(Actor actor, UUID target, Player player, SqlWork<T> work,
                           Commit<T> commit, String action, String targetName,
                           Runnable failureAction, StaffPosts.Notice postAction,
                           boolean playerDiscipline) {
        Object token = new Object();
        // With 256 writes in flight, new ones are refused before claiming a token.
        if (writes.get() >= 256) {
            failureAction.run();
            send(actor.sender(), Messages.DISCIPLINE_BUSY); return;
        }
        // Only one write per target: a second command on the same UUID while the first is in
        // flight is told the system is busy.
        if (pending.putIfAbsent(target, token) != null) {
            failureAction.run();
            send(actor.sender(), Messages.DISCIPLINE_BUSY); return;
        }
        // The revision bump makes a session load already running for this UUID retry instead of
        // applying older rows.
        writes.incrementAndGet(); revisions.merge(target, 1L, Long::sum);
        submit(() -> serverFor(actor.sender(), () -> {
            // First hop, on the sender's thread: the actor must still hold the permission and
            // still outrank a player target, and an online target must still be the same session.
            if (!authorized(actor) || playerDiscipline
                    && !canModerate(actor.sender(), target) || player != null
                    && !sameSession(player)) {
                // An actor who lost authority gets nothing, because sendIfCurrent is silent. An
                // outranked actor gets the refusal message, and one whose target left gets
                // "exempt".
                boolean outranked = playerDiscipline && authorized(actor)
                        && !canModerate(actor.sender(), target);
                finish(target, token); failureAction.run();
                sendIfCurrent(actor, outranked ? refusal(actor.sender(), target) : Messages.DISCIPLINE_EXEMPT);
                return;
            }
            submit(() -> {
                if (closed) { finish(target, token); return; }
                try {
                    // Discipline on an offline target by a non-console actor is audited first.
                    if (playerDiscipline && player == null
                            && !(actor.sender() instanceof ConsoleCommandSender)) {
                        // Written before work.run(), so a failing audit aborts the action through
                        // the catch below.
                        repository.recordAudit("DISCIPLINE_BYPASS", actor.name(), target,
                                targetName, "offline permission override action=" + action);
                    }
                    // Storage runs on the io thread, and a publish inside the work updates the
                    // in-memory state before the commit hop.
                    T applied = work.run();
                    // Third hop: the commit runs on the sender's thread. Authority is re-read only
                    // to decide whether to reply, so side effects and notices still happen after
                    // the actor loses permission.
                    serverFor(actor.sender(), () -> {
                        try {
                            boolean currentAuthority = authorized(actor)
                                    && (!playerDiscipline
                                    || canModerate(actor.sender(), target));
                            boolean changed = commit.apply(applied);
                            // Notices fire only for a change the commit confirmed.
                            if (changed && postAction != null) notices.accept(postAction);
                            if (currentAuthority) {
                                if (changed) {
                                    if (action.equals("setjail")) {
                                        send(actor.sender(), Messages.DISCIPLINE_JAIL_SET,
                                                "{jail}", targetName);
                                    } else if (action.equals("deljail")) {
                                        send(actor.sender(), Messages.DISCIPLINE_JAIL_DELETED,
                                                "{jail}", targetName);
                                    } else {
                                        sendSuccess(actor.sender(), action, targetName, applied);
                                    }
                                } else {
                                    send(actor.sender(), Messages.DISCIPLINE_NOT_ACTIVE,
                                            "{player}", targetName);
                                }
                            }
                        }
                        finally { finish(target, token); }
                    });
                    // serverFor skips the commit once closed, so the token is released here
                    // instead.
                    if (closed) finish(target, token);
                } catch (SQLException | RuntimeException e) {
                    plugin.logger().warning("Discipline " + action + " storage failed for " + target + ": " + e.getMessage());
                    finish(target, token); serverFor(actor.sender(), () -> { failureAction.run();
                        sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE); });
                }
            }, () -> { finish(target, token); failureAction.run();
                sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE); });
        }), () -> { finish(target, token); failureAction.run();
            sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE); });
    }

    /**
     * remove(key, value) succeeds only for the caller's own token. Each write therefore decrements
     * writes once, and a late finish cannot release a newer write's slot.
     */
    private void finish(UUID target, Object token) {
        if (pending.remove(target, token)) writes.decrementAndGet();
    }

    /**
     * Every state change from a write goes through here, so the stateRevision bump and the
     * mutation are seen together by loadConnection.
     */
    private void publish(Runnable mutation) {
        synchronized (stateLock) {
            mutation.run(); stateRevision.incrementAndGet();
        }
    }
    /**
     * Re-evaluated at each hop: open service, a player actor still the live session, and the node
     * still held.
     */
    private boolean authorized(Actor actor) {
        return !closed && (actor.player() == null || sameSession(actor.player()))
                && actor.sender().hasPermission(actor.permission());
    }
    /**
     * A rejoin creates a new Player object, so work captured for the old object sees false.
     */
    private boolean sameSession(Player player) {
        return player != null && player.isOnline() && plugin.getServer().getPlayer(player.getUniqueId()) == player;
    }
    /**
     * Stays silent for an actor who logged out or lost permission.
     */
    private void sendIfCurrent(Actor actor, Messages message) {
        if (authorized(actor)) send(actor.sender(), message);
    }
    /**
     * Lists unexpired bans sorted by name; literal-address bans appear under their address.
     * Reasons go through literal(), parsed with UntrustedText.Allow.NONE.
     */
    private void listBans(CommandSender sender) {
        List<BanRecord> entries = bans.values().stream()
                .filter(ban -> !ban.isExpired(clock.getAsLong()))
                .sorted(Comparator.comparing(BanRecord::playerName)).toList();
        if (entries.isEmpty()) {
            send(sender, Messages.DISCIPLINE_LIST_EMPTY);
            return;
        }
        send(sender, Messages.DISCIPLINE_LIST_HEADER, "{count}", Integer.toString(entries.size()));
        for (BanRecord entry : entries) {
            literal(sender, Messages.DISCIPLINE_LIST_ENTRY, entry.reason(),
                    "{player}", entry.playerName(), "{actor}", entry.actorName());
        }
    }
    /**
     * Names are listed sorted and joined into a single message.
     */
    private void listJails(CommandSender sender) {
        List<String> names = jails.keySet().stream().sorted().toList();
        if (names.isEmpty()) {
            send(sender, Messages.DISCIPLINE_JAILS_EMPTY);
            return;
        }
        send(sender, Messages.DISCIPLINE_JAILS_LIST, "{count}", Integer.toString(names.size()),
                "{jails}", String.join(", ", names));
    }

    /**
     * Offline prisoners are always listed, online ones only when visible to the sender. The list
     * is sorted by lower-cased name and each entry shows its remaining time as of one shared now.
     */
    private void listJailedPlayers(CommandSender sender) {
        long now = clock.getAsLong();
        List<JailAssignment> entries = prisoners.values().stream()
                .filter(assignment -> !assignment.isExpired(now))
                .filter(assignment -> {
                    Player player = plugin.getServer().getPlayer(assignment.playerUuid());
                    return player == null || PlayerNameVisibility.canSeeTarget(sender, player);
                })
                .sorted(Comparator.comparing(
                        assignment -> assignment.playerName().toLowerCase(Locale.ROOT)))
                .toList();
        if (entries.isEmpty()) {
            send(sender, Messages.DISCIPLINE_JAILED_PLAYERS_EMPTY);
            return;
        }
        send(sender, Messages.DISCIPLINE_JAILED_PLAYERS_HEADER,
                "{count}", Integer.toString(entries.size()));
        for (JailAssignment entry : entries) {
            send(sender, Messages.DISCIPLINE_JAILED_PLAYERS_ENTRY,
                    "{player}", entry.playerName(), "{jail}", entry.jailName(),
                    "{remaining}", entry.formattedRemaining(now));
        }
    }

    /**
     * "/unnote <id>" looks the note up to learn its player and then requires canModerate on them.
     * "/unnote <player> <id>" resolves the name and goes through authorizeAction, which adds the
     * rate limit. Both end in removeNote, where storage checks ownership.
     */
    private void dispatchUnnote(Actor actor, String[] args) {
        CommandSender sender = actor.sender();
        if (args.length < 1 || args.length > 2) {
            usage(sender, usage("unnote"));
            return;
        }
        if (args.length == 1) {
            Long id = parseNoteId(args[0]);
            if (id == null) {
                send(sender, Messages.DISCIPLINE_NOTE_INVALID_ID, "{id}", args[0]);
                return;
            }
            // The one-argument form applies the rate limit before the lookup, since canModerate
            // later does not.
            if (!rate(sender)) return;
            submit(() -> {
                try {
                    Optional<HistoryEntry> lookup = repository.findNoteById(id);
                    serverFor(sender, () -> {
                        if (!authorized(actor)) return;
                        if (lookup.isEmpty()) {
                            send(sender, Messages.DISCIPLINE_NOTE_NOT_FOUND, "{id}", Long.toString(id));
                            return;
                        }
                        // A note whose player is offline or hidden fails canModerate for
                        // non-bypass players.
                        if (!canModerate(sender, lookup.get().playerUuid())) {
                            send(sender, Messages.DISCIPLINE_EXEMPT);
                            return;
                        }
                        removeNote(actor, lookup.get().playerUuid(), id);
                    });
                } catch (SQLException e) {
                    serverFor(sender, () -> sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE));
                }
            }, () -> sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE));
            return;
        }
        Long id = parseNoteId(args[1]);
        if (id == null) {
            send(sender, Messages.DISCIPLINE_NOTE_INVALID_ID, "{id}", args[1]);
            return;
        }
        if (plugin.getPlayerNames() == null) {
            send(sender, Messages.DISCIPLINE_UNAVAILABLE);
            return;
        }
        try {
            plugin.getPlayerNames().resolve(args[0]).whenComplete((resolved, throwable) ->
                    serverFor(sender, () -> {
                        if (!authorized(actor)) return;
                        if (throwable != null) {
                            send(sender, Messages.DISCIPLINE_UNAVAILABLE);
                            return;
                        }
                        if (resolved == null || resolved.isEmpty()) {
                            send(sender, Messages.PLAYER_NOT_FOUND,
                                    "{player}", MessagingService.safeName(args[0]));
                            return;
                        }
                        NameCache.Entry target = resolved.get();
                        if (!authorizeAction(sender, target.uuid())) return;
                        removeNote(actor, target.uuid(), id);
                    }));
        } catch (RejectedExecutionException e) {
            send(sender, Messages.DISCIPLINE_UNAVAILABLE);
        }
    }

    /**
     * The removal runs with expectedTarget, and the repository's status decides the reply.
     */
    private void removeNote(Actor actor, UUID expectedTarget, long id) {
        CommandSender sender = actor.sender();
        // Console, allium.unnote.others and bypass holders count as privileged; other players are
        // limited by the repository's ownership check.
        boolean privileged = !(sender instanceof Player)
                || sender.hasPermission("allium.unnote.others")
                || sender.hasPermission(BYPASS_PERMISSION);
        submit(() -> {
            try {
                ModerationRepository.NoteRemovalResult result = repository.removeNote(
                        id, actor.name(), expectedTarget, privileged);
                serverFor(sender, () -> {
                    if (!authorized(actor)) return;
                    switch (result.status()) {
                        case REMOVED -> send(sender, Messages.DISCIPLINE_NOTE_REMOVED,
                                "{id}", Long.toString(id),
                                "{player}", result.removed().targetName());
                        case NOT_FOUND -> send(sender, Messages.DISCIPLINE_NOTE_NOT_FOUND,
                                "{id}", Long.toString(id));
                        case NOT_OWNER -> send(sender, Messages.NO_PERMISSION);
                    }
                });
            } catch (SQLException e) {
                serverFor(sender, () -> sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE));
            }
        }, () -> sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE));
    }

    /**
     * Accepts 1 to 18 digits, so the value always fits in a long. Zero is rejected, so "0" and
     * "000" give null while "42" gives 42.
     */
    private static Long parseNoteId(String raw) {
        if (raw == null || !raw.matches("\\d{1,18}")) return null;
        try {
            long id = Long.parseLong(raw);
            return id > 0 ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
    /**
     * Reads at most 50 warnings or notes on io and replies on the sender's thread. Notes show
     * their ids so they can be removed.
     */
    private void listHistory(Actor actor, NameCache.Entry target, boolean warnings) {
        submit(() -> { try {
            List<HistoryEntry> entries = warnings ? repository.listWarnings(target.uuid(), 50)
                    : repository.listNotes(target.uuid(), 50);
            serverFor(actor.sender(), () -> { if (!authorized(actor)) return;
                if (entries.isEmpty()) { send(actor.sender(), Messages.DISCIPLINE_LIST_EMPTY); return; }
                send(actor.sender(), Messages.DISCIPLINE_LIST_HEADER, "{count}", Integer.toString(entries.size()));
                for (HistoryEntry entry : entries) {
                    if (warnings) {
                        literal(actor.sender(), Messages.DISCIPLINE_LIST_ENTRY, entry.reason(),
                                "{player}", entry.targetName(), "{actor}", entry.actorName());
                    } else {
                        literal(actor.sender(), Messages.DISCIPLINE_NOTE_ENTRY, entry.reason(),
                                "{id}", Long.toString(entry.id()), "{player}", entry.targetName(),
                                "{actor}", entry.actorName());
                    }
                } });
        } catch (SQLException e) { serverFor(actor.sender(), () -> sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE)); }
        }, () -> sendIfCurrent(actor, Messages.DISCIPLINE_UNAVAILABLE));
    }

    /**
     * Waits retryMillis × 2^attempt, capped at 300000. With the defaults 1000 and 4, failures wait
     * 1000, 2000, 4000 and 8000, and a fifth failure stops. Without a scheduler nothing is
     * retried.
     */
    private void retry(Runnable operation, int attempt) {
        if (closed || attempt >= settings.retries() || plugin.getScheduler() == null) return;
        plugin.getScheduler().runAsyncLater(() -> { if (!closed) operation.run(); },
                Math.min(300_000, settings.retryMillis() * (1L << attempt)));
    }
    /**
     * When closed, or when the executor rejects, the rejected callback runs on the calling thread
     * instead.
     */
    private void submit(Runnable task, Runnable rejected) {
        if (closed) { rejected.run(); return; }
        try { io.execute(task); } catch (RejectedExecutionException e) { rejected.run(); }
    }
    /**
     * Without a scheduler the task runs inline; otherwise it runs on the server thread and is
     * skipped if the service closed in the meantime.
     */
    private void server(Runnable task) {
        if (closed) return;
        if (plugin.getScheduler() == null) task.run(); else plugin.getScheduler().runOnServer(() -> { if (!closed) task.run(); });
    }
    /**
     * On Folia this runs on the thread that owns the sender, and the same guarded task is passed
     * for both callbacks runFor takes.
     */
    private void serverFor(CommandSender sender, Runnable task) {
        if (closed) return;
        if (plugin.getScheduler() == null) task.run();
        else {
            Runnable guarded = () -> { if (!closed) task.run(); };
            if (BukkitServerThread.isFolia()) {
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, guarded, guarded, 0);
            } else plugin.getScheduler().runOnServer(guarded);
        }
    }

    /**
     * A null input is cleaned as an empty string.
     */
    private static String plain(String input) {
        return UntrustedText.clean(input == null ? "" : input);
    }
    /**
     * Joins the words from start, cleaned; an empty range gives "No reason supplied.". Anything
     * longer than 256 characters is cut to the first 256.
     */
    private static String reason(String[] args, int start) {
        String reason = start >= args.length ? "No reason supplied."
                : plain(String.join(" ", Arrays.copyOfRange(args, start, args.length)));
        return reason.length() > 256 ? reason.substring(0, 256) : reason;
    }
    /**
     * The card's permission name is the first word after the slash: "/tempban <player> <duration>
     * [reason]" gives "tempban".
     */
    private void usage(CommandSender sender, String usage) {
        if (closed) return;
        String permissionName = usage.startsWith("/")
                ? usage.substring(1).split(" ", 2)[0] : usage;
        UtilitySupport.onOwner(plugin, sender,
                () -> { if (!closed) CommandUsageCard.sendInvalid(
                        plugin, sender, permissionName, usage, usage); });
    }

    /**
     * All plain replies go through UtilitySupport.send with placeholder pairs.
     */
    private void send(CommandSender sender, Messages message, String... args) {
        UtilitySupport.send(plugin, sender, message, args);
    }

    /**
     * The reason is parsed separately with UntrustedText.Allow.NONE and inserted into the resolved
     * message, rather than substituted as a placeholder value.
     */
    private FormattedText formatted(Messages message, String reason, String... args) {
        return UntrustedText.insert(plugin.getMessageManager().resolve(message, args),
                UntrustedText.parse(reason, UntrustedText.Allow.NONE));
    }

    /**
     * Legacy string form, used for kick screens and refused logins.
     */
    private String text(Messages message, String reason) {
        return formatted(message, reason).toLegacy();
    }

    /**
     * Builds the text now, then delivers it on the thread that owns the sender.
     */
    private void literal(CommandSender sender, Messages message, String reason,
                         String... args) {
        FormattedText rendered = formatted(message, reason, args);
        UtilitySupport.onOwner(plugin, sender, () -> TextSender.sendLiteral(sender, rendered));
    }
}
