/*
 * Handles /time with its query, set, add and pause forms, plus day and night shortcuts that share
 * the class and are told apart by the spec's canonical name. Parsed arguments name an action and a
 * world selector. Each action resolves the target worlds, checks its own permission and then
 * changes the worlds inside UtilitySupport.onGlobal, keeping any pin held by the
 * TimePauseCoordinator in step. executeForSign reports the result of a set through a callback
 * after the world task has run, while executeWithResult returns at once.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.essentials.WorldTimeParser;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.World;

public final class TimeCommand implements SpecCommandHandler.Immediate {
    /**
     * The tick values the day and night shortcuts set.
     */
    public static final long DAY_TICKS = 1_000L;
    public static final long NIGHT_TICKS = 13_000L;
    private final PluginStart plugin;
    private final CommandSpec spec;
    /**
     * May be null; query then never shows a paused note, set and add skip pinning, and pause
     * always fails.
     */
    private final TimePauseCoordinator pauseCoordinator;

    public TimeCommand(PluginStart plugin, CommandSpec spec, TimePauseCoordinator pauseCoordinator) {
        this.plugin = plugin;
        this.spec = spec;
        this.pauseCoordinator = pauseCoordinator;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public boolean executeWithResult(BukkitCommandContext context) {
        // A spec named "day" or "night" skips the parser completely and takes at most a world
        // selector as its argument.
        String canonicalName = spec.canonicalName();
        if ("day".equals(canonicalName) || "night".equals(canonicalName)) {
            return executeFixedShortcut(context, "day".equals(canonicalName) ? DAY_TICKS : NIGHT_TICKS);
        }
        Optional<WorldTimeParser.ParsedTimeCommand> optionalParsed = WorldTimeParser.parseTimeCommand(context.args());
        if (optionalParsed.isEmpty()) {
            context.sendInvalidArgs(spec.selfUsage());
            return false;
        }
        WorldTimeParser.ParsedTimeCommand command = optionalParsed.get();
        // Querying needs only the command's own permission. The other actions each check a further
        // node and do nothing when it is missing.
        return switch (command.action()) {
            case QUERY -> handleQuery(context, command.worldSelector());
            case SET -> checkPerm(context, "allium.time.set", "time set")
                    && handleSet(context, command.ticks(), command.worldSelector());
            case ADD -> checkPerm(context, "allium.time.add", "time add")
                    && handleAdd(context, command.ticks(), command.worldSelector());
            case PAUSE -> checkPerm(context, "allium.time.pause", "time pause")
                    && handlePause(context, command.pauseState(), command.worldSelector());
        };
    }

    private boolean executeFixedShortcut(BukkitCommandContext context, long fixedTime) {
        String[] args = context.args();
        if (args.length > 1) {
            context.sendInvalidArgs(spec.selfUsage());
            return false;
        }
        return handleSet(context, fixedTime, args.length == 1 ? args[0] : null);
    }

    private boolean handleQuery(BukkitCommandContext context, String worldSelector) {
        List<World> targets = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        // A null target list ends the command with false; no message is sent from this method.
        if (targets == null) {
            return false;
        }
        for (World world : targets) {
            String pausedNote = pauseCoordinator != null && pauseCoordinator.isPaused(world) ? " &7[paused]" : "";
            UtilitySupport.send(plugin, context.sender(), Messages.TIME_QUERY,
                    "{world}", world.getName(),
                    "{time}", WorldTimeParser.formatTime(world.getTime()),
                    "{status}", pausedNote);
        }
        // Returns false when the selector resolved to no worlds, even though nothing failed.
        return !targets.isEmpty();
    }

    /**
     * Reports the outcome through result rather than a return value, so a sign can learn whether a
     * set actually took effect once the world task has run. Actions other than set are delegated
     * to executeWithResult, which parses the arguments again.
     */
    public void executeForSign(BukkitCommandContext context, Consumer<Boolean> result) {
        String canonicalName = spec.canonicalName();
        if ("day".equals(canonicalName) || "night".equals(canonicalName)) {
            if (context.args().length > 1) {
                context.sendInvalidArgs(spec.selfUsage());
                result.accept(false);
                return;
            }
            handleSetDeferred(context, "day".equals(canonicalName) ? DAY_TICKS : NIGHT_TICKS,
                    context.args().length == 1 ? context.args()[0] : null, result);
            return;
        }
        Optional<WorldTimeParser.ParsedTimeCommand> optionalParsed = WorldTimeParser.parseTimeCommand(context.args());
        if (optionalParsed.isEmpty()) {
            context.sendInvalidArgs(spec.selfUsage());
            result.accept(false);
            return;
        }
        WorldTimeParser.ParsedTimeCommand command = optionalParsed.get();
        if (command.action() == WorldTimeParser.Action.SET) {
            if (!checkPerm(context, "allium.time.set", "time set")) {
                result.accept(false);
                return;
            }
            handleSetDeferred(context, command.ticks(), command.worldSelector(), result);
        } else {
            result.accept(executeWithResult(context));
        }
    }

    private boolean handleSet(BukkitCommandContext context, long ticks, String worldSelector) {
        // The array lets the lambda write the outcome. If onGlobal runs the task at once, its
        // result is returned; otherwise the method returns the initial true before the task runs.
        boolean[] succeeded = {true};
        handleSetDeferred(context, ticks, worldSelector, value -> succeeded[0] = value);
        return succeeded[0];
    }

    private void handleSetDeferred(BukkitCommandContext context, long ticks, String worldSelector, Consumer<Boolean> result) {
        List<World> targets = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        if (targets == null || targets.isEmpty()) {
            result.accept(false);
            return;
        }

        UtilitySupport.onGlobal(plugin, () -> {
            boolean succeeded = false;
            try {
                for (World world : targets) {
                    world.setTime(ticks);
                    long actualTime = world.getTime();
                    // For example, ticks 25000 is expected to read back as 1000. Worlds whose
                    // reported time does not match are skipped with no message or audit entry, and
                    // they do not count toward success.
                    long expectedTime = Math.floorMod(ticks, 24000L);
                    if (actualTime != expectedTime) {
                        continue;
                    }
                    succeeded = true;
                    if (pauseCoordinator != null) {
                        // Keeps a paused world pinned at the newly set time, so the repeating
                        // reassert task does not set it back.
                        pauseCoordinator.updatePinnedTime(world, ticks);
                    }

                    UtilitySupport.send(plugin, context.sender(), Messages.TIME_SET,
                            "{time}", WorldTimeParser.formatTime(ticks),
                            "{world}", world.getName());
                    UtilitySupport.audit(plugin, context.sender(), "time_set", "world=" + world.getName() + " ticks=" + ticks);
                }
            } finally {
                // The finally block makes sure the caller's callback always fires, reporting false
                // if every world was skipped or an exception was thrown.
                result.accept(succeeded);
            }
        });
    }

    private boolean handleAdd(BukkitCommandContext context, long delta, String worldSelector) {
        List<World> targets = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        if (targets == null || targets.isEmpty()) {
            return false;
        }

        UtilitySupport.onGlobal(plugin, () -> {
            for (World world : targets) {
                // The sum is not wrapped: 23000 plus 2000 passes 25000 to setTime, to the pin,
                // where the coordinator normalises it to 1000, and to formatTime in the message.
                long newTime = world.getTime() + delta;
                world.setTime(newTime);
                if (pauseCoordinator != null) {
                    pauseCoordinator.updatePinnedTime(world, newTime);
                }

                UtilitySupport.send(plugin, context.sender(), Messages.TIME_ADD,
                        "{delta}", Long.toString(delta),
                        "{time}", WorldTimeParser.formatTime(newTime),
                        "{world}", world.getName());
                UtilitySupport.audit(plugin, context.sender(), "time_add", "world=" + world.getName() + " delta=" + delta + " now=" + newTime);
            }
        });
        // Returns true as soon as the task is scheduled, whatever it later does.
        return true;
    }

    private boolean handlePause(BukkitCommandContext context, Boolean pauseState, String worldSelector) {
        List<World> targets = UtilitySupport.resolveWorlds(plugin, context.sender(), worldSelector);
        if (targets == null || targets.isEmpty() || pauseCoordinator == null) {
            return false;
        }

        UtilitySupport.onGlobal(plugin, () -> {
            for (World world : targets) {
                boolean paused;
                // A null pauseState means the command gave no explicit state, so each world is
                // toggled on its own and mixed worlds may end up in different states.
                if (pauseState == null) {
                    paused = pauseCoordinator.toggle(world);
                } else if (pauseState) {
                    pauseCoordinator.pause(world);
                    paused = true;
                } else {
                    pauseCoordinator.unpause(world);
                    paused = false;
                }

                UtilitySupport.send(plugin, context.sender(), Messages.TIME_PAUSE,
                        "{state}", paused ? "&epaused" : "&aresumed",
                        "{world}", world.getName(),
                        "{time}", WorldTimeParser.formatTime(world.getTime()));
                UtilitySupport.audit(plugin, context.sender(), "time_pause", "world=" + world.getName() + " paused=" + paused);
            }
        });
        return true;
    }

    /**
     * cmd is only the label shown in the no-permission message.
     */
    private boolean checkPerm(BukkitCommandContext context, String permission, String cmd) {
        if (context.sender().hasPermission(permission)) {
            return true;
        }

        UtilitySupport.send(plugin, context.sender(), Messages.NO_PERMISSION, "{cmd}", cmd);
        return false;
    }
}
