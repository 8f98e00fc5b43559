/*
 * Prints the mutes that ModerationService.activeMutes returns for the sender, or an empty notice.
 * execute accepts only the bare command. The static sendMuteList is shared with MuteCommand's list
 * form, so both print the same output.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.moderation.MuteRecord;

import java.util.List;
import java.util.Objects;

import org.bukkit.command.CommandSender;

public final class MutesCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final ModerationService moderation;

    public MutesCommand(PluginStart plugin, ModerationService moderation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderation = Objects.requireNonNull(moderation, "moderation");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MUTES;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Any argument at all shows usage.
        if (context.args().length != 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        sendMuteList(plugin, moderation, context.sender());
    }

    /**
     * Takes its dependencies as parameters rather than fields, so it can be called without a
     * MutesCommand instance.
     */
    public static void sendMuteList(PluginStart plugin, ModerationService moderation, CommandSender sender) {
        List<MuteRecord> records = moderation.activeMutes(sender);
        if (records.isEmpty()) {
            plugin.getMessageManager().send(sender, Messages.MUTES_EMPTY);
            return;
        }
        // now is read once, so every entry's remaining time is measured from the same moment.
        long now = moderation.nowMillis();
        // The header count is the size of the returned list, which here is at least one.
        plugin.getMessageManager().send(sender, Messages.MUTES_HEADER, "{count}", Integer.toString(records.size()));
        for (MuteRecord record : records) {
            plugin.getMessageManager().send(sender, Messages.MUTES_ENTRY,
                    "{player}", record.playerName(),
                    "{remaining}", record.formattedRemaining(now),
                    "{actor}", record.actorName(),
                    "{reason}", record.reason());
        }
    }
}
