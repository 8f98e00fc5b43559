/*
 * Reads four forms of the spy command. No arguments opens the actor's own panel, and "toggle
 * <option>" changes a global option. "<player>" opens the panel for a target, and "<player> toggle
 * <option>" changes an option for that target. Option words go to StaffSpyService as typed, and
 * the service reads them. Targets must be online under the exact name and visible to the actor.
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

public final class SpyCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final StaffSpyService spy;

    public SpyCommand(PluginStart plugin, StaffSpyService spy) {
        this.plugin = plugin;
        this.spy = spy;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player actor)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        if (args.length == 0) {
            spy.openOwnPanel(actor);
            return;
        }
        // This is checked before the name forms, so "toggle X" is never read as a player named
        // toggle; a lone "toggle" still falls through to the player lookup.
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            spy.toggleGlobal(actor, args[1]);
            return;
        }
        // Accepted forms here: <player> or <player> toggle <option>
        if (args.length != 1 && !(args.length == 3 && args[1].equalsIgnoreCase("toggle"))) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        // Here args.length is 1 or 3, so args[0] is always the target name.
        Player target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null || !PlayerNameVisibility.canSee(actor, target)) {
            plugin.getMessageManager().send(actor, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0]));
            return;
        }
        // A length of 3 means args[1] was "toggle", as checked above.
        if (args.length == 3) {
            spy.toggleTarget(actor, target, args[2]);
        } else {
            spy.openPanel(actor, target);
        }
    }
}
