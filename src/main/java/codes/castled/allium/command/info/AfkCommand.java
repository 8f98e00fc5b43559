/*
 * Handles the afk command for players only: a console sender gets a player-only message, while a
 * player's arguments become an optional reason that goes to the info service, which owns the AFK
 * state and does the toggling.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.message.Messages;

import java.util.Objects;

import org.bukkit.entity.Player;

/** {@code /afk [reason]} - toggle your own AFK mark. Console senders are rejected. */
public final class AfkCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final PlayerInfoService info;

    public AfkCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.AFK;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        if (!(ctx.sender() instanceof Player player)) {
            plugin.getMessageManager().send(ctx.sender(), Messages.INFO_PLAYER_ONLY, "{cmd}", "afk");
            return;
        }

        String[] args = ctx.args();
        // No arguments give a null reason rather than an empty string, and several words are
        // joined with single spaces, so "be right back" arrives as one reason.
        String reason = args.length == 0 ? null : String.join(" ", args);
        info.toggleAfk(player, reason);
    }
}
