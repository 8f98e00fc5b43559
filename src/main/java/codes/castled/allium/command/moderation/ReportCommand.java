/*
 * One handler class serves three commands, picked by a Mode fixed at construction through the
 * report, escalate and helpop factories. spec and execute both branch on that mode. Report and
 * helpop hand everything to ReportService along with a callback that shows usage. Escalate checks
 * its own arguments and joins the message itself. complete suggests visible online player names
 * for the first argument, except in helpop mode.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.moderation.ReportService;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ReportCommand implements SpecCommandHandler {

    private enum Mode { REPORT, ESCALATE, HELPOP }

    private final PluginStart plugin;
    private final ReportService reports;
    private final Mode mode;

    /**
     * Private, so a handler can only be made through the three factories and always has a mode.
     */
    private ReportCommand(PluginStart plugin, ReportService reports, Mode mode) {
        this.plugin = plugin;
        this.reports = reports;
        this.mode = mode;
    }

    public static ReportCommand report(PluginStart plugin, ReportService reports) {
        return new ReportCommand(plugin, reports, Mode.REPORT);
    }

    public static ReportCommand escalate(PluginStart plugin, ReportService reports) {
        return new ReportCommand(plugin, reports, Mode.ESCALATE);
    }

    public static ReportCommand helpop(PluginStart plugin, ReportService reports) {
        return new ReportCommand(plugin, reports, Mode.HELPOP);
    }

    @Override
    public CommandSpec spec() {
        return switch (mode) {
            case REPORT -> CoreCommandSpecs.REPORT;
            case ESCALATE -> CoreCommandSpecs.ESCALATE;
            case HELPOP -> CoreCommandSpecs.HELPOP;
        };
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (mode == Mode.REPORT) {
            // The service decides when input is invalid and runs this callback to show this
            // command's usage.
            reports.report(context.sender(), args, () -> context.sendInvalidArgs(spec().selfUsage()));
            return;
        }
        if (mode == Mode.HELPOP) {
            reports.helpop(context.sender(), args, () -> context.sendInvalidArgs(spec().selfUsage()));
            return;
        }
        // Escalate needs a target token plus at least one word; "Steve griefing near spawn" gives
        // target "Steve" and message "griefing near spawn".
        if (args.length < 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Any non-player sender is named "Console".
        String senderName = context.sender() instanceof Player player ? player.getName() : "Console";
        reports.escalate(context.sender(), senderName, args[0], String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * Suggests only for the first argument, as a case-insensitive prefix match on online names,
     * leaving out the sender and players the sender cannot see; an empty prefix lists every other
     * visible player, and "st" matches "Steve".
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (mode == Mode.HELPOP || args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player != sender
                    && PlayerNameVisibility.canSeeTarget(sender, player)
                    && player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
