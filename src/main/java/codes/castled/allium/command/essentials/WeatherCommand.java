/*
 * Sets weather in one or more worlds from parsed arguments. The command labels storm/rain and
 * sun/sky are rewritten into a leading condition argument, so every alias shares one parser. After
 * the target worlds are resolved, the change runs on the global thread, reports each world to the
 * sender, writes an audit line, and reports through a callback whether every world ended in the
 * requested state.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.WeatherState;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.World;

public final class WeatherCommand implements SpecCommandHandler.Immediate {
    private final PluginStart plugin;

    public WeatherCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.WEATHER;
    }

    /**
     * A recognised alias label is prepended as the first argument, so "/rain 60" parses like
     * "storm 60". Other labels pass the arguments unchanged.
     */
    @Override
    public SpecCommandHandler.AliasTransform transformExecutionArgs(String label, String[] args) {
        String alias = weatherAlias(label);
        if (alias == null) return new SpecCommandHandler.AliasTransform.Pass(args);
        return new SpecCommandHandler.AliasTransform.Pass(SpecCommandHandler.prepend(alias, args));
    }

    static String weatherAlias(String label) {
        if (label == null) return null;
        // Any namespace prefix is dropped before matching, so "allium:Rain" yields "storm".
        String base = label.substring(label.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
        return switch (base) {
            case "storm", "rain" -> "storm";
            case "sun", "sky" -> "sun";
            default -> null;
        };
    }

    @Override
    public boolean executeWithResult(BukkitCommandContext context) {
        // The array gives the lambda a value it can write. If onGlobal queues the work instead of
        // running it inline, this returns the initial true before the callback has run.
        boolean[] changed = new boolean[]{true};
        executeForSign(context, result -> changed[0] = result);
        return changed[0];
    }

    /**
     * Every path calls result exactly once: false on a parse or world failure, and otherwise from
     * the finally block.
     */
    public void executeForSign(BukkitCommandContext context, Consumer<Boolean> result) {
        Optional<WeatherState.ParsedWeather> parsed = WeatherState.parse(context.args());
        if (parsed.isEmpty()) {
            context.sendInvalidArgs(spec().selfUsage());
            result.accept(false);
            return;
        }
        WeatherState.ParsedWeather request = parsed.get();
        List<World> targets = UtilitySupport.resolveWorlds(plugin, context.sender(), request.worldSelector());
        if (targets == null || targets.isEmpty()) {
            result.accept(false);
            return;
        }
        WeatherState.Condition condition = request.condition();
        Integer duration = request.durationSeconds();
        UtilitySupport.onGlobal(plugin, () -> {
            boolean applied = false;
            try {
                for (World world : targets) {
                    world.setStorm(condition.storm());
                    world.setThundering(condition.thunder());
                    if (duration != null) {
                        // The duration is given in seconds and converted at 20 ticks per second,
                        // so 30 seconds becomes 600 ticks. The thunder duration is set only for
                        // thundering conditions.
                        int ticks = duration * 20;
                        world.setWeatherDuration(ticks);
                        if (condition.thunder()) {
                            world.setThunderDuration(ticks);
                        }
                    }
                    UtilitySupport.send(plugin, context.sender(), Messages.WEATHER_SET,
                            "{weather}", condition.displayName(),
                            "{world}", world.getName());
                    UtilitySupport.audit(plugin, context.sender(), "weather", "world=" + world.getName()
                            + " condition=" + condition.displayName()
                            + (duration == null ? "" : " duration=" + duration + "s"));
                }
                // The worlds are read back rather than assumed, so success means every world now
                // matches both the storm and thunder flags.
                applied = targets.stream().allMatch(world -> world.hasStorm() == condition.storm()
                        && world.isThundering() == condition.thunder());
            } finally {
                // In the finally block, so the caller still gets false if setting the weather
                // throws partway through.
                result.accept(applied);
            }
        });
    }
}
