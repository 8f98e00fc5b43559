/*
 * Keeps the plugin's command bindings in step with the disabled-commands config list. The
 * constructor loads the full spec catalogue into a CommandFamilyPolicy and then applies the
 * startup list. After that, each handler passed to register either has its family's CommandMap
 * labels yielded through CommandMapBridge, or is wrapped in a BukkitCommandRenderer and bound to
 * its PluginCommand. Both maps are keyed by canonical name and share state with the policy.
 * Reloads re-evaluate the list, log the changes that need a restart, and resend command trees to
 * online players when the active disabled set changes.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.BlockToolCommand;
import codes.castled.allium.command.essentials.BookCommand;
import codes.castled.allium.command.essentials.CondenseCommand;
import codes.castled.allium.command.essentials.EditSignCommand;
import codes.castled.allium.command.essentials.PlayerUtilityCommand;
import codes.castled.allium.command.essentials.RemoveCommand;
import codes.castled.allium.command.essentials.ThunderCommand;
import codes.castled.allium.command.essentials.TreeCommand;
import codes.castled.allium.command.essentials.UnlimitedCommand;
import codes.castled.allium.command.spec.CommandFamilyPolicy;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.config.ReloadReport;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CommandManager {

    private final PluginStart plugin;
    /**
     * One policy instance is passed to every renderer, so a reload that changes it reaches
     * dispatch without rebinding any executor.
     */
    private final CommandFamilyPolicy familyPolicy = new CommandFamilyPolicy();
    /**
     * Holds every executor that has been bound, including plain executors registered by name. The
     * linked map keeps registration order for getCommands.
     */
    private final Map<String, CommandExecutor> commands = new LinkedHashMap<>();
    /**
     * Holds only spec-backed renderers. Disabled families never enter it, which is how registerAll
     * tells which families lack a handler.
     */
    private final Map<String, BukkitCommandRenderer> renderedCommands = new LinkedHashMap<>();

    public CommandManager(PluginStart plugin) {
        this.plugin = plugin;
        // Specs are registered before the startup list is applied. An entry is only reported
        // unknown when it is not a registered command or alias, so this order keeps real names
        // from being flagged.
        familyPolicy.registerSpecs(allStartupSpecs());
        initializePolicyFromConfig();
    }

    /**
     * Builds a fresh catalogue on each call, in the order of the adds. XRAY, CLEAR_CHAT and
     * EDITNICK are single specs rather than lists. The copy returned is unmodifiable.
     */
    public static List<CommandSpec> allStartupSpecs() {
        List<CommandSpec> specs = new ArrayList<>();
        specs.addAll(CoreCommandSpecs.ESSENTIALS_PROOF_SPECS);
        specs.addAll(CoreCommandSpecs.UTILITY_SPECS);
        specs.addAll(CoreCommandSpecs.PARITY_UTILITY_SPECS);
        specs.addAll(CoreCommandSpecs.ITEM_SPECS);
        specs.addAll(CoreCommandSpecs.MESSAGING_SPECS);
        specs.addAll(CoreCommandSpecs.MODERATION_SPECS);
        specs.add(CoreCommandSpecs.XRAY);
        specs.addAll(CoreCommandSpecs.INFO_SPECS);
        specs.addAll(CoreCommandSpecs.ALTS_SPECS);
        specs.addAll(CoreCommandSpecs.RESTORE_SPECS);
        specs.addAll(CoreCommandSpecs.TOOLS_SPECS);
        specs.addAll(CoreCommandSpecs.CREATIVE_SPECS);
        specs.addAll(CoreCommandSpecs.RTP_SPECS);
        specs.addAll(CoreCommandSpecs.WORTH_SPECS);
        specs.addAll(CoreCommandSpecs.EXPLOSION_SPECS);
        specs.addAll(CoreCommandSpecs.ECONOMY_SPECS);
        specs.addAll(CoreCommandSpecs.CHAT_SPECS);
        specs.add(CoreCommandSpecs.CLEAR_CHAT);
        specs.add(CoreCommandSpecs.EDITNICK);
        specs.addAll(CoreCommandSpecs.MAIL_SPECS);
        specs.addAll(CoreCommandSpecs.TELEPORT_SPECS);
        specs.addAll(CoreCommandSpecs.TRAVEL_SPECS);
        specs.addAll(CoreCommandSpecs.KIT_SPECS);
        specs.addAll(CoreCommandSpecs.CORE_SPECS);
        specs.addAll(List.of(
                BlockToolCommand.BREAK,
                BlockToolCommand.SPAWNER,
                TreeCommand.TREE,
                TreeCommand.BIG_TREE,
                ThunderCommand.SPEC,
                RemoveCommand.SPEC,
                CondenseCommand.SPEC,
                BookCommand.SPEC,
                EditSignCommand.SPEC,
                UnlimitedCommand.SPEC
        ));
        // Adds one spec per enum constant, so a new Action joins the catalogue without any change
        // here.
        for (PlayerUtilityCommand.Action action : PlayerUtilityCommand.Action.values()) {
            specs.add(action.spec());
        }
        return List.copyOf(specs);
    }

    /**
     * Addon enable hook: register the handler only when its family is not disabled; otherwise yield
     * the family's CommandMap labels.
     */
    public boolean registerAddonCommand(Plugin plugin, PluginCommand pluginCommand, SpecCommandHandler handler) {
        // The parameter plugin is the addon that owns the command, while this.plugin is the host
        // used for the server, logger and renderer.
        CommandSpec spec = handler.spec();
        // A true result means the family is disabled. Its labels are then yielded on the addon's
        // behalf, and false tells the caller that no handler was bound.
        if (familyPolicy.registerSpecAndApplyStartup(spec)) {
            boolean yielded = CommandMapBridge.yieldCommandFamily(this.plugin.getServer(), plugin, spec);
            this.plugin.logger().info("Addon command family '" + spec.canonicalName() + "' (" + plugin.getName()
                    + ") is disabled via disabled-commands; yielded labels " + spec.allOwnedLabels()
                    + (yielded ? " from CommandMap." : "."));
            return false;
        }
        // Binds directly to the addon's PluginCommand instead of going through register(String,
        // CommandExecutor), so no plugin.yml lookup is done.
        BukkitCommandRenderer executor = new BukkitCommandRenderer(this.plugin, familyPolicy, handler);
        renderedCommands.put(spec.canonicalName(), executor);
        commands.put(spec.canonicalName(), executor);
        pluginCommand.setExecutor(executor);
        pluginCommand.setTabCompleter(executor);
        return true;
    }

    /**
     * Removes an addon's command handler and drops its spec from the family policy.
     */
    public void unregisterAddonCommand(CommandSpec spec, PluginCommand pluginCommand) {
        // The handler is detached from the command before its entries and spec are dropped, so a
        // later dispatch finds no executor rather than a stale one.
        pluginCommand.setExecutor(null);
        pluginCommand.setTabCompleter(null);
        renderedCommands.remove(spec.canonicalName());
        commands.remove(spec.canonicalName());
        familyPolicy.unregisterSpec(spec);
    }

    private void initializePolicyFromConfig() {
        // A missing config is read as an empty list, which leaves every family enabled.
        List<String> disabledCommands = plugin.getConfig() != null
                ? plugin.getConfig().getStringList("disabled-commands")
                : List.of();
        // Unknown entries are only logged, so a typo in the list never stops startup.
        logUnknownDisabledEntries(familyPolicy.initializeStartup(disabledCommands).unknownEntries());
    }

    public void register(SpecCommandHandler handler) {
        CommandSpec spec = handler.spec();
        // Same disabled check as the addon path. The family's labels are yielded and nothing is
        // added to either map.
        if (familyPolicy.registerSpecAndApplyStartup(spec)) {
            boolean yielded = CommandMapBridge.yieldCommandFamily(plugin.getServer(), plugin, spec);
            plugin.logger().info("Command family '" + spec.canonicalName() + "' is disabled via disabled-commands; yielded labels "
                    + spec.allOwnedLabels() + (yielded ? " from CommandMap." : "."));
            return;
        }
        BukkitCommandRenderer executor = new BukkitCommandRenderer(plugin, familyPolicy, handler);
        renderedCommands.put(spec.canonicalName(), executor);
        // The by-name overload checks isDisabled again, but that check is already known to be
        // false here.
        register(spec.canonicalName(), executor);
    }

    public void register(String commandName, CommandExecutor executor) {
        // Plain executors also honour the list. A disabled name is yielded only when findSpec
        // resolves it to a spec; otherwise the executor is simply not bound.
        if (familyPolicy.isDisabled(commandName)) {
            familyPolicy.findSpec(commandName)
                    .ifPresent(spec -> CommandMapBridge.yieldCommandFamily(plugin.getServer(), plugin, spec));
            return;
        }
        commands.put(commandName, executor);
        // The executor has already been stored in commands, so it stays in the map even when
        // plugin.yml lacks the command.
        PluginCommand command = plugin.getCommand(commandName);
        if (command != null) {
            command.setExecutor(executor);
            // The tab completer is set only when the executor also implements TabCompleter.
            if (executor instanceof TabCompleter tabCompleter) {
                command.setTabCompleter(tabCompleter);
            }
        } else {
            plugin.logger().warning("Command '" + commandName + "' is not defined in plugin.yml.");
        }
    }

    /**
     * Yields the CommandMap labels of every disabled family that has no rendered handler.
     */
    public void registerAll() {
        // Every disabled family is absent from renderedCommands, so this also yields again the
        // families that register already yielded.
        for (CommandSpec spec : familyPolicy.registeredSpecs().values()) {
            if (familyPolicy.isDisabled(spec.canonicalName()) && !renderedCommands.containsKey(spec.canonicalName())) {
                CommandMapBridge.yieldCommandFamily(plugin.getServer(), plugin, spec);
            }
        }
    }

    /**
     * The disabled list is read from the new config now, but nothing changes until the returned
     * Prepared runs, which then applies the list and returns report entries.
     */
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration newConfig) {
        List<String> nextDisabled = newConfig != null
                ? newConfig.getStringList("disabled-commands")
                : List.of();
        return () -> {
            CommandFamilyPolicy.PolicyEvaluation eval = applyReloadList(nextDisabled);
            List<ReloadReport.Entry> outcome = new ArrayList<>();
            // Each non-empty set becomes one "commands" report entry that mirrors the warning
            // logged by applyReloadList.
            if (!eval.newlyDisabledRequiringRestartToYield().isEmpty()) {
                outcome.add(new ReloadReport.Entry("commands",
                        "newly disabled " + eval.newlyDisabledRequiringRestartToYield()
                                + " blocked immediately; restart required to yield CommandMap labels"));
            }
            if (!eval.newlyEnabledRequiringRestartToClaim().isEmpty()) {
                outcome.add(new ReloadReport.Entry("commands",
                        "re-enabled " + eval.newlyEnabledRequiringRestartToClaim()
                                + " require a server restart to re-register CommandMap labels"));
            }
            return outcome;
        };
    }

    /**
     * Re-applies disabled-commands from the currently loaded config.
     */
    public CommandFamilyPolicy.PolicyEvaluation reload() {
        // Uses the config already loaded and returns the raw evaluation instead of report entries.
        List<String> nextDisabled = plugin.getConfig() != null
                ? plugin.getConfig().getStringList("disabled-commands")
                : List.of();
        return applyReloadList(nextDisabled);
    }

    private CommandFamilyPolicy.PolicyEvaluation applyReloadList(List<String> nextDisabled) {
        // The snapshot is taken before applyReload so the set can be compared afterwards. For
        // example, with {a} before and {a, b} after, the sets differ and command trees are
        // refreshed.
        Set<String> previouslyDisabled = familyPolicy.activeDisabledFamilies();
        CommandFamilyPolicy.PolicyEvaluation eval = familyPolicy.applyReload(nextDisabled);
        logUnknownDisabledEntries(eval.unknownEntries());
        // A newly disabled family stops dispatching at once, but its labels stay claimed until a
        // restart, so only a warning is logged.
        if (!eval.newlyDisabledRequiringRestartToYield().isEmpty()) {
            plugin.logger().warning("Commands newly disabled on reload: " + eval.newlyDisabledRequiringRestartToYield()
                    + ". Dispatch is blocked immediately, but a server restart is required to yield their "
                    + "CommandMap labels to other plugins.");
        }
        if (!eval.newlyEnabledRequiringRestartToClaim().isEmpty()) {
            plugin.logger().warning("Commands re-enabled on reload that were disabled at startup: "
                    + eval.newlyEnabledRequiringRestartToClaim()
                    + ". A server restart is required to re-register their CommandMap labels.");
        }
        if (!previouslyDisabled.equals(eval.activeDisabledFamilies())) {
            // Refreshes only when the active disabled set really changed. Set equality ignores the
            // order of entries in the config list.
            refreshOnlineCommandTrees();
        }
        return eval;
    }

    private void refreshOnlineCommandTrees() {
        Server server = plugin.getServer();
        if (server == null) {
            return;
        }
        TaskScheduler scheduler = plugin.getScheduler();
        // Iterates over a copy of the online players, so scheduling does not walk the server's
        // live collection.
        for (Player player : List.copyOf(server.getOnlinePlayers())) {
            // On Folia, updateCommands runs on the player's entity thread with no delay and an
            // empty retired callback. The isOnline recheck covers a player who leaves before the
            // task runs. Without a scheduler, the call is made directly.
            if (BukkitServerThread.isFolia() && scheduler != null) {
                scheduler.runOn(BukkitServerThread.entity(plugin, player), () -> {
                    if (player.isOnline()) {
                        player.updateCommands();
                    }
                }, () -> {
                }, 0L);
            } else {
                player.updateCommands();
            }
        }
    }

    private void logUnknownDisabledEntries(List<String> unknownEntries) {
        for (String unknown : unknownEntries) {
            plugin.logger().warning("Unknown command entry in disabled-commands: '" + unknown
                    + "' (not a registered Allium command or alias; ignored).");
        }
    }

    /**
     * Only the two maps are emptied. PluginCommand executors and the family policy are left as
     * they are.
     */
    public void unregisterAll() {
        commands.clear();
        renderedCommands.clear();
    }

    /**
     * Read-only views over the live maps, so they reflect later registrations and removals.
     */
    public Map<String, CommandExecutor> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public Map<String, BukkitCommandRenderer> getRenderedCommands() {
        return Collections.unmodifiableMap(renderedCommands);
    }

    /**
     * Returns the live policy that the renderers consult, not a copy.
     */
    public CommandFamilyPolicy getFamilyPolicy() {
        return familyPolicy;
    }
}
