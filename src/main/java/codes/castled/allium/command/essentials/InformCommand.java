/*
 * Chooses whose view an info text is shown from, and hands rendering and section lookup to a
 * shared TextFileCommand. With no arguments a player sees the text themselves. Otherwise the first
 * argument picks a visible online player, and the remaining arguments are passed to show. Tab
 * completion follows the same order: player names first, then that player's sections.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Shows an info text to yourself or to another player. */
public final class InformCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final TextFileCommand info;

    public InformCommand(PluginStart plugin, TextFileCommand info) {
        this.plugin = plugin;
        this.info = info;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.INFORM;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // Built once and handed to show, so show can report bad arguments with the same usage
        // text.
        Runnable usage = () -> context.sendInvalidArgs(spec().selfUsage());
        // At most three arguments in total; a non-player sender must name a target.
        if (args.length > 3 || (args.length == 0 && !(sender instanceof Player))) {
            usage.run();
            return;
        }
        // No target shows the text to the sender.
        if (args.length == 0) {
            info.show(sender, sender, args, usage);
            return;
        }
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[0]);
        if (target == null) {
            return;
        }
        // Drop the target's name and pass the remaining arguments on.
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
        // The confirmation needs show to return true and a target other than the sender, so naming
        // yourself as the target sends no echo.
        if (info.show(target, sender, subArgs, usage) && target != sender) {
            // A non-numeric first argument names a section.
            boolean chapter = subArgs.length > 0 && !subArgs[0].matches("[0-9]{1,6}");
            // Example: /inform Alex rules gives subArgs [rules], which counts as a chapter, so
            // INFORM_SENT_CHAPTER is sent with section rules. /inform Alex 2 matches the digit
            // pattern, so INFORM_SENT is sent with an empty section.
            UtilitySupport.send(plugin, sender, chapter ? Messages.INFORM_SENT_CHAPTER : Messages.INFORM_SENT,
                    "{player}", target.getName(), "{section}", chapter ? subArgs[0] : "");
        }
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // There are no suggestions without the base permission, with no arguments, or past the
        // second argument.
        if (!sender.hasPermission(spec().basePermission()) || args.length == 0 || args.length > 2) {
            return List.of();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            // For the first argument, suggests online names the sender can see that start with the
            // typed prefix, ignoring case, sorted case-insensitively and capped at 50.
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(candidate -> PlayerNameVisibility.canSeeTarget(sender, candidate))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .limit(50)
                    .toList();
        }
        Player target = plugin.getServer().getPlayerExact(args[0]);
        return target == null || !PlayerNameVisibility.canSeeTarget(sender, target) ? List.of() : info.sections(target, prefix);
    }
}
