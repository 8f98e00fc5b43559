/*
 * Registers one command per custom.txt section straight into the server's command table, under
 * both the plain label and an "allium:"-prefixed key. install defers a sync. sync first removes
 * whatever this registry added last time, then re-adds the sections that are valid, enabled and
 * free of collisions, and unregisterAll removes them all. The registered map is the shared record
 * of exactly which keys point at our commands, and both mutators are synchronized around it. Any
 * change is followed by CommandMapBridge.syncCommands.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.CommandManager;
import codes.castled.allium.command.CommandMapBridge;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.customtext.CustomTextDocument;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class CustomTextCommandRegistry {
    /**
     * Lowercase letters, digits, underscore and hyphen, 1 to 64 characters.
     */
    private static final String VALID_LABEL = "[a-z0-9_-]{1,64}";
    private final PluginStart plugin;
    private final TextFileCommand customText;
    /**
     * Maps every key this registry put into knownCommands to the exact Command instance, so
     * removal can check identity.
     */
    private final Map<String, Command> registered = new LinkedHashMap<>();

    public CustomTextCommandRegistry(PluginStart plugin, TextFileCommand customText) {
        this.plugin = plugin;
        this.customText = customText;
    }

    public void install() {
        TaskScheduler scheduler = plugin.getScheduler();
        if (scheduler == null || plugin.getServer() == null) {
            return;
        }
        scheduler.runOnServerLater(this::sync, 50L);
    }

    public synchronized void sync() {
        if (plugin.getServer() == null) {
            return;
        }
        CommandMapBridge.AccessReport report = CommandMapBridge.inspectPlatformAccess(plugin.getServer(),
                message -> plugin.logger().warning(message));
        // Without map access nothing is registered, and entries from an earlier sync are left in
        // place.
        if (report == null || report.commandMap() == null || report.knownCommands() == null) {
            plugin.logger().warning("Could not access the server CommandMap to register !# custom.txt commands.");
            return;
        }
        CustomTextDocument document = customText.sharedDocument();
        CommandManager commands = plugin.getCommandManager();
        // A label counts as disabled only when a command manager exists and its family policy
        // disables that label.
        boolean changed = syncKnownCommands(report.knownCommands(), report.commandMap(), registered, document,
                label -> commands != null && commands.getFamilyPolicy().isDisabled(label),
                this::createCommand,
                message -> plugin.logger().severe(message),
                message -> plugin.logger().info(message));
        if (changed) {
            CommandMapBridge.syncCommands(plugin.getServer(), message -> plugin.logger().warning(message));
        }
    }

    public synchronized void unregisterAll() {
        if (plugin.getServer() == null || registered.isEmpty()) {
            registered.clear();
            return;
        }
        CommandMapBridge.AccessReport report = CommandMapBridge.inspectPlatformAccess(plugin.getServer(),
                message -> plugin.logger().warning(message));
        boolean changed = report != null && report.knownCommands() != null && removeRegistered(report.knownCommands(), registered);
        if (changed) {
            CommandMapBridge.syncCommands(plugin.getServer(), message -> plugin.logger().warning(message));
        }
        registered.clear();
    }

    /**
     * Static and fully parameterised, so it can run against any map and factory. Returns whether
     * knownCommands was modified, either by removing earlier entries or by adding new ones.
     */
    static boolean syncKnownCommands(Map<String, Command> knownCommands,
                                     @Nullable CommandMap commandMap,
                                     Map<String, Command> registered,
                                     @Nullable CustomTextDocument document,
                                     Predicate<String> disabled,
                                     CommandFactory factory,
                                     Consumer<String> error,
                                     Consumer<String> info) {
        // Removing our own earlier entries first stops a re-sync from reporting collisions with
        // commands it registered itself.
        boolean changed = removeRegistered(knownCommands, registered);
        if (document == null || document.commands().isEmpty()) {
            return changed;
        }
        for (var entry : document.commands().entrySet()) {
            String section = entry.getKey();
            List<String> names = entry.getValue();
            if (names == null || names.isEmpty()) {
                continue;
            }
            List<String> labels = new ArrayList<>();
            boolean invalid = false;
            for (String name : names) {
                // A null name becomes the empty string and fails the pattern; " Rules " becomes
                // "rules".
                String label = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
                if (!label.matches(VALID_LABEL)) {
                    error.accept("Cannot register custom.txt !#" + section + " command: invalid command name '"
                            + name + "'. Skipping this section's command registration.");
                    invalid = true;
                    // One bad name cancels the whole section, not just that label.
                    break;
                }
                // Duplicates after normalising are dropped and the first label stays primary:
                // ["Rules", "rules", "r"] gives [rules, r].
                if (!labels.contains(label)) {
                    labels.add(label);
                }
            }
            if (invalid || labels.isEmpty()) {
                continue;
            }
            if (labels.stream().anyMatch(disabled)) {
                continue;
            }
            String collision = null;
            Command existing = null;
            for (String label : labels) {
                // Both the plain and the namespaced key count as taken; only the first colliding
                // label is reported.
                existing = knownCommands.get(label);
                if (existing == null) {
                    existing = knownCommands.get("allium:" + label);
                }
                if (existing != null) {
                    collision = label;
                    break;
                }
            }
            if (collision != null) {
                error.accept("Cannot register custom.txt command /" + collision + " (from !#"
                        + String.join(",", labels) + "): collides with existing command " + describeOwner(existing)
                        + ". Cancelled registration for !#" + section + ".");
                continue;
            }
            Command command = factory.create(section, labels);
            // The puts below make both keys point at this command no matter which entries register
            // itself added.
            if (commandMap != null) {
                commandMap.register("allium", command);
            }
            for (String label : labels) {
                knownCommands.put(label, command);
                knownCommands.put("allium:" + label, command);
                registered.put(label, command);
                registered.put("allium:" + label, command);
            }
            changed = true;
            info.accept("Registered custom.txt command /" + String.join(", /", labels) + " -> section #" + section);
        }
        return changed;
    }

    /**
     * Removes only keys that still map to the very same instance, so a command that has since
     * replaced ours is left alone. Always clears registered.
     */
    private static boolean removeRegistered(Map<String, Command> knownCommands, Map<String, Command> registered) {
        if (registered.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (var entry : registered.entrySet()) {
            if (knownCommands.get(entry.getKey()) == entry.getValue()) {
                knownCommands.remove(entry.getKey());
                changed = true;
            }
        }
        registered.clear();
        return changed;
    }

    /**
     * The first normalised label becomes the command name and the rest become aliases.
     */
    private Command createCommand(String section, List<String> labels) {
        String primary = labels.get(0);
        List<String> aliases = labels.size() > 1 ? labels.subList(1, labels.size()) : List.of();
        return new CustomTextSectionCommand(plugin, customText, section, primary, aliases);
    }

    /**
     * Names the owning plugin when the command reports one, otherwise falls back to the command's
     * class name.
     */
    private static String describeOwner(Command command) {
        if (command instanceof PluginIdentifiableCommand identifiable && identifiable.getPlugin() != null) {
            return "/" + command.getName() + " (owned by " + identifiable.getPlugin().getName() + ")";
        }
        return "/" + command.getName() + " (" + command.getClass().getSimpleName() + ")";
    }

    @FunctionalInterface
    interface CommandFactory {
        Command create(String section, List<String> labels);
    }

    /**
     * Shows one fixed section of the shared text command and carries the customtext base
     * permission, if that permission is set and non-empty.
     */
    private static final class CustomTextSectionCommand extends Command implements PluginIdentifiableCommand {
        private final PluginStart plugin;
        private final TextFileCommand customText;
        private final String section;

        CustomTextSectionCommand(PluginStart plugin, TextFileCommand customText, String section, String label, List<String> aliases) {
            super(label, "Displays the '" + section + "' section of custom.txt", "/" + label + " [page]", aliases);
            this.plugin = plugin;
            this.customText = customText;
            this.section = section;
            String permission = CoreCommandSpecs.CUSTOMTEXT.basePermission();
            if (permission != null && !permission.isEmpty()) {
                setPermission(permission);
            }
        }

        @Override
        public Plugin getPlugin() {
            return PluginStart.bukkitPlugin(plugin);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // Returning true even on denial keeps the usage line from being shown.
            if (!testPermission(sender)) {
                return true;
            }
            // The label actually typed is passed on in lowercase, along with the page arguments.
            customText.showFixedSection(sender, section, commandLabel.toLowerCase(Locale.ROOT), args);
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return List.of();
        }
    }
}
