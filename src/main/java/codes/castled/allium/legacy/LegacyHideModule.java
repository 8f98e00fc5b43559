/*
 * Decides which commands each player may run, see in tab completion and receive in the client
 * command tree, using groups from hide.yml plus a permission resolver. enable() and reload() load
 * the file into an immutable Settings snapshot, and every event builds a Viewer from that snapshot
 * with the player's selected groups and bypass flag. Command execution goes through groupAllows
 * and then resolvePermission, while suggestions, the command tree and help go through isVisible.
 * Admin subcommands edit a fresh copy of the YAML, parse it into new Settings first, and only then
 * save and swap it in, so a refused edit leaves the running state untouched. Optional permission
 * plugins are reached only by reflection, and any failure there falls back to plain Bukkit
 * permission checks.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.hide.HidePolicyEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

final class LegacyHideModule implements Listener {
    /**
     * Holders get an extra group appended in viewerFor and skip the unsafe-list, prefix-filter and
     * group checks in isVisible and the resolver in onCommandPreprocess.
     */
    static final String BYPASS = "allium.hide.bypass";
    /**
     * Checked by handleAdmin and completeAdmin; operator status is accepted as an alternative to
     * this node.
     */
    static final String ADMIN = "allium.hide.admin";
    /**
     * Upper bound enforced by readHideYaml before parsing; a larger file throws IOException, which
     * makes loadHideConfig fall back to its lockdown settings.
     */
    private static final long MAX_HIDE_FILE_BYTES = 1024L * 1024L;
    /**
     * Looked up once by reflection; null when the server's Player has no updateCommands, and then
     * both update helpers return without doing anything.
     */
    private static final Method PLAYER_UPDATE_COMMANDS = findMethod(Player.class, "updateCommands");

    private final JavaPlugin plugin;
    private final LegacyConfigManager configManager;
    private final LegacyMessageManager messages;
    private final LegacyCommandManager commandManager;
    /**
     * Asked whether the actor may see a given player; resolve targets and name completions the
     * actor cannot see are treated as not found.
     */
    private final BiPredicate<CommandSender, Player> canSeeTarget;
    private final File hideFile;
    /**
     * Always replaced as a whole and never mutated; readers copy it into a local first so one
     * request works against a single consistent snapshot.
     */
    private volatile Settings settings;
    private volatile YamlConfiguration hideConfig = new YamlConfiguration();
    /**
     * Server command map keyed by label, replaced by refreshCommands; an empty map makes
     * currentCommands try a refresh before use.
     */
    private volatile Map<String, Command> commands = Collections.emptyMap();
    /**
     * Becomes true only after the reflective registration returns normally; reported in the status
     * reply and in the enable log line.
     */
    private volatile boolean commandSendHooked;
    /**
     * Registered permission names in lowercase, rebuilt by registeredPermissions when older than
     * one second; a zero timestamp means nothing is cached yet.
     */
    private Set<String> registeredPermCache = Collections.emptySet();
    private long registeredPermCachedAt;

    /**
     * Tells where a PermissionDecision came from; the resolve admin subcommand prints its name.
     */
    enum PermissionSource { BUKKIT, LUCKPERMS, REGISTERED, EFFECTIVE, OVERRIDE, UNKNOWN }

    /**
     * Result of resolvePermission: the verdict, its source, the node that decided it (null when
     * none did) and the label the line resolved to.
     */
    static final class PermissionDecision {
        final boolean allowed;
        final PermissionSource source;
        final String permission;
        final String label;
        PermissionDecision(boolean allowed, PermissionSource source, String permission, String label) {
            this.allowed = allowed; this.source = source; this.permission = permission; this.label = label;
        }
    }

    /**
     * Parsed, read-only form of hide.yml; built by parseSettings or defaultDisabledSettings and
     * swapped in whole.
     */
    static final class Settings {
        final boolean enabled;
        final boolean useResolver;
        final boolean blockNamespacedForBypass;
        final boolean hideNamespacedForBypass;
        final boolean removeUnsafe;
        final Set<String> unsafe;
        final boolean filterSuggestions;
        final boolean cancelBareSlash;
        final Set<String> namespacedAllow;
        final List<String> suggestionPrefixes;
        final HidePolicyEngine policy;
        final Map<String, String> permissionOverrides;

        Settings(boolean enabled, boolean useResolver, boolean blockNamespacedForBypass,
                 boolean hideNamespacedForBypass, boolean removeUnsafe, Set<String> unsafe,
                 boolean filterSuggestions, boolean cancelBareSlash, Set<String> namespacedAllow,
                 List<String> suggestionPrefixes, HidePolicyEngine policy, Map<String, String> permissionOverrides) {
            this.enabled = enabled;
            this.useResolver = useResolver;
            this.blockNamespacedForBypass = blockNamespacedForBypass;
            this.hideNamespacedForBypass = hideNamespacedForBypass;
            this.removeUnsafe = removeUnsafe;
            this.unsafe = Collections.unmodifiableSet(unsafe);
            this.filterSuggestions = filterSuggestions;
            this.cancelBareSlash = cancelBareSlash;
            this.namespacedAllow = Collections.unmodifiableSet(namespacedAllow);
            this.suggestionPrefixes = Collections.unmodifiableList(suggestionPrefixes);
            this.policy = policy;
            this.permissionOverrides = Collections.unmodifiableMap(permissionOverrides);
        }

        /**
         * Non-namespaced roots always pass here. Bypass viewers see namespaced roots unless
         * hideNamespacedForBypass is set; everyone else needs a rule equal to the root ignoring
         * case, or a rule ending in ":*" whose text before the star starts the root. Example: rule
         * "demo:*" becomes "demo:", so root "demo:warp" passes and "other:warp" does not.
         */
        boolean namespacedVisible(String label, boolean bypass) {
            String root = HidePolicyEngine.rootOfPath(label);
            if (!root.contains(":")) return true;
            if (bypass) return !hideNamespacedForBypass;
            for (final String rule : namespacedAllow) {
                if (rule.equalsIgnoreCase(root) || (rule.endsWith(":*") && root.startsWith(rule.substring(0, rule.length() - 1)))) return true;
            }
            return false;
        }
    }

    /**
     * Per-request bundle of settings snapshot, selected groups and bypass flag, built fresh by
     * viewerFor so every check within one event agrees.
     */
    private static final class Viewer {
        final Settings settings; final List<HidePolicyEngine.Group> groups; final boolean bypass;
        Viewer(Settings settings, List<HidePolicyEngine.Group> groups, boolean bypass) {
            this.settings = settings; this.groups = groups; this.bypass = bypass;
        }
    }

    /**
     * Only wires dependencies and starts with disabled defaults; nothing is read from disk until
     * enable is called.
     */
    LegacyHideModule(JavaPlugin plugin, LegacyConfigManager configManager, LegacyMessageManager messages,
                     LegacyCommandManager commandManager, BiPredicate<CommandSender, Player> canSeeTarget) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.commandManager = commandManager;
        this.canSeeTarget = canSeeTarget;
        hideFile = new File(plugin.getDataFolder(), "hide.yml");
        settings = defaultDisabledSettings();
    }

    /**
     * Order matters: the file must exist before loading, settings must be loaded before commands
     * are inspected, and the hook checks isActive itself at each event, so it is registered even
     * while the module is inactive.
     */
    void enable() {
        ensureHideFile();
        loadHideConfig();
        refreshCommands();
        registerCommandSendHook();
        if (isActive()) {
            plugin.getLogger().info("Hide execution/tab filtering enabled (1.13+ command tree hook="
                    + commandSendHooked + "). Native command permissions remain authoritative.");
            // Asks each online client to re-request its command tree so the filtered tree takes
            // effect without a rejoin.
            updateAllOnlinePlayers();
        }
    }

    /**
     * Same load sequence as enable but without hooking; the hook is already in place and its own
     * guard makes another registration a no-op.
     */
    void reload() { ensureHideFile(); loadHideConfig(); refreshCommands(); updateAllOnlinePlayers(); }
    /**
     * Clears only the caches; settings stay as they were, and currentCommands will repopulate the
     * map on next use.
     */
    void disable() { commands = Collections.emptyMap(); registeredPermCache = Collections.emptySet(); registeredPermCachedAt = 0L; }
    /**
     * Requires both the module toggle in the main configuration and settings.enabled from
     * hide.yml.
     */
    boolean isActive() { return configManager.isModuleEnabled("hide") && settings.enabled; }

    /**
     * Runs at HIGHEST priority and skips events already cancelled, so lines another listener has
     * blocked are never inspected.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!isActive()) return;
        final Player player = event.getPlayer();
        final String line = HidePolicyEngine.normalize(event.getMessage());
        // A line that normalizes to nothing, such as a bare slash, is left for the server to
        // handle.
        if (line.isEmpty()) return;
        final String root = HidePolicyEngine.rootOfPath(line);
        Viewer viewer = viewerFor(player);
        // Blocked either when a bypass viewer uses a namespaced root while
        // blockNamespacedForBypass is on, or when the groups deny the line in command scope; both
        // answer as an unknown command so the command's existence is not revealed.
        if (((viewer.bypass && viewer.settings.blockNamespacedForBypass && root.contains(":"))
                || !groupAllows(viewer, line, false))) {
            event.setCancelled(true); sendUnknown(player, line); return;
        }
        // Bypass viewers and configurations with the resolver off stop here, leaving the server's
        // own permission check in force.
        if (viewer.bypass || !viewer.settings.useResolver) return;
        final Map<String, Command> known = currentCommands();
        // With no command map to resolve against, the line is allowed through.
        if (known.isEmpty()) return;
        PermissionDecision decision = resolvePermission(player, line, known, viewer.settings.permissionOverrides);
        if (!decision.allowed) {
            event.setCancelled(true);
            // Labels the map does not contain get the unknown-command reply with a suggestion;
            // known but denied labels get the no-permission reply naming the root.
            if (!known.containsKey(root)) {
                sendUnknown(player, line);
            } else {
                messages.send(player, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.", "{cmd}", root);
            }
        }
    }

    /**
     * Filters each completion by turning it into a full path from the buffer and checking it with
     * isVisible, which uses completion scope for the groups.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        if (!isActive() || !(event.getSender() instanceof Player)) return;
        final String buffer = event.getBuffer();
        // Only slash-led buffers are commands; chat or console-style buffers are left alone.
        if (buffer == null || !buffer.startsWith("/")) return;
        final Player player = (Player) event.getSender();
        Viewer viewer = viewerFor(player);
        // A bare "/" request from a non-bypass player is answered with nothing when both
        // suggestion filtering and bare-slash cancelling are on.
        if (!viewer.bypass && viewer.settings.filterSuggestions && viewer.settings.cancelBareSlash
                && "/".equals(buffer.trim())) {
            event.setCompletions(Collections.<String>emptyList()); event.setCancelled(true); return;
        }
        List<String> original = event.getCompletions();
        // Null or empty completion lists are left as they are.
        if (original == null || original.isEmpty()) return;
        List<String> kept = new ArrayList<String>(original.size());
        for (final String value : original) {
            String path = HidePolicyEngine.suggestionPath(buffer, value, -1);
            if (isVisible(player, viewer, path)) kept.add(value);
        }
        // The list is always replaced, even when every entry was kept.
        event.setCompletions(kept);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { if (isActive()) updatePlayerCommands(event.getPlayer()); }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) { refreshCommands(); }

    @SuppressWarnings("unchecked")
    private void registerCommandSendHook() {
        if (commandSendHooked) return;
        try {
            final Class<? extends Event> eventClass = (Class<? extends Event>) Class.forName("org.bukkit.event.player.PlayerCommandSendEvent");
            final Method getPlayer = eventClass.getMethod("getPlayer");
            final Method getCommands = eventClass.getMethod("getCommands");
            plugin.getServer().getPluginManager().registerEvent(eventClass, this, EventPriority.HIGHEST, new EventExecutor() {
                public void execute(Listener listener, Event rawEvent) throws EventException {
                    if (!isActive()) return;
                    try {
                        final Player player = (Player) getPlayer.invoke(rawEvent);
                        @SuppressWarnings("rawtypes") final Collection rootLabels = (Collection) getCommands.invoke(rawEvent);
                        if (player == null || rootLabels == null) return;
                        // Refreshed on every send because commands may have changed since the last
                        // tree was built.
                        refreshCommands();
                        final Viewer viewer = viewerFor(player);
                        final Set<String> scoped = scopedRoots(viewer);
                        for (Iterator<String> it = rootLabels.iterator(); it.hasNext();) {
                            final String label = it.next();
                            // Roots named in a group's multi-word completion rule are taken out of
                            // the tree entirely, so the client does not get their sub-command tree
                            // and completion for them goes through onTabComplete instead.
                            if (!isVisible(player, viewer, label) || scoped.contains(HidePolicyEngine.plainOfPath(label))) it.remove();
                        }
                    } catch (Throwable error) { plugin.getLogger().warning("Hide PlayerCommandSendEvent filter failed: " + error.getMessage()); }
                }
            }, plugin, true);
            // Reached only when registerEvent returned without throwing; any failure leaves the
            // flag false.
            commandSendHooked = true;
        } catch (final ClassNotFoundException pre113) { commandSendHooked = false; }
        catch (final Throwable unavailable) { commandSendHooked = false; }
    }

    /**
     * Non-players, and everything while inactive, are always listed. Otherwise the root must pass
     * completion-scope visibility and command-scope group rules, then the resolver; bypass viewers
     * or an empty command map fall back to the command's own silent permission test, and a null
     * command counts as visible.
     */
    boolean isVisibleInHelp(CommandSender sender, String root, Command command) {
        if (!isActive() || !(sender instanceof Player)) return true;
        final Player player = (Player) sender;
        final Viewer viewer = viewerFor(player);
        final String normalized = HidePolicyEngine.normalizePath(root);
        if (!isVisible(player, viewer, normalized)) return false;
        if (!groupAllows(viewer, normalized, false)) return false;
        if (!viewer.settings.useResolver) return true;
        if (viewer.bypass) return command == null || command.testPermissionSilent(player);
        final Map<String, Command> known = currentCommands();
        if (known.isEmpty()) return command == null || command.testPermissionSilent(player);
        return resolvePermission(player, normalized, known, viewer.settings.permissionOverrides).allowed;
    }

    /**
     * Returns true on every path, so the caller never shows its own usage.
     * IllegalArgumentException from handleGroupAdmin, such as a bad group name, is turned into the
     * refusal message.
     */
    boolean handleAdmin(CommandSender actor, String[] args) {
        if (!actor.hasPermission(ADMIN) && !actor.isOp()) {
            messages.send(actor, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.", "{cmd}", "allium hide");
            return true;
        }
        try {
            // No arguments or "status" reports activity, group names and whether the tree hook is
            // installed.
            if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
                Settings snapshot = settings;
                messages.send(actor, "hide.info", "{prefix} &7{message}", "{message}",
                        "enabled=" + isActive() + ", groups=" + joinStrings(new ArrayList<String>(snapshot.policy.groupNames()), ", ")
                                + ", tree-filter=" + commandSendHooked);
                return true;
            }
            if ("reload".equalsIgnoreCase(args[0]) && args.length == 1) {
                // A null edit re-reads and re-validates the file without writing it back.
                if (applyConfigUpdate(actor, null)) messages.send(actor, "hide.reloaded", "{prefix} &aHide configuration reloaded.");
                return true;
            }
            // Only the literal values true or false are accepted; anything else falls through to
            // the usage card.
            if ("enabled".equalsIgnoreCase(args[0]) && args.length == 2
                    && ("true".equalsIgnoreCase(args[1]) || "false".equalsIgnoreCase(args[1]))) {
                final boolean on = Boolean.parseBoolean(args[1]);
                if (applyConfigUpdate(actor, new Consumer<YamlConfiguration>() {
                    public void accept(YamlConfiguration config) { config.set("settings.enabled", Boolean.valueOf(on)); }
                })) messages.send(actor, "hide.updated", "{prefix} &aHide configuration updated.");
                return true;
            }
            if ("resolve".equalsIgnoreCase(args[0]) && args.length >= 3) {
                // args[1] is an exact player name and every later argument is joined back into the
                // command line; only the permission resolver is consulted, not the hide groups.
                Player target = plugin.getServer().getPlayerExact(args[1]);
                if (target == null || !canSeeTarget.test(actor, target)) {
                    messages.send(actor, "chat.player-not-found", "{prefix} &cPlayer not found."); return true;
                }
                String line = joinArgs(args, 2);
                PermissionDecision decision = resolvePermission(target, line, currentCommands(), settings.permissionOverrides);
                messages.send(actor, "hide.permission", "{prefix} &f{player}&7: &f{command} &7via &f{source}&7, permission=&f{permission}&7, allowed=&f{allowed}",
                        "{player}", target.getName(), "{command}", decision.label, "{source}", decision.source.name(),
                        "{permission}", decision.permission == null ? "native/unknown" : decision.permission,
                        "{allowed}", Boolean.toString(decision.allowed));
                return true;
            }
            if ("fix".equalsIgnoreCase(args[0]) && args.length == 3) {
                // The label is reduced through HidePolicyEngine.root; rows with an equal command
                // value are removed before the new row is appended, so parseSettings' duplicate
                // check does not refuse the edit.
                final String label = HidePolicyEngine.root(args[1]), permission = args[2];
                if (applyConfigUpdate(actor, new Consumer<YamlConfiguration>() {
                    public void accept(YamlConfiguration config) {
                        List<Map<?, ?>> rows = new ArrayList<Map<?, ?>>(config.getMapList("permission-overrides"));
                        for (Iterator<Map<?, ?>> it = rows.iterator(); it.hasNext();) if (label.equals(it.next().get("command"))) it.remove();
                        Map<String, String> row = new LinkedHashMap<String, String>();
                        row.put("command", label); row.put("permission", permission); rows.add(row);
                        config.set("permission-overrides", rows);
                    }
                })) messages.send(actor, "hide.updated", "{prefix} &aHide configuration updated.");
                return true;
            }
            if ("unfix".equalsIgnoreCase(args[0]) && args.length == 2) {
                // Removes every override row whose command value equals the reduced label and
                // writes the remaining rows back.
                final String label = HidePolicyEngine.root(args[1]);
                if (applyConfigUpdate(actor, new Consumer<YamlConfiguration>() {
                    public void accept(YamlConfiguration config) {
                        List<Map<?, ?>> rows = new ArrayList<Map<?, ?>>(config.getMapList("permission-overrides"));
                        for (Iterator<Map<?, ?>> it = rows.iterator(); it.hasNext();) if (label.equals(it.next().get("command"))) it.remove();
                        config.set("permission-overrides", rows);
                    }
                })) messages.send(actor, "hide.updated", "{prefix} &aHide configuration updated.");
                return true;
            }
            // The group subcommand gets the remaining arguments with "group" stripped off.
            if ("group".equalsIgnoreCase(args[0])) return handleGroupAdmin(actor, Arrays.copyOfRange(args, 1, args.length));
        } catch (final IllegalArgumentException invalid) {
            messages.send(actor, "hide.failed", "{prefix} &cHide configuration was refused. Check console for details."); return true;
        }
        // Unmatched input lands here; usage is specific to the first argument only for enabled,
        // resolve, fix and unfix, so for example "reload x" gets the generic card.
        final boolean known = args.length > 0 && Arrays.asList("enabled", "resolve", "fix", "unfix").contains(args[0].toLowerCase(Locale.ROOT));
        LegacyUsageCards.invalid(actor, known ? "/allium hide " + args[0].toLowerCase(Locale.ROOT) : "/allium hide");
        return true;
    }

    /**
     * args[0] is the group name and args[1] the action; the name is lowercased and must be 1 to 64
     * of a-z, 0-9, underscore or hyphen, otherwise the thrown IllegalArgumentException reaches
     * handleAdmin's refusal message.
     */
    private boolean handleGroupAdmin(CommandSender actor, String[] args) {
        if (args.length < 2) {
            LegacyUsageCards.invalid(actor, "/allium hide group <name> <create|add|remove|check|whitelist|inherit> ...");
            return true;
        }
        final String name = args[0].toLowerCase(Locale.ROOT), action = args[1].toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z0-9_-]{1,64}")) throw new IllegalArgumentException("group name");
        // Create takes exactly whitelist or blacklist; the edit throws if the group key already
        // exists, which applyConfigUpdate reports as a refusal. New groups start with no command
        // rules and a single "^" completion rule.
        if ("create".equals(action) && args.length == 3
                && ("whitelist".equalsIgnoreCase(args[2]) || "blacklist".equalsIgnoreCase(args[2]))) {
            final boolean white = "whitelist".equalsIgnoreCase(args[2]);
            if (applyConfigUpdate(actor, new Consumer<YamlConfiguration>() {
                public void accept(YamlConfiguration config) {
                    if (config.contains("groups." + name)) throw new IllegalArgumentException("group exists");
                    config.set("groups." + name + ".whitelist", Boolean.valueOf(white));
                    config.set("groups." + name + ".commands", Collections.<String>emptyList());
                    config.set("groups." + name + ".tabcompletes", Collections.singletonList("^"));
                }
            })) messages.send(actor, "hide.updated", "{prefix} &aHide configuration updated.");
            return true;
        }
        // Every other action needs the group to exist in the current settings, not just in the
        // file.
        if (!settings.policy.groupNames().contains(name)) throw new IllegalArgumentException("unknown group");
        if ("whitelist".equals(action) && args.length == 3
                && ("true".equalsIgnoreCase(args[2]) || "false".equalsIgnoreCase(args[2]))) {
            final boolean white = Boolean.parseBoolean(args[2]);
            if (applyConfigUpdate(actor, new Consumer<YamlConfiguration>() {
                // groupPath matches keys ignoring case, so a group stored as "VIP" is edited in
                // place rather than duplicated as "vip".
                public void accept(YamlConfiguration config) { config.set(groupPath(config, name) + ".whitelist", Boolean.valueOf(white)); }
            })) messages.send(actor, "hide.updated", "{prefix} &aHide configuration updated.");
            return true;
        }
        if ("inherit".equals(action) && args.length == 4
                && ("commands".equalsIgnoreCase(args[2]) || "tabcompletes".equalsIgnoreCase(args[2]))) {
            // The comma list replaces the whole inherit list for that scope; blank parts are
            // dropped, so "a,,b" stores [a, b].
            final String scope = args[2].toLowerCase(Locale.ROOT);
            final List<String> parents = new ArrayList<String>();
            for (final String part : args[3].split(",")) if (part != null && !part.trim().isEmpty()) parents.add(part.trim());
            if (applyConfigUpdate(actor, new Consumer<YamlConfiguration>() {
                public void accept(YamlConfiguration config) { config.set(groupPath(config, name) + ".inherits." + scope, parents); }
            })) messages.send(actor, "hide.updated", "{prefix} &aHide configuration updated.");
            return true;
        }
        // add, remove and check need at least one argument after the action.
        if (!("add".equals(action) || "remove".equals(action) || "check".equals(action)) || args.length < 3) {
            LegacyUsageCards.invalid(actor, "/allium hide group <name> <add|remove|check> [-c|-t|-tc] <rules>");
            return true;
        }
        int start = 2; String flag = "-tc";
        // Without a leading flag both scopes are used; "-ct" is accepted and also means both,
        // because only "-c" and "-t" pick a single scope below.
        if (args[start].startsWith("-")) { flag = args[start++].toLowerCase(Locale.ROOT); if (!"-c".equals(flag) && !"-t".equals(flag) && !"-tc".equals(flag) && !"-ct".equals(flag)) throw new IllegalArgumentException("scope"); }
        if (start >= args.length) throw new IllegalArgumentException("rule missing");
        List<String> rules = new ArrayList<String>();
        // Arguments are joined with spaces and then split on commas, so rules may contain spaces:
        // "tp home, spawn" gives the normalized rules from "tp home" and " spawn".
        for (final String part : joinArgs(args, start).split(",")) { final String normalized = HidePolicyEngine.normalize(part); if (!normalized.isEmpty()) rules.add(normalized); }
        if (rules.isEmpty()) throw new IllegalArgumentException("rule missing");
        // Check reports how the group's current rules treat each rule text in command scope and in
        // completion scope, without editing anything.
        if ("check".equals(action)) {
            final HidePolicyEngine.Group group = settings.policy.select(Collections.singletonList(name)).get(0);
            for (final String rule : rules) messages.send(actor, "hide.info", "{prefix} &7{message}", "{message}",
                    name + " " + rule + ": command=" + group.allowsNormalized(rule, false) + ", tab=" + group.allowsNormalized(rule, true));
            return true;
        }
        final List<String> yamlRules = new ArrayList<String>(rules.size());
        // Rules whose normalized form starts with "/" are stored with an extra leading "/", for
        // example "/x" becomes "//x".
        for (final String rule : rules) yamlRules.add(rule.startsWith("/") ? "/" + rule : rule);
        final List<String> scopes = "-c".equals(flag) ? Collections.singletonList("commands") : "-t".equals(flag) ? Collections.singletonList("tabcompletes") : Arrays.asList("commands", "tabcompletes");
        final boolean adding = "add".equals(action);
        if (applyConfigUpdate(actor, new Consumer<YamlConfiguration>() {
            public void accept(YamlConfiguration config) {
                String base = groupPath(config, name);
                for (final String scope : scopes) {
                    final String path = base + "." + scope; final LinkedHashSet<String> values = new LinkedHashSet<String>(config.getStringList(path));
                    // Removing strips both the stored form and the normalized form, so either
                    // spelling in the file is removed; the LinkedHashSet keeps order and drops
                    // duplicates when adding.
                    if (adding) values.addAll(yamlRules); else { values.removeAll(yamlRules); values.removeAll(rules); }
                    config.set(path, new ArrayList<String>(values));
                }
            }
        })) messages.send(actor, "hide.updated", "{prefix} &aHide configuration updated.");
        return true;
    }

    /**
     * Completes the last argument as a lowercase prefix against a list chosen by position and
     * first argument, then sorts and caps the result at 128 entries; non-admins get nothing.
     */
    List<String> completeAdmin(CommandSender actor, String[] args) {
        if (!actor.hasPermission(ADMIN) && !actor.isOp()) return Collections.emptyList();
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        Collection<String> values = Collections.emptyList();
        if (args.length <= 1) values = Arrays.asList("status", "reload", "enabled", "group", "resolve", "fix", "unfix");
        else if ("group".equalsIgnoreCase(args[0])) {
            // Position 2 is the group name, 3 the action and 4 the scope flag of group
            // subcommands.
            if (args.length == 2) values = settings.policy.groupNames();
            else if (args.length == 3) values = Arrays.asList("create", "add", "remove", "check", "whitelist", "inherit");
            else if (args.length == 4) values = Arrays.asList("-c", "-t", "-tc");
        } else if ("enabled".equalsIgnoreCase(args[0]) && args.length == 2) values = Arrays.asList("true", "false");
        else if ("resolve".equalsIgnoreCase(args[0]) && args.length == 2) {
            final List<String> online = new ArrayList<String>();
            for (final Player onlinePlayer : plugin.getServer().getOnlinePlayers()) if (canSeeTarget.test(actor, onlinePlayer)) online.add(onlinePlayer.getName());
            values = online;
        } else if (("fix".equalsIgnoreCase(args[0]) || "unfix".equalsIgnoreCase(args[0])) && args.length == 2) values = currentCommands().keySet();
        final List<String> out = new ArrayList<String>(); for (final String value : values) if (value != null && value.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(value);
        Collections.sort(out); return out.size() > 128 ? out.subList(0, 128) : out;
    }

    /**
     * Membership comes from group.<name> permissions and Vault; bypass holders get an extra group
     * named bypass, built with "*" rule lists, appended after the selected ones.
     */
    private Viewer viewerFor(Player player) {
        Settings snapshot = settings;
        Set<String> memberships = resolveMemberships(player, snapshot.policy.groupNames());
        List<HidePolicyEngine.Group> selected = new ArrayList<HidePolicyEngine.Group>(snapshot.policy.select(memberships));
        boolean bypass = player.hasPermission(BYPASS);
        if (bypass) selected.add(new HidePolicyEngine.Group("bypass", true, Collections.singletonList("*"), Collections.<String>emptyList(), Collections.singletonList("*")));
        return new Viewer(snapshot, Collections.unmodifiableList(selected), bypass);
    }

    /**
     * Returns the path plus, for plugin-owned commands, two namespaced forms with the lowercase
     * owner name, so rules written either way match. Example: alias "h" of command "home" owned by
     * plugin "Demo" with arguments " x" adds "demo:h x" and "demo:home x".
     */
    private List<String> variants(String normalizedPath) {
        List<String> out = new ArrayList<String>(3); String p = HidePolicyEngine.normalizePath(normalizedPath); out.add(p);
        String label = HidePolicyEngine.rootOfPath(p), args = p.substring(label.length());
        Command cmd = currentCommands().get(label);
        if (cmd instanceof PluginIdentifiableCommand) {
            String owner = ((PluginIdentifiableCommand) cmd).getPlugin().getName().toLowerCase(Locale.ROOT);
            out.add(owner + ":" + HidePolicyEngine.plainOfPath(label) + args);
            out.add(owner + ":" + cmd.getName().toLowerCase(Locale.ROOT) + args);
        }
        return out;
    }

    /**
     * Deny wins: any blacklist group rejecting any variant ends the check. With no whitelist group
     * selected the path is allowed; otherwise at least one whitelist group must allow at least one
     * variant. Example: a blacklist denying "warp" blocks it even if a whitelist allows "*".
     */
    private boolean groupAllows(Viewer v, String normalizedPath, boolean completion) {
        List<String> paths = variants(normalizedPath); boolean anyWhitelist = false;
        for (final HidePolicyEngine.Group g : v.groups) {
            if (!g.whitelist()) { for (final String candidate : paths) if (!g.allowsNormalized(candidate, completion)) return false; }
            else anyWhitelist = true;
        }
        if (!anyWhitelist) return true;
        for (final String candidate : paths) for (final HidePolicyEngine.Group g : v.groups) if (g.whitelist() && g.allowsNormalized(candidate, completion)) return true;
        return false;
    }

    /**
     * Checks run in order: namespaced rule, then for non-bypass viewers the unsafe list,
     * suggestion prefix filters and completion-scope groups, and finally the permission resolver
     * when it is on.
     */
    private boolean isVisible(Player player, Viewer v, String path) {
        if (!v.settings.enabled) return true;
        String normalized = HidePolicyEngine.normalizePath(path), root = HidePolicyEngine.rootOfPath(normalized);
        if (!v.settings.namespacedVisible(root, v.bypass)) return false;
        if (!v.bypass) {
            if (v.settings.removeUnsafe && v.settings.unsafe.contains(root)) return false;
            // A prefix filter hides any root that starts with it, in the tree and help as well as
            // in suggestions.
            if (v.settings.filterSuggestions) for (final String prefix : v.settings.suggestionPrefixes) if (root.startsWith(prefix)) return false;
            if (!groupAllows(v, normalized, true)) return false;
        }
        if (!v.settings.useResolver) return true;
        Map<String, Command> known = currentCommands();
        if (known.isEmpty()) return true;
        // Bypass viewers still see roots the command map does not know; for others such roots
        // resolve as UNKNOWN and are hidden.
        if (v.bypass && !known.containsKey(root)) return true;
        return resolvePermission(player, normalized, known, v.settings.permissionOverrides).allowed;
    }

    /**
     * Collects the roots of multi-word completion rules, adding both the root and its plain form
     * so tree labels match with or without a namespace; bypass viewers and disabled settings yield
     * an empty set.
     */
    private Set<String> scopedRoots(Viewer v) {
        if (v == null || v.bypass || !v.settings.enabled) return Collections.emptySet();
        Set<String> out = new LinkedHashSet<String>();
        for (final HidePolicyEngine.Group group : v.groups) for (final String path : group.completions()) if (path.indexOf(' ') >= 0) {
            String r = HidePolicyEngine.rootOfPath(path); out.add(r); out.add(HidePolicyEngine.plainOfPath(r));
        }
        return out;
    }

    private void sendUnknown(Player player, String normalizedLine) {
        String root = HidePolicyEngine.rootOfPath(normalizedLine), suggestion = null;
        // Suggestions are only offered for non-namespaced roots and are drawn from the help
        // entries the player can see.
        if (!root.contains(":")) {
            List<LegacyCommandManager.HelpEntry> entries = commandManager.helpEntries(player);
            List<String> paths = new ArrayList<String>(entries.size());
            for (final LegacyCommandManager.HelpEntry entry : entries) paths.add(entry.path);
            suggestion = HidePolicyEngine.closest(root, paths);
        }
        if (suggestion == null) messages.send(player, "unknown-command", "{prefix} &cUnknown command: /{cmd}. Type &f/help &cfor help.", "{cmd}", root);
        else messages.send(player, "unknown-command-suggestion", "{prefix} &cUnknown command: /{cmd}. Did you mean &f/{suggestion}&c?", "{cmd}", root, "{suggestion}", suggestion);
    }

    /**
     * Resolves the label from normalizePath when the map knows it, else from normalize. Unknown
     * commands are denied; an explicit Bukkit permission decides directly. Otherwise candidate
     * nodes from the owning plugin are tried through LuckPerms, then against registered or
     * effective nodes, then the configured overrides; if nothing applies the line is allowed.
     */
    PermissionDecision resolvePermission(Player player, String line, Map<String, Command> known, Map<String, String> overrides) {
        String rawPath = HidePolicyEngine.normalizePath(line), rawLabel = HidePolicyEngine.rootOfPath(rawPath), path, label;
        if (known.containsKey(rawLabel)) { path = rawPath; label = rawLabel; }
        else { path = HidePolicyEngine.normalize(line); label = HidePolicyEngine.rootOfPath(path); }
        Command command = known.get(label);
        if (command == null) return new PermissionDecision(false, PermissionSource.UNKNOWN, null, label);
        String explicitPerm = command.getPermission();
        if (explicitPerm != null && !explicitPerm.trim().isEmpty())
            return new PermissionDecision(command.testPermissionSilent(player), PermissionSource.BUKKIT, explicitPerm, label);
        // The split limit caps the tokens at 256; the last token keeps any remaining text.
        String[] tokens = path.split(" ", 256);
        List<String> args = tokens.length > 1 ? Arrays.asList(tokens).subList(1, tokens.length) : Collections.<String>emptyList();
        String owner = command instanceof PluginIdentifiableCommand ? ((PluginIdentifiableCommand) command).getPlugin().getName().toLowerCase(Locale.ROOT) : null;
        Set<String> registered = registeredPermissions(), effective = new HashSet<String>();
        for (final PermissionAttachmentInfo info : player.getEffectivePermissions()) if (info != null && info.getPermission() != null)
            effective.add(info.getPermission().toLowerCase(Locale.ROOT));
        List<String> candidates = permissionCandidates(owner, command, label, args, registered);
        PermissionDecision lp = checkLuckPerms(player, label, candidates, registered);
        if (lp != null) return lp;
        for (final String candidate : candidates) {
            // Wildcard candidates are skipped unless the player holds them, so a wildcard can only
            // decide in the player's favour.
            if (candidate.endsWith(".*") && !player.hasPermission(candidate)) continue;
            // hasPermission decides the verdict, so a node that is registered or effective but
            // negated for the player denies.
            if (registered.contains(candidate) || effective.contains(candidate))
                return new PermissionDecision(player.hasPermission(candidate), registered.contains(candidate) ? PermissionSource.REGISTERED : PermissionSource.EFFECTIVE, candidate, label);
        }
        // Overrides are looked up by the typed label first and then by the command's primary name,
        // and are consulted only after no candidate matched.
        String mapped = overrides.get(label); if (mapped == null && command.getName() != null) mapped = overrides.get(command.getName().toLowerCase(Locale.ROOT));
        if (mapped != null) return new PermissionDecision(player.hasPermission(mapped), PermissionSource.OVERRIDE, mapped, label);
        return new PermissionDecision(true, PermissionSource.UNKNOWN, null, label);
    }

    /**
     * Rebuilds the lowercase set of all registered permission names when the cache is empty or
     * older than 1,000,000,000 ns, which is one second.
     */
    private Set<String> registeredPermissions() {
        long now = System.nanoTime();
        if (registeredPermCachedAt == 0L || now - registeredPermCachedAt > 1000000000L) {
            Set<String> next = new HashSet<String>(); PluginManager pm = plugin.getServer().getPluginManager();
            if (pm != null) for (final Permission perm : pm.getPermissions()) if (perm != null && perm.getName() != null) next.add(perm.getName().toLowerCase(Locale.ROOT));
            registeredPermCache = Collections.unmodifiableSet(next); registeredPermCachedAt = now;
        }
        return registeredPermCache;
    }

    /**
     * Guesses permission nodes for a plugin command from its owner name, identities (aliases,
     * plain label, name, without leading slash) and modules found in registered keys of the form
     * owner.<module>.command.*, ordered from specific to general. Example: owner "demo", label
     * "warp", args [set], registered "demo.travel.warp.command.set" gives
     * demo.travel.warp.command.set, demo.command.set, demo.travel.warp.set, demo.set, demo.warp,
     * then the wildcards.
     */
    private static List<String> permissionCandidates(String owner, Command command, String label, List<String> args, Set<String> registered) {
        // Commands without an owning plugin get no candidates, so only overrides or the default
        // can decide them.
        if (owner == null) return Collections.emptyList();
        String root = stripLeadingSlash(HidePolicyEngine.plainOfPath(label)); Set<String> identities = new LinkedHashSet<String>();
        if (command.getAliases() != null) for (final String alias : command.getAliases()) if (alias != null) identities.add(stripLeadingSlash(alias.toLowerCase(Locale.ROOT)));
        identities.add(root); if (command.getName() != null) identities.add(stripLeadingSlash(command.getName().toLowerCase(Locale.ROOT))); identities.remove("");
        Set<String> modules = new TreeSet<String>(); String prefix = owner + ".";
        for (final String key : registered) {
            // Searching from the dot that ends the prefix means a key like "demo.command.x"
            // matches at that dot, which is below prefix length, and is skipped rather than
            // producing an empty module.
            if (!key.startsWith(prefix)) continue; int at = key.indexOf(".command.", prefix.length() - 1); if (at < prefix.length()) continue; String module = key.substring(prefix.length(), at);
            for (final String id : identities) if (module.equals(id) || module.endsWith("." + id)) { modules.add(module); break; }
        }
        Set<String> actions = new LinkedHashSet<String>();
        // With no arguments, "open" is tried first when any module registers a .command.open node,
        // followed by the identities themselves; otherwise only the first argument is used as the
        // action.
        if (args.isEmpty()) { for (final String moduleName : modules) if (registered.contains(prefix + moduleName + ".command.open")) { actions.add("open"); break; } actions.addAll(identities); }
        else actions.add(args.get(0));
        Set<String> out = new LinkedHashSet<String>();
        for (final String action : actions) {
            for (final String moduleName : modules) out.add(prefix + moduleName + ".command." + action);
            out.add(prefix + "command." + action);
            for (final String moduleName : modules) out.add(prefix + moduleName + "." + action);
            out.add(prefix + action);
        }
        for (final String id : identities) out.add(prefix + id);
        for (final String moduleName : modules) out.add(prefix + moduleName + ".command.*");
        out.add(prefix + "command.*");
        for (final String moduleName : modules) out.add(prefix + moduleName + ".*");
        out.add(prefix + "*"); return new ArrayList<String>(out);
    }

    /**
     * Resolves classes through the permission plugin's own class loader without initializing them.
     * Only non-wildcard candidates that are registered or present in the player's cached
     * permission map are queried, and the first answer other than UNDEFINED decides. Null means no
     * opinion, including every reflective failure.
     */
    private PermissionDecision checkLuckPerms(Player player, String label, List<String> candidates, Set<String> registered) {
        try {
            Plugin peer = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
            if (peer == null || !peer.isEnabled()) return null;
            ClassLoader loader = peer.getClass().getClassLoader();
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", false, loader);
            Object lp = provider.getMethod("get").invoke(null);
            Class<?> api = Class.forName("net.luckperms.api.LuckPerms", false, loader),
                    adapter = Class.forName("net.luckperms.api.platform.PlayerAdapter", false, loader),
                    data = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData", false, loader),
                    result = Class.forName("net.luckperms.api.cacheddata.Result", false, loader);
            Object playerAdapter = api.getMethod("getPlayerAdapter", Class.class).invoke(lp, Player.class);
            Object cache = adapter.getMethod("getPermissionData", Object.class).invoke(playerAdapter, player);
            Object rawMap = data.getMethod("getPermissionMap").invoke(cache);
            Map<?, ?> map = rawMap instanceof Map ? (Map<?, ?>) rawMap : Collections.emptyMap();
            Method queryPerm = data.getMethod("queryPermission", String.class), resultMethod = result.getMethod("result");
            for (final String candidate : candidates) {
                if (candidate.endsWith(".*") || (!registered.contains(candidate) && !map.containsKey(candidate))) continue;
                // The result's string form is compared, so only TRUE allows and any other defined
                // state denies.
                Object query = queryPerm.invoke(cache, candidate); String state = String.valueOf(resultMethod.invoke(query));
                if ("UNDEFINED".equals(state)) continue;
                return new PermissionDecision("TRUE".equals(state), PermissionSource.LUCKPERMS, candidate, label);
            }
            return null;
        } catch (Throwable e) { return null; }
    }

    /**
     * Union of groups granted through group.<name> permissions and, when Vault is enabled with
     * group support, Vault membership queried with a null world; Vault errors are ignored and the
     * permission-based set is still returned.
     */
    private Set<String> resolveMemberships(Player player, Collection<String> configured) {
        Set<String> names = new LinkedHashSet<String>();
        for (final String group : configured) if (player.hasPermission("group." + group)) names.add(group);
        try {
            PluginManager pm = plugin.getServer().getPluginManager();
            if (pm != null && pm.isPluginEnabled("Vault")) {
                ServicesManager sm = plugin.getServer().getServicesManager();
                if (sm != null) {
                    Class<?> permClass = Class.forName("net.milkbowl.vault.permission.Permission");
                    Object perm = sm.load(permClass);
                    if (perm != null && Boolean.TRUE.equals(permClass.getMethod("hasGroupSupport").invoke(perm))) {
                        Method inGroup = permClass.getMethod("playerInGroup", String.class, String.class, String.class);
                        for (final String group : configured) if (Boolean.TRUE.equals(inGroup.invoke(perm, null, player.getName(), group))) names.add(group);
                    }
                }
            }
        } catch (Throwable ignored) { }
        return names;
    }

    /**
     * For each configured group, walks the permission plugin's true-valued inheritance nodes
     * breadth-first, then keeps only parents that are configured groups with a Vault weight no
     * higher than the child's. Example: child "vip" weight 20 keeps parent "default" weight 0 but
     * drops "staff" weight 30. Any failure yields an empty map.
     */
    private Map<String, Set<String>> resolveImplicitParents(Collection<String> configured) {
        Map<String, Set<String>> output = new LinkedHashMap<String, Set<String>>();
        try {
            PluginManager pm = plugin.getServer().getPluginManager();
            Plugin peer = pm == null ? null : pm.getPlugin("LuckPerms");
            if (peer == null || !peer.isEnabled()) return Collections.emptyMap();
            ClassLoader loader = peer.getClass().getClassLoader();
            Class<?> api = Class.forName("net.luckperms.api.LuckPerms", false, loader),
                    groupManager = Class.forName("net.luckperms.api.model.group.GroupManager", false, loader),
                    nodeType = Class.forName("net.luckperms.api.node.NodeType", false, loader),
                    holder = Class.forName("net.luckperms.api.model.PermissionHolder", false, loader),
                    inheritance = Class.forName("net.luckperms.api.node.types.InheritanceNode", false, loader),
                    nodeClass = Class.forName("net.luckperms.api.node.Node", false, loader);
            Object lp = Class.forName("net.luckperms.api.LuckPermsProvider", false, loader).getMethod("get").invoke(null);
            Object manager = api.getMethod("getGroupManager").invoke(lp), type = nodeType.getField("INHERITANCE").get(null),
                    rawNodes;
            Method getGroup = groupManager.getMethod("getGroup", String.class), getNodes = holder.getMethod("getNodes", nodeType),
                    getValue = nodeClass.getMethod("getValue"), getGroupName = inheritance.getMethod("getGroupName");
            for (final String child : configured) {
                Set<String> seen = new LinkedHashSet<String>(); Queue<String> queue = new ArrayDeque<String>(); queue.add(child);
                // The seen set both stops cycles and, at 256 names, bounds the walk; the child
                // itself is never recorded as its own parent.
                while (!queue.isEmpty() && seen.size() < 256) {
                    String next = queue.remove(); Object group = getGroup.invoke(manager, next); if (group == null) continue;
                    rawNodes = getNodes.invoke(group, type); if (!(rawNodes instanceof Collection)) continue;
                    for (final Object node : (Collection<?>) rawNodes) {
                        if (!Boolean.TRUE.equals(getValue.invoke(node))) continue;
                        String parent = String.valueOf(getGroupName.invoke(node)).toLowerCase(Locale.ROOT);
                        if (!parent.equals(child) && seen.add(parent)) queue.add(parent);
                    }
                }
                int weight = vaultGroupWeight(child);
                for (Iterator<String> it = seen.iterator(); it.hasNext();) {
                    String parent = it.next(); if (configured.contains(parent) && vaultGroupWeight(parent) <= weight) continue;
                    it.remove();
                }
                output.put(child, Collections.unmodifiableSet(seen));
            }
            return output;
        } catch (Throwable ignored) { return Collections.emptyMap(); }
    }

    /**
     * Reads the group's "weight" info string through Vault chat with "0" as default; missing
     * services, non-numeric text or any other failure give 0, so without Vault all weights tie and
     * every configured parent is kept.
     */
    private int vaultGroupWeight(String name) {
        try {
            ServicesManager sm = plugin.getServer().getServicesManager(); if (sm == null) return 0;
            Class<?> chatClass = Class.forName("net.milkbowl.vault.chat.Chat"); Object chat = sm.load(chatClass);
            if (chat == null) return 0;
            Method getInfo = chatClass.getMethod("getGroupInfoString", String.class, String.class, String.class, String.class);
            Object val = getInfo.invoke(chat, null, name, "weight", "0");
            return val instanceof String ? Integer.parseInt((String) val) : 0;
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * Copies the bundled default only when no hide.yml exists; a missing bundled resource means
     * nothing is written, and write errors are logged while the stream is always closed.
     */
    private void ensureHideFile() { if (hideFile.isFile()) return; InputStream bundled = plugin.getResource("hide.yml"); if (bundled == null) return; try { File parent = hideFile.getParentFile(); if (parent != null && !parent.exists()) parent.mkdirs(); Files.copy(bundled, hideFile.toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (IOException error) { plugin.getLogger().warning("Could not write default hide.yml: " + error.getMessage()); } finally { try { bundled.close(); } catch (IOException ignored) { } } }
    /**
     * Settings are parsed before either field is assigned, so a failed parse never leaves a
     * half-updated state. On failure it logs and installs a fallback that is enabled and has only
     * an empty whitelist group named default.
     */
    private void loadHideConfig() { try { YamlConfiguration loaded = readHideYaml(); Settings prepared = parseSettings(loaded); hideConfig = loaded; settings = prepared; } catch (Exception invalid) { plugin.getLogger().warning("Invalid hide.yml (" + invalid.getMessage() + "); non-bypass command access is blocked until a valid reload."); YamlConfiguration fallback = new YamlConfiguration(); fallback.set("settings.enabled", Boolean.TRUE); fallback.set("groups.default.whitelist", Boolean.TRUE); hideConfig = fallback; settings = parseSettings(fallback); } }

    /**
     * Reads the file fresh, applies the edit, and parses it to validate before writing. Edits back
     * up the old file as hide.yml.before-edit (best effort) and save atomically; only then are
     * settings swapped, commands refreshed and trees pushed. Any exception, including ones thrown
     * inside the edit, is reported and returns false.
     */
    private boolean applyConfigUpdate(CommandSender actor, Consumer<YamlConfiguration> edit) {
        try {
            YamlConfiguration next = readHideYaml(); if (edit != null) edit.accept(next); Settings prepared = parseSettings(next);
            if (edit != null) {
                if (hideFile.isFile()) try { Files.copy(hideFile.toPath(), new File(hideFile.getParentFile(), "hide.yml.before-edit").toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) { }
                LegacyCompat.saveYamlAtomically(next, hideFile);
            }
            hideConfig = next; settings = prepared; refreshCommands(); updateAllOnlinePlayers();
            plugin.getLogger().info("Hide settings updated by " + (actor == null ? "SYSTEM" : actor.getName())); return true;
        } catch (Exception invalid) {
            plugin.getLogger().warning("Hide update refused: " + invalid.getMessage());
            if (actor != null) messages.send(actor, "hide.failed", "{prefix} &cHide configuration was refused. Check console for details.");
            return false;
        }
    }

    /**
     * A missing file yields an empty configuration, which parses to disabled settings.
     */
    private YamlConfiguration readHideYaml() throws IOException, InvalidConfigurationException {
        if (!hideFile.isFile()) return new YamlConfiguration(); if (hideFile.length() > MAX_HIDE_FILE_BYTES) throw new IOException("hide.yml exceeds 1 MiB");
        YamlConfiguration loaded = new YamlConfiguration(); loaded.load(hideFile); return loaded;
    }

    /**
     * Validates shape before building: sections must be sections, listed flags must be booleans,
     * overrides must be a list of well-formed unique rows; any violation throws
     * IllegalArgumentException.
     */
    private Settings parseSettings(YamlConfiguration config) {
        for (final String section : Arrays.asList("settings", "groups")) if (config.contains(section) && !config.isConfigurationSection(section)) throw new IllegalArgumentException("hide " + section + " must be a section");
        for (final String flag : Arrays.asList("enabled", "use-allium-permission-resolver", "block-namespaced-commands-for-ops", "hide-namespaced-commands-for-ops", "remove-unsafe-commands", "filter-command-suggestions", "cancel-bare-slash-request", "cancel-unknown-suggestion-responses"))
            if (config.contains("settings." + flag) && !(config.get("settings." + flag) instanceof Boolean)) throw new IllegalArgumentException("hide flag must be boolean: " + flag);
        if (config.contains("permission-overrides") && (!(config.get("permission-overrides") instanceof List) || config.getMapList("permission-overrides").size() != config.getList("permission-overrides").size())) throw new IllegalArgumentException("permission-overrides must be a list of mappings");
        ConfigurationSection groupsSec = config.getConfigurationSection("groups");
        Set<String> groupKeysLower = new LinkedHashSet<String>();
        if (groupsSec != null) for (final String key : groupsSec.getKeys(false)) groupKeysLower.add(key.toLowerCase(Locale.ROOT));
        // Inherited parents from the permission plugin are resolved once for all configured groups
        // before definitions are built.
        Map<String, Set<String>> implicitParents = resolveImplicitParents(groupKeysLower);
        List<HidePolicyEngine.Definition> definitions = new ArrayList<HidePolicyEngine.Definition>();
        if (groupsSec != null) for (final String name : groupsSec.getKeys(false)) {
            ConfigurationSection group = groupsSec.getConfigurationSection(name); if (group == null) throw new IllegalArgumentException("hide group must be a section");
            if (group.contains("whitelist") && !(group.get("whitelist") instanceof Boolean)) throw new IllegalArgumentException("hide whitelist must be boolean");
            Set<String> cmdParents = new LinkedHashSet<String>(readStringList(group, "inherits.commands")), tabParents = new LinkedHashSet<String>(readStringList(group, "inherits.tabcompletes"));
            Set<String> implicit = implicitParents.get(name.toLowerCase(Locale.ROOT));
            // Implicit parents are added to both scopes, but only when they name a configured
            // group, compared ignoring case.
            if (implicit != null) for (final String parent : implicit) if (groupKeysLower.contains(parent.toLowerCase(Locale.ROOT))) { cmdParents.add(parent); tabParents.add(parent); }
            // A group without a whitelist key is treated as a whitelist.
            definitions.add(new HidePolicyEngine.Definition(name, group.getBoolean("whitelist", true), readStringList(group, "commands"), readStringList(group, "tabcompletes"), new ArrayList<String>(cmdParents), new ArrayList<String>(tabParents)));
        }
        Map<String, String> overrides = new LinkedHashMap<String, String>();
        for (final Map<?, ?> row : config.getMapList("permission-overrides")) {
            Object rawCmd = row.get("command"), rawPerm = row.get("permission");
            String cmd = rawCmd == null ? "" : String.valueOf(rawCmd).toLowerCase(Locale.ROOT), perm = rawPerm == null ? "" : String.valueOf(rawPerm);
            // The command must be 1 to 128 lowercase letters, digits or _ / : ? . - and the
            // permission 1 to 256 of its allowed characters; commands are lowercased first, so
            // "Home" and "home" count as duplicates.
            if (!cmd.matches("[a-z0-9_/:?.-]{1,128}") || !perm.matches("[A-Za-z0-9_.*:-]{1,256}")) throw new IllegalArgumentException("invalid hide permission override");
            if (overrides.put(cmd, perm) != null) throw new IllegalArgumentException("duplicate hide permission override");
        }
        Set<String> rawUnsafe = readNormalizedSet(config, "settings.unsafe-commands-list"), keptUnsafe = new LinkedHashSet<String>();
        // Unsafe labels that are namespaced or not owned by this plugin are kept, so this plugin's
        // own plain labels can never be hidden through the unsafe list.
        for (final String label : rawUnsafe) if (label.contains(":") || !ownsLabel(label)) keptUnsafe.add(label);
        return new Settings(config.getBoolean("settings.enabled", false), config.getBoolean("settings.use-allium-permission-resolver", true),
                config.getBoolean("settings.block-namespaced-commands-for-ops", false), config.getBoolean("settings.hide-namespaced-commands-for-ops", false),
                config.getBoolean("settings.remove-unsafe-commands", true), keptUnsafe,
                config.getBoolean("settings.filter-command-suggestions", true), config.getBoolean("settings.cancel-bare-slash-request", true),
                readNormalizedSet(config, "settings.allow-namespaced-suggestions"), new ArrayList<String>(readNormalizedSet(config, "settings.command-suggestion-filters")),
                new HidePolicyEngine(definitions), overrides);
    }

    /**
     * Used before the first load; disabled, with no groups, rules or overrides.
     */
    private static Settings defaultDisabledSettings() { return new Settings(false, true, false, false, true, Collections.<String>emptySet(), true, true, Collections.<String>emptySet(), Collections.<String>emptyList(), new HidePolicyEngine(Collections.<HidePolicyEngine.Definition>emptyList()), Collections.<String, String>emptyMap()); }
    /**
     * True only when the server's command for the label belongs to this exact plugin instance;
     * lookup failures count as not owned.
     */
    private boolean ownsLabel(String label) { try { PluginCommand cmd = plugin.getServer().getPluginCommand(label); return cmd != null && cmd.getPlugin() == plugin; } catch (Throwable ignored) { return false; } }
    /**
     * A null inspection result keeps the previous map instead of clearing it.
     */
    private void refreshCommands() { Map<String, Command> known = LegacyCommandManager.inspectKnownCommands(plugin.getServer()); if (known != null) commands = known; }
    /**
     * Never returns null; an empty map triggers one refresh attempt, and if that also fails the
     * empty map is returned.
     */
    private Map<String, Command> currentCommands() { Map<String, Command> current = commands; if (current == null || current.isEmpty()) { refreshCommands(); current = commands; } return current == null ? Collections.<String, Command>emptyMap() : current; }
    private void updateAllOnlinePlayers() { if (PLAYER_UPDATE_COMMANDS == null) return; for (final Player onlinePlayer : plugin.getServer().getOnlinePlayers()) updatePlayerCommands(onlinePlayer); }
    /**
     * Skips null or offline players and ignores reflective failures, since a resend is only a
     * refresh.
     */
    private static void updatePlayerCommands(Player player) { if (player == null || PLAYER_UPDATE_COMMANDS == null || !player.isOnline()) return; try { PLAYER_UPDATE_COMMANDS.invoke(player); } catch (Throwable ignored) { } }
    /**
     * Absent keys give an empty list; a non-list value or any non-string element throws, so
     * numbers in rule lists are refused rather than converted.
     */
    private static List<String> readStringList(ConfigurationSection config, String path) { Object raw = config.get(path); if (raw == null) return Collections.emptyList(); if (!(raw instanceof List)) throw new IllegalArgumentException("hide " + path + " must be a string list"); List<?> values = (List<?>) raw; List<String> out = new ArrayList<String>(values.size()); for (final Object item : values) { if (!(item instanceof String)) throw new IllegalArgumentException("hide " + path + " must be a string list"); out.add((String) item); } return out; }
    /**
     * Normalizes each entry, drops blanks and duplicates, and refuses entries longer than 512
     * characters or more than 4096 entries.
     */
    private static Set<String> readNormalizedSet(ConfigurationSection config, String path) { Set<String> out = new LinkedHashSet<String>(); for (final String value : readStringList(config, path)) { final String normalized = HidePolicyEngine.normalize(value); if (normalized.length() > 512) throw new IllegalArgumentException("hide rule too long"); if (!normalized.isEmpty()) out.add(normalized); } if (out.size() > 4096) throw new IllegalArgumentException("too many hide filters"); return out; }
    /**
     * Returns the stored key's real casing so edits land on the existing group; a missing groups
     * section or group throws.
     */
    private static String groupPath(YamlConfiguration config, String name) { ConfigurationSection g = config.getConfigurationSection("groups"); if (g == null) throw new IllegalArgumentException("missing groups"); for (final String key : g.getKeys(false)) if (key.equalsIgnoreCase(name)) return "groups." + key; throw new IllegalArgumentException("missing group"); }
    private static String stripLeadingSlash(String value) { if (value == null || value.isEmpty()) return ""; return value.startsWith("/") ? value.substring(1) : value; }
    /**
     * Joins arguments from the given index with single spaces; a start at or past the end gives an
     * empty string.
     */
    private static String joinArgs(String[] args, int from) { StringBuilder sb = new StringBuilder(); for (int i = from; i < args.length; i++) { if (i > from) sb.append(' '); sb.append(args[i]); } return sb.toString(); }
    private static String joinStrings(List<String> items, String sep) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < items.size(); i++) { if (i > 0) sb.append(sep); sb.append(items.get(i)); } return sb.toString(); }
    /**
     * Returns null on any lookup failure so callers can treat the method as optional.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... params) { try { return type.getMethod(name, params); } catch (Throwable ignored) { return null; } }
}
