/*
 * Handles player reports, help requests and staff escalations. Each cleans the typed words, applies
 * the per-player cooldown (moderation.reports.cooldown-seconds, 0 to 86400, default 60; reports
 * and help requests keep separate timestamps), alerts online staff holding the matching receive
 * permission, writes a line to the server log, and hands the Discord post and the audit row to the
 * moderation executor. Reports go to the reports feed and escalations to the escalations feed,
 * built by StaffPosts; help requests stay in game. A report names a player when its first word is
 * a visible online player or a known name; otherwise all words are the message.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.discord.DiscordFeeds;
import codes.castled.allium.discord.StaffFeeds;
import codes.castled.allium.discord.StaffPosts;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextSender;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Reports, help requests and escalations to online staff and the Discord staff feeds. */
public final class ReportService {

    private static final long MAX_COOLDOWN_MILLIS = 24L * 60L * 60L * 1000L;
    private static final String REPORT_BYPASS = "allium.report.cooldown.bypass";
    private static final String HELPOP_BYPASS = "allium.helpop.cooldown.bypass";

    private final PluginStart plugin;
    private final ModerationRepository repository;
    private final StaffFeeds feeds;
    private final Executor io;
    private final LongSupplier clock;
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastHelp = new ConcurrentHashMap<>();
    private volatile long cooldownMillis;

    public ReportService(PluginStart plugin, ModerationRepository repository, StaffFeeds feeds, Executor io,
                         LongSupplier clock) {
        this.plugin = plugin;
        this.repository = repository;
        this.feeds = feeds;
        this.io = io;
        this.clock = clock;
        reloadSettings();
    }

    /** Re-reads the cooldown; an out-of-range value falls back to 60 seconds with a warning. */
    public void reloadSettings() {
        long seconds = plugin.getConfig().getLong("moderation.reports.cooldown-seconds", 60L);
        if (seconds < 0L || seconds > 86_400L) {
            plugin.logger().warning("moderation.reports.cooldown-seconds must be 0 to 86400; using 60.");
            seconds = 60L;
        }
        cooldownMillis = seconds * 1000L;
    }

    public void report(CommandSender sender, String[] args, Runnable usage) {
        if (args.length == 0) {
            usage.run();
            return;
        }
        // A first word naming a visible online player or a known player makes the report about them.
        Player online = plugin.getServer().getPlayerExact(args[0]);
        UUID targetId = null;
        String targetName = null;
        if (online != null && PlayerNameVisibility.canSeeTarget(sender, online)) {
            targetId = online.getUniqueId();
            targetName = online.getName();
        } else if (online == null && plugin.getPlayerNames() != null && NameCache.isValidName(args[0])) {
            Optional<NameCache.Entry> known = plugin.getPlayerNames().cache().byName(args[0]);
            if (known.isPresent()) {
                targetId = known.get().uuid();
                targetName = known.get().name();
            }
        }
        String body = clean(args, targetId == null ? 0 : 1, 256);
        if (body.isEmpty()) {
            usage.run();
            return;
        }
        if (sender instanceof Player player && player.getUniqueId().equals(targetId)) {
            say(sender, "{prefix} &cYou can't report yourself.");
            return;
        }
        long wait = record(lastReport, sender, sender.hasPermission(REPORT_BYPASS));
        if (wait > 0L) {
            say(sender, "{prefix} &cYou can report again in &f" + remaining(wait) + "&c.");
            return;
        }
        String actor = actor(sender);
        String where = where(sender);
        if (targetId == null) {
            alert(sender, "allium.report.receive", "&c[Report] &f" + actor + "&7: &f{message} &8" + where, body);
            log("[Report] " + actor + ": " + body, where);
        } else {
            alert(sender, "allium.report.receive", "&c[Report] &f" + actor + " &7reported &f" + safeName(targetName)
                    + "&7: &f{message} &8" + where, body);
            log("[Report] " + actor + " reported " + targetName + ": " + body, where);
        }
        String subject = targetName;
        UUID subjectId = targetId;
        background(() -> {
            feeds.post(DiscordFeeds.Feed.REPORTS, StaffPosts.report(actor, subject, body,
                    where.isEmpty() ? null : where, Instant.ofEpochMilli(clock.getAsLong())));
            audit("REPORT", actor, subjectId, subject == null ? "" : subject, body);
        });
        say(sender, "{prefix} &aThanks; your report was sent to staff.");
    }

    public void helpop(CommandSender sender, String[] args, Runnable usage) {
        String body = clean(args, 0, 256);
        if (body.isEmpty()) {
            usage.run();
            return;
        }
        long wait = record(lastHelp, sender, sender.hasPermission(REPORT_BYPASS) || sender.hasPermission(HELPOP_BYPASS));
        if (wait > 0L) {
            say(sender, "{prefix} &cYou can send another help request in &f" + remaining(wait) + "&c.");
            return;
        }
        String actor = actor(sender);
        String where = where(sender);
        alert(sender, "allium.helpop.receive", "&e[HelpOp] &f" + actor + "&7: &f{message} &8" + where, body);
        log("[HelpOp] " + actor + ": " + body, where);
        background(() -> audit("HELPOP", actor, sender instanceof Player player ? player.getUniqueId() : null,
                actor, body));
        say(sender, "{prefix} &aYour help request was sent to staff.");
    }

    /** Hands an issue about target up to senior staff; staff names who escalates it. */
    public void escalate(CommandSender sender, String staff, String target, String message) {
        String reason = clean(message == null ? new String[0] : message.split(" "), 0, 1_000)
                .replace("\\n", " ").replaceAll("\\s+", " ").trim();
        if (reason.isEmpty()) {
            say(sender, "{prefix} &cAn escalation needs a reason.");
            return;
        }
        String actor = safeName(staff);
        String subject = safeName(target);
        alert(null, "allium.escalate.receive", "&4[Escalation] &f" + actor + " &7escalated &f" + subject
                + "&7: &f{message}", reason);
        plugin.logger().info("[Escalation] " + actor + " escalated " + subject + ": " + reason);
        background(() -> {
            feeds.post(DiscordFeeds.Feed.ESCALATIONS, StaffPosts.escalation(actor, subject, reason,
                    Instant.ofEpochMilli(clock.getAsLong())));
            audit("ESCALATE", actor, null, subject, reason);
        });
        say(sender, "{prefix} &aEscalation sent to staff.");
    }

    private void audit(String action, String actor, UUID target, String targetName, String detail) {
        try {
            repository.recordAudit(action, actor, target, targetName, detail);
        } catch (SQLException e) {
            plugin.logger().warning("Could not audit " + action.toLowerCase(java.util.Locale.ROOT) + ": " + e.getMessage());
        }
    }

    private void background(Runnable task) {
        try {
            io.execute(task);
        } catch (RejectedExecutionException e) {
            plugin.logger().warning("Moderation pool busy; skipped a staff feed post and audit row.");
        }
    }

    /** The excluded sender never gets their own alert; null excludes nobody. */
    private void alert(CommandSender excluded, String permission, String template, String body) {
        FormattedText text = UntrustedText.insert(template, UntrustedText.parse(body, UntrustedText.Allow.NONE));
        for (Player recipient : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (recipient == excluded || !recipient.hasPermission(permission)) continue;
            TextSender.sendLiteral(recipient, text);
        }
    }

    /** Milliseconds left to wait, or 0 when the request is accepted and timestamped. */
    private long record(Map<UUID, Long> requests, CommandSender sender, boolean bypass) {
        if (!(sender instanceof Player player)) return 0L;
        long now = clock.getAsLong();
        Long previous = requests.get(player.getUniqueId());
        long wait = previous == null ? 0L : previous + cooldownMillis - now;
        if (!bypass && wait > 0L) return wait;
        requests.values().removeIf(sent -> now - sent >= MAX_COOLDOWN_MILLIS);
        requests.put(player.getUniqueId(), now);
        return 0L;
    }

    private static String remaining(long wait) {
        // Rounded up to whole seconds, so 1 ms shows as 1s and never as zero.
        return DurationParser.formatRemaining((wait + 999L) / 1000L * 1000L);
    }

    private void log(String message, String where) {
        plugin.logger().info(where.isEmpty() ? message : message + " " + where);
    }

    private static String actor(CommandSender sender) {
        return sender instanceof Player ? safeName(sender.getName()) : "Console";
    }

    /** Letters, digits, underscore and dot, at most 16; nothing left gives "?". */
    private static String safeName(String typed) {
        String name = typed == null ? "" : typed.replaceAll("[^A-Za-z0-9_.]", "");
        return name.isEmpty() ? "?" : name.substring(0, Math.min(name.length(), 16));
    }

    private static String where(CommandSender sender) {
        if (!(sender instanceof Player player)) return "";
        Location at = player.getLocation();
        if (at == null) return "";
        String world = at.getWorld() == null ? "?" : at.getWorld().getName().replaceAll("[^A-Za-z0-9_.-]", "_");
        return "(" + world + " " + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + ")";
    }

    /** Joins from start, drops control characters and section signs, collapses whitespace, caps at max. */
    private static String clean(String[] args, int start, int max) {
        if (start >= args.length) return "";
        String raw = String.join(" ", Arrays.copyOfRange(args, start, args.length));
        String text = raw.replaceAll("[\\p{Cc}\u00a7]", "").trim().replaceAll("\\s+", " ");
        if (text.length() <= max) return text;
        return text.substring(0, Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max);
    }

    private void say(CommandSender sender, String text) {
        String prefix = plugin.getMessageManager().resolve(Messages.PREFIX);
        TextSender.send(sender, text.replace("{prefix}", prefix == null ? "" : prefix));
    }
}
