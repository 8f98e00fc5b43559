/*
 * Handles player reports, help requests and staff escalations. Each command checks a permission,
 * cleans the typed arguments and applies a per-player cooldown. It then alerts online players who
 * hold a matching receive permission and writes a line to the server log. Call reload before these
 * commands; until then cooldownMillis is zero and no request ever waits. Report and help
 * timestamps are kept in separate UUID-keyed maps, so each command has its own cooldown. Names and
 * world names are filtered to a small character set before they go into messages.
 */
package codes.castled.allium.legacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class LegacyStaffReports {
    /**
     * One day, matching reload's 86400-second limit. It is also the age at which record prunes old
     * timestamps, so pruning never drops an entry that could still block a player.
     */
    private static final long MAX_COOLDOWN_MILLIS = 24L * 60L * 60L * 1000L;
    private static final String REPORT_BYPASS = "allium.report.cooldown.bypass";

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;
    private final LegacyPlayerInfoModule playerInfo;
    private final BiPredicate<CommandSender, Player> canSee;

    private final Map<UUID, Long> lastReport = new HashMap<>();
    private final Map<UUID, Long> lastHelp = new HashMap<>();
    /**
     * Set only by reload, and always between 0 and 86,400,000 ms.
     */
    private long cooldownMillis;

    LegacyStaffReports(JavaPlugin plugin, LegacyConfigManager config, LegacyMessageManager messages,
            LegacyPlayerInfoModule playerInfo, BiPredicate<CommandSender, Player> canSee) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.playerInfo = playerInfo;
        this.canSee = canSee;
    }

    void reload() {
        long seconds = config.raw().getLong("moderation.reports.cooldown-seconds", 60L);
        // A negative or over-limit value falls back to 60 seconds with a warning. A value of 0 is
        // accepted and disables waiting, so 90 becomes 90000 ms.
        if (seconds < 0L || seconds > 86_400L) {
            plugin.getLogger().warning("moderation.reports.cooldown-seconds must be 0 to 86400; using 60.");
            seconds = 60L;
        }
        cooldownMillis = seconds * 1000L;
    }

    boolean report(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.report")) {
            return refuse(sender);
        }
        if (args.length == 0) {
            return false;
        }

        // An online player whom the sender can't see yields null, the same as an unknown name. The
        // report then becomes a general one and the typed name stays part of the message.
        Player online = plugin.getServer().getPlayerExact(args[0]);
        UUID target = online == null ? playerInfo.findKnownPlayerId(args[0])
                : canSee.test(sender, online) ? online.getUniqueId() : null;
        // When there is no target, every argument counts as the body. For example, /report
        // griefing at spawn with no player named griefing sends "griefing at spawn".
        String body = clean(args, target == null ? 0 : 1, 256);
        if (body.isEmpty()) {
            return false;
        }
        // Console senders and general reports never match here, because target is either null or a
        // different UUID.
        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(target)) {
            messages.send(sender, "report.self", "{prefix} &cYou can't report yourself.");
            return true;
        }

        // The cooldown is checked only after the usage and self-report checks, so rejected input
        // doesn't use up the cooldown.
        long wait = record(lastReport, sender, sender.hasPermission(REPORT_BYPASS));
        if (wait > 0L) {
            messages.send(sender, "report.cooldown", "{prefix} &cYou can report again in &f{time}&c.",
                    "{time}", remaining(wait));
            return true;
        }

        String actor = actor(sender);
        String where = where(sender);
        if (target == null) {
            alert(sender, "allium.report.receive", "report.staff-general",
                    "&c[Report] &f{reporter}&7: &f{message} &8{where}",
                    body, "{reporter}", actor, "{where}", where);
            log("[Report] " + actor + ": " + body, where);
        } else {
            // An offline target is named by the text the sender typed, after safeName filters it.
            String name = safeName(online == null ? args[0] : online.getName());
            alert(sender, "allium.report.receive", "report.staff",
                    "&c[Report] &f{reporter} &7reported &f{player}&7: &f{message} &8{where}",
                    body, "{reporter}", actor, "{player}", name, "{where}", where);
            log("[Report] " + actor + " reported " + name + ": " + body, where);
        }
        messages.send(sender, "report.sent", "{prefix} &aThanks; your report was sent to staff.");
        return true;
    }

    boolean help(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.helpop")) {
            return refuse(sender);
        }
        String body = clean(args, 0, 256);
        if (body.isEmpty()) {
            return false;
        }

        // Either bypass permission skips the wait, but the request is still timestamped.
        long wait = record(lastHelp, sender, sender.hasPermission(REPORT_BYPASS)
                || sender.hasPermission("allium.helpop.cooldown.bypass"));
        if (wait > 0L) {
            messages.send(sender, "helpop.cooldown",
                    "{prefix} &cYou can send another help request in &f{time}&c.",
                    "{time}", remaining(wait));
            return true;
        }

        String actor = actor(sender);
        String where = where(sender);
        alert(sender, "allium.helpop.receive", "helpop.staff",
                "&e[HelpOp] &f{player}&7: &f{message} &8{where}",
                body, "{player}", actor, "{where}", where);
        log("[HelpOp] " + actor + ": " + body, where);
        messages.send(sender, "helpop.sent", "{prefix} &aYour help request was sent to staff.");
        return true;
    }

    boolean escalate(CommandSender sender, String staff, String[] args, int targetIndex) {
        if (!sender.hasPermission("allium.escalate")) {
            return refuse(sender);
        }
        // At least one word must follow the target argument to serve as the reason.
        if (args.length <= targetIndex + 1) {
            return false;
        }

        // Literal backslash-n sequences become spaces, so whitespace is collapsed and trimmed
        // again. The reason is capped at 1000 chars, longer than the 256 used for reports.
        String reason = clean(args, targetIndex + 1, 1_000).replace("\\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (reason.isEmpty()) {
            return false;
        }

        String actor = safeName(staff);
        String target = safeName(args[targetIndex]);
        // Nobody is excluded, so a sender who holds the receive permission also gets the alert.
        alert(null, "allium.escalate.receive", "report.escalate-staff",
                "&4[Escalation] &f{staff} &7escalated &f{target}&7: &f{message}",
                reason, "{staff}", actor, "{target}", target);
        plugin.getLogger().info("[Escalation] " + actor + " escalated " + target + ": " + reason);
        sentEscalation(sender);
        // When targetIndex is above zero, the online player whose exact name is the filtered staff
        // string also gets a confirmation. If that player is the sender, they are told twice.
        if (targetIndex > 0) {
            Player namedStaff = plugin.getServer().getPlayerExact(actor);
            if (namedStaff != null) {
                sentEscalation(namedStaff);
            }
        }
        return true;
    }

    /**
     * Only online players the sender can see are listed, and the sender is left out. Names are
     * lowercased before matching, so prefix must already be lowercase to match.
     */
    List<String> complete(CommandSender sender, String command, String prefix) {
        if (!sender.hasPermission("allium." + command)) {
            return Collections.emptyList();
        }
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> player != sender && canSee.test(sender, player))
                .map(OfflinePlayer::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }

    private void sentEscalation(CommandSender sender) {
        messages.send(sender, "report.escalate-sent", "{prefix} &aEscalation sent to staff.");
    }

    private void log(final String message, final String where) {
        plugin.getLogger().info(where.isEmpty() ? message : message + " " + where);
    }

    /**
     * The excluded sender is skipped so a reporter never gets their own alert; null skips nobody.
     */
    private void alert(CommandSender excluded, String permission, String key, String fallback,
            String body, String... replacements) {
        for (Player recipient : plugin.getServer().getOnlinePlayers()) {
            if (recipient == excluded || !recipient.hasPermission(permission)) {
                continue;
            }
            // The player-typed body is passed separately as literal text.
            messages.sendWithLiteralBody(recipient, key, fallback, body, replacements);
        }
    }

    /**
     * Returns how many milliseconds remain, or 0 when the request is accepted and timestamped.
     * Non-players are never limited or stored. Example: cooldown 60000, previous request at 1000,
     * now 31000, so it returns 30000.
     */
    private long record(Map<UUID, Long> requests, CommandSender sender, boolean bypass) {
        if (!(sender instanceof Player)) {
            return 0L;
        }

        long now = System.currentTimeMillis();
        UUID actor = ((Player) sender).getUniqueId();
        Long previous = requests.get(actor);
        // A bypassing player still updates their timestamp, so losing the permission later starts
        // a normal cooldown from that request.
        final long wait = previous == null ? 0L : previous + cooldownMillis - now;
        if (!bypass && wait > 0L) {
            return wait;
        }

        // Drop entries older than the longest allowed cooldown so the map stays bounded.
        requests.values().removeIf(sent -> now - sent >= MAX_COOLDOWN_MILLIS);
        requests.put(actor, now);
        return 0L;
    }

    private static String remaining(long wait) {
        // Rounds up to whole seconds before formatting, so 30001 ms shows as 31000 and 1 ms shows
        // as 1000, never as zero.
        return LegacyCompat.formatDuration((wait + 999L) / 1000L * 1000L);
    }

    static String actor(CommandSender sender) {
        return sender instanceof Player ? safeName(sender.getName()) : "Console";
    }

    private static String safeName(String typed) {
        // Keeps only letters, digits, underscore and dot, then cuts to 16 chars. Text with nothing
        // left becomes "?".
        String name = typed.replaceAll("[^A-Za-z0-9_.]", "");
        return name.isEmpty() ? "?" : name.substring(0, Math.min(name.length(), 16));
    }

    private static String where(CommandSender sender) {
        if (!(sender instanceof Player)) {
            return "";
        }

        Location at = ((Player) sender).getLocation();
        if (at == null) {
            return "";
        }
        // World names also keep hyphens; any other character becomes an underscore rather than
        // being removed.
        String world = at.getWorld() == null ? "?"
                : at.getWorld().getName().replaceAll("[^A-Za-z0-9_.-]", "_");
        return "(" + world + " " + at.getBlockX() + ", " + at.getBlockY() + ", "
                + at.getBlockZ() + ")";
    }

    /**
     * Joins the arguments from start, removes control characters and the section sign, trims, and
     * collapses whitespace runs to single spaces. A start equal to args.length gives an empty
     * string.
     */
    private static String clean(String[] args, int start, int max) {
        String raw = String.join(" ", Arrays.copyOfRange(args, start, args.length));
        String text = raw.replaceAll("[\\p{Cc}\u00a7]", "").trim().replaceAll("\\s+", " ");
        if (text.length() <= max) {
            return text;
        }
        // If the cut would end on a high surrogate, one less char is kept so no half pair remains.
        // For example, with max 256 and a high surrogate at index 255, 255 chars are returned.
        return text.substring(0, Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max);
    }

    /**
     * Returns true so the refusal counts as handled, unlike the false returns used for missing
     * arguments.
     */
    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return true;
    }
}
