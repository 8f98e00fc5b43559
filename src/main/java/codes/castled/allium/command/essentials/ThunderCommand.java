/*
 * Handles the /thunder command, which turns thunder on or off in the sender's current world and
 * can optionally set how long it lasts. The arguments are checked on the calling thread, and the
 * world changes and the confirmation message run through UtilitySupport.onGlobal. Only players can
 * use it, because the target world is the player's own.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;

public final class ThunderCommand implements SpecCommandHandler {
    /**
     * Used both as the spec's usage strings and as the text sent on invalid arguments.
     */
    private static final String USAGE = "/thunder <true|false> [duration]";
    public static final CommandSpec SPEC = new CommandSpec(
            "thunder",
            "allium",
            "essentials",
            List.of(),
            "Set thunder in your world, optionally for a number of seconds",
            USAGE,
            USAGE,
            "allium.thunder",
            null,
            List.of(
                    CommandArgSpec.required("enabled", null,
                            codes.castled.allium.command.spec.SuggestionSpec.literals(List.of("true", "false"), null)),
                    CommandArgSpec.optional("duration", null,
                            codes.castled.allium.command.spec.SuggestionSpec.none())
            ),
            List.of(),
            CommandMessageKeys.ofOutcomes(Map.of())
    );
    private final PluginStart plugin;

    public ThunderCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        // The first argument must be "true" or "false" in any case, with at most one argument
        // after it. Boolean.parseBoolean below is also case-insensitive, so "TRUE" enables
        // thunder.
        if (args.length == 0 || args.length > 2 || !(args[0].equalsIgnoreCase("true") || args[0].equalsIgnoreCase("false"))) {
            context.sendInvalidArgs(USAGE);
            return;
        }
        int ticks = 0;
        if (args.length == 2) {
            try {
                // The argument is in seconds and is multiplied by 20, so "30" becomes 600 ticks.
                // Input above Integer.MAX_VALUE / 20 overflows, and multiplyExact then throws.
                ticks = Math.multiplyExact(Integer.parseInt(args[1]), 20);
            } catch (NumberFormatException | ArithmeticException ignored) {
                // Unparsable or overflowing input falls to 0, so the check below reports it as an
                // invalid number, the same as zero or a negative value.
                ticks = 0;
            }
            if (ticks <= 0) {
                UtilitySupport.send(plugin, player, Messages.NUMBER_INVALID, "{input}", args[1]);
                return;
            }
        }
        final boolean enable = Boolean.parseBoolean(args[0]);
        final int durationTicks = ticks;
        // The world is captured now so the scheduled task changes the world the player was in when
        // the command ran.
        final World world = player.getWorld();
        UtilitySupport.onGlobal(plugin, () -> {
            world.setThundering(enable);
            // Without a duration argument, only the thundering flag changes and the world keeps
            // its own duration.
            if (durationTicks > 0) {
                world.setThunderDuration(durationTicks);
            }
            UtilitySupport.send(plugin, player, enable ? Messages.THUNDER_ON : Messages.THUNDER_OFF, "{world}", world.getName());
        });
    }
}
