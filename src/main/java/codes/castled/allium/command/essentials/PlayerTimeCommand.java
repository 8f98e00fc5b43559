/*
 * Manages per-player client time. execute dispatches on the first token: query keywords go to
 * handleQuery, reset goes to handleReset, and anything else is parsed as a time and goes to
 * handleSet, where a leading @ selects fixed mode. Each handler branches on the optional second
 * argument: absent means the sender, * means every visible online player and needs the others
 * permission, and a name goes through resolveTarget. Per-player reads and writes run inside
 * UtilitySupport.onTarget callbacks, applyTime turns a wanted time into a relative offset, and
 * complete supplies tab suggestions.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.BukkitCommandRenderer;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.WorldTimeParser;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalLong;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /ptime} — per-player time for oneself, a named player or every visible online player ({@code *}).
 *
 * <p>Modes:
 * <ul>
 * <li>Relative (default): {@code /ptime noon} (stores an offset to the world time).</li>
 * <li>Fixed: {@code /ptime @noon} (player sees a frozen time).</li>
 * <li>Reset: {@code /ptime reset} clears the custom time.</li>
 * <li>Query: {@code /ptime} or {@code /ptime list} prints the current time of players.</li>
 * </ul>
 */
public final class PlayerTimeCommand implements SpecCommandHandler {

    /**
     * These are the first-argument suggestions. The @ forms select fixed mode in execute, and all
     * entries are lowercase so the lowercased prefix filter in complete can match them.
     */
    private static final List<String> FIRST_SUGGESTIONS =
            List.of("list", "reset", "day", "noon", "sunset", "night", "midnight", "sunrise", "dawn",
                    "@day", "@noon", "@sunset", "@night", "@midnight", "@sunrise", "@dawn");

    private final PluginStart plugin;

    public PlayerTimeCommand(PluginStart plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PTIME;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        CommandSender sender = ctx.sender();
        String[] args = ctx.args();
        // Usage text is picked by sender type, so console users see the form that names a player.
        if (args.length > 2) {
            ctx.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // With no arguments a player sees their own status, while the console, having no time of
        // its own, gets every visible player.
        if (args.length == 0) {
            if (sender instanceof Player p) {
                sendPlayerStatus(sender, p);
            } else {
                listAllPlayers(sender);
            }
            return;
        }
        String first = args[0].trim();
        // Keywords are matched case-insensitively, but the @ check and time parsing use the
        // trimmed original text.
        String firstLower = first.toLowerCase(Locale.ROOT);
        if (firstLower.equals("list") || firstLower.equals("get")
                || firstLower.equals("show") || firstLower.equals("display")) {
            handleQuery(ctx, firstLower, args.length == 2 ? args[1] : null);
            return;
        }
        // Checked before parsing, so reset is never handed to the time parser.
        if (firstLower.equals("reset")) {
            handleReset(ctx, args.length == 2 ? args[1] : null);
            return;
        }
        boolean fixed = first.startsWith("@");
        // Example: @6000 becomes raw 6000 with fixed set to true, while 6000 alone stays relative.
        String raw = fixed ? first.substring(1) : first;
        OptionalLong parsed = WorldTimeParser.parseTimeTicks(raw);
        if (parsed.isEmpty()) {
            ctx.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        handleSet(ctx, parsed.getAsLong(), fixed, args.length == 2 ? args[1] : null);
    }

    private void handleQuery(BukkitCommandContext ctx, String sub, String second) {
        CommandSender sender = ctx.sender();
        if (second == null) {
            if (sender instanceof Player p) {
                // Only list with the others permission expands to everyone. get, show, display, or
                // list without that permission, show the sender's own status. The console always
                // gets the full list.
                if (sub.equals("list") && sender.hasPermission(spec().othersPermission())) {
                    listAllPlayers(sender);
                } else {
                    sendPlayerStatus(sender, p);
                }
            } else {
                listAllPlayers(sender);
            }
            return;
        }
        if ("*".equals(second)) {
            if (!requireOthersPermission(sender)) return;
            listAllPlayers(sender);
            return;
        }
        // A named player, including oneself, goes through resolveTarget, which demands the others
        // permission only for names other than the sender's.
        Player target = resolveTarget(sender, second);
        if (target == null) return;
        sendPlayerStatus(sender, target);
    }

    private void handleReset(BukkitCommandContext ctx, String second) {
        CommandSender sender = ctx.sender();
        if (second == null) {
            if (sender instanceof Player p) {
                p.resetPlayerTime();
                UtilitySupport.send(plugin, p, Messages.UTILITY_PTIME_RESET_SELF);
                UtilitySupport.audit(plugin, sender, "ptime", "target=" + p.getName() + " mode=reset");
                return;
            }
            // The console has no time of its own, so it must name a player or *.
            ctx.sendInvalidArgs("/ptime reset <player|*>");
            return;
        }
        if ("*".equals(second)) {
            if (!requireOthersPermission(sender)) return;
            List<Player> players = visibleOnlinePlayers(sender);
            if (players.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_LIST_EMPTY);
                return;
            }
            // Each player is reset in its own onTarget callback. The sender, if listed, is skipped
            // for the per-player message and gets only the summary.
            for (Player p : players) {
                UtilitySupport.onTarget(plugin, sender, p, () -> {
                    p.resetPlayerTime();
                    if (!p.equals(sender)) {
                        UtilitySupport.send(plugin, p, Messages.UTILITY_PTIME_RESET_SELF);
                    }
                });
            }
            // The reported count is the number of visible players gathered above.
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_RESET_ALL,
                    "{count}", Integer.toString(players.size()));
            // Bulk actions are audited once for the whole set rather than once per player.
            UtilitySupport.audit(plugin, sender, "ptime", "target=* count=" + players.size() + " mode=reset");
            return;
        }
        Player target = resolveTarget(sender, second);
        if (target == null) return;
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            target.resetPlayerTime();
            if (target.equals(sender)) {
                UtilitySupport.send(plugin, target, Messages.UTILITY_PTIME_RESET_SELF);
            } else {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_RESET_OTHER, "{player}", target.getName());
                UtilitySupport.send(plugin, target, Messages.UTILITY_PTIME_RESET_SELF);
            }
            // Audited in both the self and the other-player case, matching the no-argument reset
            // path.
            UtilitySupport.audit(plugin, sender, "ptime", "target=" + target.getName() + " mode=reset");
        });
    }

    private void handleSet(BukkitCommandContext ctx, long ticks, boolean fixed, String second) {
        CommandSender sender = ctx.sender();
        // The label is formatted once from the parsed ticks and reused in every message, including
        // the bulk ones.
        String timeLabel = WorldTimeParser.formatTime(ticks);
        if (second == null) {
            if (sender instanceof Player p) {
                applyTime(p, ticks, fixed);
                UtilitySupport.send(plugin, p, fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                        "{time}", timeLabel);
                UtilitySupport.audit(plugin, sender, "ptime",
                        "target=" + p.getName() + " ticks=" + ticks + " fixed=" + fixed);
                return;
            }
            // Setting a time from the console without naming a player has no target, so only the
            // usage text is sent.
            ctx.sendInvalidArgs(spec().consoleUsage());
            return;
        }
        if ("*".equals(second)) {
            if (!requireOthersPermission(sender)) return;
            List<Player> players = visibleOnlinePlayers(sender);
            if (players.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_LIST_EMPTY);
                return;
            }
            for (Player p : players) {
                UtilitySupport.onTarget(plugin, sender, p, () -> {
                    applyTime(p, ticks, fixed);
                    // Per-player messages skip the sender, who receives the summary with the count
                    // instead.
                    if (!p.equals(sender)) {
                        UtilitySupport.send(plugin, p, fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                                "{time}", timeLabel);
                    }
                });
            }
            UtilitySupport.send(plugin, sender,
                    fixed ? Messages.UTILITY_PTIME_SET_FIXED_ALL : Messages.UTILITY_PTIME_SET_ALL,
                    "{time}", timeLabel, "{count}", Integer.toString(players.size()));
            UtilitySupport.audit(plugin, sender, "ptime", "target=* count=" + players.size() + " ticks=" + ticks + " fixed=" + fixed);
            return;
        }
        Player target = resolveTarget(sender, second);
        if (target == null) return;
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            applyTime(target, ticks, fixed);
            if (target.equals(sender)) {
                UtilitySupport.send(plugin, target,
                        fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                        "{time}", timeLabel);
            } else {
                UtilitySupport.send(plugin, sender,
                        fixed ? Messages.UTILITY_PTIME_SET_FIXED_OTHER : Messages.UTILITY_PTIME_SET_OTHER,
                        "{player}", target.getName(), "{time}", timeLabel);
                UtilitySupport.send(plugin, target,
                        fixed ? Messages.UTILITY_PTIME_SET_FIXED_SELF : Messages.UTILITY_PTIME_SET_SELF,
                        "{time}", timeLabel);
            }
            UtilitySupport.audit(plugin, sender, "ptime",
                    "target=" + target.getName() + " ticks=" + ticks + " fixed=" + fixed);
        });
    }

    private static void applyTime(Player player, long ticks, boolean fixed) {
        // Fixed mode stores the absolute ticks with relative set to false, so the client time
        // stays frozen at that value.
        if (fixed) {
            player.setPlayerTime(ticks, false);
            return;
        }
        // Relative mode stores an offset so that world time plus offset lands on `ticks` within the day.
        long worldTime = player.getWorld() == null ? 0L : player.getWorld().getTime();
        // Java's % keeps the sign of the dividend, so adding 24000 and applying % again forces the
        // offset into 0..23999. Example: ticks 6000 and world time 20000 give -14000, then 10000.
        // World time 20000 plus 10000 is 30000, which is 6000 within the day.
        long offset = ((ticks - worldTime % 24000L) % 24000L + 24000L) % 24000L;
        // true marks the value as an offset added to the world time, so the client clock keeps
        // advancing with the world.
        player.setPlayerTime(offset, true);
    }

    private void listAllPlayers(CommandSender sender) {
        List<Player> players = visibleOnlinePlayers(sender);
        if (players.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PTIME_LIST_EMPTY);
            return;
        }
        // Each status line is produced by its own sendPlayerStatus call and its onTarget callback.
        for (Player p : players) {
            sendPlayerStatus(sender, p);
        }
    }

    private void sendPlayerStatus(CommandSender sender, Player target) {
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            // For relative players getPlayerTime already includes the offset, so the formatted
            // time is what the player actually sees.
            String time = WorldTimeParser.formatTime(target.getPlayerTime());
            boolean relative = target.isPlayerTimeRelative();
            long offset = target.getPlayerTimeOffset();
            Messages status;
            // A relative time with a zero offset follows the world exactly, which is the state
            // after resetPlayerTime, so it is reported as normal rather than relative.
            if (!relative) {
                status = Messages.UTILITY_PTIME_STATUS_FIXED;
            } else if (offset == 0L) {
                status = Messages.UTILITY_PTIME_STATUS_NORMAL;
            } else {
                status = Messages.UTILITY_PTIME_STATUS_RELATIVE;
            }
            UtilitySupport.send(plugin, sender, status, "{player}", target.getName(), "{time}", time);
        });
    }

    private boolean requireOthersPermission(CommandSender sender) {
        String perm = spec().othersPermission();
        // A null others permission means no restriction. On refusal the sender is told and false
        // is returned, so callers only need to return.
        if (perm != null && !sender.hasPermission(perm)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", spec().canonicalName());
            return false;
        }
        return true;
    }

    private Player resolveTarget(CommandSender sender, String name) {
        // Naming oneself needs no others permission.
        boolean self = sender instanceof Player p && p.getName() != null
                && p.getName().equalsIgnoreCase(name);
        // This check lets a player name themselves without the others permission, while any other
        // name needs that permission before any lookup.
        if (!self && !requireOthersPermission(sender)) return null;
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, name);
        if (target == null) return null;
        // The resolved player is checked again, because the first check passed on the typed name
        // alone and only a resolved sender is exempt.
        if (!target.equals(sender) && !requireOthersPermission(sender)) return null;
        return target;
    }

    private List<Player> visibleOnlinePlayers(CommandSender sender) {
        // A missing server or player collection yields an empty list, which callers report with
        // the empty-list message.
        if (plugin.getServer() == null || plugin.getServer().getOnlinePlayers() == null) {
            return List.of();
        }
        List<Player> result = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p == null) continue;
            // Players the sender cannot see are left out of listings, bulk changes and counts
            // alike.
            if (!PlayerNameVisibility.canSeeTarget(sender, p)) continue;
            result.add(p);
        }
        // Sorting uses the lowercased name, with a null name sorting as empty, so the output order
        // is case-insensitive and stable.
        result.sort(Comparator.comparing(p -> p.getName() == null ? "" : p.getName().toLowerCase(Locale.ROOT)));
        return result;
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Without the base permission no suggestions are offered at all.
        if (!sender.hasPermission(spec().basePermission())) {
            return List.of();
        }
        if (args.length <= 1) {
            // An empty argument array is treated as an empty prefix, which offers every
            // suggestion.
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return FIRST_SUGGESTIONS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        // Second-argument suggestions need the others permission, just as naming anyone but
        // oneself does.
        if (args.length == 2 && sender.hasPermission(spec().othersPermission())) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            // * is offered when the prefix is empty or is already *.
            if ("*".startsWith(prefix)) {
                result.add("*");
            }
            for (String name : BukkitCommandRenderer.collectVisibleOnlinePlayers(plugin.getServer(), sender)) {
                if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    result.add(name);
                }
            }
            return result;
        }
        return List.of();
    }
}
