/*
 * Lets a player switch global command spying on, off or to the opposite state;
 * StaffSpyService.setGlobalCommandSpy keeps the state and does the messaging.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.StaffSpyService;

import org.bukkit.entity.Player;

public final class CommandSpyCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final StaffSpyService spy;

    public CommandSpyCommand(PluginStart plugin, StaffSpyService spy) {
        this.plugin = plugin;
        this.spy = spy;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.COMMANDSPY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player actor)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        // More than one argument, or a single word other than on or off in any case, shows usage.
        if (args.length > 1 || (args.length == 1 && !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off"))) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // null means toggle the current state
        Boolean explicitState = args.length == 0 ? null : args[0].equalsIgnoreCase("on");
        // Example: "OFF" passes FALSE, and no argument passes null.
        spy.setGlobalCommandSpy(actor, explicitState);
    }
}
