/*
 * Reaches into the server's command map and its alias table by reflection, and makes a plugin step
 * back from the labels it owns so that other commands can answer them. yieldCommandFamily first
 * resolves both through GuardedAccessor. It then removes every owned label that points at this
 * plugin's commands and unregisters the plugin command. Next it refills each freed bare label with
 * a namespaced command that the plugin doesn't own. Last, it resyncs the server and every online
 * player's command tree. The alias helpers edit the same knownCommands map and trigger the same
 * resync, while canonicalCommandIdentity and checkMutedCommandIdentities compare what different
 * labels actually execute.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class CommandMapBridge {

    private CommandMapBridge() {
    }

    /**
     * Convenience overload whose logger forwards each message as a warning to the plugin's logger,
     * and drops it when the plugin or its logger is null.
     */
    public static boolean yieldCommandFamily(@Nullable Server server, @Nullable Plugin plugin, CommandSpec spec) {
        return yieldCommandFamily(server, plugin, spec, message -> {
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().warning(message);
            }
        });
    }

    public static boolean yieldCommandFamily(
            @Nullable Server server,
            @Nullable Plugin plugin,
            CommandSpec spec,
            Consumer<String> logger
    ) {
        // Nothing is touched unless the server, its command map and the alias table are all
        // reachable; inspectAndResolve has already logged the reason when it returns null, so this
        // method just reports false.
        AccessReport report = GuardedAccessor.inspectAndResolve(server, logger);
        if (report == null || report.commandMap() == null || report.knownCommands() == null) {
            return false;
        }

        Plugin bukkitPlugin = PluginStart.bukkitPlugin(plugin);
        // The registered command is looked up by canonical name on the Bukkit plugin when that is
        // a JavaPlugin, otherwise on the PluginStart itself. When neither applies it stays null,
        // and ownership is then decided only by PluginIdentifiableCommand.getPlugin.
        PluginCommand registeredCommand = bukkitPlugin instanceof JavaPlugin javaPlugin
                ? javaPlugin.getCommand(spec.canonicalName())
                : plugin instanceof PluginStart pluginStart ? pluginStart.getCommand(spec.canonicalName()) : null;
        // Labels are yielded before the resync, so the command trees sent to players no longer
        // contain the removed labels.
        yieldFromKnownCommands(report.knownCommands(), report.commandMap(), bukkitPlugin, registeredCommand, spec);
        GuardedAccessor.syncAndRefreshPlayerCommands(server, logger);
        return true;
    }

    @Nullable
    public static AccessReport inspectPlatformAccess(@Nullable Server server, Consumer<String> logger) {
        return GuardedAccessor.inspectAndResolve(server, logger);
    }

    @Nullable
    public static CommandMap resolveCommandMap(@Nullable Server server) {
        // Runs the full inspection with a silent logger, so this also returns null when only the
        // alias table is unreachable; resolveCommandMapDirect needs the command map alone.
        AccessReport report = GuardedAccessor.inspectAndResolve(server, ignored -> {
        });
        return report != null ? report.commandMap() : null;
    }

    @Nullable
    public static CommandMap resolveCommandMapDirect(@Nullable Server server) {
        return GuardedAccessor.resolveCommandMapOnly(server);
    }

    /**
     * Returns the object that really executes a command, so that two labels can be compared by
     * reference. A command with a public vanillaCommand field is treated as wrapping a brigadier
     * node: its redirects are followed and the final node is reduced by executableNodeIdentity.
     * Any other command, a null field, or any reflection failure along the way yields the command
     * itself.
     */
    @Nullable
    public static Object canonicalCommandIdentity(@Nullable Command command) {
        if (command == null) {
            return null;
        }
        try {
            var vanillaField = command.getClass().getField("vanillaCommand");
            Object identity = vanillaField.get(command);
            if (identity != null) {
                var redirects = identity.getClass().getMethod("getRedirect");
                redirects.trySetAccessible();
                // Redirects are followed at most 8 hops, stopping early at null or at a node that
                // redirects to itself, so a longer redirect cycle ends instead of looping.
                for (int depth = 0; depth < 8; depth++) {
                    Object target = redirects.invoke(identity);
                    if (target == null || target == identity) {
                        break;
                    }
                    identity = target;
                }
                // A ReflectiveOperationException thrown while descending is caught below, and the
                // method then falls back to returning the command itself.
                return executableNodeIdentity(identity);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return command;
    }

    /**
     * Descends from a brigadier node to its command payload, following the
     * child with the lexicographically smallest name while a node has no
     * command of its own. Falls back to the node itself when it cannot be
     * inspected or has no children.
     */
    private static Object executableNodeIdentity(Object identity) throws ReflectiveOperationException {
        Object node = identity;
        // The descent is capped at 32 levels; running out returns the starting node, not the
        // deepest node reached.
        for (int depth = 0; depth < 32; depth++) {
            Method getCommand;
            Method getChildren;
            try {
                // Objects without both getCommand and getChildren are returned as they are, which
                // also ends the descent at non-brigadier objects.
                getCommand = node.getClass().getMethod("getCommand");
                getChildren = node.getClass().getMethod("getChildren");
            } catch (NoSuchMethodException ignored) {
                return node;
            }

            Object payload = getCommand.invoke(node);
            if (payload != null) {
                return payload;
            }
            if (!(getChildren.invoke(node) instanceof Collection<?> children) || children.isEmpty()) {
                return node;
            }

            Object representative = null;
            String representativeName = null;
            for (Object child : children) {
                // Only a strictly smaller name replaces the current pick, so for children named
                // "b", "a", "c" the child "a" wins, and ties keep the earlier child in iteration
                // order.
                String childName = String.valueOf(child.getClass().getMethod("getName").invoke(child));
                if (representative == null || childName.compareTo(representativeName) < 0) {
                    representative = child;
                    representativeName = childName;
                }
            }
            // A node that lists itself as its own smallest child would never progress, so the
            // starting identity is returned instead.
            if (representative == node) {
                return identity;
            }
            node = representative;
        }
        return identity;
    }

    /**
     * Reports muted labels that cannot be resolved, and namespaced spellings
     * of the same root whose command identity differs from the bare label.
     */
    public static void checkMutedCommandIdentities(
            CommandMap commandMap,
            Collection<String> mutedLabels,
            Consumer<String> logger
    ) {
        Set<String> checked = new HashSet<>();
        Map<String, Command> knownCommands = resolveKnownCommands(commandMap);
        for (String rawLabel : mutedLabels) {
            // Normalises a configured label to its lowercased first word without one leading
            // slash: " /Tp @a" becomes "tp".
            String label = rawLabel.trim()
                    .replaceFirst("^/", "")
                    .split("\\s+", 2)[0]
                    .toLowerCase(Locale.ROOT);
            // Labels that normalise to the same text are checked only once.
            if (!checked.add(label)) {
                continue;
            }

            Command active = commandMap.getCommand(label);
            // A label the command map cannot resolve is logged and skipped, because there is no
            // active command to compare against.
            if (active == null) {
                logger.accept("MUTED-COMMAND SELF-TEST: unresolved default label /" + label);
                continue;
            }

            int namespaceSeparator = label.indexOf(':');
            // For "minecraft:tp" the separator is at index 9, so bareLabel is "tp"; without a
            // colon indexOf gives -1 and the whole label is kept.
            String bareLabel = label.substring(namespaceSeparator + 1);
            if (knownCommands == null) {
                logger.accept("MUTED-COMMAND SELF-TEST: cannot inspect fallback labels for /" + label);
                continue;
            }

            // Every key ending in ":" plus the bare label is compared, including the label itself
            // when it is namespaced, in which case it matches its own identity.
            for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                if (!entry.getKey().endsWith(":" + bareLabel)) {
                    continue;
                }
                Command registered = entry.getValue();
                // Entries count as the same root only when both belong to the same plugin
                // instance, or when neither is plugin-owned and they share a runtime class; any
                // other entry with the same bare name is skipped, so unrelated commands are never
                // reported.
                boolean sameRoot = active instanceof PluginIdentifiableCommand activeIdentifiable
                        ? registered instanceof PluginIdentifiableCommand registeredIdentifiable
                        && activeIdentifiable.getPlugin() == registeredIdentifiable.getPlugin()
                        : !(registered instanceof PluginIdentifiableCommand)
                        && active.getClass() == registered.getClass();
                if (!sameRoot) {
                    continue;
                }
                // Canonical identities are compared by reference, so two wrappers around one
                // brigadier command count as the same.
                if (canonicalCommandIdentity(active) != canonicalCommandIdentity(registered)) {
                    logger.accept("MUTED-COMMAND SELF-TEST: IDENTITY MISMATCH /" + label + " and /"
                            + entry.getKey() + "; muted-command coverage may be incomplete!");
                }
            }
        }
    }

    @Nullable
    public static Map<String, Command> resolveKnownCommands(CommandMap commandMap) {
        // Silent lookup; returns null when neither getKnownCommands nor a knownCommands field
        // yields a map.
        return GuardedAccessor.resolveKnownCommandsOnly(commandMap, ignored -> {
        });
    }

    /**
     * Adds a runtime alias only when the label is free or held by a command
     * named {@code version} that no plugin owns.
     */
    public static boolean claimServerAlias(@Nullable Server server, PluginCommand command, String alias) {
        CommandMap commandMap = resolveCommandMapDirect(server);
        Map<String, Command> knownCommands = commandMap != null ? resolveKnownCommands(commandMap) : null;
        // The resync runs only when an entry was actually added; warnings go to the command's
        // plugin logger when one exists.
        if (knownCommands != null && claimServerAlias(knownCommands, command, alias)) {
            GuardedAccessor.syncAndRefreshPlayerCommands(server, message -> {
                if (command.getPlugin() != null && command.getPlugin().getLogger() != null) {
                    command.getPlugin().getLogger().warning(message);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The alias is lowercased, so "Ver" and "ver" claim the same entry. The claim is refused when
     * the alias already maps to this command, when a plugin-owned command holds it, or when any
     * other holder isn't named "version" (case ignored); a free key or an unowned "version" holder
     * is overwritten.
     */
    public static boolean claimServerAlias(Map<String, Command> knownCommands, Command command, String alias) {
        String key = alias.toLowerCase(Locale.ROOT);
        Command current = knownCommands.get(key);
        if (current == command
                || current instanceof PluginIdentifiableCommand
                || (current != null && !"version".equalsIgnoreCase(current.getName()))) {
            return false;
        }
        knownCommands.put(key, command);
        return true;
    }

    /** Result of forcing a server-wide alias. */
    public record AliasClaim(boolean reachable, boolean changed, @Nullable Command previous) {
        /**
         * Null both when the alias was free and when it already pointed at the command, so a null
         * here doesn't tell those two cases apart.
         */
        @Nullable
        public Command previous() {
            return previous;
        }
    }

    /**
     * Puts the command under the alias in a reachable server alias table,
     * replacing any existing entry.
     */
    public static AliasClaim forceServerAlias(@Nullable Server server, PluginCommand command, String alias) {
        CommandMap commandMap = resolveCommandMapDirect(server);
        Map<String, Command> knownCommands = commandMap != null ? resolveKnownCommands(commandMap) : null;
        // reachable=false marks an alias table that could not be resolved, which differs from a
        // reachable table where nothing changed.
        if (knownCommands == null) {
            return new AliasClaim(false, false, null);
        }
        AliasClaim claim = forceServerAlias(knownCommands, command, alias);
        if (claim.changed()) {
            GuardedAccessor.syncAndRefreshPlayerCommands(server, message -> {
                if (command.getPlugin() != null && command.getPlugin().getLogger() != null) {
                    command.getPlugin().getLogger().warning(message);
                }
            });
        }
        return claim;
    }

    public static AliasClaim forceServerAlias(
            Map<String, Command> knownCommands,
            Command command,
            String alias
    ) {
        String key = alias.toLowerCase(Locale.ROOT);
        Command previous = knownCommands.get(key);
        // Already in place: reported as reachable but unchanged, with a null previous and no
        // resync by the caller.
        if (previous == command) {
            return new AliasClaim(true, false, null);
        }
        knownCommands.put(key, command);
        // previous holds whatever entry was replaced, or null when the key was empty.
        return new AliasClaim(true, true, previous);
    }

    public static void syncCommands(@Nullable Server server, Consumer<String> logger) {
        GuardedAccessor.syncAndRefreshPlayerCommands(server, logger);
    }

    /**
     * Works in three ordered phases on the same map: drop owned labels, unregister the plugin
     * command, then refill freed bare labels. Refilling runs last so fallback search never picks
     * one of this plugin's own entries that is about to be removed.
     */
    public static void yieldFromKnownCommands(
            Map<String, Command> knownCommands,
            @Nullable CommandMap commandMap,
            Plugin plugin,
            @Nullable Command registeredCommand,
            CommandSpec spec
    ) {
        for (String owned : spec.allOwnedLabels()) {
            String key = owned.toLowerCase(Locale.ROOT);
            Command existing = knownCommands.get(key);
            // Only entries that are this plugin's are removed; an owned label currently held by
            // another plugin's command is left untouched.
            if (isOwnedByPlugin(existing, plugin, registeredCommand)) {
                knownCommands.remove(key);
            }
        }

        if (registeredCommand != null && commandMap != null) {
            // Unregistering goes through the command map as well, after the alias entries are
            // already gone.
            registeredCommand.unregister(commandMap);
        }

        for (String bare : spec.bareLabels()) {
            String key = bare.toLowerCase(Locale.ROOT);
            // A bare label still held after removal belongs to another command and keeps it; only
            // empty keys receive a fallback.
            if (knownCommands.containsKey(key)) {
                continue;
            }

            Command fallback = findShadowedFallback(knownCommands, plugin, registeredCommand, key);
            // When no other namespaced command exists for the label, the key simply stays free.
            if (fallback != null) {
                knownCommands.put(key, fallback);
            }
        }
    }

    /**
     * Finds a namespaced command for the bare label that this plugin does not
     * own, preferring any namespace other than minecraft, bukkit and spigot.
     */
    @Nullable
    private static Command findShadowedFallback(
            Map<String, Command> knownCommands,
            Plugin plugin,
            @Nullable Command registeredCommand,
            String bareLabel
    ) {
        String suffix = ":" + bareLabel;
        Command vanillaFallback = null;
        for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
            // Null keys or values and this plugin's own entries are never candidates.
            if (entry.getKey() == null || entry.getValue() == null
                    || isOwnedByPlugin(entry.getValue(), plugin, registeredCommand)) {
                continue;
            }
            String candidateKey = entry.getKey().toLowerCase(Locale.ROOT);
            if (!candidateKey.endsWith(suffix)) {
                continue;
            }
            // A key like "essentials:tp" is returned at once, while the first "minecraft:tp",
            // "bukkit:tp" or "spigot:tp" is only remembered. So a non-built-in command wins, and
            // among several of either kind the first in map iteration order is chosen.
            boolean builtInApi = candidateKey.startsWith("minecraft:")
                    || candidateKey.startsWith("bukkit:")
                    || candidateKey.startsWith("spigot:");
            if (!builtInApi) {
                return entry.getValue();
            }
            if (vanillaFallback == null) {
                vanillaFallback = entry.getValue();
            }
        }
        return vanillaFallback;
    }

    /**
     * A command counts as owned when it is the registered command itself, or a
     * PluginIdentifiableCommand whose plugin is the same instance; null and plain commands never
     * count.
     */
    private static boolean isOwnedByPlugin(
            @Nullable Command command,
            Plugin plugin,
            @Nullable Command registeredCommand
    ) {
        if (command == null) {
            return false;
        }
        if (command == registeredCommand) {
            return true;
        }
        if (command instanceof PluginIdentifiableCommand pluginCommand) {
            return pluginCommand.getPlugin() == plugin;
        }
        return false;
    }

    /**
     * Bundles the resolved map and table with text describing how each was reached, such as
     * "Server#getCommandMap()" or a class name plus " field", and whether syncCommands exists.
     */
    public record AccessReport(
            String serverClass,
            String commandMapClass,
            String commandMapResolution,
            String knownCommandsResolution,
            boolean syncCommandsSupported,
            CommandMap commandMap,
            Map<String, Command> knownCommands
    ) {
    }

    /**
     * Holds all reflective access; every reflection failure is swallowed and turned into a null
     * result or a logged message, never an exception to the caller.
     */
    private static final class GuardedAccessor {

        static @Nullable CommandMap resolveCommandMapOnly(@Nullable Server server) {
            CommandMapResolution resolution = resolveCommandMapWithMethod(server);
            return resolution != null ? resolution.commandMap() : null;
        }

        /**
         * Tries a public getCommandMap method first, then a field named commandMap declared on the
         * server class or any superclass, taking the first value that is a CommandMap; null when
         * neither works.
         */
        private static @Nullable CommandMapResolution resolveCommandMapWithMethod(@Nullable Server server) {
            if (server == null) {
                return null;
            }

            try {
                Method getCommandMapMethod = server.getClass().getMethod("getCommandMap");
                getCommandMapMethod.setAccessible(true);
                Object result = getCommandMapMethod.invoke(server);
                if (result instanceof CommandMap commandMap) {
                    return new CommandMapResolution(commandMap, "Server#getCommandMap()");
                }
            } catch (ReflectiveOperationException ignored) {
            }

            Class<?> current = server.getClass();
            while (current != null) {
                try {
                    Field field = current.getDeclaredField("commandMap");
                    field.setAccessible(true);
                    Object value = field.get(server);
                    if (value instanceof CommandMap commandMap) {
                        return new CommandMapResolution(commandMap, current.getName() + ".commandMap field");
                    }
                } catch (ReflectiveOperationException ignored) {
                }
                current = current.getSuperclass();
            }

            return null;
        }

        static @Nullable AccessReport inspectAndResolve(@Nullable Server server, Consumer<String> logger) {
            if (server == null) {
                logger.accept("CommandMapBridge failed: Server instance is null.");
                return null;
            }

            CommandMapResolution resolution = resolveCommandMapWithMethod(server);
            if (resolution == null) {
                logger.accept("CommandMapBridge failed to access CommandMap on server class "
                        + server.getClass().getName() + "; disabled-commands cannot yield labels.");
                return null;
            }
            // A missing alias table is logged inside resolveKnownCommandsWithMethod, so no message
            // is repeated here.
            KnownCommandsResolution knownCommands = resolveKnownCommandsWithMethod(resolution.commandMap(), logger);
            if (knownCommands == null) {
                return null;
            }

            boolean syncCommandsSupported = false;
            // syncCommands support is only probed for a public method of that name and isn't
            // invoked here.
            try {
                server.getClass().getMethod("syncCommands");
                syncCommandsSupported = true;
            } catch (NoSuchMethodException ignored) {
            }

            return new AccessReport(
                    server.getClass().getName(),
                    resolution.commandMap().getClass().getName(),
                    resolution.resolutionMethod(),
                    knownCommands.resolutionMethod(),
                    syncCommandsSupported,
                    resolution.commandMap(),
                    knownCommands.knownCommands()
            );
        }

        static @Nullable Map<String, Command> resolveKnownCommandsOnly(
                CommandMap commandMap,
                Consumer<String> logger
        ) {
            KnownCommandsResolution resolution = resolveKnownCommandsWithMethod(commandMap, logger);
            return resolution != null ? resolution.knownCommands() : null;
        }

        /**
         * Tries a public getKnownCommands method first, then a field named knownCommands up the
         * class chain. The unchecked cast trusts that the map holds String keys and Command
         * values.
         */
        private static @Nullable KnownCommandsResolution resolveKnownCommandsWithMethod(
                CommandMap commandMap,
                Consumer<String> logger
        ) {
            if (commandMap == null) {
                return null;
            }

            try {
                Method getKnownCommands = commandMap.getClass().getMethod("getKnownCommands");
                getKnownCommands.setAccessible(true);
                Object result = getKnownCommands.invoke(commandMap);
                if (result instanceof Map<?, ?> raw) {
                    @SuppressWarnings("unchecked")
                    Map<String, Command> knownCommands = (Map<String, Command>) raw;
                    return new KnownCommandsResolution(
                            knownCommands,
                            commandMap.getClass().getSimpleName() + "#getKnownCommands()"
                    );
                }
            } catch (ReflectiveOperationException ignored) {
            }

            Class<?> current = commandMap.getClass();
            while (current != null) {
                try {
                    Field knownField = current.getDeclaredField("knownCommands");
                    knownField.setAccessible(true);
                    Object value = knownField.get(commandMap);
                    if (value instanceof Map<?, ?> raw) {
                        @SuppressWarnings("unchecked")
                        Map<String, Command> knownCommands = (Map<String, Command>) raw;
                        return new KnownCommandsResolution(knownCommands, current.getName() + ".knownCommands field");
                    }
                } catch (ReflectiveOperationException ignored) {
                }

                // The field search stops after SimpleCommandMap and doesn't continue into its
                // superclasses.
                if (current == SimpleCommandMap.class) {
                    break;
                }

                current = current.getSuperclass();
            }

            logger.accept("CommandMapBridge failed to access knownCommands on CommandMap class "
                    + commandMap.getClass().getName() + "; disabled-commands cannot yield labels.");
            return null;
        }

        /**
         * Refreshes in two steps: the server-side syncCommands when present, then each online
         * player's command tree. A missing syncCommands method is silent, and other invocation
         * failures are logged.
         */
        static void syncAndRefreshPlayerCommands(@Nullable Server server, Consumer<String> logger) {
            if (server == null) {
                return;
            }

            try {
                Method syncCommandsMethod = server.getClass().getMethod("syncCommands");
                syncCommandsMethod.setAccessible(true);
                syncCommandsMethod.invoke(server);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException exception) {
                logger.accept("CommandMapBridge failed to invoke CraftServer#syncCommands() on "
                        + server.getClass().getName() + ": " + exception.getMessage());
            }

            // Per-player refresh runs even when syncCommands was absent or failed.
            Collection<? extends Player> players = server.getOnlinePlayers();
            if (players == null) {
                return;
            }
            for (Player player : players) {
                if (player == null) {
                    continue;
                }
                // Throwable is caught per player, so one failing player doesn't stop updates for
                // the rest.
                try {
                    player.updateCommands();
                } catch (Throwable throwable) {
                    logger.accept("CommandMapBridge failed to call updateCommands() for player "
                            + player.getName() + ": " + throwable.getMessage());
                }
            }
        }

        /**
         * Pairs the resolved command map with a text naming the method or field that produced it,
         * for AccessReport.
         */
        private record CommandMapResolution(
                CommandMap commandMap,
                String resolutionMethod
        ) {
        }

        /**
         * Same pairing for the alias table and the way it was found.
         */
        private record KnownCommandsResolution(
                Map<String, Command> knownCommands,
                String resolutionMethod
        ) {
        }
    }
}
