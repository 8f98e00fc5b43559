/*
 * Reports a player's connection ping to the sender. execute accepts at most one argument, resolves
 * the sender or a named player, and reads and reports the ping inside a UtilitySupport.onTarget
 * callback.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;

/** {@code /ping} — reports the target's ping (self by default). */
public final class PingCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public PingCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PING;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        String[] args = ctx.args();
        if (args.length > 1) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // A null result ends the command here without further messages from this handler.
        Player target = ctx.resolveSelfOrTarget(0);
        if (target == null) {
            return;
        }
        UtilitySupport.onTarget(plugin, ctx.sender(), target, () -> {
            // Negative readings are clamped to 0 before formatting.
            int ping = Math.max(0, target.getPing());
            // Only the sender is messaged; the target is never told that someone checked their
            // ping.
            if (target == ctx.sender()) {
                UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_PING_SELF,
                        "{ping}", Integer.toString(ping));
            } else {
                UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_PING_OTHER,
                        "{player}", target.getName(), "{ping}", Integer.toString(ping));
            }
        });
    }
}
