/*
 * Builds a list of online players for listing commands and filters it for a viewer. collect reads
 * each player on that player's own scheduler context and counts the tasks down. When all are done,
 * it completes one future with entries sorted by name. That future is kept and returned to every
 * later call on the same instance. visibleTo then drops entries for players who have left or whom
 * the viewer may not see.
 */
package codes.castled.allium.text;

import codes.castled.allium.PluginStart;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class TextRoster {
    record Entry(Player player, UUID uuid, String name, String displayName,
                 String group, boolean vanished) {}

    private final PluginStart plugin;
    /**
     * Set on the first collect and never cleared, so later calls return the same result.
     */
    private CompletableFuture<List<Entry>> snapshot;

    TextRoster(PluginStart plugin) { this.plugin = plugin; }

    synchronized CompletableFuture<List<Entry>> collect() {
        if (snapshot != null) return snapshot;
        // Copied so the loop and the counter work on a fixed set of players.
        var players = List.copyOf(plugin.getServer().getOnlinePlayers());
        if (players.isEmpty()) {
            snapshot = CompletableFuture.completedFuture(List.of());
            return snapshot;
        }
        var future = new CompletableFuture<List<Entry>>();
        snapshot = future;
        var collected = new ConcurrentLinkedQueue<Entry>();
        // Counts down once per scheduled player. The future completes only when it reaches zero.
        var remaining = new AtomicInteger(players.size());
        Runnable complete = () -> {
            // Only the final decrement builds the list, so the future is completed once.
            if (remaining.decrementAndGet() != 0) return;
            future.complete(collected.stream()
                    .sorted(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER))
                    .toList());
        };
        TaskScheduler scheduler = plugin.getScheduler();
        for (var player : players) {
            // complete runs in the task's finally block and is also passed to runOn as its second
            // argument. Either path counts the player down.
            scheduler.runOn(BukkitServerThread.entity(plugin, player), () -> {
                try {
                    // A player who went offline adds no entry but still counts down, so the future
                    // still completes.
                    if (!player.isOnline()) return;
                    collected.add(new Entry(player, player.getUniqueId(), player.getName(),
                            TextFormatter.stripFormatting(player.getDisplayName()),
                            PlayerMeta.primaryGroup(plugin, player),
                            PlayerNameVisibility.isVanished(player)));
                } finally { complete.run(); }
            }, complete, 0L);
        }
        return future;
    }

    List<Entry> visibleTo(CommandSender sender, List<Entry> roster) {
        var viewer = sender instanceof Player player ? player : null;
        // Console and other non-player senders have no viewer and see every entry.
        boolean seeVanished = viewer != null && viewer.hasPermission("allium.vanish.see");
        Server server = plugin.getServer();
        return roster.stream()
                .filter(entry -> server.getPlayer(entry.uuid()) == entry.player())
                .filter(entry -> viewer == null || viewer == entry.player()
                        || (!entry.vanished() || seeVanished)
                        && viewer.canSee(entry.player()))
                .toList();
    }
}
