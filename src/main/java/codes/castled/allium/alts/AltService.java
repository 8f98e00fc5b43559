/*
 * Ties alt detection to joins and to players already online at enable. The address, UUID and time
 * are captured on the server thread, then the io executor records the sighting and checks for an
 * alt. For an unexempt alt, work returns to the server thread, which may add the configured parent
 * group through LuckPerms or Vault. Staff with the alerts permission are then told, each on the
 * thread that owns them. Settings live in a volatile field that is swapped whole on reload, and
 * closed stops queued callbacks from touching players after disable.
 */
package codes.castled.allium.alts;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.hide.BukkitAltCommandGroup;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers which addresses each account has played from, and flags an account that shares
 * an address with one seen before it. The join itself never waits on a database: detection
 * runs on an io thread, and the configured group is applied back on the server thread.
 */
public final class AltService implements Listener {

    public static final String PERMISSION_EXEMPT = "allium.altexempt";
    public static final String PERMISSION_ALERTS = "allium.alerts";

    private final PluginStart plugin;
    private final AltRepository repository;
    private final PlayerNameRepository names;
    private final Executor io;

    /**
     * Replaced whole, never mutated, so code that reads it once sees one consistent set of values.
     */
    private volatile Settings settings;
    /**
     * Set by disable. Callbacks that were already scheduled check it and do nothing afterwards.
     */
    private volatile boolean closed;
    /**
     * Makes the missing-backend warning log only once per service instance.
     */
    private volatile boolean warnedNoBackend;

    public record Settings(boolean assignGroup, String group, boolean notifyStaff, int maxListed, boolean ignoreLocal) {
        /**
         * A null section gives the defaults: assign the group, notify staff, ignore local
         * addresses, and list 10 accounts. max-listed is clamped to 1..50, so 0 becomes 1 and 200
         * becomes 50.
         */
        static Settings read(@Nullable ConfigurationSection section) {
            String group = BukkitAltCommandGroup.configuredName(section);
            return new Settings(
                    section == null || section.getBoolean("assign-group", true),
                    group,
                    section == null || section.getBoolean("notify-staff", true),
                    Math.max(1, Math.min(50, section == null ? 10 : section.getInt("max-listed", 10))),
                    section == null || section.getBoolean("ignore-local-addresses", true));
        }
    }

    public record Summary(List<String> linkedNames, Optional<String> lastIp, boolean exempt) {}

    public AltService(PluginStart plugin, AltRepository repository, PlayerNameRepository names, Executor io) {
        this.plugin = plugin;
        this.repository = repository;
        this.names = names;
        this.io = io;
        // Read once here. Later changes arrive through reloadSettings or prepareReload.
        this.settings = Settings.read(plugin.getConfig().getConfigurationSection("alts"));
    }

    public void enable() throws SQLException {
        // The schema is migrated before the listener is registered, so no join is recorded against
        // a missing table.
        repository.migrate();
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        // Players already online are checked right away.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Players who joined before the listener was registered would otherwise not be checked
            // until they joined again.
            check(player);
        }
    }

    public void disable() {
        closed = true;
        HandlerList.unregisterAll(this);
    }

    public boolean reloadSettings() {
        // Only an IllegalArgumentException is caught. On that failure, the settings field is left
        // unchanged.
        try {
            settings = Settings.read(plugin.getConfig().getConfigurationSection("alts"));
            return true;
        } catch (IllegalArgumentException invalid) {
            plugin.logger().warning("Invalid alts settings; previous settings kept: " + invalid.getMessage());
            return false;
        }
    }

    public ReloadCoordinator.Prepared prepareReload(ConfigurationSection config) {
        // Reads the section now but swaps it in only when the coordinator applies the prepared
        // step.
        Settings next = Settings.read(config.getConfigurationSection("alts"));
        return ReloadCoordinator.Prepared.of(() -> settings = next);
    }

    public Settings settings() {
        return settings;
    }

    public AltRepository repository() {
        return repository;
    }

    /** The player's IP address, or null when it is unknown. */
    @Nullable
    static String ipOf(Player player) {
        InetSocketAddress address = player.getAddress();
        // The textual host address without the port. Null when the socket address or its inner
        // address is missing.
        return address == null || address.getAddress() == null ? null : address.getAddress().getHostAddress();
    }

    /**
     * Runs at MONITOR priority. The handler only reads the player and queues work.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        check(event.getPlayer());
    }

    private void check(Player player) {
        String ip = ipOf(player);
        if (ip == null) {
            return;
        }
        InetSocketAddress address = player.getAddress();
        if (settings.ignoreLocal() && address != null && address.getAddress() != null
                && (address.getAddress().isLoopbackAddress() || address.getAddress().isAnyLocalAddress())) {
            return;
        }
        // The UUID and the join time are captured before the hand-off, and the io task uses these
        // values.
        UUID uniqueId = player.getUniqueId();
        long now = System.currentTimeMillis();
        execute(() -> {
            final boolean alt;
            final boolean exempt;
            final List<String> linked;
            try {
                // The sighting is recorded first, so isAlt sees this account's first_seen. The
                // exemption is read only for alts, and names only for unexempt alts, which keeps
                // ordinary joins to two queries.
                repository.record(uniqueId, ip, now);
                alt = repository.isAlt(uniqueId, ip);
                exempt = alt && repository.exemption(uniqueId).isPresent();
                linked = alt && !exempt ? linkedNames(uniqueId) : List.of();
            } catch (SQLException failure) {
                plugin.logger().warning("Could not record " + player.getName()
                        + "'s IP for alt detection: " + failure.getMessage());
                return;
            }
            if (!alt || exempt) {
                return;
            }
            // Group assignment runs on the server thread; the player may have left while
            // the io work ran.
            plugin.getScheduler().runOnServer(() -> {
                if (closed || !player.isOnline()) {
                    return;
                }
                // Read once so that the assign, group and notify values all come from one
                // snapshot, even if a reload lands in between.
                Settings snapshot = settings;
                Assignment assignment = snapshot.assignGroup()
                        ? addGroup(player, snapshot.group())
                        : Assignment.UNAVAILABLE;
                if (assignment == Assignment.ADDED) {
                    plugin.logger().info("Alt detection: " + player.getName()
                            + " shares an IP with " + String.join(", ", linked)
                            + "; added parent group " + snapshot.group() + ".");
                }
                // Staff are not alerted when the player already had the group.
                if (snapshot.notifyStaff() && assignment != Assignment.ALREADY) {
                    // An empty linked list appears as "?" in the alert.
                    String accounts = linked.isEmpty() ? "?" : String.join(", ", linked);
                    String who = player.getName();
                    String granted = snapshot.group();
                    for (Player staff : plugin.getServer().getOnlinePlayers()) {
                        // The detected player is skipped even when they hold the alerts
                        // permission.
                        if (staff == player) {
                            continue;
                        }
                        // Each alert runs on the thread that owns that staff member. Closed,
                        // online and permission are checked again there, since they may have
                        // changed in the meantime.
                        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), staff, () -> {
                            if (!closed && staff.isOnline() && staff.hasPermission(PERMISSION_ALERTS)) {
                                plugin.getMessageManager().send(staff, Messages.ALTS_DETECTED,
                                        "{player}", who, "{accounts}", accounts, "{group}", granted);
                            }
                        });
                    }
                }
            });
        });
    }

    private List<String> linkedNames(UUID uniqueId) throws SQLException {
        List<String> names = new ArrayList<>();
        // Uses the current maxListed, so at most that many names are returned, ordered newest
        // sighting first.
        for (UUID other : repository.linkedAccounts(uniqueId, settings.maxListed())) {
            names.add(nameOf(other));
        }
        return names;
    }

    private String nameOf(UUID uniqueId) throws SQLException {
        // Tries the in-memory name cache first, then the name repository, then the first eight
        // characters of the UUID string.
        Optional<NameCache.Entry> cached = plugin.getPlayerNames() == null
                ? Optional.empty()
                : plugin.getPlayerNames().cache().byUuid(uniqueId);
        if (cached.isPresent()) {
            return cached.get().name();
        }
        return names.byUuid(uniqueId).map(NameCache.Entry::name).orElse(uniqueId.toString().substring(0, 8));
    }

    /** Looks up an account's linked names, last address and exemption on the io executor. */
    public CompletableFuture<Summary> summary(UUID uniqueId) {
        // The future completes with the summary or with the failure. A full executor fails it
        // through execute instead of leaving it pending.
        CompletableFuture<Summary> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(new Summary(linkedNames(uniqueId),
                        repository.lastIp(uniqueId), repository.exemption(uniqueId).isPresent()));
            } catch (SQLException | RuntimeException failure) {
                future.completeExceptionally(failure);
            }
        }, future);
        return future;
    }

    /** Forwards an admission failure so a caller waiting on the future cannot hang. */
    public void execute(Runnable task, CompletableFuture<?> waiting) {
        try {
            io.execute(task);
        } catch (RejectedExecutionException saturated) {
            waiting.completeExceptionally(saturated);
        }
    }

    private void execute(Runnable task) {
        try {
            io.execute(task);
        } catch (RejectedExecutionException saturated) {
            // A rejected check is not retried, so that player is checked again only on their next
            // join or at the next enable.
            plugin.logger().warning("Alt detection queue is full; a join was not checked.");
        }
    }

    /**
     * True only when the LuckPerms plugin is present and enabled at the moment of the call.
     */
    private boolean luckPerms() {
        Plugin provider = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
        return provider != null && provider.isEnabled();
    }

    /**
     * The outcome of addGroup, which drives logging and alerts: only ADDED is logged, and ALREADY
     * suppresses the staff alert.
     */
    enum Assignment {
        /** The group was added. */
        ADDED,
        /** The player was already a member; no staff are told. */
        ALREADY,
        /** The group was not added. */
        UNAVAILABLE
    }

    Assignment addGroup(Player player, String group) {
        // Membership is tested first through BukkitAltCommandGroup, passing whether the player
        // holds the group.<name> permission node.
        if (BukkitAltCommandGroup.isMember(player, group, player.hasPermission("group." + group))) {
            return Assignment.ALREADY;
        }
        if (luckPerms()) {
            // The group is added by a console command. The outcome is ADDED whenever the dispatch
            // returns true, and UNAVAILABLE otherwise.
            return plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                    "lp user " + player.getUniqueId() + " parent add " + group)
                    ? Assignment.ADDED : Assignment.UNAVAILABLE;
        }
        // Without LuckPerms, only a Vault permission provider with group support is used.
        VaultGroups groups = VaultGroups.find(plugin.getServer());
        if (groups == null) {
            if (!warnedNoBackend) {
                warnedNoBackend = true;
                plugin.logger().warning("Alt detection: cannot add group " + group + " to " + player.getName()
                        + " (no LuckPerms and no Vault permission provider with group support); staff are"
                        + " alerted instead. This is logged once.");
            }
            return Assignment.UNAVAILABLE;
        }
        // Vault is asked for membership before adding, so an existing member yields ALREADY
        // instead of a second add.
        if (groups.has(player, group)) {
            return Assignment.ALREADY;
        }
        return groups.add(player, group) ? Assignment.ADDED : Assignment.UNAVAILABLE;
    }

    /**
     * Unlike addGroup, there is no membership check on the LuckPerms path. With no backend at all,
     * nothing happens and nothing is logged.
     */
    public void removeGroup(OfflinePlayer player, String group) {
        if (luckPerms()) {
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                    "lp user " + player.getUniqueId() + " parent remove " + group);
            return;
        }
        VaultGroups groups = VaultGroups.find(plugin.getServer());
        if (groups != null && groups.has(player, group)) {
            groups.remove(player, group);
        }
    }
}
