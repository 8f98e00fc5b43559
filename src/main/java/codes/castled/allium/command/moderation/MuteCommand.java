/*
 * Handles mute and its list form. "list" alone prints active mutes through
 * MutesCommand.sendMuteList. Otherwise the first argument is resolved through ModerationService. A
 * bare name on a muted player unmutes them, and any other input mutes with an optional duration
 * and reason. The second argument decides which it is: a parsable duration, a mistyped one
 * starting with a digit, or the first word of the reason.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.DurationParser;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.naming.NameCache;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.bukkit.command.CommandSender;

public final class MuteCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final ModerationService moderation;

    public MuteCommand(PluginStart plugin, ModerationService moderation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderation = Objects.requireNonNull(moderation, "moderation");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MUTE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (args.length == 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Only a lone "list" lists mutes; with more arguments "list" is resolved as a player name.
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            MutesCommand.sendMuteList(plugin, moderation, sender);
            return;
        }

        Optional<NameCache.Entry> resolved = moderation.resolveModerationTarget(sender, args[0], true);
        if (resolved.isEmpty()) {
            // The raw name is passed through MessagingService.safeName before it goes into the
            // reply.
            plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(args[0]));
            return;
        }
        NameCache.Entry target = resolved.get();

        // A bare name on an already muted player acts as an unmute.
        if (args.length == 1 && moderation.isMuted(target.uuid())) {
            moderation.unmute(sender, target.uuid(), target.name(), null);
            return;
        }

        // Either value stays null when absent, and both are passed to mute as they are.
        Long durationMillis = null;
        String reason = null;
        if (args.length >= 2) {
            // When args[1] parses, args[2] onward become the reason; a parsed duration with no
            // further words leaves the reason null.
            OptionalLong parsed = DurationParser.parseMillis(args[1]);
            if (parsed.isPresent()) {
                durationMillis = parsed.getAsLong();
                if (args.length >= 3) {
                    reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                }
            } else if (DurationParser.startsWithDigit(args[1])) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            } else {
                // Here the reason starts at args[1], so "Steve spamming chat" mutes with reason
                // "spamming chat" and no duration.
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        moderation.mute(sender, target.uuid(), target.name(), durationMillis, reason);
    }
}
