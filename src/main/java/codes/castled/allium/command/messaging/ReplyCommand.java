/*
 * Replies to the last conversation partner: every argument, joined with spaces, is the text.
 * MessagingService.reply finds the partner by the sender's reply mode and does the delivery.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.messaging.MessagingService;

public final class ReplyCommand implements SpecCommandHandler {
    private final MessagingService messaging;

    public ReplyCommand(MessagingService messaging) {
        this.messaging = messaging;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.REPLY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        messaging.reply(context.sender(), String.join(" ", args));
    }
}
