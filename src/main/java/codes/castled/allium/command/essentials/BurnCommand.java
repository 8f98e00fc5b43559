/*
 * Sets a visible online player on fire for a given number of seconds, 5 by default and at most
 * 300. The target name and the optional seconds are checked before anything happens. The ignition,
 * the sender's confirmation and the audit entry then all run inside UtilitySupport.onTarget.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;

/** {@code /burn <player> [seconds]} — ignite a player for a bounded number of seconds. */
public final class BurnCommand implements SpecCommandHandler {

    public static final int DEFAULT_SECONDS = 5;
    public static final int MAX_SECONDS = 300;

    private final PluginStart plugin;

    public BurnCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.BURN;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length < 1 || args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, context.sender(), args[0]);
        // A null result ends the command without any further message here.
        if (target == null) return;
        int seconds = DEFAULT_SECONDS;
        if (args.length == 2) {
            try {
                seconds = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {
                UtilitySupport.send(plugin, context.sender(), Messages.NUMBER_INVALID, "{input}", args[1]);
                return;
            }
            // Numbers outside 1 to 300, such as "0" or "301", get the burn-specific message rather
            // than the invalid-number one.
            if (seconds < 1 || seconds > MAX_SECONDS) {
                UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_BURN_INVALID);
                return;
            }
        }
        // The lambda below needs an effectively final copy, because seconds is reassigned above.
        final int finalSeconds = seconds;
        UtilitySupport.onTarget(plugin, context.sender(), target, () -> {
            // Fire duration is set in ticks at 20 per second, so the 300-second maximum gives 6000
            // ticks.
            target.setFireTicks(finalSeconds * 20);
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_BURN,
                    "{player}", target.getName(), "{seconds}", Integer.toString(finalSeconds));
            UtilitySupport.audit(plugin, context.sender(), "burn", "target=" + target.getName() + " seconds=" + finalSeconds);
        });
    }
}
