/*
 * Stateless factories that turn staff events into StaffPost values, each with a fixed title
 * pattern, field order and color. They pass values through as given, including empty ones, because
 * StaffPost's constructor then drops blank fields, nulls a blank description and truncates to
 * Discord's limits.
 */
package codes.castled.allium.discord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the staff feeds' embeds: moderation actions, staff notes, reports and
 * escalations, each with its own title and color.
 */
public final class StaffPosts {

    /** One moderation action to post. */
    public record Notice(
            String action,
            String staff,
            String player,
            @Nullable String reason,
            @Nullable Long expiresAt,
            @Nullable String jail) { }

    /**
     * The keys match DiscordFeeds.MODERATION_ACTIONS, so every action that passes the feed filter
     * has a title.
     */
    private static final Map<String, String> TITLES = Map.ofEntries(
            Map.entry("ban", "Banned"),
            Map.entry("tempban", "Temporarily banned"),
            Map.entry("ipban", "IP banned"),
            Map.entry("unban", "Unbanned"),
            Map.entry("mute", "Muted"),
            Map.entry("unmute", "Unmuted"),
            Map.entry("kick", "Kicked"),
            Map.entry("warn", "Warned"),
            Map.entry("jail", "Jailed"),
            Map.entry("unjail", "Released from jail"),
            Map.entry("freeze", "Frozen"),
            Map.entry("unfreeze", "Unfrozen"));

    /**
     * The colors are 24-bit RGB values for the embed side bar, looked up by the lowercased action.
     */
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("ban", 0xC0392B),
            Map.entry("tempban", 0xE74C3C),
            Map.entry("ipban", 0x922B21),
            Map.entry("unban", 0x27AE60),
            Map.entry("mute", 0xE67E22),
            Map.entry("unmute", 0x2ECC71),
            Map.entry("kick", 0xF39C12),
            Map.entry("warn", 0xF1C40F),
            Map.entry("jail", 0x8E44AD),
            Map.entry("unjail", 0x27AE60),
            Map.entry("freeze", 0x3498DB),
            Map.entry("unfreeze", 0x5DADE2));

    static final int NOTE_COLOR = 0x95A5A6;
    static final int REPORT_COLOR = 0x9B59B6;
    static final int ESCALATION_COLOR = 0xC0392B;

    private StaffPosts() { }

    public static StaffPost moderation(Notice notice, Instant when) {
        // Lowercasing makes "Ban" find "Banned". An unknown action such as "slap" keeps its own
        // text as the title ("slap: Steve") and gets the fallback grey.
        String action = notice.action().toLowerCase(Locale.ROOT);
        List<StaffPost.Field> fields = new ArrayList<>();
        fields.add(new StaffPost.Field("Player", notice.player(), true));
        fields.add(new StaffPost.Field("Staff", notice.staff(), true));
        if (notice.jail() != null) {
            fields.add(new StaffPost.Field("Jail", notice.jail(), true));
        }
        if (notice.expiresAt() != null) {
            // Expires is not inline, so it takes a full row below Player, Staff and Jail.
            fields.add(new StaffPost.Field("Expires", timestamp(notice.expiresAt()), false));
        }
        // A null or empty reason becomes "", and StaffPost then drops the field.
        fields.add(new StaffPost.Field("Reason", notice.reason() == null ? "" : notice.reason(), false));
        return new StaffPost(
                TITLES.getOrDefault(action, action) + ": " + notice.player(),
                COLORS.getOrDefault(action, 0x7F8C8D),
                fields,
                null,
                when);
    }

    public static StaffPost note(String author, String subject, String text, Instant when) {
        return new StaffPost(
                "Staff note: " + subject,
                NOTE_COLOR,
                List.of(new StaffPost.Field("Player", subject, true), new StaffPost.Field("Staff", author, true)),
                text,
                when);
    }

    public static StaffPost report(
            String reporter, @Nullable String target, String text,
            @Nullable String where, Instant when) {
        List<StaffPost.Field> fields = new ArrayList<>();
        fields.add(new StaffPost.Field("Reporter", reporter, true));
        if (target != null) {
            fields.add(new StaffPost.Field("Player", target, true));
        }
        // A null location becomes "", which drops the Where field.
        fields.add(new StaffPost.Field("Where", where == null ? "" : where, true));
        // With no target the reporter names the post, for example "Report from Alex"; otherwise
        // the target does.
        String title = target == null ? "Report from " + reporter : "Report: " + target;
        return new StaffPost(title, REPORT_COLOR, fields, text, when);
    }

    public static StaffPost escalation(String author, String subject, String text, Instant when) {
        return new StaffPost(
                "Escalation: " + subject,
                ESCALATION_COLOR,
                List.of(new StaffPost.Field("Target", subject, true), new StaffPost.Field("From", author, true)),
                text,
                when);
    }

    /** Discord timestamp markup for a moment in epoch milliseconds: full date, then relative time. */
    static String timestamp(long epochMillis) {
        // Integer division floors to whole seconds, so 90_500 ms gives "<t:90:f> (<t:90:R>)".
        // Discord renders that as a full date followed by a relative time.
        long seconds = epochMillis / 1000L;
        return "<t:" + seconds + ":f> (<t:" + seconds + ":R>)";
    }
}
