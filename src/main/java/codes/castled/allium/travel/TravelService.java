/*
 * Keeps per-player home caches and a shared warp cache in memory on the server thread, and sends
 * every repository call to the io executor, handing results back through the plugin scheduler.
 * Commands check permissions, normalize names and take the session's busy flag through admit;
 * query releases that flag on the server thread before its success callback runs. Mutations use
 * revision compare-and-set: a row is read for its revision, written with it, then read again to
 * publish the new revision into the cache. Warp epochs rise on every local warp mutation, so reads
 * and bulk reloads started earlier cannot overwrite newer cache state. A session counts only while
 * same() proves it still belongs to the online player.
 */
package codes.castled.allium.travel;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.MenuData;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.teleport.SavedLocation;
import codes.castled.allium.teleport.TeleportService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/** Owns homes and warps while keeping all blocking database calls off the server thread. */
public final class TravelService implements Listener {
    /**
     * Permission nodes checked by the commands below; per-warp access nodes are built at runtime
     * as allium.warps.<name> and have no constant.
     */
    public static final String PERMISSION_BED = "allium.home.bed";
    public static final String PERMISSION_HOME_OTHERS = "allium.home.others";
    public static final String PERMISSION_HOMES_OTHERS = "allium.homes.others";
    public static final String PERMISSION_HOME_OTHERS_BED = "allium.home.others.bed";
    public static final String PERMISSION_DELHOME_OTHERS = "allium.delhome.others";
    public static final String PERMISSION_RENAMEHOME_OTHERS = "allium.renamehome.others";
    public static final String PERMISSION_WARP_OTHERS = "allium.warp.others";
    public static final String PERMISSION_WARPINFO = "allium.warpinfo";
    public static final String PERMISSION_SETHOMES = "allium.sethomes";
    public static final String PERMISSION_SETHOME_BED = "allium.sethome.bed";
    public static final String PERMISSION_HOME_COMPASS = "allium.home.compass";
    /** Reserved bed shortcut; homes cannot be named after it. */
    public static final String BED = "bed";
    /**
     * Holds one live instance per plugin object, guarded by synchronizing on the map itself.
     * enable refuses to take over while the previous instance is still open or its executor has
     * not terminated, so a new instance never starts while old SQL tasks may still run. Weak keys
     * let a discarded plugin object drop out.
     */
    private static final Map<PluginStart, TravelService> OWNERS = new WeakHashMap<>();
    private final PluginStart plugin;
    private final TravelRepository repository;
    private final TeleportService teleports;
    /**
     * Runs every repository call. Each submitter catches RejectedExecutionException on the calling
     * thread and either reports a storage failure or schedules a retry.
     */
    private final ThreadPoolExecutor io;
    /**
     * Module switches are read once at construction; reloads replace only Settings, so these stay
     * fixed for the life of the instance.
     */
    private final boolean homesEnabled;
    private final boolean warpsEnabled;
    /**
     * Keyed by player UUID. A new login replaces the entry with a new Session, and same() then
     * rejects results still arriving for the old object.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Immutable snapshot that is always replaced whole, so readers on any thread see a complete
     * map without locking.
     */
    private volatile Map<String, SavedLocation> warps = Map.of();
    /**
     * Last known row revision per warp; the final teleport check compares it with the revision
     * read for that teleport, so a replaced row makes the check fail.
     */
    private final Map<String, Long> warpRevisions = new ConcurrentHashMap<>();
    /**
     * Count of local mutations per warp name, only ever incremented. A read captures the value
     * before it is queued and discards its result if the value changed meanwhile.
     */
    private final Map<String, Long> warpEpochs = new ConcurrentHashMap<>();
    /**
     * Warp names whose permission node is already registered with a non-false default; access
     * denies these warps to everyone.
     */
    private final Set<String> blockedPermissions = ConcurrentHashMap.newKeySet();
    /**
     * Replaced whole on the server thread by either reload path; Settings.read has already
     * validated every number it holds.
     */
    private Settings settings;
    /**
     * False until the first warp snapshot arrives, and cleared again after a failed warp write
     * until loadWarps succeeds; warp commands answer with a loading message meanwhile.
     */
    private volatile boolean warpsLoaded;
    /**
     * Set first thing in disable; server(), retry, load and loadWarps check it so no callback or
     * retry does work after shutdown.
     */
    private volatile boolean closed;
    /** Server-thread reload generation used to reject confirmations across retuning. */
    private long settingsEpoch;

    /**
     * Constructing requires a valid configuration: Settings.read throws IllegalArgumentException
     * on bad values before anything is registered.
     */
    public TravelService(PluginStart plugin, TravelRepository repository, TeleportService teleports,
                         ThreadPoolExecutor io) {
        this.plugin = plugin;
        this.repository = repository;
        this.teleports = teleports;
        this.io = io;
        this.settings = Settings.read(plugin);
        this.homesEnabled = plugin.getConfig().getBoolean("modules.homes", true);
        this.warpsEnabled = plugin.getConfig().getBoolean("modules.warps", true);
    }

    /** Registers listeners and opens online sessions. */
    public void enable() {
        // Example: a reload that builds a new service while the old one's executor is still
        // draining throws here, and the old instance stays recorded as owner.
        synchronized (OWNERS) {
            TravelService previous = OWNERS.get(plugin);
            if (previous != null && previous != this
                    && (!previous.closed || !previous.io.isTerminated())) {
                throw new IllegalStateException("Previous travel storage has not drained");
            }
            OWNERS.put(plugin, this);
        }
        // Listeners are registered before the warp load and the session loop, so every later join
        // gets its session through onJoin.
        this.plugin.getServer().getPluginManager().registerEvents(this,
                PluginStart.bukkitPlugin(this.plugin));
        // Warps load asynchronously; warp commands report loading until the first snapshot
        // arrives.
        loadWarps(0);
        // Players already online when the service starts get the same session setup a join would
        // give them.
        for (Player player : this.plugin.getServer().getOnlinePlayers()) join(player);
    }

    /** Stops callbacks and lets the executor drain in-flight work during disable. */
    public void disable() {
        // Set before anything else so callbacks already queued on the scheduler see closed and do
        // nothing.
        closed = true;
        HandlerList.unregisterAll(this);
        // Emptying the map makes same() false for every session, so storage results still arriving
        // are dropped.
        sessions.clear();
        io.shutdown();
        try {
            // Waits up to three seconds; on timeout the queued task count is logged and the tasks
            // are left to the executor.
            if (!io.awaitTermination(3, TimeUnit.SECONDS)) {
                plugin.logger().severe("Travel shutdown timed out; outstanding SQL tasks="
                        + io.getQueue().size());
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so the caller's thread still observes the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Fully validates new tuning before the returned commit applies it. */
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration next) {
        // Settings.read throws on any invalid value, so the candidate is fully checked before a
        // commit exists and the commit itself only swaps references.
        Settings candidate = Settings.read(next);
        return ReloadCoordinator.Prepared.of(() -> {
            settings = candidate;
            // The epoch bump makes set refuse a confirmation whose reread straddled this commit,
            // and pending confirmations are dropped so none outlives the old timeouts.
            ++settingsEpoch;
            sessions.values().forEach(session -> {
                session.confirmation = null;
                // Compass targets are applied again because the compass setting may be part of the
                // new tuning.
                updateCompass(session);
            });
        });
    }

    /** Reloads only validated tuning. */
    public boolean reloadSettings() {
        try {
            // Same effect as the prepared commit, but reads the plugin's current configuration
            // and, on an invalid value, keeps the old settings and returns false.
            settings = Settings.read(plugin);
            ++settingsEpoch;
            sessions.values().forEach(session -> {
                session.confirmation = null;
                updateCompass(session);
            });
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.logger().warning("Kept previous travel settings: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Gives the home named exactly home as a respawn location; null when the session is missing,
     * belongs to another Player object, is not loaded, has no such home, or the home's world is
     * not loaded.
     */
    public Location respawnHome(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || session.player != player || !session.loaded) return null;
        SavedLocation location = session.homes.get("home");
        return location == null ? null : location(location);
    }

    public boolean ready(UUID id) {
        Session session = sessions.get(id);
        return session != null && same(session) && session.loaded;
    }

    /**
     * True while an admitted storage operation is still out; unlike ready it does not check that
     * the session is current.
     */
    public boolean pending(UUID id) {
        Session session = sessions.get(id);
        return session != null && session.busy;
    }

    public boolean warpsReady() {
        return warpsLoaded;
    }

    /** Returns the loaded count, or -1 while loading. No DAO/SQL is used here. */
    public int homeCount(UUID id) {
        // Reads only the cached map, so a session from an earlier login or one still loading
        // reports -1.
        Session session = sessions.get(id);
        return session == null || !same(session) || !session.loaded ? -1 : session.homes.size();
    }

    /** Numeric home-slot grant from effective permissions, or 1000 when unlimited. */
    public int permissionLimit(Player player) {
        // Either unlimited node short-circuits to 1000, the sentinel formatHomeLimit shows as
        // unlimited.
        if (player.hasPermission("allium.sethome.unlimited")
                || player.hasPermission("allium.sethome.*")) {
            return 1000;
        }
        List<Integer> slots = new ArrayList<>();
        // Collects numeric suffixes under both allium.sethome.multiple.N and allium.sethome.N.
        // Example: granted allium.sethome.multiple.5 and allium.sethome.3 yield slots [5, 3];
        // allium.sethome.bed has no numeric suffix and is skipped.
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            // An attachment entry set to true can still be overridden by another attachment, so
            // hasPermission is asked again for the effective value.
            if (!permission.getValue() || !player.hasPermission(permission.getPermission())) continue;
            String node = permission.getPermission().toLowerCase(Locale.ROOT);
            String suffix;
            if (node.startsWith("allium.sethome.multiple.")) {
                suffix = node.substring("allium.sethome.multiple.".length());
            } else if (node.startsWith("allium.sethome.")) {
                suffix = node.substring("allium.sethome.".length());
            } else {
                continue;
            }
            // At most nine digits always fits in an int, so the regex keeps values such as
            // 99999999999 out before parsing.
            if (suffix.matches("[0-9]{1,9}")) {
                try { slots.add(Integer.parseInt(suffix)); } catch (NumberFormatException ignored) {}
            }
        }
        // The configured base and the collected grants are combined by HomePolicy.maximum, with 0
        // as the third argument.
        return HomePolicy.maximum(settings.base(), slots, 0);
    }

    /** Effective home slot limit. */
    public int limit(Player player) {
        // Takes the largest of the permission grant, the config staff override and the database
        // override, each -1 when absent, and bounds it with HomePolicy.bounded. Example: grant 3,
        // no config override, database 10 gives bounded(10).
        int fromPermissions = permissionLimit(player);
        int fromConfig = settings.overrides().getOrDefault(player.getUniqueId(), -1);
        Session session = sessions.get(player.getUniqueId());
        // The database override counts only for the current login's session; a stale or missing
        // session contributes -1.
        int fromDatabase = session == null || !same(session) ? -1 : session.dbOverride;
        return HomePolicy.bounded(Math.max(fromPermissions, Math.max(fromConfig, fromDatabase)));
    }

    public List<String> completeHomes(Player player) {
        return completeHomes(player, "");
    }

    public List<String> completeWarps(Player player) {
        return completeWarps(player, "");
    }

    /** In-memory command completion; no repository, DAO or SQL call is involved. */
    public List<String> completeHomes(Player player, String prefix) {
        return completeHomes(player, prefix, "home");
    }

    /** In-memory command completion for a specific home mutation action. */
    public List<String> completeHomes(Player player, String prefix, String action) {
        // Nothing is offered until the caller's own session is loaded, even for owner:home
        // completions.
        if (!homesEnabled) return List.of();
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !same(session) || !session.loaded) return List.of();
        String lowered = prefix.toLowerCase(Locale.ROOT);
        // Only home, delhome and renamehome have an others node; any other action gets null and so
        // no owner completions.
        boolean homeAction = action.equals("home");
        String othersPermission = homeAction ? PERMISSION_HOME_OTHERS
                : action.equals("delhome") ? PERMISSION_DELHOME_OTHERS
                : action.equals("renamehome") ? PERMISSION_RENAMEHOME_OTHERS : null;
        boolean othersAllowed = othersPermission != null && player.hasPermission(othersPermission);
        // A colon switches to owner:home completion; the colon position is found in the lowered
        // text.
        int separatorIndex = lowered.indexOf(':');
        if (separatorIndex >= 0) {
            // Everything before the first colon names an online owner; no offline lookup is made here.
            if (!othersAllowed) return List.of();
            // The owner is cut from the text as typed and must be online under that exact name.
            Player owner = plugin.getServer().getPlayerExact(prefix.substring(0, separatorIndex));
            // The caller themself and players they cannot see are skipped, so completion does not
            // reveal hidden players.
            if (owner == null || owner == player || !PlayerNameVisibility.canSee(player, owner)) return List.of();
            Session ownerSession = sessions.get(owner.getUniqueId());
            if (ownerSession == null || !same(ownerSession) || !ownerSession.loaded) return List.of();
            TreeSet<String> names = new TreeSet<>(ownerSession.homes.keySet());
            // bed is offered for another owner only with the separate others-bed node, matching
            // what bedOther requires.
            if (homeAction && player.hasPermission(PERMISSION_HOME_OTHERS_BED)) names.add(BED);
            String namePrefix = lowered.substring(separatorIndex + 1);
            // Example: input Steve:ho, with Steve's homes home and house, yields Steve:home and
            // Steve:house, capped at 50 entries.
            return names.stream()
                    .filter(name -> name.startsWith(namePrefix))
                    .limit(50)
                    .map(name -> owner.getName() + ":" + name)
                    .toList();
        }

        // Own homes come first in sorted order, then visible online names that match the prefix
        // with a trailing colon; the combined list is cut to 50.
        ArrayList<String> values = new ArrayList<>();
        TreeSet<String> ownNames = new TreeSet<>(session.homes.keySet());
        // bed is added only for the plain home action, since the mutating actions reject it as
        // reserved.
        if (homeAction && player.hasPermission(PERMISSION_BED)) ownNames.add(BED);
        ownNames.stream()
                .filter(name -> name.startsWith(lowered))
                .forEach(values::add);
        if (othersAllowed) plugin.getServer().getOnlinePlayers().stream()
                .filter(other -> other != player && PlayerNameVisibility.canSee(player, other)
                        && other.getName().toLowerCase(Locale.ROOT).startsWith(lowered))
                .map(other -> other.getName() + ":")
                .sorted()
                .forEach(values::add);
        return values.stream().limit(50).toList();
    }

    /** In-memory command completion; permissions still apply and no SQL is involved. */
    public List<String> completeWarps(Player player, String prefix) {
        // Completion waits for the first warp snapshot so it never lists a partial cache.
        if (!warpsEnabled || !warpsLoaded) return List.of();
        boolean canWarp = player.hasPermission("allium.warp");
        boolean canInfo = player.hasPermission(PERMISSION_WARPINFO);
        if (!canWarp && !canInfo) return List.of();
        // A player with warpinfo but no warp node sees every warp name; a player who can warp sees
        // only the warps access allows.
        boolean infoOnly = !canWarp && canInfo;
        return warps.keySet().stream()
                .filter(name -> (infoOnly || access(player, name)) && name.startsWith(prefix.toLowerCase(Locale.ROOT)))
                .sorted()
                .limit(50)
                .toList();
    }

    public void warpInfo(CommandSender sender, String input) {
        if (!warpsEnabled) {
            send(sender, Messages.MODULE_DISABLED);
            return;
        }
        if (!sender.hasPermission(PERMISSION_WARPINFO)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (!warpsLoaded) {
            send(sender, Messages.TRAVEL_LOADING);
            return;
        }
        String name;
        try {
            // TravelNames.normalize throws IllegalArgumentException on names it rejects, which
            // become the invalid-name message.
            name = TravelNames.normalize(input);
        } catch (IllegalArgumentException exception) {
            send(sender, Messages.TRAVEL_NAME_INVALID);
            return;
        }
        // Reads the cached snapshot only, so the coordinates are those last loaded or remembered,
        // not read from storage.
        SavedLocation location = warps.get(name);
        if (location == null) {
            send(sender, Messages.WARP_NOT_FOUND, "{name}", name);
            return;
        }
        // Locale.ROOT keeps a dot as decimal separator whatever the server locale; each coordinate
        // and angle is shown to one decimal, so 12.345 prints as 12.3.
        send(sender, Messages.WARP_INFO,
                "{name}", name,
                "{world}", location.worldName(),
                "{x}", String.format(Locale.ROOT, "%.1f", location.x()),
                "{y}", String.format(Locale.ROOT, "%.1f", location.y()),
                "{z}", String.format(Locale.ROOT, "%.1f", location.z()),
                "{yaw}", String.format(Locale.ROOT, "%.1f", location.yaw()),
                "{pitch}", String.format(Locale.ROOT, "%.1f", location.pitch()),
                "{permission}", "allium.warps." + name);
    }

    public void warpOther(CommandSender sender, String raw, String targetName) {
        if (!warpsEnabled) {
            send(sender, Messages.MODULE_DISABLED);
            return;
        }
        // Both the plain warp node and the others node are required for sending someone else.
        if (!sender.hasPermission("allium.warp") || !sender.hasPermission(PERMISSION_WARP_OTHERS)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (!warpsLoaded) {
            send(sender, Messages.TRAVEL_LOADING);
            return;
        }
        String name;
        try {
            name = TravelNames.normalize(raw);
        } catch (IllegalArgumentException exception) {
            send(sender, Messages.TRAVEL_NAME_INVALID);
            return;
        }
        // A player command may teleport others only through a warp it may itself use.
        if (sender instanceof Player player && !access(player, name)) {
            send(sender, Messages.WARP_NOT_FOUND, "{name}", name);
            return;
        }
        // Non-player senders such as the console skip the per-warp access check above and only
        // need the two nodes.
        SavedLocation saved = warps.get(name);
        if (saved == null) {
            send(sender, Messages.WARP_NOT_FOUND, "{name}", name);
            return;
        }
        // TeleportService.find resolves the target name for this sender; a null result ends with
        // the not-found message.
        Player target = teleports.find(sender, targetName);
        if (target == null) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(targetName));
            return;
        }
        // Targeting oneself goes through the ordinary warp path, which adds the busy guard, a
        // fresh read and the revision checks.
        if (target == sender) {
            use(target, name, true);
            return;
        }
        // A null location means the warp's world is not loaded, reported with TELEPORT_UNSAFE.
        Location location = location(saved);
        if (location == null) {
            send(sender, Messages.TELEPORT_UNSAFE);
            return;
        }
        // forceLocation receives the cached location directly, without a fresh storage read or
        // revision check.
        teleports.forceLocation(sender, target, location, "warp");
        send(sender, Messages.WARP_OTHER, "{player}", target.getName(), "{name}", name);
    }

    /** Durable rename only when the source revision is current and the target is unused. */
    public void rename(Player player, String rawFrom, String rawTo) {
        if (!permission(player, "renamehome")) return;
        String from = name(player, rawFrom);
        if (from == null) return;
        String to = name(player, rawTo);
        if (to == null) return;
        // bed is reserved for the respawn shortcut, so it can be neither the source nor the new
        // name.
        if (from.equals(BED) || to.equals(BED)) {
            send(player, Messages.HOME_BED_RESERVED);
            return;
        }
        // Renaming to the same normalized name is reported as the target already existing.
        if (from.equals(to)) {
            send(player, Messages.HOME_EXISTS, "{name}", to);
            return;
        }
        Session session = session(player);
        // admit marks the session busy; from here each path either hands release to query or stops
        // because a later admit failed.
        if (session == null || !admit(session)) return;
        session.confirmation = null;
        // The first read supplies the revision for the compare-and-set; a missing row also drops
        // any stale cached entry.
        readEntry(session, from, false, optional -> {
            if (optional.isEmpty()) {
                forget(session, from, false);
                notFound(player, from, false);
                return;
            }
            // Permission and busy state are checked again because both may change while the read
            // was in flight.
            if (!permission(player, "renamehome") || !admit(session)) return;
            long revision = optional.get().revision();
            // The repository gets the revision just read; UPDATED, EXISTS and MISSING are handled
            // and any other MutationResult is reported as changed.
            query(session, () -> repository.renameHome(player.getUniqueId(), from, to, revision), result -> {
                switch (result) {
                    case UPDATED -> {
                        if (!admit(session)) return;
                        // The row is read again under its new name for its new revision; the old
                        // name leaves the cache whether or not the reread finds it.
                        readEntry(session, to, false, renamed -> {
                            forget(session, from, false);
                            if (renamed.isPresent()) {
                                remember(session, renamed.get(), false);
                                send(player, Messages.HOME_RENAMED, "{old}", from, "{name}", to);
                            } else send(player, Messages.TRAVEL_CHANGED);
                        });
                    }
                    case EXISTS -> send(player, Messages.HOME_EXISTS, "{name}", to);
                    case MISSING -> {
                        forget(session, from, false);
                        notFound(player, from, false);
                    }
                    default -> send(player, Messages.TRAVEL_CHANGED);
                }
            });
        });
    }

    /** Renames another player's home through a revision compare-and-set. */
    public void renameOther(Player player, String rawOwner, String rawFrom, String rawTo) {
        if (!permission(player, "renamehome")) return;
        if (!player.hasPermission(PERMISSION_RENAMEHOME_OTHERS)) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        // An empty source name means the default home named home.
        String from = name(player, rawFrom.isEmpty() ? "home" : rawFrom);
        if (from == null) return;
        String to = name(player, rawTo);
        if (to == null) return;
        if (from.equals(BED) || to.equals(BED)) {
            send(player, Messages.HOME_BED_RESERVED);
            return;
        }
        if (from.equals(to)) {
            send(player, Messages.HOME_EXISTS, "{name}", to);
            return;
        }
        resolveOwner(player, rawOwner, (owner, displayName) -> {
            // Naming oneself as owner falls back to the ordinary rename with the already
            // normalized names.
            if (owner.equals(player.getUniqueId())) {
                rename(player, from, to);
                return;
            }
            // The acting player's session carries the busy flag and the storage-failure handling;
            // the owner need not be online.
            Session session = session(player);
            if (session == null || !admit(session)) return;
            // The owner's row is read from storage, not from any cached copy, so the revision is
            // current when the rename is sent.
            query(session, () -> repository.home(owner, from), current -> {
                if (current.isEmpty()) {
                    forgetOwner(owner, from);
                    send(player, Messages.HOME_NOT_FOUND_OTHER, "{player}", displayName,
                            "{name}", from);
                    return;
                }
                if (!player.hasPermission(PERMISSION_RENAMEHOME_OTHERS) || !admit(session)) return;
                long revision = current.get().revision();
                SavedLocation location = current.get().location();
                query(session, () -> repository.renameHome(owner, from, to, revision), result -> {
                    switch (result) {
                        case UPDATED -> {
                            forgetOwner(owner, from);
                            // If the owner is online, their cache gains the new name with the
                            // location read before the rename. No revision is stored for it, so
                            // the owner's next use reads it fresh.
                            Session targetSession = sessions.get(owner);
                            if (targetSession != null && same(targetSession)) {
                                Map<String, SavedLocation> homes = new HashMap<>(targetSession.homes);
                                homes.put(to, location);
                                targetSession.homes = Map.copyOf(homes);
                                targetSession.revisions.remove(from);
                                updateCompass(targetSession);
                            }
                            // Every change to another player's homes is logged with actor and
                            // owner UUIDs.
                            plugin.logger().info("Home audit actor=" + player.getUniqueId()
                                    + " owner=" + owner + " old=" + from + " new=" + to
                                    + " action=rename");
                            send(player, Messages.HOME_RENAMED_OTHER, "{player}", displayName,
                                    "{old}", from, "{name}", to);
                        }
                        case EXISTS -> send(player, Messages.HOME_EXISTS, "{name}", to);
                        case MISSING -> {
                            forgetOwner(owner, from);
                            send(player, Messages.HOME_NOT_FOUND_OTHER, "{player}", displayName,
                                    "{name}", from);
                        }
                        default -> send(player, Messages.TRAVEL_CHANGED);
                    }
                });
            });
        });
    }

    /**
     * Shows or changes a player's persistent home-limit override. A relative value is applied to
     * the current effective limit.
     */
    public void sethomesAdmin(CommandSender sender, String[] arguments) {
        if (!homesEnabled) { send(sender, Messages.MODULE_DISABLED); return; }
        if (!sender.hasPermission(PERMISSION_SETHOMES) && !sender.hasPermission("allium.admin")) {
            send(sender, Messages.NO_PERMISSION); return;
        }
        // One or two arguments: the player and an optional value. Example: /allium sethomes Alex
        // +2 raises Alex's limit by two.
        if (arguments.length < 1 || arguments.length > 2) {
            plugin.getMessageManager().send(sender, Messages.INVALID_ARGS,
                    "{usage}", "/allium sethomes <player> "
                            + "[number|+N|-N|-1]");
            return;
        }
        String requestedName = arguments[0];
        String operation = arguments.length == 2 ? arguments[1].trim() : null;
        // An exact online name skips lookup; otherwise the name goes through the asynchronous name
        // service.
        Player online = plugin.getServer().getPlayerExact(requestedName);
        if (online != null) {
            runSethomesAdmin(sender, online.getUniqueId(), online.getName(), operation);
            return;
        }
        // Names NameCache rejects are reported as not found without any lookup.
        if (!NameCache.isValidName(requestedName)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", requestedName);
            return;
        }
        PlayerNameService names = plugin.getPlayerNames();
        if (names == null) { send(sender, Messages.TRAVEL_LOADING); return; }
        // whenComplete may run on any thread, so the result is handed to the server thread before
        // any reply or further work.
        names.resolve(requestedName).whenComplete((resolved, failure) -> server(() -> {
            // A player sender who left meanwhile gets no reply and nothing is changed.
            if (sender instanceof Player player && !player.isOnline()) return;
            if (failure != null) {
                send(sender, Messages.TRAVEL_STORAGE_FAILED);
                return;
            }
            if (resolved == null || resolved.isEmpty()) {
                send(sender, Messages.PLAYER_NOT_FOUND, "{player}", requestedName);
                return;
            }
            runSethomesAdmin(sender, resolved.get().uuid(), resolved.get().name(), operation);
        }));
    }

    /** Reads the override and count off-thread, then applies the operation on the server thread. */
    private void runSethomesAdmin(CommandSender sender, UUID target, String targetName,
                                  String operation) {
        try {
            io.execute(() -> {
                try {
                    // Both reads run on the io thread; the home count only appears in the info
                    // reply.
                    OptionalInt persisted = repository.homeLimitOverride(target);
                    int count = repository.homeCount(target);
                    server(() -> {
                        if (sender instanceof Player player && !player.isOnline()) return;
                        Player online = plugin.getServer().getPlayer(target);
                        // The saved override is the larger of the config and database values, each
                        // -1 when absent.
                        int savedOverride = Math.max(settings.overrides()
                                .getOrDefault(target, -1), persisted.orElse(-1));
                        // Permission grants are known only for an online target; -1 marks them
                        // unknown.
                        int permission = online == null ? -1 : permissionLimit(online);
                        // Offline, the effective limit is the larger of override and base,
                        // unbounded; online, it is the larger of grant and override, bounded.
                        // Example: offline with base 1 and override 5 gives 5; online with grant 3
                        // and no override gives bounded(3).
                        int effective = permission < 0
                                ? Math.max(savedOverride, settings.base())
                                : HomePolicy.bounded(Math.max(permission, savedOverride));
                        if (operation == null) {
                            send(sender, Messages.HOME_LIMIT_INFO, "{player}", targetName,
                                    "{effective}", formatHomeLimit(effective),
                                    "{permissions}", permission < 0
                                            ? "unknown (offline)"
                                            : formatHomeLimit(permission),
                                    "{override}", savedOverride < 0
                                            ? "none" : Integer.toString(savedOverride),
                                    "{count}", Integer.toString(count));
                            return;
                        }
                        int parsed;
                        // Relative form is a leading + or a leading - with more characters, except
                        // -1, which clears the override. Example: effective 4 with -2 gives 2 and
                        // with +3 gives 7; a lone + leaves an empty number and is rejected as
                        // invalid.
                        if ((operation.startsWith("+") || operation.startsWith("-")
                                && operation.length() > 1)
                                && !operation.equals("-1")) {
                            // A relative change is refused while the effective limit is already
                            // the 1000 sentinel.
                            if (effective >= 1000) {
                                send(sender, Messages.HOME_LIMIT_UNLIMITED_RELATIVE,
                                        "{player}", targetName);
                                return;
                            }
                            try {
                                int shift = Integer.parseInt(operation.substring(1));
                                // A shift so large that the sum overflows wraps to a negative
                                // number, which the range check below rejects.
                                parsed = effective + (operation.startsWith("+") ? shift : -shift);
                            } catch (NumberFormatException tooLarge) {
                                send(sender, Messages.HOME_LIMIT_INVALID);
                                return;
                            }
                        } else {
                            try {
                                parsed = Integer.parseInt(operation);
                            } catch (NumberFormatException invalid) {
                                send(sender, Messages.HOME_LIMIT_INVALID);
                                return;
                            }
                        }
                        // -1 clears the override; 0 through 1000 are stored as given, 1000 showing
                        // as unlimited.
                        if (parsed < -1 || parsed > 1000) {
                            send(sender, Messages.HOME_LIMIT_INVALID);
                            return;
                        }
                        // The write runs on the io thread; the cached override of an online target
                        // changes only after storage succeeds.
                        try {
                            io.execute(() -> {
                                try {
                                    repository.setHomeLimitOverride(target, parsed);
                                    server(() -> {
                                        // Only the current login's session is updated, so that
                                        // player's next limit() sees the value without a reload.
                                        Session confirmed = sessions.get(target);
                                        if (confirmed != null && same(confirmed)) {
                                            confirmed.dbOverride = parsed;
                                        }
                                        Player refreshed = plugin.getServer().getPlayer(target);
                                        int permissionAfter = refreshed == null ? -1
                                                : permissionLimit(refreshed);
                                        // Recomputed as above with the new value in place of the
                                        // database override; for -1 only the config override remains.
                                        int overrideAfter = Math.max(settings.overrides()
                                                .getOrDefault(target, -1), parsed);
                                        int effectiveAfter = permissionAfter < 0
                                                ? Math.max(overrideAfter, settings.base())
                                                : HomePolicy.bounded(Math.max(
                                                        permissionAfter, overrideAfter));
                                        // The cache update above still happens when a player sender
                                        // has left; only the reply is skipped.
                                        if (sender instanceof Player player
                                                && !player.isOnline()) return;
                                        if (parsed < 0) {
                                            send(sender, Messages.HOME_LIMIT_CLEARED,
                                                    "{player}", targetName,
                                                    "{effective}",
                                                    formatHomeLimit(effectiveAfter));
                                        } else {
                                            send(sender, Messages.HOME_LIMIT_SET,
                                                    "{player}", targetName,
                                                    "{override}", Integer.toString(parsed),
                                                    "{effective}",
                                                    formatHomeLimit(effectiveAfter));
                                        }
                                    });
                                } catch (SQLException | RuntimeException failure) {
                                    plugin.logger().warning("Failed to update home limit override for "
                                            + target + ": " + failure.getMessage());
                                    server(() -> send(sender, Messages.TRAVEL_STORAGE_FAILED));
                                }
                            });
                        } catch (RejectedExecutionException rejected) {
                            send(sender, Messages.TRAVEL_STORAGE_FAILED);
                        }
                    });
                } catch (SQLException | RuntimeException failure) {
                    plugin.logger().warning("Failed to read home limit override for " + target
                            + ": " + failure.getMessage());
                    server(() -> send(sender, Messages.TRAVEL_STORAGE_FAILED));
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Rejection is raised on the calling thread, so the failure can be sent directly.
            send(sender, Messages.TRAVEL_STORAGE_FAILED);
        }
    }

    private static String formatHomeLimit(int limit) {
        // Any value of 1000 or more is the sentinel that permissionLimit returns for unlimited
        // grants.
        return limit >= 1000 ? "unlimited" : Integer.toString(limit);
    }

    /** Immutable menu snapshot; listing power is permission-only, with zero SQL dependency. */
    public MenuData.Travel menuEntries(Player player, boolean warps) {
        // Homes view uses the loaded cache and the effective limit; an unloaded or foreign session
        // gets the same empty snapshot as a disabled module.
        if (!warps) {
            Session session = sessions.get(player.getUniqueId());
            if (!homesEnabled || session == null || !same(session) || !session.loaded) {
                return new MenuData.Travel(List.of(), List.of(), 0, false, false, false);
            }
            List<String> homes = session.homes.keySet().stream().sorted().toList();
            return new MenuData.Travel(homes, List.of(), limit(player),
                    player.hasPermission("allium.sethome.unlimited")
                            || player.hasPermission("allium.sethome.*"),
                    player.hasPermission("allium.sethome"), true);
        }
        if (!warpsEnabled || !warpsLoaded) {
            return new MenuData.Travel(List.of(), List.of(), 0, false, false, false);
        }
        boolean canSet = player.hasPermission("allium.setwarp");
        List<String> defined = this.warps.keySet().stream().sorted().toList();
        // Usable warps need both allium.warp and per-warp access; a player who can set warps also
        // receives the remaining names as a second list, and others never see warps they cannot
        // use.
        List<String> usable = defined.stream()
                .filter(name -> player.hasPermission("allium.warp") && access(player, name))
                .toList();
        List<String> locked = canSet ? defined.stream()
                .filter(name -> !usable.contains(name)).toList() : List.of();
        return new MenuData.Travel(usable, locked, 0, false, canSet, true);
    }

    public void list(Player player, boolean warp) {
        String permission = warp ? "warps" : "homes";
        if (!permission(player, permission)) return;
        if (warp && !warpsLoaded) {
            send(player, Messages.TRAVEL_LOADING);
            return;
        }
        // session() has already sent the loading message when it returns null.
        if (!warp && session(player) == null) return;
        List<String> values = warp
                ? warps.keySet().stream()
                .filter(name -> player.hasPermission("allium.warp") && access(player, name))
                .sorted().toList()
                : sessions.get(player.getUniqueId()).homes.keySet().stream().sorted().toList();
        // With the bed node an extra bed entry is appended, in one of two message forms depending
        // on whether a respawn point exists now.
        String bed = warp || !player.hasPermission(PERMISSION_BED) ? null
                : plugin.getMessageManager().resolve(RespawnPoints.of(player) == null
                        ? Messages.HOME_BED_MISSING_ENTRY : Messages.HOME_BED_ENTRY);
        // The none message appears only when there are no names and no bed entry.
        if (values.isEmpty() && bed == null) {
            send(player, warp ? Messages.WARP_NONE : Messages.HOME_NONE);
            return;
        }
        String text = render(values);
        if (bed != null) text = text.isEmpty() ? bed : text + ", " + bed;
        // Both placeholders get the same text because the warp and home list messages use
        // different ones.
        send(player, warp ? Messages.WARP_LIST : Messages.HOME_LIST,
                "{warps}", text, "{homes}", text);
    }

    private static String render(List<String> values) {
        // At most 1000 names are joined. Example: 1200 homes show the first 1000 followed by
        // (first 1000 of 1200).
        return String.join(", ", values.stream().limit(1_000).toList())
                + (values.size() > 1_000 ? " (first 1000 of " + values.size() + ")" : "");
    }

    /** Lists another player's homes. */
    public void listOther(Player player, String rawOwner) {
        if (!permission(player, "homes")) return;
        if (!player.hasPermission(PERMISSION_HOMES_OTHERS)) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        // The others node is passed on so listOwner can check it again after the asynchronous
        // lookup.
        listOwner(player, rawOwner, PERMISSION_HOMES_OTHERS);
    }

    private void listOwner(Player player, String rawOwner, String requiredPermission) {
        resolveOwner(player, rawOwner, (owner, displayName) -> {
            // One's own name uses the cached list instead of a storage read.
            if (owner.equals(player.getUniqueId())) {
                list(player, false);
                return;
            }
            Session session = session(player);
            if (session == null || !admit(session)) return;
            // Storage is read for any owner, online or not; an online owner's cache is not used
            // here.
            query(session, () -> repository.homes(owner), homes -> {
                // The node is checked again because it may be revoked while name resolution and
                // the read run.
                if (!player.hasPermission(requiredPermission)) {
                    send(player, Messages.NO_PERMISSION);
                    return;
                }
                List<String> values = homes.keySet().stream().sorted().toList();
                if (values.isEmpty()) send(player, Messages.HOME_NONE_OTHER,
                        "{player}", displayName);
                else send(player, Messages.HOME_LIST_OTHER, "{player}", displayName,
                        "{homes}", render(values));
            });
        });
    }

    /** Teleports to another player's stored home. */
    public void useOther(Player player, String rawOwner, String home) {
        if (!permission(player, "home")) return;
        if (!player.hasPermission(PERMISSION_HOME_OTHERS)) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        // An empty home name lists the owner's homes instead, under the home-others node.
        if (home.isEmpty()) {
            listOwner(player, rawOwner, PERMISSION_HOME_OTHERS);
            return;
        }
        // bed is matched before normalization and sent to bedOther, which needs its own node.
        if (BED.equalsIgnoreCase(home)) {
            bedOther(player, rawOwner);
            return;
        }
        String name = name(player, home);
        if (name == null) return;
        resolveOwner(player, rawOwner, (owner, displayName) -> {
            if (owner.equals(player.getUniqueId())) {
                use(player, name, false);
                return;
            }
            Session session = session(player);
            if (session == null || !admit(session)) return;
            // Unlike one's own homes, no revision is compared later; the location read here is
            // what the teleport uses.
            query(session, () -> repository.home(owner, name), saved -> {
                if (saved.isEmpty()) {
                    send(player, Messages.HOME_NOT_FOUND_OTHER,
                            "{player}", displayName, "{name}", name);
                    return;
                }
                SavedLocation destination = saved.get().location();
                plugin.logger().info("Home audit actor=" + player.getUniqueId()
                        + " owner=" + owner + " home=" + name);
                // When the teleport starts, only the acting session and the others node are
                // checked again.
                teleports.teleport(player, () -> location(destination), "home",
                        () -> same(session) && player.hasPermission(PERMISSION_HOME_OTHERS));
            });
        });
    }

    /** Teleports to another player's bed respawn point. */
    private void bedOther(Player player, String rawOwner) {
        if (!player.hasPermission(PERMISSION_HOME_OTHERS_BED)) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        resolveOwner(player, rawOwner, (owner, displayName) -> {
            if (owner.equals(player.getUniqueId())) {
                bed(player);
                return;
            }
            // This check only chooses the message; the supplier below reads the respawn point
            // again when the teleport starts and can then return null.
            if (RespawnPoints.of(plugin.getServer().getOfflinePlayer(owner)) == null) {
                send(player, Messages.HOME_BED_MISSING_OTHER, "{player}", displayName);
                return;
            }
            plugin.logger().info("Home audit actor=" + player.getUniqueId()
                    + " owner=" + owner + " home=" + BED);
            // The respawn point is read again when the teleport starts.
            teleports.teleport(player,
                    () -> RespawnPoints.of(plugin.getServer().getOfflinePlayer(owner)),
                    "home",
                    () -> player.isOnline() && player.hasPermission(PERMISSION_HOME_OTHERS_BED));
        });
    }

    /** Revision-checked deletion of another player's home. */
    public void deleteOther(Player player, String rawOwner, String rawName) {
        if (!permission(player, "delhome")) return;
        if (!player.hasPermission(PERMISSION_DELHOME_OTHERS)) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        // An empty name means the default home named home.
        String name = name(player, rawName.isEmpty() ? "home" : rawName);
        if (name == null) return;
        resolveOwner(player, rawOwner, (owner, displayName) -> {
            if (owner.equals(player.getUniqueId())) {
                delete(player, name, false);
                return;
            }
            Session session = session(player);
            if (session == null || !admit(session)) return;
            // A missing row also removes the name from an online owner's cache.
            query(session, () -> repository.home(owner, name), saved -> {
                if (saved.isEmpty()) {
                    forgetOwner(owner, name);
                    send(player, Messages.HOME_NOT_FOUND_OTHER,
                            "{player}", displayName, "{name}", name);
                    return;
                }
                // The node is checked again because it may be revoked while the read was in
                // flight.
                if (!player.hasPermission(PERMISSION_DELHOME_OTHERS)) {
                    send(player, Messages.NO_PERMISSION);
                    return;
                }
                if (!admit(session)) return;
                long revision = saved.get().revision();
                // Compare-and-set delete with the revision just read; if the row changed meanwhile
                // the result is neither DELETED nor MISSING and the player is told it changed.
                query(session, () -> repository.deleteHome(owner, name, revision), result -> {
                    switch (result) {
                        case DELETED -> {
                            forgetOwner(owner, name);
                            plugin.logger().info("Home audit actor=" + player.getUniqueId()
                                    + " owner=" + owner + " home=" + name + " action=delete");
                            send(player, Messages.HOME_DELETED_OTHER,
                                    "{player}", displayName, "{name}", name);
                        }
                        case MISSING -> {
                            forgetOwner(owner, name);
                            send(player, Messages.HOME_NOT_FOUND_OTHER,
                                    "{player}", displayName, "{name}", name);
                        }
                        default -> send(player, Messages.TRAVEL_CHANGED);
                    }
                });
            });
        });
    }

    /** Drops a home from an online owner's cache. */
    private void forgetOwner(UUID owner, String name) {
        // Only the current login's session is touched; an offline owner has no cache to update.
        Session session = sessions.get(owner);
        if (session == null || !same(session)) return;
        forget(session, name, false);
        // A pending home overwrite confirmation for the same name is dropped, so it cannot be
        // confirmed against a row that is gone.
        if (session.confirmation != null && !session.confirmation.warp()
                && session.confirmation.name().equals(name)) session.confirmation = null;
    }

    /** Teleports to the player's bed respawn point. */
    public void bed(Player player) {
        if (!homesEnabled) {
            send(player, Messages.MODULE_DISABLED);
            return;
        }
        if (!player.hasPermission(PERMISSION_BED)) {
            send(player, Messages.NO_PERMISSION);
            return;
        }
        // Fails with a message when no respawn point exists now; the supplier reads the point
        // again when the teleport starts.
        if (RespawnPoints.of(player) == null) {
            send(player, Messages.HOME_BED_MISSING);
            return;
        }
        // Current bed/anchor and dimension are read immediately before teleport start.
        teleports.teleport(player, () -> RespawnPoints.of(player), "home",
                () -> player.isOnline() && player.hasPermission(PERMISSION_BED));
    }

    /**
     * Validates the name, resolves it asynchronously, and calls target on the server thread with
     * the UUID and resolved name only if the player is still online. Invalid names, lookup
     * failures and unknown players end with a message and no callback.
     */
    private void resolveOwner(Player player, String rawOwner,
                              BiConsumer<UUID, String> target) {
        if (!NameCache.isValidName(rawOwner)) {
            send(player, Messages.PLAYER_NOT_FOUND, "{player}", rawOwner);
            return;
        }
        PlayerNameService names = plugin.getPlayerNames();
        if (names == null) {
            send(player, Messages.TRAVEL_LOADING);
            return;
        }
        names.resolve(rawOwner).whenComplete((resolved, failure) -> server(() -> {
            if (!player.isOnline()) return;
            if (failure != null) {
                send(player, Messages.TRAVEL_STORAGE_FAILED);
                return;
            }
            if (resolved == null || resolved.isEmpty()) {
                send(player, Messages.PLAYER_NOT_FOUND, "{player}", rawOwner);
                return;
            }
            target.accept(resolved.get().uuid(), resolved.get().name());
        }));
    }

    public void use(Player player, String raw, boolean warp) {
        use(player, raw, warp, false);
    }

    /** Sign teleport to a warp; the bypass skips the per-warp permission. */
    public void useSign(Player player, String warpName, boolean adminBypass) {
        use(player, warpName, true, adminBypass);
    }

    /**
     * Paid sign teleport to a warp. The preflight is rechecked before the teleport and the
     * completion receives whether it happened.
     */
    public void useSign(Player player, String raw, boolean bypass,
                        BooleanSupplier preflight, Consumer<Boolean> completion) {
        // Folia has no single main thread, so the paid path delivers its result on the player's
        // own scheduler instead of through query.
        if (BukkitServerThread.isFolia()) {
            useRegionalPaidWarp(player, raw, bypass, preflight, completion);
        } else {
            use(player, raw, true, bypass, preflight, completion);
        }
    }

    /** Folia paid warp: reads the warp off-thread, then finishes on the player's region. */
    private void useRegionalPaidWarp(Player player, String raw, boolean bypass,
                                     BooleanSupplier preflight, Consumer<Boolean> completion) {
        // canUseSign sends its own message on refusal; the completion always learns of the
        // refusal.
        if (!canUseSign(player, raw, bypass)) {
            completion.accept(false);
            return;
        }
        Session session = session(player);
        if (session == null || !admit(session)) {
            completion.accept(false);
            return;
        }
        // canUseSign has already normalized the same input, so an invalid name never reaches this
        // line.
        String name = TravelNames.normalize(raw);
        // Captured before the read; the final check refuses the teleport if any local mutation of
        // this warp happened since.
        long epoch = warpEpochs.getOrDefault(name, 0L);
        // Admission is released in the player's region before a target failure continues.
        Runnable targetFailure = () -> {
            session.busy = false;
            completion.accept(false);
        };
        try {
            io.execute(() -> {
                Optional<StoredDestination> saved;
                try {
                    // The warp is read directly rather than through query, so busy is released by
                    // the code below instead of by query.
                    saved = repository.warp(name);
                } catch (SQLException | RuntimeException failure) {
                    plugin.logger().warning("Paid warp lookup failed for " + name
                            + ": " + failure.getMessage());
                    // Message and release both go through the player's scheduler; if scheduling
                    // fails, targetFailure runs without the message.
                    onPaidWarpOwner(player, () -> {
                        send(player, Messages.TRAVEL_STORAGE_FAILED);
                        targetFailure.run();
                    }, targetFailure);
                    return;
                }
                onPaidWarpOwner(player, () -> {
                    // busy is cleared first so every exit below leaves the session free.
                    session.busy = false;
                    if (!same(session) || !preflight.getAsBoolean()) {
                        completion.accept(false);
                        return;
                    }
                    if (saved.isEmpty()) {
                        notFound(player, name, true);
                        completion.accept(false);
                        return;
                    }
                    StoredDestination destination = saved.get();
                    // Checked again when the teleport starts: session current and loaded, warps
                    // loaded, permissions, unchanged epoch, and cached revision and location equal
                    // to what was read. Example: a /setwarp on this name meanwhile bumps the
                    // epoch, so this check fails.
                    BooleanSupplier current = () -> same(session) && session.loaded
                            && warpsLoaded && player.hasPermission("allium.warp")
                            && (bypass || access(player, name))
                            && epoch == warpEpochs.getOrDefault(name, 0L)
                            && Objects.equals(warpRevisions.get(name), destination.revision())
                            && Objects.equals(warps.get(name), destination.location())
                            && preflight.getAsBoolean();
                    teleports.teleport(player, () -> location(destination.location()),
                            "warp", current, completion);
                }, targetFailure);
            });
        } catch (RejectedExecutionException full) {
            send(player, Messages.TRAVEL_STORAGE_FAILED);
            targetFailure.run();
        }
    }

    /** Runs the action on the player's scheduler, or the failure exactly once if that is impossible. */
    private void onPaidWarpOwner(Player player, Runnable action, Runnable targetFailure) {
        // Whichever comes first among the scheduled task, the scheduler's fallback callback, a
        // NONE handle or an exception wins the flag; every later caller does nothing.
        AtomicBoolean selected = new AtomicBoolean();
        Runnable once = () -> {
            if (selected.compareAndSet(false, true)) targetFailure.run();
        };
        try {
            TaskHandle task = BukkitServerThread.runFor(plugin, plugin.getScheduler(), player,
                    () -> {
                        if (selected.compareAndSet(false, true)) action.run();
                    }, once, 0L);
            // A NONE handle means nothing was scheduled, so the failure runs at once.
            if (task == TaskHandle.NONE) once.run();
        } catch (RuntimeException rejected) {
            plugin.logger().warning("Could not schedule paid warp delivery: "
                    + rejected.getMessage());
            once.run();
        }
    }

    /** Non-mutating synchronous check that a sign warp may be used. */
    public boolean canUseSign(Player player, String raw, boolean bypass) {
        // Runs the same checks use would make before reading, without taking the busy flag, so a
        // paid sign can verify first.
        if (!permission(player, "warp")) return false;
        String name = name(player, raw);
        if (name == null) return false;
        if (session(player) == null) return false;
        if (!warpsLoaded) {
            send(player, Messages.TRAVEL_LOADING);
            return false;
        }
        // Access already requires the warp to exist, so a warp the player may not use is reported
        // exactly like a missing one.
        if (!bypass && !access(player, name)) {
            notFound(player, name, true);
            return false;
        }
        if (!warps.containsKey(name)) {
            notFound(player, name, true);
            return false;
        }
        return true;
    }

    private void use(Player player, String raw, boolean warp, boolean bypass) {
        use(player, raw, warp, bypass, () -> true, null);
    }

    private void use(Player player, String raw, boolean warp, boolean bypass,
                     BooleanSupplier preflight, @Nullable Consumer<Boolean> completion) {
        // Reports a declined request to the completion, if there is one.
        Runnable declined = () -> {
            if (completion != null) completion.accept(false);
        };
        if (!permission(player, warp ? "warp" : "home")) {
            declined.run();
            return;
        }
        // bed with the bed node goes to the respawn teleport; without the node it is treated as an
        // ordinary home name.
        if (!warp && BED.equalsIgnoreCase(raw) && player.hasPermission(PERMISSION_BED)) {
            bed(player);
            return;
        }
        String name = name(player, raw);
        if (name == null) {
            declined.run();
            return;
        }
        Session session = session(player);
        if (session == null) {
            declined.run();
            return;
        }
        // With no homes, /home first falls back to the bed if permitted and present, then to spawn
        // when configured; a busy session skips both and gets the busy reply from admit below.
        if (!warp && name.equals("home") && session.homes.isEmpty()
                && !session.busy && player.hasPermission(PERMISSION_BED)
                && RespawnPoints.of(player) != null) {
            bed(player);
            return;
        }
        if (!warp && name.equals("home") && session.homes.isEmpty()
                && !session.busy && settings.spawnIfNoHome()) {
            // Spawn readiness and resolution are checked now so the player gets a specific reason
            // instead of a silent failure.
            if (!teleports.isSpawnReady()) {
                send(player, Messages.TELEPORT_LOADING);
                declined.run();
                return;
            }
            if (teleports.resolveSpawn(player) == null) {
                send(player, Messages.TELEPORT_UNSAFE);
                declined.run();
                return;
            }
            // The spawn fallback stays valid only while the player still has no homes and the
            // setting is on, so a home set in the meantime cancels it.
            BooleanSupplier stillValid = () -> same(session) && session.loaded
                    && session.homes.isEmpty() && settings.spawnIfNoHome()
                    && player.hasPermission("allium.home") && preflight.getAsBoolean();
            if (completion == null) {
                teleports.teleport(player, () -> teleports.resolveSpawn(player),
                        "home", stillValid);
            } else {
                teleports.teleport(player, () -> teleports.resolveSpawn(player),
                        "home", stillValid, completion);
            }
            return;
        }
        // From here busy is held; each early exit below clears it by hand because no query will.
        if (!admit(session)) {
            declined.run();
            return;
        }
        if (warp && !warpsLoaded) {
            session.busy = false;
            send(player, Messages.TRAVEL_LOADING);
            declined.run();
            return;
        }
        if (warp && !bypass && !access(player, name)) {
            session.busy = false;
            notFound(player, name, true);
            declined.run();
            return;
        }
        // The row is read fresh instead of trusting the cache, and its revision is what the final
        // check compares. declined also covers storage failure, a stale session and a changed warp
        // epoch.
        readEntry(session, name, warp, saved -> {
            // preflight is asked first, so a paid sign that no longer qualifies stops before the
            // cache changes.
            if (!preflight.getAsBoolean()) {
                declined.run();
                return;
            }
            if (saved.isEmpty()) { forget(session, name, warp); notFound(player, name, warp); declined.run(); return; }
            StoredDestination destination = saved.get();
            // The fresh row is cached before the access recheck, so later commands see it even if
            // this one is refused.
            remember(session, destination, warp);
            // Access is checked again because permissions, or the blocked set updated by remember,
            // may have changed while the read ran.
            if (warp && !bypass && !access(player, name)) {
                notFound(player, name, true);
                declined.run();
                return;
            }
            Supplier<Location> location = () -> location(destination.location());
            String permission = warp ? "warp" : "home";
            // The snapshot is read again immediately before the teleport transaction starts,
            // and the revision proves the asynchronously loaded row was not replaced meanwhile.
            BooleanSupplier stillValid = () -> same(session) && session.loaded
                    && (completion == null || player.hasPermission("allium." + permission))
                    && (!warp || warpsLoaded && (bypass || access(player, name)))
                    && Objects.equals((warp ? warpRevisions : session.revisions).get(name),
                    destination.revision())
                    && Objects.equals((warp ? warps : session.homes).get(name), destination.location())
                    && preflight.getAsBoolean();
            // The permission test inside stillValid applies only when a completion is present;
            // plain commands rely on the check made before the read.
            if (completion == null) teleports.teleport(player, location, permission, stillValid);
            else teleports.teleport(player, location, permission, stillValid, completion);
        }, declined);
    }

    /** Sets or creates; an existing destination needs the expiring same-player confirmation. */
    public void set(Player player, String raw, boolean warp, boolean confirm) {
        if (!permission(player, warp ? "setwarp" : "sethome")) return;
        String name = name(player, raw);
        if (name == null) return;
        // bed is reserved for homes only; a warp may still be named bed.
        if (!warp && name.equals(BED)) {
            send(player, Messages.HOME_BED_RESERVED);
            return;
        }
        Session session = session(player);
        if (session == null || !admit(session)) return;
        if (warp && !warpsLoaded) {
            // busy is cleared by hand because no query was started.
            session.busy = false;
            send(player, Messages.TRAVEL_LOADING);
            return;
        }
        // The position is captured when the command runs, not when storage answers.
        SavedLocation point = saved(player.getLocation());
        if (confirm) {
            // The pending confirmation is taken and cleared in one step, so each works at most
            // once. It must match kind and name and not be expired; the point saved by the first
            // command is written, not the current position.
            Confirmation pending = session.confirmation;
            session.confirmation = null;
            if (pending == null || pending.warp() != warp || !pending.name().equals(name)
                    || System.currentTimeMillis() >= pending.expires()) {
                session.busy = false;
                send(player, Messages.TRAVEL_CONFIRM_EXPIRED);
                return;
            }
            // For a warp the epoch bump makes reads already in flight discard their result; for a
            // home only the cached revision is dropped.
            invalidate(session, name, warp);
            // The refresh flag equals warp, so a failed warp write reloads the whole warp cache.
            query(session, warp, () -> warp
                    ? repository.overwriteWarp(name, pending.revision(), pending.point())
                    : repository.overwriteHome(player.getUniqueId(), name, pending.revision(),
                    pending.point()), result -> finishMutation(session, name, warp, result));
            return;
        }
        session.confirmation = null;
        // Limit and epoch are taken before the asynchronous create; the limit is handed to the
        // repository with the create call.
        int limit = limit(player);
        long epoch = settingsEpoch;
        query(session, warp, () -> warp
                ? repository.createWarp(name, point)
                : repository.createHome(player.getUniqueId(), name, point, limit), result -> {
            // EXISTS on create becomes a confirmation offer holding the existing row's revision.
            // Example: with a 30 second setting, /sethome home confirm is accepted until 30000 ms
            // after the reread, then reports expired.
            if (result == TravelRepository.MutationResult.EXISTS) {
                // Read the existing row's revision so an overwrite can be confirmed.
                if (!admit(session)) return;
                readEntry(session, name, warp, current -> {
                    // A reload during the reread would leave a confirmation timed by old settings,
                    // so none is created.
                    if (epoch != settingsEpoch) {
                        send(player, Messages.TRAVEL_CHANGED);
                        return;
                    }
                    if (current.isEmpty()) { send(player, Messages.TRAVEL_CHANGED); return; }
                    session.confirmation = new Confirmation(warp, name, current.get().revision(), point,
                            System.currentTimeMillis() + (warp ? settings.warpConfirm() : settings.homeConfirm()));
                    send(player, Messages.TRAVEL_CONFIRM, "{command}",
                            "/" + (warp ? "setwarp " : "sethome ") + name + " confirm");
                });
            } else {
                finishMutation(session, name, warp, result);
            }
        });
    }

    public void delete(Player player, String raw, boolean warp) {
        if (!permission(player, warp ? "delwarp" : "delhome")) return;
        String name = name(player, raw);
        if (name == null) return;
        Session session = session(player);
        if (session == null || !admit(session)) return;
        // Any pending overwrite confirmation is dropped when a delete starts.
        session.confirmation = null;
        readEntry(session, name, warp, saved -> {
            if (saved.isEmpty()) {
                forget(session, name, warp);
                notFound(player, name, warp);
                return;
            }
            // Permission may change on the server thread while the revision read is in flight.
            if (!permission(player, warp ? "delwarp" : "delhome")
                    || !admit(session)) return;
            // Cached revision dropped, and for warps the epoch bumped, before the delete is
            // queued.
            invalidate(session, name, warp);
            query(session, warp, () -> warp
                    ? repository.deleteWarp(name, saved.get().revision())
                    : repository.deleteHome(player.getUniqueId(), name, saved.get().revision()),
                    result -> finishMutation(session, name, warp, result));
        });
    }

    /**
     * Turns a MutationResult into cache changes and a reply; only CREATED and UPDATED need another
     * storage read.
     */
    private void finishMutation(Session session, String name, boolean warp,
                                TravelRepository.MutationResult result) {
        switch (result) {
            case CREATED, UPDATED -> {
                // Invalidated again after the write, so a warp reload that started before the
                // write finished cannot publish the older row.
                invalidate(session, name, warp);
                // Reread the row to publish its new revision.
                if (!admit(session)) return;
                readEntry(session, name, warp, saved -> {
                    if (saved.isPresent()) {
                        remember(session, saved.get(), warp);
                        send(session.player, warp ? Messages.WARP_SET : Messages.HOME_SET, "{name}", name);
                    } else {
                        forget(session, name, warp);
                        send(session.player, Messages.TRAVEL_CHANGED);
                    }
                });
            }
            // The compare-and-set failed against a concurrent change; the cache is left for the
            // next fresh read.
            case EXISTS, STALE -> send(session.player, Messages.TRAVEL_CHANGED);
            case MISSING -> {
                forget(session, name, warp);
                notFound(session.player, name, warp);
            }
            case DELETED -> {
                forget(session, name, warp);
                send(session.player, warp ? Messages.WARP_DELETED : Messages.HOME_DELETED, "{name}", name);
            }
            // The reported limit is computed now and may differ from the one sent to storage.
            case LIMIT -> send(session.player, Messages.TRAVEL_LIMIT,
                    "{limit}", Integer.toString(limit(session.player)));
            default -> {
            }
        }
    }

    /**
     * Warps get an epoch bump and lose their revision, so stillValid comparisons fail until a
     * fresh read remembers a new one; homes only lose the cached revision.
     */
    private void invalidate(Session session, String name, boolean warp) {
        if (warp) {
            warpEpochs.merge(name, 1L, Long::sum);
            warpRevisions.remove(name);
        } else {
            session.revisions.remove(name);
        }
    }

    private void readEntry(Session session, String name, boolean warp,
                           Consumer<Optional<StoredDestination>> action) {
        // Variant with no failure callback.
        readEntry(session, name, warp, action, () -> {});
    }

    private void readEntry(Session session, String name, boolean warp,
                           Consumer<Optional<StoredDestination>> action,
                           Runnable onFailure) {
        // Captured on the server thread before the read is queued, for every read, but compared
        // only for warps.
        long epoch = warpEpochs.getOrDefault(name, 0L);
        // Reads never ask for a warp reload on failure; only writes do.
        query(session, false, () -> warp
                ? repository.warp(name)
                : repository.home(session.player.getUniqueId(), name), saved -> {
            // An older warp row may have retained its revision while delete+recreate
            // advanced the epoch. Accepting only current epochs prevents stale resurrection.
            if (warp && epoch != warpEpochs.getOrDefault(name, 0L)) {
                send(session.player, Messages.TRAVEL_CHANGED);
                onFailure.run();
                return;
            }
            action.accept(saved);
        }, onFailure);
    }

    /**
     * Publishes a freshly read row and its revision; maps are copied and replaced, never edited in
     * place.
     */
    private void remember(Session session, StoredDestination saved, boolean warp) {
        if (warp) {
            Map<String, SavedLocation> values = new HashMap<>(warps);
            values.put(saved.name(), saved.location());
            // The node is registered or blocked before the warp appears in the snapshot, so access
            // never sees the warp ahead of its node state.
            ensurePermission(saved.name());
            warps = Map.copyOf(values);
            warpRevisions.put(saved.name(), saved.revision());
        } else {
            Map<String, SavedLocation> values = new HashMap<>(session.homes);
            values.put(saved.name(), saved.location());
            session.homes = Map.copyOf(values);
            session.revisions.put(saved.name(), saved.revision());
            // A new or moved home may change which location the compass should point at.
            updateCompass(session);
        }
    }

    /**
     * Mirror of remember: removes the entry and its revision by copy and replace.
     */
    private void forget(Session session, String name, boolean warp) {
        if (warp) {
            Map<String, SavedLocation> values = new HashMap<>(warps);
            values.remove(name);
            warps = Map.copyOf(values);
            warpRevisions.remove(name);
        } else {
            Map<String, SavedLocation> values = new HashMap<>(session.homes);
            values.remove(name);
            session.homes = Map.copyOf(values);
            session.revisions.remove(name);
            updateCompass(session);
        }
    }

    private void updateCompass(Session session) {
        // Returns without change unless the feature is on, the session is current and loaded with
        // at least one home, and the player holds the compass node.
        if (!homesEnabled || !settings.compassTowardsHome() || session == null || !same(session)
                || !session.loaded || session.homes.isEmpty()) return;
        if (!session.player.hasPermission(PERMISSION_HOME_COMPASS)) return;
        // Aims at home when it exists, otherwise at the alphabetically first home; a home in an
        // unloaded world leaves the compass unchanged.
        SavedLocation target = session.homes.containsKey("home")
                ? session.homes.get("home")
                : session.homes.entrySet().stream().min(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue).orElse(null);
        if (target == null) return;
        Location location = location(target);
        if (location != null) session.player.setCompassTarget(location);
    }

    /**
     * Requires the warp to exist, its node not blocked, and an explicit allium.warps.<name> grant.
     */
    private boolean access(Player player, String name) {
        // A non-false default must never make a warp usable.
        return warps.containsKey(name) && !blockedPermissions.contains(name)
                && player.hasPermission("allium.warps." + name);
    }

    /** Registers the warp's node with a false default, or blocks the warp if another default exists. */
    private void ensurePermission(String warpName) {
        PluginManager manager = plugin.getServer().getPluginManager();
        String node = "allium.warps." + warpName;
        Permission existing = manager.getPermission(node);
        if (existing == null) {
            // Registered once with a false default, so only explicit grants open the warp.
            manager.addPermission(new Permission(node, PermissionDefault.FALSE));
            blockedPermissions.remove(warpName);
        } else if (existing.getDefault() != PermissionDefault.FALSE) {
            // A competing manual or plugin registration must never make the warp public.
            if (blockedPermissions.add(warpName)) {
                plugin.logger().severe("Warp access blocked: " + node
                        + " already has a non-false default; grant access explicitly with a false-default node");
            }
        } else {
            // A false default registered elsewhere is accepted and lifts any earlier block.
            blockedPermissions.remove(warpName);
        }
    }

    private boolean permission(Player player, String permission) {
        // The module is chosen by substring: warp, warps, setwarp and delwarp belong to warps,
        // everything else to homes.
        boolean warpPermission = permission.contains("warp");
        if (warpPermission ? !warpsEnabled : !homesEnabled) {
            send(player, Messages.MODULE_DISABLED);
            return false;
        }
        if (player.hasPermission("allium." + permission)) return true;
        send(player, Messages.NO_PERMISSION);
        return false;
    }

    private String name(Player player, String raw) {
        try {
            return TravelNames.normalize(raw);
        } catch (IllegalArgumentException exception) {
            send(player, Messages.TRAVEL_NAME_INVALID);
            return null;
        }
    }

    private void notFound(Player player, String name, boolean warp) {
        send(player, warp ? Messages.WARP_NOT_FOUND : Messages.HOME_NOT_FOUND, "{name}", name);
    }

    /**
     * Returns the caller's loaded session, or null after telling them it is loading; a session
     * left from an earlier login of the same UUID counts as missing.
     */
    private Session session(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !same(session) || !session.loaded) {
            send(player, Messages.TRAVEL_LOADING);
            return null;
        }
        return session;
    }

    /**
     * busy is the only per-player exclusion: one admitted storage operation at a time, released by
     * query or by hand on each path that starts none.
     */
    private boolean admit(Session session) {
        if (session.busy) {
            send(session.player, Messages.TRAVEL_BUSY);
            return false;
        }
        session.busy = true;
        return true;
    }

    /**
     * Like Supplier but allowed to throw SQLException, which query catches.
     */
    @FunctionalInterface private interface Read<T> { T get() throws SQLException; }

    private <T> void query(Session session, Read<T> read, Consumer<T> success) {
        query(session, false, read, success);
    }

    private <T> void query(Session session, boolean refreshWarpsOnFailure,
                           Read<T> read, Consumer<T> success) {
        query(session, refreshWarpsOnFailure, read, success, () -> {});
    }

    /**
     * Runs read on io and delivers on the server thread. A current session has busy released
     * before success runs; a stale one gets failure instead. On an exception the session is marked
     * unloaded, its confirmation dropped, its homes reloaded, and failure runs.
     */
    private <T> void query(Session session, boolean refreshWarpsOnFailure,
                           Read<T> read, Consumer<T> success, Runnable failure) {
        try {
            io.execute(() -> {
                try {
                    T result = read.get();
                    // Scheduled without server(), so closed is not checked first; same() is false
                    // once closed, which routes the result to failure.
                    plugin.getScheduler().runOnServer(() -> {
                        if (same(session)) {
                            session.busy = false;
                            success.accept(result);
                        } else {
                            // A stale session's warp write may still have changed storage, so the
                            // warp cache is reloaded when asked.
                            if (refreshWarpsOnFailure && !closed) loadWarps(0);
                            failure.run();
                        }
                    });
                } catch (SQLException | RuntimeException exception) {
                    plugin.logger().warning("Travel storage failed for " + session.player.getUniqueId()
                            + ": " + exception.getMessage());
                    plugin.getScheduler().runOnServer(() -> {
                        if (refreshWarpsOnFailure && !closed) {
                            // warpsLoaded is cleared so warp commands wait for the reload instead
                            // of using a cache the failed write may have outdated.
                            warpsLoaded = false;
                            loadWarps(0);
                        }
                        if (same(session)) {
                            session.busy = false;
                            session.loaded = false;
                            session.confirmation = null;
                            send(session.player, Messages.TRAVEL_STORAGE_FAILED);
                            // Reloading also refreshes dbOverride; until it completes, session()
                            // reports loading.
                            load(session, 0);
                        }
                        failure.run();
                    });
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Rejection happens on the calling thread, so busy is released and the failure
            // reported directly.
            session.busy = false;
            send(session.player, Messages.TRAVEL_STORAGE_FAILED);
            failure.run();
        }
    }

    private void join(Player player) {
        // A new Session replaces any older one for the UUID, so results for the old object are
        // rejected by same().
        Session session = new Session(player);
        sessions.put(player.getUniqueId(), session);
        load(session, 0);
    }

    private void load(Session session, int attempt) {
        // Stops for a closed service or a session already replaced by a newer login.
        if (closed || !same(session)) return;
        try {
            io.execute(() -> {
                try {
                    Map<String, SavedLocation> homes = repository.homes(session.player.getUniqueId());
                    OptionalInt override = repository.homeLimitOverride(session.player.getUniqueId());
                    // -1 means no durable override.
                    int durableOverride = override == null ? -1 : override.orElse(-1);
                    server(() -> {
                        if (same(session)) {
                            // Stored as returned; later cache changes always copy this map before
                            // editing it.
                            session.homes = homes;
                            session.dbOverride = durableOverride;
                            session.loaded = true;
                            updateCompass(session);
                        }
                    });
                } catch (SQLException | RuntimeException exception) {
                    // Failures are handed to the server thread so retry runs there; see retry for
                    // the schedule.
                    server(() -> retry(() -> load(session, attempt + 1),
                            attempt, "homes " + session.player.getUniqueId()));
                }
            });
        } catch (RejectedExecutionException rejected) {
            retry(() -> load(session, attempt + 1), attempt, "homes " + session.player.getUniqueId());
        }
    }

    public void refreshWarps() {
        loadWarps(0);
    }

    /** Atomically replaces the immutable cache with a fully loaded snapshot. */
    public void publishWarps(Map<String, StoredDestination> destinations) {
        // Unlike loadWarps, replaces the whole snapshot and every revision without comparing
        // epochs; names missing from destinations disappear.
        if (closed || destinations == null) return;
        // Nodes are settled before the new snapshot becomes visible.
        destinations.keySet().forEach(this::ensurePermission);
        Map<String, SavedLocation> next = new HashMap<>();
        warpRevisions.clear();
        for (Map.Entry<String, StoredDestination> entry : destinations.entrySet()) {
            next.put(entry.getKey(), entry.getValue().location());
            warpRevisions.put(entry.getKey(), entry.getValue().revision());
        }
        // Warp epochs are kept, so reads still in flight detect that the cache changed.
        warps = Map.copyOf(next);
        warpsLoaded = true;
    }

    private void loadWarps(int attempt) {
        if (closed) return;
        // Keys whose epoch changed while the read ran keep their newer cached state.
        Map<String, Long> epochSnapshot = Map.copyOf(warpEpochs);
        try {
            io.execute(() -> {
                try {
                    Map<String, StoredDestination> values = repository.warpEntries();
                    server(() -> {
                        // Nodes for every loaded name are settled before the snapshot is
                        // published.
                        values.keySet().forEach(this::ensurePermission);
                        // Merging starts from the current cache, and every name in either the
                        // cache or the fresh read is considered.
                        Map<String, SavedLocation> locations = new HashMap<>(warps);
                        Set<String> changed = new HashSet<>(locations.keySet());
                        changed.addAll(values.keySet());
                        for (String name : changed) {
                            // Example: a /delwarp of spawn during the read moves its epoch from 2
                            // to 3, so the loaded row for spawn is ignored and the cache keeps the
                            // deletion.
                            if (!Objects.equals(epochSnapshot.getOrDefault(name, 0L),
                                    warpEpochs.getOrDefault(name, 0L))) {
                                continue;
                            }
                            StoredDestination value = values.get(name);
                            // A name absent from storage with an unchanged epoch is removed along
                            // with its revision.
                            if (value == null) {
                                locations.remove(name);
                                warpRevisions.remove(name);
                            } else {
                                locations.put(name, value.location());
                                warpRevisions.put(name, value.revision());
                            }
                        }
                        warps = Map.copyOf(locations);
                        warpsLoaded = true;
                    });
                } catch (SQLException | RuntimeException exception) {
                    server(() -> retry(() -> loadWarps(attempt + 1), attempt, "warps"));
                }
            });
        } catch (RejectedExecutionException rejected) {
            retry(() -> loadWarps(attempt + 1), attempt, "warps");
        }
    }

    private void retry(Runnable task, int attempt, String label) {
        if (closed) return;
        // Attempts 0, 1 and 2 schedule another try with delays 250, 500 and 750 as passed to
        // runOnServerLater; after the fourth failure only a warning is logged and the data stays
        // unloaded.
        if (attempt < 3) plugin.getScheduler().runOnServerLater(task, 250L * (attempt + 1));
        else plugin.logger().warning("Travel data unavailable after bounded retries: " + label);
    }

    private void server(Runnable action) {
        // closed is checked twice, before scheduling and when the task runs, since disable may
        // happen in between.
        if (!closed) plugin.getScheduler().runOnServer(() -> {
            if (!closed) action.run();
        });
    }

    private boolean same(Session session) {
        // Current only if the service is open, the map still holds this exact object, and the
        // server's Player for that UUID is this same online object. A rejoin creates a new Player
        // and Session, so results for the old login are dropped.
        return !closed && sessions.get(session.player.getUniqueId()) == session
                && session.player.isOnline()
                && plugin.getServer().getPlayer(session.player.getUniqueId()) == session.player;
    }

    private SavedLocation saved(Location location) {
        // Both world UUID and name are stored; location() resolves by UUID, and warpInfo shows the
        // name.
        return new SavedLocation(location.getWorld().getUID(), location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    private Location location(SavedLocation saved) {
        World world = plugin.getServer().getWorld(saved.worldId());
        // null when the world is not loaded; callers treat that as a failed or refused teleport.
        return world == null ? null : new Location(world, saved.x(), saved.y(),
                saved.z(), saved.yaw(), saved.pitch());
    }

    private void send(CommandSender sender, Messages messages, String... replacements) {
        if (sender instanceof Player player) {
            send(player, messages, replacements);
            return;
        }
        // Non-player senders such as the console are sent to directly.
        plugin.getMessageManager().send(sender, messages, replacements);
    }

    private void send(Player player, Messages messages, String... replacements) {
        // Replies reach only the Player object currently online for that UUID, so answers meant
        // for an old login are dropped.
        if (player.isOnline() && plugin.getServer().getPlayer(player.getUniqueId()) == player) {
            plugin.getMessageManager().send(player, messages, replacements);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR runs after other handlers; the session starts loading right away.
        join(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        // Removed only if the stored session belongs to this Player object, so a quit from an old
        // login cannot drop a newer session.
        if (session != null && session.player == event.getPlayer()) sessions.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // Update the compass on the next server task, once the respawn has taken effect.
        server(() -> updateCompass(sessions.get(event.getPlayer().getUniqueId())));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Applies the compass target again once the player is in the new world.
        updateCompass(sessions.get(event.getPlayer().getUniqueId()));
    }

    /** Lets a player set a bed respawn point by clicking a bed in the overworld during a clear day. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDaytimeBedClick(PlayerInteractEvent event) {
        // Only main-hand right clicks on blocks, so a single click is handled once and not again
        // for the off hand.
        if (!homesEnabled || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        if (!isBed(block == null ? null : block.getType())) return;
        Player player = event.getPlayer();
        // Preserve the vanilla distinction between sneaking-use and explicit home setting.
        if (player.isSneaking() || !player.hasPermission(PERMISSION_SETHOME_BED)) return;
        World world = block.getWorld();
        // Only in the overworld, before time 12541 and without thunder. Example: at time 13000 the
        // method returns and the click proceeds as usual.
        if (world.getEnvironment() != World.Environment.NORMAL || world.getTime() >= 12_541L || world.isThundering()) {
            return;
        }
        // The event is cancelled only when the respawn point was set; otherwise the normal
        // interaction goes ahead.
        if (RespawnPoints.set(player, block.getLocation())) {
            event.setCancelled(true);
            send(player, Messages.HOME_BED_SET);
        }
    }

    private static boolean isBed(Material material) {
        // Matches any material whose enum name ends in _BED.
        return material != null && material.name().endsWith("_BED");
    }

    /**
     * Per-login state, read and written on the server thread; loaded and busy are volatile so
     * other threads reading them see current values.
     */
    private static final class Session {
        final Player player;
        /**
         * Replaced whole with immutable copies, so readers never see a partial edit.
         */
        Map<String, SavedLocation> homes = Map.of();
        /**
         * Revisions known for cached homes; a name without one fails the revision comparison in
         * use until a fresh read stores it.
         */
        final Map<String, Long> revisions = new HashMap<>();
        /**
         * -1 until load reads the durable override, meaning none.
         */
        int dbOverride = -1;
        volatile boolean loaded;
        volatile boolean busy;
        /**
         * At most one pending overwrite offer; cleared by any new mutation, reload or storage
         * failure.
         */
        Confirmation confirmation;
        Session(Player player) { this.player = player; }
    }

    /** Immutable config snapshot replaced only by a fully validated reload. */
    private record Settings(int base, Map<UUID, Integer> overrides,
                            long homeConfirm, long warpConfirm,
                            boolean compassTowardsHome, boolean spawnIfNoHome) {
        static Settings read(PluginStart plugin) {
            return read(plugin.getConfig());
        }

        /**
         * homes and warps must be sections when present, and staff overrides map UUID keys to
         * limits 0 to 1000. A bad UUID key throws IllegalArgumentException from UUID.fromString,
         * which reloadSettings treats like any other invalid value.
         */
        static Settings read(FileConfiguration config) {
            Map<UUID, Integer> values = new HashMap<>();
            for (String section : List.of("homes", "warps")) {
                if (config.isSet(section) && !(config.get(section) instanceof ConfigurationSection)) {
                    throw new IllegalArgumentException(section + " must be a configuration section");
                }
            }
            // An existing non-section is an invalid staff configuration, not defaults to silently apply.
            ConfigurationSection overrides = config.getConfigurationSection("homes.staff-overrides");
            if (config.isSet("homes.staff-overrides") && overrides == null) {
                throw new IllegalArgumentException("homes.staff-overrides must be a UUID-to-limit section");
            }
            if (overrides != null) for (String key : overrides.getKeys(false)) {
                values.put(UUID.fromString(key), integer(overrides.get(key), "staff override", 0, 1_000));
            }
            // Confirmation windows are read in seconds, 1 to 300, and stored in milliseconds.
            // Example: 30 becomes 30000.
            return new Settings(
                    integer(config.get("homes.default-limit", 1), "default home limit", 0, 1_000),
                    Map.copyOf(values),
                    integer(config.get("homes.overwrite-confirm-seconds", 30),
                            "home confirmation", 1, 300) * 1_000L,
                    integer(config.get("warps.overwrite-confirm-seconds", 30),
                            "warp confirmation", 1, 300) * 1_000L,
                    config.getBoolean("homes.compass-towards-home-perm", false),
                    config.getBoolean("homes.spawn-if-no-home", false));
        }
        private static int integer(Object value, String label, int min, int max) {
            // Accepts any Number holding a finite whole value within range. Example: 5.0 passes as
            // 5, 5.5 fails, and a String fails even if it looks numeric.
            if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                    || number.doubleValue() != number.intValue()
                    || number.intValue() < min || number.intValue() > max) {
                throw new IllegalArgumentException(label + " must be an integer from " + min + " to " + max);
            }
            return number.intValue();
        }
    }

    /**
     * revision is the row revision read after EXISTS and is passed to the overwrite as the
     * expected one; point is the position from the first command; expires is wall-clock
     * milliseconds.
     */
    private record Confirmation(boolean warp, String name, long revision, SavedLocation point, long expires) { }

}
