/*
 * Sends a private message: the first argument names the recipient and the rest, joined with
 * spaces, is the text. The recipient is found through MessagingService.find, with the console as a
 * fallback for the name "console", and MessagingService.send does the delivery.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.messaging.MessagingService;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class MsgCommand implements SpecCommandHandler {
    private final MessagingService messaging;

    public MsgCommand(PluginStart plugin, MessagingService messaging) {
        this.messaging = messaging;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MSG;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length < 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        String requestedName = args[0];
        CommandSender target = messaging.find(context.sender(), requestedName);
        // The console fallback applies only when find returns null, so a matching player found
        // under that name takes precedence.
        if (target == null && requestedName.equalsIgnoreCase("console")) {
            target = Bukkit.getConsoleSender();
        }

        // The target may still be null here; the typed name is passed along with it, and send
        // decides how an unknown recipient is handled.
        messaging.send(context.sender(), target, requestedName,
                String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }
}
