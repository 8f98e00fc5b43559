/*
 * Reads the configured label list and the retired switches, resolves each label to the Allium
 * command that declares it, then schedules a repeating task that re-points every resolved label at
 * that owner. install does all resolution once, up front. The scheduled lambda only counts ticks
 * and calls claimLabel for each label, and it returns false on the CHECKS-th run. claimLabel
 * consults the family policy and asks CommandMapBridge to force the alias. It then logs either a
 * one-time unreachable warning or where the displaced command can still be reached, using describe
 * to build that text.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Holds configured unprefixed labels for Allium's own commands.
 *
 * <p>Rather than claim each label once, this re-asserts the claim on a heartbeat: every two seconds,
 * {@link #CHECKS} times, so a plugin that takes the label later during startup is overridden again.
 *
 * <p>Reports through {@link PluginStart#logger()}.
 */
public final class CoreLabelClaim {

    /**
     * Config key read as a string list in install; the same string is passed into claimLabel and
     * echoed in the log line when a label is taken.
     */
    public static final String OPTION = "force-register-commands";

    /** The default label used by {@link #describe(Command)}. */
    static final String LABEL = "core";

    /** How many times to assert, {@link #PERIOD_MILLIS} apart. */
    static final int CHECKS = 8;
    static final long PERIOD_MILLIS = 2000L;

    private CoreLabelClaim() {}

    /**
     * Resolves the configured labels to Allium's commands and schedules the repeated claim.
     */
    public static void install(PluginStart plugin) {
        FileConfiguration config = plugin.getConfig();

        // Each retired switch that is still present carries forward whatever it was set to. Only
        // presence is recorded; an absent key leaves the list alone.
        Map<String, Boolean> oldSwitches = new LinkedHashMap<>();
        for (String key : ForcedLabels.OLD_SWITCHES.keySet()) {
            if (config.contains(key)) {
                oldSwitches.put(key, config.getBoolean(key, true));
            }
        }

        // A missing or non-list value passes null, which ForcedLabels turns into its defaults,
        // while an explicit empty list yields no labels and install returns just below.
        List<String> labels =
                ForcedLabels.labels(
                        config.isList(OPTION) ? config.getStringList(OPTION) : null, oldSwitches);
        if (labels.isEmpty()) {
            return; // the operator asked for nothing, so there is nothing to claim
        }

        TaskScheduler scheduler = plugin.getScheduler();
        if (scheduler == null || plugin.getServer() == null) {
            // No scheduler or server, no heartbeat.
            return;
        }

        PluginDescriptionFile description = plugin.getDescription();
        // Without a description every label fails to resolve, each is warned about below, and
        // install returns at the empty-owners check.
        Map<String, Map<String, Object>> commands =
                description == null ? Map.of() : description.getCommands();

        // Resolve the owners now, once. A label that does not belong to Allium is skipped with a
        // warning.
        Map<String, String> owners = new LinkedHashMap<>();
        for (String label : labels) {
            String owner = ForcedLabels.owner(commands, label);
            if (owner == null) {
                plugin.logger().warning("force-register-commands: /" + label
                        + " is not an Allium command or alias, so it was left alone.");
                continue;
            }
            owners.put(label, owner);
        }
        if (owners.isEmpty()) {
            return;
        }

        // One warning flag per label, so an unreachable command map is reported only once each.
        int[] ticks = {0};
        Map<String, boolean[]> claimed = new HashMap<>();
        for (String label : owners.keySet()) {
            claimed.put(label, new boolean[] {false});
        }
        scheduler.repeatOnServer(
                () -> {
                    ticks[0]++;
                    // Each label gets its own cell from claimed, so a warning flag set on one tick
                    // stays set for every later tick.
                    owners.forEach((label, owner) -> claimLabel(
                            plugin, OPTION, label, owner, claimed.get(label)));
                    // ticks is a one-element array so the lambda can count its own runs; with
                    // CHECKS at 8, runs 1 to 7 return true and run 8 returns false.
                    return ticks[0] < CHECKS;
                },
                50L,
                PERIOD_MILLIS);
    }

    /**
     * Points {@code /label} at {@code /allium:<owner>}.
     *
     * <p>{@code warned} is the cell the caller holds per {@code label}, so a miss is reported once
     * per label.
     */
    static void claimLabel(
            PluginStart plugin, String option, String label, String owner, boolean[] warned) {
        // Labels whose family is disabled by policy are left alone.
        CommandManager gate = plugin.getCommandManager();
        // Checked on every call rather than once in install, so both the label and its owner are
        // tested against the policy at each tick.
        if (gate != null
                && (gate.getFamilyPolicy().isDisabled(label) || gate.getFamilyPolicy().isDisabled(owner))) {
            return;
        }

        // If the plugin returns no command for the owner, the label is skipped without any log
        // line.
        PluginCommand ownerCommand = plugin.getCommand(owner);
        if (ownerCommand == null) {
            return;
        }

        CommandMapBridge.AliasClaim claim =
                CommandMapBridge.forceServerAlias(plugin.getServer(), ownerCommand, label);
        if (!claim.reachable()) {
            if (!warned[0]) {
                warned[0] = true;
                plugin.logger().warning("Could not reach the server's command map, so /" + label
                        + " was left to whoever holds it. Allium is still /allium:" + owner + ".");
            }
            return;
        }
        // When the bridge reports no change nothing is logged, so only ticks that actually moved
        // the label produce the info line below.
        if (!claim.changed()) {
            return;
        }

        // Say where the displaced command can still be reached.
        if (claim.previous() != null) {
            // Logged only when a previous holder was reported; a change with no previous holder
            // stays silent.
            plugin.logger().info("/" + label + " now runs Allium (" + option + "); "
                    + describe(claim.previous(), label) + ".");
        }
    }

    /**
     * Convenience form that describes the displaced command against the default LABEL.
     */
    static String describe(Command previous) {
        return describe(previous, LABEL);
    }

    static String describe(Command previous, String label) {
        // Collects the displaced command's remaining names, all lower-cased: its plugin-prefixed
        // label, its own name and its other aliases. Example: plugin Foo, name bar, aliases core
        // and b, label core gives "Foo's is still /foo:core, /bar, /b".
        String plugin = previous instanceof PluginIdentifiableCommand identifiable
                        && identifiable.getPlugin() != null
                ? identifiable.getPlugin().getName()
                : null;

        List<String> reachable = new ArrayList<>();
        if (plugin != null) {
            reachable.add("/" + plugin.toLowerCase(Locale.ROOT) + ":" + label);
        }
        // The command's own name, when it differs from the label that was taken.
        if (!label.equalsIgnoreCase(previous.getName())) {
            reachable.add("/" + previous.getName().toLowerCase(Locale.ROOT));
        }
        // Aliases other than the label that was just taken.
        for (String alias : previous.getAliases()) {
            if (!label.equalsIgnoreCase(alias)) {
                reachable.add("/" + alias.toLowerCase(Locale.ROOT));
            }
        }

        // A command with no plugin, named the same as the label and with no other aliases, leaves
        // nothing to list.
        if (reachable.isEmpty()) {
            return "the previous /" + label + " is no longer reachable by that name";
        }
        return (plugin == null ? "the previous one" : plugin + "'s") + " is still "
                + String.join(", ", reachable);
    }
}
