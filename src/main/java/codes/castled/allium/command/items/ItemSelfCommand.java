/*
 * Handles /item by making the sending player the sole target of GiveCommand.give. Console senders
 * get the console usage and an empty argument list gets the self usage. Otherwise all arguments,
 * joined with single spaces, become the item spec.
 */
package codes.castled.allium.command.items;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;

import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;

/** Handles {@code /item}: gives the sending player the named items through GiveCommand. */
public final class ItemSelfCommand implements SpecCommandHandler {
    private final GiveCommand giveCommand;

    public ItemSelfCommand(PluginStart plugin, GiveCommand giveCommand) {
        Objects.requireNonNull(plugin, "plugin");
        this.giveCommand = Objects.requireNonNull(giveCommand, "giveCommand");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ITEM;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        if (!(ctx.sender() instanceof Player player)) {
            ctx.sendInvalidArgs(spec().consoleUsage());
            return;
        }
        String[] args = ctx.args();
        if (args.length < 1) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Admission, parsing, policy checks and delivery all happen inside give, under /give's
        // canonical name, so a denial message names give rather than item.
        giveCommand.give(player, List.of(player), String.join(" ", args));
    }
}
