/*
 * Handles the vanish command by reading up to two arguments as an optional on/off word and an
 * optional player name. It then picks the target, which is either the sender or a named online
 * player, and passes sender, target and state to ModerationService.setVanished. When no state word
 * was given, the state stays null and that null is passed on unchanged.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.moderation.ModerationService;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class VanishCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final ModerationService moderation;

    public VanishCommand(PluginStart plugin, ModerationService moderation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderation = Objects.requireNonNull(moderation, "moderation");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.VANISH;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        Boolean mode = null;
        String playerName = null;
        // A single argument is either a state word or a player name: "on" sets mode to TRUE with
        // no name, while "Steve" fails parseState and becomes the name with mode left null.
        if (args.length == 1) {
            mode = parseState(args[0]);
            if (mode == null) {
                playerName = args[0];
            }
        } else if (args.length == 2) {
            // With two arguments the first must be a state word, so "Steve on" is rejected with
            // the usage text rather than being read in the other order.
            mode = parseState(args[0]);
            if (mode == null) {
                context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
                return;
            }
            playerName = args[1];
        } else if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        Player target;
        // No arguments, or a lone state word, targets the sender, so the console must always name
        // a player.
        if (playerName == null) {
            if (!(sender instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
        } else {
            // Naming any player needs the others permission, even when the name is the sender's
            // own.
            if (!sender.hasPermission("allium.vanish.others")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", "vanish for others");
                return;
            }
            target = plugin.getServer().getPlayerExact(playerName);
            // Players the sender cannot see get the same not-found reply as offline players, so
            // the two cases look identical to the sender.
            if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(playerName));
                return;
            }
        }
        // mode may still be null here when only a player name or nothing was given.
        moderation.setVanished(sender, target, mode);
    }

    /**
     * Trims and lowercases with the root locale. It returns null for null input or an unrecognised
     * word, which execute reads as "this argument is not a state word".
     */
    private static @Nullable Boolean parseState(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "on", "enable", "true" -> Boolean.TRUE;
            case "off", "disable", "false" -> Boolean.FALSE;
            default -> null;
        };
    }
}
