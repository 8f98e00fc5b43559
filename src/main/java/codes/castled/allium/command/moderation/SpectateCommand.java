/*
 * Lets a player start spectating another online player, found by exact name, through
 * StaffSpyService.spectate. Only players may use it, and it takes exactly one argument. A name
 * that is not online, or a player the actor cannot see, gets the same not-found reply.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.StaffSpyService;
import codes.castled.allium.naming.PlayerNameVisibility;

import org.bukkit.entity.Player;

public final class SpectateCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final StaffSpyService spy;

    public SpectateCommand(PluginStart plugin, StaffSpyService spy) {
        this.plugin = plugin;
        this.spy = spy;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPECTATE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player actor)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        if (args.length != 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // getPlayerExact does no prefix matching, so a partial name finds nobody.
        Player target = plugin.getServer().getPlayerExact(args[0]);
        // A hidden player is reported as not found, the same as one who is offline.
        if (target == null || !PlayerNameVisibility.canSee(actor, target)) {
            plugin.getMessageManager().send(actor, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0]));
            return;
        }
        spy.spectate(actor, target);
    }
}
