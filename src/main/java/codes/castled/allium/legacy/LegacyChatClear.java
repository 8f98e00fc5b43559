/*
 * Clears chat for all players or for one target by queueing a count of blank lines per player. A
 * repeating task sends those lines under a per-tick budget. Requests live in an insertion-ordered
 * map keyed by UUID, so a new clear for the same player restarts that player's count. flush works
 * through the map in order, drops offline players and stops its task once nothing is pending. A
 * sender who is among the cleared players gets the confirmation after their own lines, so it is
 * not scrolled away.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.chat.ChatClear;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Sends chat clears as blank lines in limited batches per tick. */
final class LegacyChatClear {
    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;
    /**
     * Decides whether the sender may see a player; players it hides are reported as not found and
     * left out of completions.
     */
    private final BiPredicate<CommandSender, Player> canSee;
    /**
     * Insertion order decides who is served first each tick, and replacing an entry keeps its
     * place.
     */
    private final Map<UUID, PendingClear> pending = new LinkedHashMap<>();
    /**
     * Non-null only while clears are pending; stop() resets it so execute starts a fresh task.
     */
    private BukkitTask task;

    LegacyChatClear(JavaPlugin plugin, LegacyConfigManager config, LegacyMessageManager messages,
            BiPredicate<CommandSender, Player> canSee) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.canSee = canSee;
    }

    boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.clearchat")) {
            return noPermission(sender);
        }
        // More than one argument returns false so Bukkit shows the usage.
        if (args.length > 1) {
            return false;
        }

        int entries = ChatClear.entries(
                config.raw().getInt("chat.deletion_resend.clear_lines", 500));
        // Zero lines means clearing is turned off in config.
        if (entries == 0) {
            messages.send(sender, "chat.clear.disabled", "{prefix} &cChat clearing is disabled.");
            return true;
        }

        boolean global = args.length == 0;
        Collection<? extends Player> audience;
        if (global) {
            audience = plugin.getServer().getOnlinePlayers();
        } else {
            // Naming oneself, in any letter case, needs no clearchat.others permission.
            boolean self = (sender instanceof Player)
                    && sender.getName().equalsIgnoreCase(args[0]);
            if (!self && !sender.hasPermission("allium.clearchat.others")) {
                return noPermission(sender);
            }
            Player target = self ? (Player) sender : plugin.getServer().getPlayerExact(args[0]);
            if (target == null || !canSee.test(sender, target)) {
                messages.send(sender, "chat.player-not-found", "{prefix} &cPlayer not found.");
                return true;
            }
            audience = Collections.singletonList(target);
        }

        boolean acknowledgeAfterClear = false;
        for (Player viewer : audience) {
            // Exempt players are skipped only on a global clear, so a named target is cleared
            // anyway.
            if (global && viewer.hasPermission("allium.clearchat.exempt")) {
                continue;
            }
            boolean self = viewer.equals(sender);
            PendingClear previous = pending.get(viewer.getUniqueId());
            // A replaced request keeps an earlier acknowledgement, so a sender still gets
            // confirmed when another clear resets their count.
            boolean acknowledge = self || previous != null && previous.acknowledge;
            pending.put(viewer.getUniqueId(),
                    new PendingClear(viewer, entries, acknowledge));
            acknowledgeAfterClear |= self;
        }
        if (task == null && !pending.isEmpty()) {
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::flush, 1L, 1L);
        }
        plugin.getLogger().info("Chat clear by " + sender.getName() + " for "
                + (global ? "all online players" : args[0]));
        // When the sender is not among those cleared, such as the console, confirmation is sent
        // right away.
        if (!acknowledgeAfterClear) {
            success(sender);
        }
        return true;
    }

    List<String> complete(CommandSender sender, String prefix) {
        if (!sender.hasPermission("allium.clearchat")) {
            return Collections.emptyList();
        }
        boolean others = sender.hasPermission("allium.clearchat.others");
        // Suggests visible players, only the sender unless others is allowed, matched on the
        // prefix regardless of case and sorted.
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> (others || player.equals(sender)) && canSee.test(sender, player))
                .map(OfflinePlayer::getName)
                .filter(name -> name.regionMatches(true, 0, prefix, 0, prefix.length()))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }

    private void flush() {
        // Lines per tick come from config, clamped to 1..256 with a default of 64. For example,
        // 500 lines at 64 take eight ticks, with the last tick sending 52 and passing its other 12
        // to the next player.
        int budget = Math.max(1, Math.min(256, config.raw().getInt("chat.replay-packets-per-tick", 64)));
        Iterator<PendingClear> clears = pending.values().iterator();
        while (clears.hasNext() && budget > 0) {
            PendingClear clear = clears.next();
            // Offline players are dropped without spending any budget.
            if (!clear.player.isOnline()) {
                clears.remove();
                continue;
            }
            while (clear.sent < clear.entries && budget > 0) {
                clear.player.sendMessage(ChatClear.blankLine(clear.sent++));
                budget--;
            }
            // Checked after the inner loop, so a player finished by the last budgeted line is
            // still removed and acknowledged.
            if (clear.sent == clear.entries) {
                clears.remove();
                if (clear.acknowledge) {
                    success(clear.player);
                }
            }
        }
        if (pending.isEmpty()) {
            stop();
        }
    }

    /**
     * Drops one player's request; the task stops on the next flush if nothing else is left.
     */
    void forget(UUID player) {
        pending.remove(player);
    }

    /**
     * Cancels the task and discards all unfinished clears without acknowledging them.
     */
    void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        pending.clear();
    }

    private void success(CommandSender sender) {
        messages.send(sender, "chat.clear.success", "{prefix} &aChat cleared.");
    }

    private boolean noPermission(CommandSender sender) {
        messages.send(sender, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.",
                "{cmd}", "clearchat");
        return true;
    }

    /**
     * Progress for one player: sent counts delivered lines and is passed to blankLine as the line
     * index.
     */
    private static final class PendingClear {
        private final Player player;
        private final int entries;
        private final boolean acknowledge;
        private int sent;

        private PendingClear(Player player, int entries, boolean acknowledge) {
            this.player = player;
            this.entries = entries;
            this.acknowledge = acknowledge;
        }
    }
}
