/*
 * Makes one or more online players chat a message or run a command as themselves. execute joins
 * the arguments after the first into an Action and resolves targets from a name or the wildcard.
 * It skips exempt targets, then for each remaining one queues target.chat through
 * UtilitySupport.onTarget and records an audit line. Finally it replies with the joined names.
 * customCompletions offers the wildcard and visible player names for the first argument only.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SudoCommand implements SpecCommandHandler {

    public static final String PERMISSION_MULTIPLE = "allium.sudo.multiple";
    public static final String PERMISSION_EXEMPT = "allium.sudo.exempt";

    private final PluginStart plugin;

    public SudoCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SUDO;
    }

    /**
     * chat is true when the text began with c: in any case, and that prefix is removed. Otherwise
     * leading slashes are stripped, so /spawn, //spawn and spawn all give text spawn, and line()
     * adds back exactly one slash.
     */
    record Action(boolean chat, String text) {

        static Action parse(String raw) {
            String value = raw.strip();
            if (value.regionMatches(true, 0, "c:", 0, 2)) {
                return new Action(true, value.substring(2).strip());
            }
            return new Action(false, value.replaceFirst("^/+", "").strip());
        }

        String line() {
            return chat ? text : "/" + text;
        }
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        CommandSender sender = ctx.sender();
        String[] args = ctx.args();

        if (args.length < 2) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Everything after the target is rejoined with single spaces, so runs of spaces in the
        // original input are not kept.
        Action action = Action.parse(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        // Empty text covers inputs such as c: alone or nothing but slashes.
        if (action.text().isEmpty()) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }

        List<Player> targets = new ArrayList<>();
        // ** is handled exactly like *.
        if (args[0].equals("*") || args[0].equals("**")) {
            if (!sender.hasPermission(PERMISSION_MULTIPLE)) {
                UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION);
                return;
            }
            // Iterates a copy of the online list, leaving out the sender and players the sender
            // cannot see.
            for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) {
                if (player != sender && PlayerNameVisibility.canSeeTarget(sender, player)) {
                    targets.add(player);
                }
            }
            if (targets.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.SUDO_NONE);
                return;
            }
        } else {
            Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[0]);
            if (target == null) {
                return;
            }
            // Targeting yourself is refused, since the sender could run the line directly.
            if (target == sender) {
                UtilitySupport.send(plugin, sender, Messages.SUDO_SELF);
                return;
            }
            targets.add(target);
        }

        List<String> names = new ArrayList<>();
        for (Player target : targets) {
            // Exemption applies only when a player issues the command; a non-player sender ignores
            // PERMISSION_EXEMPT.
            if (sender instanceof Player && target.hasPermission(PERMISSION_EXEMPT)) {
                UtilitySupport.send(plugin, sender, Messages.SUDO_EXEMPT, "{player}", target.getName());
                continue;
            }
            names.add(target.getName());
            // Bukkit's Player.chat runs a line that starts with a slash as a command, which is why
            // line() restores the slash for command actions.
            UtilitySupport.onTarget(plugin, sender, target, () -> target.chat(action.line()));
            UtilitySupport.audit(plugin, sender, "sudo", "target=" + target.getName()
                    + (action.chat() ? " chat" : " command") + "=" + action.line());
        }
        // When every target was exempt, only the exempt notices are sent.
        if (names.isEmpty()) {
            return;
        }
        String targetName = String.join(", ", names);
        if (action.chat()) {
            UtilitySupport.send(plugin, sender, Messages.SUDO_CHAT, "{player}", targetName, "{message}", action.text());
        } else {
            UtilitySupport.send(plugin, sender, Messages.SUDO_RUN, "{player}", targetName, "{command}", action.text());
        }
    }

    @Override
    public Optional<List<String>> customCompletions(CommandSender sender, String label, String[] args) {
        // Only the first argument is completed; other positions get an empty list.
        if (args.length != 1) {
            return Optional.of(List.of());
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        // * is offered only to holders of PERMISSION_MULTIPLE, and ** is never offered, though
        // execute accepts it.
        if (sender.hasPermission(PERMISSION_MULTIPLE) && "*".startsWith(prefix)) {
            options.add("*");
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player != sender && PlayerNameVisibility.canSeeTarget(sender, player)
                    && player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                options.add(player.getName());
            }
        }
        return Optional.of(options);
    }
}
