/*
 * Prints the online roster as one header line followed by one line per group. The info service
 * decides which players this sender may see and how they are grouped, then hands the groups to
 * report through a callback; report only counts, formats and sends.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

/** {@code /list} - player roster grouped, respecting vanish. */
public final class ListCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final PlayerInfoService info;

    public ListCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.LIST;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        // The command takes no arguments, so any extra word shows the usage instead of a list.
        if (ctx.args().length > 0) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }

        CommandSender sender = ctx.sender();
        // The groups arrive through a callback, so report may run after execute has already
        // returned.
        info.collectVisibleGroupedPlayers(sender, groups -> report(sender, groups));
    }

    private void report(CommandSender sender, Map<String, List<PlayerInfoService.ListedEntry>> groups) {
        // The online count is the sum of the group sizes, so it counts only the entries the
        // service returned for this sender, not the server total; groups of 2 and 3 give 5.
        int onlineCount = groups.values().stream().mapToInt(List::size).sum();
        int max = plugin.getServer().getMaxPlayers();

        if (onlineCount == 0) {
            plugin.getMessageManager().send(sender, Messages.INFO_LIST_EMPTY, "{max}", Integer.toString(max));
            return;
        }

        plugin.getMessageManager().send(sender, Messages.INFO_LIST_HEADER,
                "{online}", Integer.toString(onlineCount),
                "{max}", Integer.toString(max));

        // Groups are sent in the map's own iteration order, and each line joins names with commas
        // and appends tags, for example "Alex &7[AFK]&f, Sam".
        for (var group : groups.entrySet()) {
            String players = group.getValue().stream()
                    .map(entry -> entry.name()
                            + (entry.afk() ? " &7[AFK]&f" : "")
                            + (entry.vanished() ? " &8[Vanished]&f" : ""))
                    .collect(Collectors.joining(", "));
            plugin.getMessageManager().send(sender, Messages.INFO_LIST_GROUP,
                    "{group}", group.getKey(),
                    "{count}", Integer.toString(group.getValue().size()),
                    "{players}", players);
        }
    }
}
