/*
 * Decides, per online player, which command roots, subcommand paths and TAB suggestions that
 * player may see or run, using settings parsed from hide.yml and a cached Viewer snapshot keyed by
 * player UUID. Viewers are rebuilt on join, on command and completion events, on reload, and by a
 * repeating timer that rotates through tracked players. When a rebuilt snapshot differs in a way
 * that affects filtering, the player is queued so the timer later calls updateCommands, and the
 * roots handler then prunes the root list the server sends. Execution is checked in two stages,
 * group rules then the permission resolver. Reloads and admin edits read and write the file on a
 * bounded I/O pool and swap config and settings on the server thread, serialized by the updating
 * flag.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.TextSender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * Hides commands and completions per player according to hide.yml. The file is read and written
 * on an I/O pool and new settings are applied on the server thread; packet filtering is used when
 * PacketEvents is present, while execution and TAB completions are checked in events.
 */
public final class HideService implements Listener, AutoCloseable {

    /**
     * Holders get an extra allow-all group in their Viewer; unless they are also in the alt group,
     * completion filters are skipped for them as well.
     */
    public static final String BYPASS = "allium.hide.bypass";
    /**
     * Checked by admin and complete; without it admin answers no-permission and complete returns
     * nothing.
     */
    public static final String ADMIN = "allium.hide.admin";
    /**
     * Mode words accepted by creategroup and group create; "whitelist" becomes true and
     * "blacklist" false.
     */
    private static final List<String> GROUP_MODES = List.of("whitelist", "blacklist");
    /**
     * refreshLabels collects WorldEdit and FastAsyncWorldEdit labels whose command permission
     * equals this string; viewers lacking it never see those roots.
     */
    private static final String WORLD_EDIT_POSITION_PERMISSION = "worldedit.selection.pos";

    /**
     * HIDDEN is answered as an unknown command, while ALT_DENIED comes from an explicit entry in a
     * blacklist alt group and is answered with a no-permission message when the root exists.
     */
    private enum GroupDecision {ALLOWED, HIDDEN, ALT_DENIED}

    /** Namespaced variants per registered label, plus the labels of WorldEdit's position commands. */
    private record CommandLabels(Map<String, List<String>> aliases, Set<String> worldEditPositions) {
    }

    /** Immutable per-player snapshot of every input used for filtering. */
    public record Viewer(HideSettings settings, List<HidePolicy.Group> groups, boolean bypass,
                         Map<String, List<String>> labels, long refreshed, HidePolicy.Group altGroup,
                         Set<String> feedbackRoots, Set<String> worldEditPositions,
                         boolean canSetWorldEditPosition) {
        /**
         * An alt-group member who also holds bypass still goes through completion filtering, so
         * the alt group's rules keep applying to them.
         */
        boolean bypassesCompletionFilters() {
            return bypass && altGroup == null;
        }

        /**
         * Keeps the refreshed timestamp unchanged, so storing the copy does not delay the timer's
         * next poll of this player.
         */
        Viewer withFeedbackRoots(Set<String> roots) {
            return new Viewer(settings, groups, bypass, labels, refreshed, altGroup, roots, worldEditPositions,
                    canSetWorldEditPosition);
        }
    }

    private final PluginStart plugin;
    private final HideGroups groups;
    private final HidePermissionResolver permissions;
    /**
     * Runs file reads and saves off the server thread; close shuts it down, after which update's
     * execute is rejected and reported as busy.
     */
    private final ThreadPoolExecutor io;
    private final Path file;
    /**
     * Written by refresh, replaced with feedback roots by roots, removed on quit; a missing entry
     * means no snapshot yet.
     */
    private final ConcurrentHashMap<UUID, Viewer> viewers = new ConcurrentHashMap<>();
    /**
     * Round-robin queue for the timer; a player sits in it only while its UUID is in pollTracked,
     * which prevents duplicate entries.
     */
    private final ConcurrentLinkedQueue<Player> poll = new ConcurrentLinkedQueue<>();
    /**
     * Players whose command list must be resent; refreshQueued keeps each UUID in the queue at
     * most once.
     */
    private final ConcurrentLinkedQueue<Player> refresh = new ConcurrentLinkedQueue<>();
    private final Set<UUID> pollTracked = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs whose timer refresh is scheduled but not finished, so tick never schedules a second
     * one for the same player.
     */
    private final Set<UUID> pollInFlight = ConcurrentHashMap.newKeySet();
    private final Set<UUID> refreshQueued = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole on enable and reload; readers copy it once into a local so one method
     * sees a single settings object.
     */
    private volatile HideSettings settings;
    private volatile boolean closed;
    /**
     * Known command map captured in enable; while empty, visible skips the resolver step and help
     * lists nothing.
     */
    private volatile Map<String, Command> commands = Map.of();
    /**
     * Derived from commands by refreshLabels and published with one volatile write, so readers see
     * either the old or the new pair.
     */
    private volatile CommandLabels labels = new CommandLabels(Map.of(), Set.of());
    private TaskHandle timer = TaskHandle.NONE;
    /**
     * Non-null only while PacketEvents hooks are installed; also reported as the packet filter
     * state in status and log lines.
     */
    private volatile HidePacketHooks packets;
    private volatile YamlConfiguration config;
    /**
     * Held true for the whole read, prepare, save and apply chain of update; prepareReload refuses
     * to start while it is set.
     */
    private final AtomicBoolean updating = new AtomicBoolean();

    public HideService(PluginStart plugin) {
        this.plugin = plugin;
        this.groups = new HideGroups(plugin);
        this.permissions = new HidePermissionResolver(plugin);
        this.io = plugin.getScheduler().boundedPool("Allium-Hide-Config", 1, 32);
        // save places its temporary file and the hide.yml.before-edit backup beside this path.
        this.file = plugin.getDataFolder().toPath().resolve("hide.yml");
    }

    /**
     * Loads hide.yml synchronously. An invalid file falls back to an empty default whitelist, so
     * non-bypass command access stays blocked until a valid reload.
     */
    public void enable() {
        // The bundled default is copied only when no file exists, so an existing file, valid or
        // not, is left as it is.
        if (!Files.exists(file)) plugin.saveResource("hide.yml", false);
        try {
            // Any failure in read, prepare or normalize, including the 1 MiB limit or a YAML
            // syntax error, drops to the fallback below.
            config = read();
            settings = prepare(config, plugin.getConfig());
            normalize();
        } catch (Exception ex) {
            plugin.logger().warning("Invalid hide.yml; non-bypass command access is blocked until a valid reload.");
            config = new YamlConfiguration();
            config.set("settings.enabled", true);
            config.set("groups.default.whitelist", true);
            // The fallback is built with an empty parents map, so no group inheritance is resolved
            // for it.
            settings = HideSettings.read(config, Map.of());
        }
        // If the report or its map is null, commands stays empty, which turns off the resolver
        // step in visible and leaves help and override completions empty.
        CommandMapBridge.AccessReport report = CommandMapBridge.inspectPlatformAccess(plugin.getServer(), plugin.logger()::warning);
        if (report != null && report.knownCommands() != null) commands = report.knownCommands();
        // Labels must exist before any refresh, because refresh copies them into each snapshot.
        refreshLabels();
        // Listeners go in before existing players are refreshed, so anyone joining from here on
        // goes through joined.
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        installPackets();
        // List.copyOf snapshots the online collection so the loop is unaffected by joins or quits
        // while it runs.
        for (Player online : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            enqueuePoll(online);
            // No previous snapshot exists yet, so every player counts as changed and gets a
            // command-list resend.
            refreshOnOwner(online, true, () -> {
            });
        }
        // The task returns false once closed is set; otherwise each run calls tick.
        timer = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) return false;
            tick();
            return true;
        }, 50L, 50L);
        logCapability();
    }

    /** Persists newly introduced defaults. */
    private void normalize() throws IOException {
        // The default is added only when the key is absent, so a value the owner set is never
        // overwritten before YamlFiles.normalize writes the file.
        if (!config.contains("settings.use-allium-permission-resolver")) {
            config.set("settings.use-allium-permission-resolver", true);
        }
        YamlFiles.normalize(file, config);
    }

    public HideSettings settings() {
        return settings;
    }

    /**
     * Null before a player's first refresh or after quit; packetVisible treats a null viewer as
     * hiding everything.
     */
    public Viewer viewer(UUID uuid) {
        return viewers.get(uuid);
    }

    private HideSettings prepare(YamlConfiguration source, ConfigurationSection reload) {
        // Group keys are lowercased before their parents are resolved, so mixed-case YAML keys
        // still match lowercase references.
        ConfigurationSection raw = source.getConfigurationSection("groups");
        Set<String> names = raw == null ? Set.of() : raw.getKeys(false).stream()
                .map(name -> name.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        HideSettings candidate = HideSettings.read(source, groups.parents(names),
                BukkitAltCommandGroup.enabledName(reload));
        // Allium's own commands are never removed from the command list as unsafe.
        HideSettings safe = candidate.keepingVisible(this::ownsLabel);
        // keepingVisible is expected to return the same instance when nothing was dropped, so
        // identity tells whether any own labels were removed.
        if (safe != candidate) {
            // ignored is the candidate list minus the kept list, e.g. unsafe [allium, op] with
            // kept [op] logs [allium].
            ArrayList<String> ignored = new ArrayList<>(candidate.unsafe());
            ignored.removeAll(safe.unsafe());
            plugin.logger().info("hide.yml unsafe-commands-list names Allium's own " + ignored
                    + "; those stay in the command list sent to players.");
        }
        return safe;
    }

    /**
     * True only when the server's plugin command for the label belongs to this plugin; any lookup
     * exception counts as not owned.
     */
    private boolean ownsLabel(String label) {
        try {
            PluginCommand command = plugin.getServer().getPluginCommand(label);
            return command != null && command.getPlugin() == plugin;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // 1 << 20 is 1,048,576 bytes; larger files are rejected before any parsing.
        if (Files.size(file) > 1 << 20) throw new IOException("hide.yml exceeds 1 MiB");
        YamlConfiguration source = new YamlConfiguration(); source.load(file.toFile()); return source;
    }

    private Viewer refresh(Player player, boolean queueIfChanged) {
        // One read of the volatile field, so the whole snapshot is computed from a single settings
        // object even if a reload swaps it meanwhile.
        HideSettings current = settings;
        String altName = current.altGroup();
        Set<String> memberships = groups.memberships(player, current.policy().groupNames(), altName);
        // The alt group is kept out of ordinary group selection and appended separately.
        HidePolicy.Group altGroup = altName != null && memberships.contains(altName) ? current.policy().findGroup(altName) : null;
        if (altGroup != null) {
            // Copied into a LinkedHashSet so the alt name can be removed without touching the set
            // groups returned, keeping its order.
            memberships = new LinkedHashSet<>(memberships);
            memberships.remove(altName);
        }
        // The alt group is appended last and only when select has not already produced it, so it
        // appears once.
        List<HidePolicy.Group> resolved = new ArrayList<>(current.policy().select(memberships));
        if (altGroup != null && !resolved.contains(altGroup)) resolved.add(altGroup);
        boolean bypass = player.hasPermission(BYPASS);
        if (bypass) {
            // This whitelist group is appended after all others, so groupDecision reaches it only
            // after every blacklist and earlier whitelist.
            resolved.add(new HidePolicy.Group("bypass", true, List.of("*"), List.of(), List.of("*")));
        }
        CommandLabels snapshot = labels;
        Set<String> worldEditPositions = snapshot.worldEditPositions();
        // With no WorldEdit position commands registered, the permission check is skipped and the
        // viewer counts as allowed.
        boolean worldEditPositionAllowed = worldEditPositions.isEmpty()
                || player.hasPermission(WORLD_EDIT_POSITION_PERMISSION);
        UUID uuid = player.getUniqueId();
        Viewer previous = viewers.get(uuid);
        // Only inputs that change filtering count; if just the timestamp or alias map differs, the
        // previous feedback roots carry over and no resend is queued.
        boolean material = previous == null || previous.settings() != current || previous.bypass() != bypass
                || !previous.groups().equals(resolved) || !Objects.equals(previous.altGroup(), altGroup)
                || previous.canSetWorldEditPosition() != worldEditPositionAllowed
                || !previous.worldEditPositions().equals(worldEditPositions);
        // A material change clears feedback roots because they were computed from the old inputs;
        // roots recomputes them on the next send.
        Viewer candidate = new Viewer(current, List.copyOf(resolved), bypass, snapshot.aliases(), System.currentTimeMillis(),
                altGroup, material ? Set.of() : previous.feedbackRoots(), worldEditPositions, worldEditPositionAllowed);
        // Stored even when nothing changed, so the refreshed timestamp advances and tick waits
        // another two seconds before polling again.
        viewers.put(uuid, candidate);
        if (queueIfChanged && material) queueRefresh(player);
        return candidate;
    }

    private void enqueuePoll(Player player) {
        // pollTracked.add returns false for a tracked UUID, so a second call adds no duplicate to
        // the queue.
        if (pollTracked.add(player.getUniqueId())) poll.add(player);
    }

    private void queueRefresh(Player player) {
        // Same guard for the resend queue; tick clears the UUID when it takes the player out.
        if (refreshQueued.add(player.getUniqueId())) refresh.add(player);
    }

    void tick() {
        // With three tracked players the first loop starts at three, so each is taken and re-added
        // exactly once; re-added entries are not revisited in the same tick.
        long now = System.currentTimeMillis();
        // Visits at most eight tracked players per tick; each is refreshed at most every two seconds.
        for (int i = Math.min(8, poll.size()); i > 0; i--) {
            Player player = poll.poll();
            if (player == null) break;
            UUID uuid = player.getUniqueId();
            // Entries for players who left, or whose Player object was replaced by a newer
            // session, are dropped and untracked; joined tracks the new object.
            if (!pollTracked.contains(uuid) || !isCurrent(player)) {
                pollTracked.remove(uuid);
                continue;
            }
            // Re-added to the tail before any refresh is scheduled, so rotation continues
            // regardless of the refresh outcome.
            poll.add(player);
            Viewer existing = viewers.get(uuid);
            // pollInFlight.add fails while a refresh is pending; the callback releases it whether
            // the refresh ran, was skipped, or could not be scheduled.
            if ((existing == null || now - existing.refreshed() >= 2000L) && pollInFlight.add(uuid)) {
                refreshOnOwner(player, true, () -> pollInFlight.remove(uuid));
            }
        }
        // At most four updateCommands calls per tick spread command-list resends over time.
        for (int i = 4; i > 0; i--) {
            Player player = refresh.poll();
            if (player == null) break;
            // Cleared before the update so a change during it can queue the player again.
            refreshQueued.remove(player.getUniqueId());
            updateCommandsOnOwner(player);
        }
    }

    private void refreshOnOwner(Player player, boolean queueIfChanged, Runnable completed) {
        // On Folia the refresh runs on the thread owning the player's entity, inline when already
        // there and otherwise scheduled through runOn.
        if (BukkitServerThread.isFolia() && plugin.getScheduler() != null) {
            ServerThread owner = BukkitServerThread.entity(plugin, player);
            if (owner.isServerThread()) {
                try {
                    // Closed and isCurrent are checked when the work actually runs, since the
                    // player may have left after scheduling; completed runs in finally either way.
                    if (!closed && isCurrent(player)) refresh(player, queueIfChanged);
                } finally {
                    completed.run();
                }
                return;
            }
            if (plugin.getScheduler().runOn(owner, () -> {
                try {
                    if (!closed && isCurrent(player)) refresh(player, queueIfChanged);
                } finally {
                    completed.run();
                }
            }, completed, 0L) == TaskHandle.NONE) completed.run();
            return;
        }
        // Off Folia the refresh runs inline on the calling thread.
        try {
            if (!closed && isCurrent(player)) refresh(player, queueIfChanged);
        } finally {
            completed.run();
        }
    }

    private void updateCommandsOnOwner(Player player) {
        // Same owner-thread routing as refreshOnOwner, but nothing has to be released if
        // scheduling fails, so the second callback is empty.
        if (BukkitServerThread.isFolia() && plugin.getScheduler() != null) {
            ServerThread owner = BukkitServerThread.entity(plugin, player);
            if (owner.isServerThread()) {
                if (!closed && isCurrent(player)) player.updateCommands();
                return;
            }
            plugin.getScheduler().runOn(owner, () -> {
                if (!closed && isCurrent(player)) player.updateCommands();
            }, () -> {
            }, 0L);
            return;
        }
        if (!closed && isCurrent(player)) player.updateCommands();
    }

    private boolean isCurrent(Player player) {
        // A Player object is current only while online and while it is the instance the server
        // holds for its UUID; a stale object from an earlier session fails.
        if (!player.isOnline()) return false;
        Player registered = plugin.getServer().getPlayer(player.getUniqueId());
        return registered == null || registered == player;
    }

    private void installPackets() {
        // Idempotent; both spellings of the PacketEvents plugin name are checked.
        if (packets != null) return;
        try {
            if (plugin.getServer().getPluginManager().isPluginEnabled("packetevents")
                    || plugin.getServer().getPluginManager().isPluginEnabled("PacketEvents")) {
                packets = new HidePackets(this, plugin);
            }
        } catch (LinkageError | RuntimeException ignored) {
            plugin.logger().warning("Hide packet filtering unavailable; scoped completion roots are withheld from client trees.");
        }
    }

    private void logCapability() {
        if (settings.enabled()) plugin.logger().info("Hide execution/root filtering enabled; packet filtering="
                + (packets != null) + ". Native command permissions remain authoritative.");
    }

    /** Roots (plain and as written) of the viewer's completion rules that name a subcommand path. */
    public Set<String> scopedRoots(Viewer viewer) {
        // No viewer, a filter-bypassing viewer, or disabled settings means nothing is scoped.
        if (viewer == null || viewer.bypassesCompletionFilters() || !viewer.settings().enabled()) return Set.of();
        LinkedHashSet<String> roots = new LinkedHashSet<>();
        for (HidePolicy.Group group : viewer.groups()) {
            for (String completion : group.completions()) {
                // Only entries containing a space name a subcommand path; bare roots are not
                // scoped.
                if (completion.contains(" ")) {
                    String root = HidePolicy.rootOfPath(completion);
                    roots.add(root);
                    // The plainOfPath form is added too because roots looks up
                    // scoped.contains(plainOfPath(root)).
                    roots.add(HidePolicy.plainOfPath(root));
                }
            }
        }
        return Set.copyOf(roots);
    }

    private void refreshLabels() {
        // Rebuilt from scratch each time, so labels of commands that disappeared do not linger.
        HashMap<String, List<String>> next = new HashMap<>();
        HashSet<String> worldEditPositions = new HashSet<>();
        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            Command command = entry.getValue();
            // Only plugin-owned commands get namespaced variants: the owner's lowercased name
            // joined by ':' to the plain key and to the command's own name.
            if (command instanceof PluginIdentifiableCommand owned) {
                String owner = owned.getPlugin().getName().toLowerCase(Locale.ROOT);
                String key = entry.getKey();
                next.put(key, List.of(owner + ":" + HidePolicy.plainOfPath(key),
                        owner + ":" + command.getName().toLowerCase(Locale.ROOT)));
                // Marks WorldEdit or FastAsyncWorldEdit labels that require the position
                // permission, so viewers without it are hidden from them.
                if ((owner.equals("worldedit") || owner.equals("fastasyncworldedit"))
                        && WORLD_EDIT_POSITION_PERMISSION.equals(command.getPermission())) {
                    worldEditPositions.add(key);
                }
            }
        }
        labels = new CommandLabels(Map.copyOf(next), Set.copyOf(worldEditPositions));
    }

    private List<String> variants(String visible) {
        ArrayList<String> result = new ArrayList<>();
        // The first candidate is always the normalized path as typed; namespaced variants follow.
        String normalized = HidePolicy.normalizePath(visible);
        result.add(normalized);
        String root = HidePolicy.rootOfPath(normalized);
        // arguments is everything after the root, e.g. " set" for a path "home set" whose root is
        // "home", and it is appended to each variant so namespaced rules match typed subcommands.
        String arguments = normalized.substring(root.length());
        Command command = commands.get(root);
        if (command instanceof PluginIdentifiableCommand owned) {
            String owner = owned.getPlugin().getName().toLowerCase(Locale.ROOT);
            result.add(owner + ":" + HidePolicy.plainOfPath(root) + arguments);
            result.add(owner + ":" + command.getName().toLowerCase(Locale.ROOT) + arguments);
        }
        return result;
    }

    private boolean groupAllows(Viewer viewer, String visible, boolean tabComplete) {
        // Any variant may match, so a rule written with a plugin namespace also covers the bare
        // label.
        return groupDecision(viewer, variants(visible), tabComplete) == GroupDecision.ALLOWED;
    }

    /** Whether any blacklist group other than the alt group denies one of the candidates. */
    private static boolean rankBlacklistDenies(Viewer viewer, List<String> candidates, boolean tabComplete) {
        for (HidePolicy.Group group : viewer.groups()) {
            // The alt group is skipped because groupDecision checks its blacklist separately,
            // against explicit entries only.
            if (group == viewer.altGroup() || group.whitelist()) continue;
            if (candidates.stream().anyMatch(path -> !group.allowsNormalized(path, tabComplete))) return true;
        }
        return false;
    }

    private static GroupDecision groupDecision(Viewer viewer, List<String> candidates, boolean tabComplete) {
        // Order decides the result: an explicit alt blacklist entry gives ALT_DENIED, then any
        // other blacklist gives HIDDEN, then the first whitelist that allows a candidate gives
        // ALLOWED.
        HidePolicy.Group altGroup = viewer.altGroup();
        if (altGroup != null && !altGroup.whitelist()) {
            // TAB checks use the alt group's completions list and execution checks use its
            // commands list.
            List<String> explicit = tabComplete ? altGroup.completions() : altGroup.commands();
            if (candidates.stream().anyMatch(path -> HidePolicy.matchesNormalized(explicit, path, false))) {
                return GroupDecision.ALT_DENIED;
            }
        }
        if (rankBlacklistDenies(viewer, candidates, tabComplete)) return GroupDecision.HIDDEN;
        boolean hasOtherWhitelist = false;
        for (HidePolicy.Group group : viewer.groups()) {
            if (!group.whitelist()) continue;
            if (group != altGroup) hasOtherWhitelist = true;
            if (candidates.stream().anyMatch(path -> group.allowsNormalized(path, tabComplete))) return GroupDecision.ALLOWED;
        }
        // Only a whitelist group other than the alt group hides paths that no whitelist allowed.
        return hasOtherWhitelist ? GroupDecision.HIDDEN : GroupDecision.ALLOWED;
    }

    private static boolean passesCompletionFilters(Viewer viewer, String root) {
        // Namespaced visibility is checked first, so it applies even to bypass holders; the unsafe
        // list and suggestion prefixes are skipped for them.
        HideSettings current = viewer.settings();
        if (!current.namespacedVisible(root, viewer.bypass())) return false;
        if (viewer.bypassesCompletionFilters()) return true;
        if (current.removeUnsafe() && current.unsafe().contains(root)) return false;
        // With suggestion filtering on, any root starting with a configured prefix is rejected.
        return !current.filterSuggestions()
                || current.suggestionPrefixes().stream().noneMatch(root::startsWith);
    }

    /** Packet label filter, including the namespaced variants of the label. */
    public static boolean packetVisible(Viewer viewer, String label) {
        // A player with no snapshot sees no packet labels.
        if (viewer == null) return false;
        if (!viewer.settings().enabled()) return true;
        String normalized = HidePolicy.normalizePath(label);
        String root = HidePolicy.rootOfPath(normalized);
        if (!passesCompletionFilters(viewer, root)) return false;
        // Feedback roots are shown as bare roots only, without their children.
        if (viewer.feedbackRoots().contains(root)) return normalized.equals(root);
        // Checked before the bypass shortcut, so bypass holders lacking the position permission
        // are also hidden from those roots.
        if (!viewer.canSetWorldEditPosition() && viewer.worldEditPositions().contains(root)) return false;
        if (viewer.bypassesCompletionFilters()) return true;
        String arguments = normalized.substring(root.length());
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(normalized);
        // Being static, this method takes namespaced variants from the snapshot's labels map
        // instead of the live command map.
        for (String owned : viewer.labels().getOrDefault(root, List.of())) candidates.add(owned + arguments);
        return groupDecision(viewer, candidates, true) == GroupDecision.ALLOWED;
    }

    /** Suggestions containing a '/' are hidden only when they name a WorldEdit position command the viewer may not see. */
    static boolean unmatchedSuggestionVisible(Viewer viewer, String buffer) {
        String normalized = HidePolicy.normalizePath(buffer);
        // Suggestions without any '/' always pass.
        if (normalized.indexOf('/') < 0) return true;
        // A buffer starting with two slashes goes through normalize before the WorldEdit lookup.
        if (normalized.startsWith("//")) normalized = HidePolicy.normalize(normalized);
        // Anything that is not a position command passes; position commands defer to
        // packetVisible.
        return !viewer.worldEditPositions().contains(normalized) || packetVisible(viewer, normalized);
    }

    private boolean visible(Player player, Viewer viewer, String displayed) {
        return visible(player, viewer, displayed, null, null);
    }

    private boolean visible(Player player, Viewer viewer, String displayed, Map<String, Boolean> cache) {
        return visible(player, viewer, displayed, cache, null);
    }

    /**
     * Order: disabled settings, completion filters, feedback roots, group rules, then the
     * permission resolver as the final gate.
     */
    private boolean visible(Player player, Viewer viewer, String displayed,
                            Map<String, Boolean> cache, HidePermissionResolver.Batch resolverBatch) {
        if (!viewer.settings().enabled()) return true;
        String path = HidePolicy.normalizePath(displayed);
        String root = HidePolicy.rootOfPath(path);
        if (!passesCompletionFilters(viewer, root)) return false;
        if (viewer.feedbackRoots().contains(root)) return path.equals(root);
        if (!viewer.bypassesCompletionFilters() && !groupAllows(viewer, path, true)) return false;
        // With the resolver off or no command map, a path that passed the group rules is visible.
        if (!viewer.settings().useResolver() || commands.isEmpty()) return true;
        // Bypass holders see roots absent from the command map without asking the resolver.
        if (viewer.bypass() && !commands.containsKey(root)) return true;
        // A batch supplied by the caller is reused so one event does not rebuild it per root.
        HidePermissionResolver.Batch batch = resolverBatch != null ? resolverBatch : permissionBatch(player, viewer);
        if (cache == null) {
            return permissions.resolve(batch, path, commands, viewer.settings().permissionOverrides()).allowed();
        }
        // Paths sharing a decision key resolve once per event; the cache lives only for that
        // event.
        String key = permissions.decisionKey(commands.get(root), path);
        Boolean decided = cache.get(key);
        if (decided != null) return decided;
        boolean allowed = permissions.resolve(batch, path, commands, viewer.settings().permissionOverrides()).allowed();
        cache.put(key, allowed);
        return allowed;
    }

    private GroupDecision executionRules(Viewer viewer, String path) {
        if (!viewer.settings().enabled()) return GroupDecision.ALLOWED;
        // Bypass with blockNamespacedForBypass hides every root containing ':' even though the
        // bypass group allows everything.
        if (viewer.bypass() && viewer.settings().blockNamespacedForBypass()
                && HidePolicy.rootOfPath(path).contains(":")) return GroupDecision.HIDDEN;
        return groupDecision(viewer, variants(path), false);
    }

    /**
     * HIGHEST priority and ignoreCancelled make this run after lower priorities and skip events
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void command(PlayerCommandPreprocessEvent event) {
        if (closed || !settings.enabled()) return;
        Player player = event.getPlayer();
        String path = HidePolicy.normalize(event.getMessage());
        // Refreshing here replaces a stale snapshot and queues a resend if the player's filtering
        // changed.
        Viewer viewer = refresh(player, true);
        GroupDecision verdict = executionRules(viewer, path);
        if (verdict != GroupDecision.ALLOWED) {
            event.setCancelled(true);
            if (verdict == GroupDecision.ALT_DENIED) refuse(player, path);
            else unknown(player, path);
            return;
        }
        // Second stage: even when the group rules allow, the resolver can refuse; filter-bypassing
        // viewers skip it.
        if (viewer.settings().enabled() && !viewer.bypassesCompletionFilters() && viewer.settings().useResolver()) {
            HidePermissionResolver.Decision decision = permissions.resolve(
                    permissionBatch(player, viewer), path, commands, viewer.settings().permissionOverrides());
            if (!decision.allowed()) {
                event.setCancelled(true);
                refuse(player, path);
            }
        }
    }

    private HidePermissionResolver.Batch permissionBatch(Player player, Viewer viewer) {
        HidePolicy.Group altGroup = viewer.altGroup();
        // The alt group name is passed only when there is an alt group and the resolver is in use;
        // otherwise the batch gets null.
        return permissions.batch(player, altGroup == null || !viewer.settings().enabled()
                || !viewer.settings().useResolver() ? null : altGroup.name());
    }

    private void refuse(Player player, String path) {
        String root = HidePolicy.rootOfPath(path);
        // A known root gets the no-permission message; an unknown one is answered as an unknown
        // command.
        if (commands.containsKey(root)) plugin.getMessageManager().send(player, Messages.HIDE_NO_PERMISSION, "{cmd}", root);
        else unknown(player, path);
    }

    private HidePermissionResolver.Decision resolveCommand(Player player, Viewer viewer, String path) {
        // Group denials come back with source ALT_GROUP or HIDE_GROUP, no permission, and the root
        // as label; otherwise the resolver is asked, regardless of useResolver or bypass.
        GroupDecision group = executionRules(viewer, path);
        if (group != GroupDecision.ALLOWED) return new HidePermissionResolver.Decision(false,
                group == GroupDecision.ALT_DENIED
                        ? HidePermissionResolver.Source.ALT_GROUP
                        : HidePermissionResolver.Source.HIDE_GROUP,
                null, HidePolicy.rootOfPath(path));
        return permissions.resolve(permissionBatch(player, viewer), path, commands, viewer.settings().permissionOverrides());
    }

    /** One help line for a visible command path. */
    public record HelpEntry(String path, String owner, String description, String usage, String permission) {
        public HelpEntry(String path, String owner, String description) {
            // Usage defaults to "/" plus the path and permission to an empty string.
            this(path, owner, description, "/" + path, "");
        }

        public static HelpEntry of(PluginStart plugin, String visible, Command command, String permission) {
            // Commands not owned by a plugin are listed under "Minecraft".
            String owner = command instanceof PluginIdentifiableCommand id ? id.getPlugin().getName() : "Minecraft";
            String description = Objects.toString(command.getDescription(), "").trim();
            String usage = normalizeUsage(command.getUsage(), visible);
            // An explicit permission argument wins; otherwise the command's own permission,
            // trimmed, or empty.
            String effectivePermission = permission != null && !permission.isBlank() ? permission.trim()
                    : Objects.toString(command.getPermission(), "").trim();
            if (plugin != null && plugin.getCommandManager() != null
                    && owner.equalsIgnoreCase(plugin.getName())) {
                // For this plugin's own commands, the root of the path selects a command spec that
                // fills a blank description, a generic usage, or a blank permission.
                Optional<CommandSpec> spec = plugin.getCommandManager().getFamilyPolicy().findSpec(HidePolicy.root(visible));
                if (spec.isPresent()) {
                    if (description.isBlank() && spec.get().description() != null) description = spec.get().description().trim();
                    // Spec usage replaces only a blank usage or the generic "/" plus path form,
                    // never a usage the command declared itself.
                    if ((usage.isBlank() || usage.equals("/" + visible))
                            && spec.get().selfUsage() != null && !spec.get().selfUsage().isBlank()) {
                        usage = spec.get().selfUsage().trim();
                    }
                    if (effectivePermission.isBlank() && spec.get().basePermission() != null) effectivePermission = spec.get().basePermission().trim();
                }
            }
            if (usage.isBlank()) usage = "/" + visible;
            return new HelpEntry(visible, owner, description, usage, effectivePermission);
        }

        /** First non-empty usage line with {@code <command>} replaced and a leading slash ensured. */
        public static String normalizeUsage(String raw, String visible) {
            if (raw == null || raw.isBlank()) return "/" + visible;
            // E.g. raw "\n  <command> <player>" with visible "heal" gives "heal <player>" and then
            // "/heal <player>".
            String first = raw.lines().map(String::trim).filter(line -> !line.isEmpty()).findFirst().orElse("");
            if (first.isEmpty()) return "/" + visible;
            // quoteReplacement makes '$' or '\' in the visible path literal in the replacement.
            String replaced = first.replaceAll("(?i)<command>", Matcher.quoteReplacement(visible));
            return replaced.startsWith("/") ? replaced : "/" + replaced;
        }
    }

    /**
     * Help entries for every non-namespaced command path the sender may see and run, including
     * subcommand paths named by the viewer's completion rules.
     */
    public List<HelpEntry> helpEntries(CommandSender sender) {
        // Console and other non-player senders have no viewer or batch and are judged by the
        // command's own permission test.
        Viewer viewer = sender instanceof Player player ? refresh(player, true) : null;
        HidePermissionResolver.Batch permissionBatch = sender instanceof Player player ? permissionBatch(player, viewer) : null;
        // The TreeMap sorts entries by path and keeps one entry per path.
        TreeMap<String, HelpEntry> visible = new TreeMap<>();
        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            String raw = entry.getKey();
            // Namespaced labels are left out of help.
            if (raw.contains(":")) continue;
            Command command = entry.getValue();
            // This plugin's commands whose family is disabled are left out.
            if (plugin != null && plugin.getCommandManager() != null
                    && command instanceof PluginIdentifiableCommand owned
                    && owned.getPlugin().getName().equalsIgnoreCase(plugin.getName())
                    && plugin.getCommandManager().getFamilyPolicy().isDisabled(raw)) {
                continue;
            }
            LinkedHashSet<String> candidates = new LinkedHashSet<>();
            candidates.add(raw);
            if (viewer != null && viewer.settings().enabled()) {
                List<String> candidateRoots = null;
                for (HidePolicy.Group group : viewer.groups()) {
                    for (String completion : group.completions()) {
                        // Completion rules with '*' are skipped because they do not name one
                        // concrete path.
                        if (completion.contains(" ") && (!completion.contains("*"))) {
                            String completionRoot = HidePolicy.rootOfPath(completion);
                            // Variants are computed lazily, once per command, and only when a rule
                            // with a space exists.
                            if (candidateRoots == null) candidateRoots = variants(raw);
                            if (completionRoot.equals(raw) || candidateRoots.contains(completionRoot)) {
                                // The suffix from the first space is appended to the bare key,
                                // e.g. key "warp" and rule "warp list" give "warp list"; a rule
                                // written with a namespaced variant maps to the bare key the same
                                // way.
                                candidates.add(raw + completion.substring(completion.indexOf(' ')));
                            }
                        }
                    }
                }
            }
            for (String path : candidates) {
                // A path must be visible as a TAB label and allowed for execution before
                // permissions are even checked.
                if (viewer != null && viewer.settings().enabled()
                        && (!packetVisible(viewer, path) || !groupAllows(viewer, path, false))) {
                    continue;
                }
                String permission = null;
                boolean allowed;
                if (viewer != null && viewer.settings().enabled()) {
                    // With the resolver off the group rules alone decide, and permission stays
                    // null so HelpEntry.of falls back to the command's own permission.
                    if (!viewer.settings().useResolver()) {
                        allowed = true;
                    } else {
                        HidePermissionResolver.Decision decision = permissions.resolve(
                                permissionBatch, path, commands, viewer.settings().permissionOverrides());
                        allowed = decision.allowed();
                        permission = decision.permission();
                    }
                } else {
                    // Without a viewer or with hiding disabled, the command's silent permission
                    // test decides.
                    allowed = command.testPermissionSilent(sender);
                }
                if (allowed) visible.put(path, HelpEntry.of(plugin, path, command, permission));
            }
        }
        return List.copyOf(visible.values());
    }

    private void unknown(Player player, String path) {
        // Suggestions come only from paths the player's help would list, so a hidden command is
        // never suggested.
        String root = HidePolicy.rootOfPath(path);
        // Namespaced roots get no suggestion.
        String suggestion = root.contains(":") ? null : closest(root, helpEntries(player).stream().map(HelpEntry::path).toList());
        plugin.getMessageManager().send(player, suggestion == null ? Messages.HIDE_UNKNOWN : Messages.HIDE_SUGGESTION,
                "{cmd}", root, "{suggestion}", Objects.toString(suggestion, ""));
    }

    static String closest(String root, List<String> candidates) {
        // Delegates the nearest-match choice to HidePolicyEngine.
        return HidePolicyEngine.closest(root, candidates);
    }

    /**
     * Configured alt feedback roots that stay in the command list as bare roots for an alt-group
     * viewer: those not already sent, denied by the alt group, or refused by the resolver.
     */
    private Set<String> feedbackRoots(Viewer viewer, Collection<String> proposed,
                                      HidePermissionResolver.Batch resolverBatch) {
        // Nothing is computed unless the viewer is in an alt group and feedback roots are
        // configured.
        if (viewer.altGroup() == null || viewer.settings().altFeedbackRoots().isEmpty()) return Set.of();
        LinkedHashSet<String> feedback = new LinkedHashSet<>();
        Set<String> emitted = new HashSet<>(proposed);
        for (String configured : viewer.settings().altFeedbackRoots()) {
            // Roots that are unregistered, fail completion filters, or are hidden by another
            // blacklist are never added.
            if (!commands.containsKey(configured) || !passesCompletionFilters(viewer, configured)
                    || rankBlacklistDenies(viewer, variants(configured), true)) continue;
            // A root already in the proposed list, not alt-denied and allowed by the resolver is
            // visible anyway, so it is skipped; every other remaining root becomes a bare feedback
            // root.
            if (emitted.contains(configured) && executionRules(viewer, configured) != GroupDecision.ALT_DENIED
                    && (!viewer.settings().useResolver() || permissions.resolve(
                    resolverBatch, configured, commands, viewer.settings().permissionOverrides()).allowed())) continue;
            feedback.add(configured);
        }
        return Collections.unmodifiableSet(feedback);
    }

    /**
     * Runs when the server sends a player's command list, which updateCommands triggers from tick.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void roots(PlayerCommandSendEvent event) {
        if (closed) return;
        // Labels are rebuilt from the command map on every send so namespaced variants and
        // WorldEdit roots match the current map.
        refreshLabels();
        Player player = event.getPlayer();
        // queueIfChanged is false because this handler already is the resend; queuing here would
        // trigger another send.
        Viewer viewer = refresh(player, false);
        if (!viewer.settings().enabled()) return;
        // The permission cache and batch live only for this event and are shared by every root in
        // it.
        Map<String, Boolean> permissionCache = new HashMap<>();
        HidePermissionResolver.Batch resolverBatch = permissionBatch(player, viewer);
        Viewer updated = viewer.withFeedbackRoots(feedbackRoots(viewer, event.getCommands(), resolverBatch));
        // replace only succeeds if the map still holds this exact snapshot, so a newer one written
        // concurrently is not overwritten.
        viewers.replace(player.getUniqueId(), viewer, updated);
        Set<String> scoped = scopedRoots(updated);
        // Without packet filtering, scoped roots are withheld entirely unless they are feedback roots.
        event.getCommands().removeIf(root -> !visible(player, updated, root, permissionCache, resolverBatch)
                || (packets == null && scoped.contains(HidePolicy.plainOfPath(root))
                && !updated.feedbackRoots().contains(root)));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void completions(TabCompleteEvent event) {
        if (closed || !settings.enabled()
                || !(event.getSender() instanceof Player player) || !event.getBuffer().startsWith("/")) return;
        // Asynchronous events use the cached snapshot and packetVisible only, with no refresh or
        // resolver off the server thread; without a snapshot every suggestion is removed.
        Viewer viewer = event.isAsynchronous() ? viewers.get(player.getUniqueId()) : refresh(player, true);
        String buffer = event.getBuffer();
        Map<String, Boolean> permissionCache = new HashMap<>();
        HidePermissionResolver.Batch resolverBatch = event.isAsynchronous() ? null : permissionBatch(player, viewer);
        event.setCompletions(event.getCompletions().stream()
                .filter(candidate -> {
                    // Each suggestion is turned into a full path from the buffer so the same path
                    // rules apply as for executed commands.
                    String path = HidePolicy.suggestionPath(buffer, candidate, -1);
                    return event.isAsynchronous() ? packetVisible(viewer, path)
                            : visible(player, viewer, path, permissionCache, resolverBatch);
                })
                .toList());
    }

    @EventHandler
    public void joined(PlayerJoinEvent event) {
        // Tracked before the first refresh so the timer keeps this player's snapshot current
        // afterwards.
        enqueuePoll(event.getPlayer());
        refresh(event.getPlayer(), true);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Queue entries still holding this player are dropped later by tick, because pollTracked
        // and isCurrent no longer accept them.
        viewers.remove(uuid);
        pollTracked.remove(uuid);
        pollInFlight.remove(uuid);
        refreshQueued.remove(uuid);
        HidePacketHooks current = packets;
        if (current != null) current.forget(uuid);
    }

    @EventHandler
    public void pluginEnabled(PluginEnableEvent event) {
        // Any plugin enabling may register commands, so labels are rebuilt for every enable.
        refreshLabels();
        if (event.getPlugin().getName().equalsIgnoreCase("packetevents")) {
            installPackets();
            // Once hooks are installed every player is resent their list so client command trees
            // are filtered by packets.
            for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) queueRefresh(player);
        }
    }

    @EventHandler
    public void pluginDisabled(PluginDisableEvent event) {
        if (event.getPlugin().getName().equalsIgnoreCase("packetevents") && packets != null) {
            // Without hooks, roots goes back to withholding scoped roots, so every player's list
            // is resent.
            packets.close();
            packets = null;
            for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) queueRefresh(player);
        }
    }

    public ReloadCoordinator.Prepared prepareReload() throws IOException, InvalidConfigurationException {
        return prepareReload(plugin.getConfig());
    }

    public ReloadCoordinator.Prepared prepareReload(ConfigurationSection reload)
            throws IOException, InvalidConfigurationException {
        // Fails fast while update holds the flag; this method does not set the flag itself.
        if (updating.get()) throw new IllegalStateException("another hide reload or edit is currently in progress");
        // The file is read and validated now, and exceptions leave the live state untouched; the
        // returned task only swaps in the staged result.
        YamlConfiguration staged = read();
        HideSettings candidate = prepare(staged, reload);
        return ReloadCoordinator.Prepared.of(() -> {
            if (closed) return;
            config = staged;
            settings = candidate;
            refreshLabels();
            for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) refreshOnOwner(player, true, () -> {
            });
            logCapability();
        });
    }

    public void reload() {
        update(null, null);
    }

    private void update(CommandSender sender, Consumer<YamlConfiguration> edit) {
        // compareAndSet makes concurrent reloads and edits mutually exclusive; a second caller is
        // told the service is busy.
        if (!updating.compareAndSet(false, true)) {
            if (sender != null) send(sender, Messages.HIDE_BUSY);
            return;
        }
        try {
            // Chain: read and edit on the I/O pool, prepare on the server thread, save on the pool
            // for edits only, then apply on the server thread.
            io.execute(() -> {
                try {
                    YamlConfiguration staged = read();
                    if (edit != null) edit.accept(staged);
                    plugin.getScheduler().runOnServer(() -> {
                        // Each hop back to the server thread first checks closed and releases the
                        // flag if the service was closed meanwhile.
                        if (closed) {
                            updating.set(false);
                            return;
                        }
                        try {
                            // prepare runs on the server thread because it looks up plugin
                            // commands through the server.
                            HideSettings next = prepare(staged, plugin.getConfig());
                            io.execute(() -> {
                                try {
                                    // A plain reload never writes the file; only edits are saved.
                                    if (edit != null) save(staged);
                                    plugin.getScheduler().runOnServer(() -> {
                                        if (closed) {
                                            updating.set(false);
                                            return;
                                        }
                                        // A disabled configuration counts as an empty hint, so
                                        // enabling or disabling with a hint also triggers a
                                        // resource pack refresh.
                                        String oldHint = settings.enabled() ? settings.hint() : "";
                                        String newHint = next.enabled() ? next.hint() : "";
                                        config = staged;
                                        settings = next;
                                        refreshLabels();
                                        // The flag is released before players are refreshed, once
                                        // config and settings point at the new values.
                                        updating.set(false);
                                        for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) {
                                            refreshOnOwner(player, true, () -> {
                                            });
                                        }
                                        logCapability();
                                        if (!Objects.equals(oldHint, newHint)) {
                                            plugin.refreshResourcePack(message -> {
                                                if (sender != null) UtilitySupport.onOwner(plugin, sender, () -> {
                                                    if (!closed) TextSender.send(sender, message);
                                                });
                                            });
                                        }
                                        if (sender != null) {
                                            send(sender, edit == null ? Messages.HIDE_RELOADED : Messages.HIDE_UPDATED);
                                            audit(sender, "applied");
                                        }
                                    });
                                } catch (Exception ex) {
                                    failed(sender, ex);
                                }
                            });
                        } catch (Exception ex) {
                            updating.set(false);
                            plugin.logger().warning("Hide reload refused: " + ex.getMessage());
                            if (sender != null) send(sender, Messages.HIDE_FAILED);
                        }
                    });
                } catch (Exception ex) {
                    failed(sender, ex);
                }
            });
        } catch (RejectedExecutionException ex) {
            updating.set(false);
            if (sender != null) send(sender, Messages.HIDE_BUSY);
        }
    }

    private void failed(CommandSender sender, Exception ex) {
        plugin.logger().warning("Hide update failed: " + ex.getClass().getSimpleName());
        // The flag is released on the server thread, after any apply step already queued there.
        plugin.getScheduler().runOnServer(() -> {
            if (closed) {
                updating.set(false);
                return;
            }
            updating.set(false);
            if (sender != null) send(sender, Messages.HIDE_FAILED);
        });
    }

    /** Writes via a temporary file and atomic move, keeping the previous content as hide.yml.before-edit. */
    private void save(YamlConfiguration staged) throws IOException {
        // The old bytes are read first so the backup holds the content from before this save.
        byte[] previous = Files.readAllBytes(file);
        Path temp = Files.createTempFile(file.getParent(), ".allium-hide-", ".tmp");
        try {
            Files.writeString(temp, staged.saveToString(), StandardCharsets.UTF_8);
            Files.write(file.resolveSibling("hide.yml.before-edit"), previous);
            // ATOMIC_MOVE replaces hide.yml in one step; if the file system cannot move
            // atomically, the move throws and the update reports failure.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file no longer exists and this is a no-op; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    private String yesNo(boolean value) {
        // Yes and no come from the message manager so they follow the configured messages.
        return plugin.getMessageManager().resolve(value ? Messages.INFO_YES : Messages.INFO_NO);
    }

    /** Mutations may be initiated outside the region that owns this sender. */
    private void send(CommandSender sender, Messages key, String... replacements) {
        UtilitySupport.onOwner(plugin, sender, () -> {
            // The message is skipped if the service closed or the player went offline before the
            // task ran.
            if (!closed && (!(sender instanceof Player player) || player.isOnline())) {
                plugin.getMessageManager().send(sender, key, replacements);
            }
        });
    }

    public void admin(CommandSender sender, String[] args) {
        // The default usage callback sends the invalid-arguments message on the sender's owning
        // thread.
        admin(sender, args, usage -> UtilitySupport.onOwner(plugin, sender,
                () -> plugin.getMessageManager().send(sender, Messages.INVALID_ARGS, "{usage}", usage)));
    }

    public void admin(CommandSender sender, String[] args, Consumer<String> usage) {
        // Every subcommand requires the admin permission.
        if (!sender.hasPermission(ADMIN)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        try {
            // No arguments or "status" shows enabled state, group names and whether packet
            // filtering is active.
            if (args.length == 0 || args[0].equals("status")) {
                send(sender, Messages.HIDE_STATUS, "{enabled}", yesNo(settings.enabled()),
                        "{groups}", settings.policy().groupNames().isEmpty() ? plugin.getMessageManager().resolve(Messages.INFO_NONE) : String.join(", ", settings.policy().groupNames()),
                        "{filter}", yesNo(packets != null));
            } else if (args[0].equals("reload") && args.length == 1) {
                update(sender, null);
            } else if (args[0].equals("enabled") && args.length == 2 && Set.of("true", "false").contains(args[1])) {
                boolean enabled = Boolean.parseBoolean(args[1]);
                // The request is logged now and logged again as applied when update succeeds.
                audit(sender, "enabled");
                update(sender, staged -> staged.set("settings.enabled", enabled));
            } else if (args[0].equals("resolve") && args.length >= 3) {
                Player target = plugin.getServer().getPlayerExact(args[1]);
                if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                    send(sender, Messages.CHAT_PLAYER_NOT_FOUND);
                    return;
                }
                // Everything after the player name is joined with spaces into one command path.
                String path = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                // The check runs on the target's owning thread, where the target's snapshot is
                // refreshed.
                UtilitySupport.onTarget(plugin, sender, target, () -> {
                    HidePermissionResolver.Decision decision = resolveCommand(target, refresh(target, true), HidePolicy.normalize(path));
                    send(sender, Messages.HIDE_PERMISSION,
                            "{player}", target.getName(), "{command}", "/" + decision.label(),
                            "{source}", decision.source().name().toLowerCase(Locale.ROOT).replace('_', ' '),
                            "{permission}", decision.permission() == null ? plugin.getMessageManager().resolve(Messages.INFO_NONE) : decision.permission(),
                            "{allowed}", yesNo(decision.allowed()));
                });
            } else if (args[0].equals("fix") && args.length == 3) {
                String root = HidePolicy.root(args[1]);
                String permission = args[2];
                audit(sender, "permission-map");
                update(sender, staged -> {
                    // Any existing override for the same root is removed first, so each command
                    // keeps at most one override entry.
                    ArrayList<Map<?, ?>> next = new ArrayList<>(staged.getMapList("permission-overrides"));
                    next.removeIf(entry -> root.equals(entry.get("command")));
                    next.add(Map.of("command", root, "permission", permission));
                    staged.set("permission-overrides", next);
                });
            } else if (args[0].equals("unfix") && args.length == 2) {
                String root = HidePolicy.root(args[1]);
                audit(sender, "permission-unmap");
                update(sender, staged -> {
                    ArrayList<Map<?, ?>> next = new ArrayList<>(staged.getMapList("permission-overrides"));
                    next.removeIf(entry -> root.equals(entry.get("command")));
                    staged.set("permission-overrides", next);
                });
            } else if (args[0].equals("creategroup") && (args.length == 2
                    || args.length == 3 && GROUP_MODES.contains(args[2]))) {
                // Without a mode word, the new group is a whitelist.
                createGroup(sender, args[1], args.length == 2 || args[2].equals("whitelist"));
            } else if (args[0].equals("removegroup") && args.length == 2) {
                String group = args[1];
                audit(sender, "group-delete");
                update(sender, staged -> BukkitHideGroupEdits.removeGroup(staged, group));
            } else if (args[0].equals("group")) {
                groupAdmin(sender, Arrays.copyOfRange(args, 1, args.length), usage);
            } else if (!closed) {
                usage.accept(Set.of("enabled", "resolve", "fix", "unfix", "creategroup", "removegroup").contains(args[0])
                        ? "/allium hide " + args[0] : "/allium hide");
            }
        } catch (IllegalArgumentException ex) {
            send(sender, Messages.HIDE_FAILED);
        }
    }

    private void createGroup(CommandSender sender, String group, boolean whitelist) {
        audit(sender, "group-create");
        update(sender, staged -> BukkitHideGroupEdits.createGroup(staged, group, whitelist));
    }

    private void groupAdmin(CommandSender sender, String[] args, Consumer<String> usage) {
        if (args.length < 2) {
            usage.accept("/allium hide group");
            return;
        }
        // Group names are lowercased and must be 1 to 64 characters from a-z, 0-9, '_' and '-'.
        String group = args[0].toLowerCase(Locale.ROOT), action = args[1];
        if (!group.matches("[a-z0-9_-]{1,64}")) throw new IllegalArgumentException("group name");
        if (action.equals("create") && args.length == 3 && GROUP_MODES.contains(args[2])) {
            createGroup(sender, group, args[2].equals("whitelist")); return;
        }
        // Except for create, the group must exist in the live settings, not merely in the file.
        if (!settings.policy().groupNames().contains(group)) throw new IllegalArgumentException("unknown group");
        if (action.equals("whitelist") && args.length == 3 && Set.of("true", "false").contains(args[2])) {
            audit(sender, "group-mode");
            update(sender, staged -> staged.set(BukkitHideGroupEdits.groupPath(staged, group) + ".whitelist",
                    Boolean.parseBoolean(args[2]))); return;
        }
        if (action.equals("inherit") && args.length == 4 && Set.of("commands", "tabcompletes").contains(args[2])) {
            audit(sender, "group-inherit");
            update(sender, staged -> staged.set(BukkitHideGroupEdits.groupPath(staged, group) + ".inherits." + args[2],
                    Arrays.stream(args[3].split(",")).filter(part -> !part.isBlank()).toList())); return;
        }
        if (!(action.equals("add") || action.equals("remove") || action.equals("check")) || args.length < 3) {
            usage.accept("/allium hide group");
            return;
        }
        int index = 2;
        // The scope defaults to both lists; "-ct" is accepted here though complete does not offer
        // it.
        String scope = "-tc";
        if (args[index].startsWith("-")) {
            scope = args[index++];
            if (!Set.of("-c", "-t", "-tc", "-ct").contains(scope)) throw new IllegalArgumentException("scope");
        }
        if (index >= args.length) throw new IllegalArgumentException("rule missing");
        // Remaining arguments are joined and split on commas, so "warp list,home" gives two rules,
        // "warp list" and "home".
        List<String> rules = Arrays.stream(String.join(" ", Arrays.copyOfRange(args, index, args.length)).split(","))
                .map(HidePolicy::normalize).toList();
        List<String> sections = scope.equals("-c") ? List.of("commands") : scope.equals("-t") ? List.of("tabcompletes") : List.of("commands", "tabcompletes");
        if (action.equals("check")) {
            // check compiles against the live settings and prints whether each rule is allowed for
            // execution and for TAB.
            HidePolicy.Group compiled = settings.policy().select(List.of(group)).get(0);
            for (String rule : rules) {
                send(sender, Messages.HIDE_CHECK, "{group}", group, "{rule}", rule,
                        "{command}", yesNo(compiled.allowsNormalized(rule, false)),
                        "{tab}", yesNo(compiled.allowsNormalized(rule, true)));
            }
            return;
        }
        // A rule still starting with "/" after normalize is stored with an extra leading slash;
        // removal strips both the stored form and the plain rule.
        List<String> prefixed = rules.stream().map(rule -> rule.startsWith("/") ? "/" + rule : rule).toList();
        audit(sender, "group-" + action);
        update(sender, staged -> {
            for (String section : sections) {
                String path = BukkitHideGroupEdits.groupPath(staged, group) + "." + section;
                // The LinkedHashSet keeps file order and drops duplicate entries.
                LinkedHashSet<String> next = new LinkedHashSet<>(staged.getStringList(path));
                if (action.equals("add")) next.addAll(prefixed);
                else { next.removeAll(prefixed); next.removeAll(rules); }
                staged.set(path, List.copyOf(next));
            }
        });
    }

    private void audit(CommandSender sender, String action) {
        // Players are logged by UUID; every other sender is logged as CONSOLE.
        plugin.logger().info("Hide settings action=" + action + " actor=" + (sender instanceof Player player ? player.getUniqueId() : "CONSOLE"));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN)) return List.of();
        // The last argument is lowercased and used as a prefix filter for the candidates.
        String current = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        Collection<String> candidates = List.of();
        if (args.length <= 1) candidates = List.of("status", "reload", "enabled", "group", "resolve", "fix",
                "unfix", "creategroup", "removegroup");
        else if (args[0].equals("creategroup") && args.length == 3) candidates = GROUP_MODES;
        else if (args[0].equals("removegroup") && args.length == 2) candidates = settings.policy().groupNames();
        else if (args[0].equals("group")) {
            if (args.length == 2) candidates = settings.policy().groupNames();
            else if (args.length == 3) candidates = List.of("create", "add", "remove", "check", "whitelist", "inherit");
            else if (args.length == 4) candidates = args[2].equals("create") ? GROUP_MODES : List.of("-c", "-t", "-tc");
        } else if (args[0].equals("enabled")) candidates = List.of("true", "false");
        else if (args[0].equals("resolve") && args.length == 2) candidates = plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> PlayerNameVisibility.canSeeTarget(sender, player))
                .map(Player::getName).toList();
        else if (Set.of("fix", "unfix").contains(args[0]) && args.length == 2) candidates = commands.keySet();
        // Matches are sorted and capped at 128 entries.
        return candidates.stream().filter(candidate -> candidate.startsWith(current)).sorted().limit(128).toList();
    }

    /**
     * closed is set first so tasks still queued or in flight see it and stop; io.shutdown lets
     * queued I/O tasks finish, and their server-thread steps then return early.
     */
    @Override
    public void close() {
        closed = true;
        timer.cancel();
        HandlerList.unregisterAll(this);
        HidePacketHooks current = packets;
        packets = null;
        if (current != null) current.close();
        io.shutdown();
        viewers.clear();
        poll.clear();
        pollTracked.clear();
        pollInFlight.clear();
        refresh.clear();
        refreshQueued.clear();
    }
}
