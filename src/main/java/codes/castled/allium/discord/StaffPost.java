/*
 * An immutable embed whose compact constructor applies Discord's size limits. Because of that,
 * both the webhook JSON built here and the DiscordSRV embed can use its fields unchecked. The
 * static helpers isRoleId and mentions are the shared check for role and channel snowflakes and
 * the shared way to render role mentions, used across the feeds.
 */
package codes.castled.allium.discord;

import codes.castled.allium.pack.Json;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * One embed for the staff feeds, cut to Discord's limits when it is built,
 * with its webhook JSON form.
 */
public record StaffPost(
        String title,
        int color,
        List<Field> fields,
        /** The long text of a note, report or escalation. */
        @Nullable String description,
        Instant timestamp) {

    /** One embed field. */
    public record Field(String name, String value, boolean inline) { }

    /** Discord's limit on an embed title. */
    public static final int TITLE_LIMIT = 256;
    /** Discord's limit on a field name. */
    public static final int FIELD_NAME_LIMIT = 256;
    /** Discord's limit on a field value. */
    public static final int FIELD_VALUE_LIMIT = 1024;
    /** Discord's limit on an embed description. */
    public static final int DESCRIPTION_LIMIT = 4096;

    /**
     * It accepts 15–22 digits. DiscordSrvRoute also uses it to recognise channel IDs.
     */
    private static final Pattern ROLE_ID = Pattern.compile("[0-9]{15,22}");

    /**
     * A null fields list throws here; a null title or field name becomes "" through cut.
     */
    public StaffPost {
        // Cut here so a finished StaffPost is always postable.
        title = cut(title, TITLE_LIMIT);
        List<Field> cut = new ArrayList<>();
        for (Field field : fields) {
            // For example, a Reason field given "" is dropped, which lets the factories pass empty
            // strings freely.
            if (field.value() == null || field.value().isBlank()) {
                continue; // Discord rejects an embed with an empty field value outright.
            }
            cut.add(new Field(cut(field.name(), FIELD_NAME_LIMIT), cut(field.value(), FIELD_VALUE_LIMIT), field.inline()));
        }
        fields = List.copyOf(cut);
        // A blank description becomes null, so both senders leave it out.
        description = description == null || description.isBlank() ? null : cut(description, DESCRIPTION_LIMIT);
    }

    /** Role mentions, space-separated, for a message's content. */
    public static String mentions(List<String> roles) {
        StringBuilder mentions = new StringBuilder();
        for (String role : roles) {
            // Values that are not IDs are skipped silently. ["123456789012345678", "admins"]
            // yields "<@&123456789012345678>".
            if (!ROLE_ID.matcher(role).matches()) {
                continue;
            }
            if (!mentions.isEmpty()) {
                mentions.append(' ');
            }
            mentions.append("<@&").append(role).append('>');
        }
        return mentions.toString();
    }

    /** A Discord snowflake as configured for a role mention; not a name to guess at. */
    public static boolean isRoleId(String value) {
        return value != null && ROLE_ID.matcher(value).matches();
    }

    /**
     * The webhook execute body. <samp>allowed_mentions</samp> is set in every
     * payload so no text in the embed can ping anyone, while each configured
     * role ID is listed so that mentioning it in the content still works.
     */
    public String webhookPayload(
            String username, @Nullable String avatarUrl, @Nullable String footer,
            List<String> mentions) {
        Map<String, Object> embed = new LinkedHashMap<>();
        embed.put("title", title);
        // Masking keeps only 24-bit RGB, so a negative int such as -1 becomes 0xFFFFFF.
        embed.put("color", color & 0xFFFFFF);
        if (description != null) {
            embed.put("description", description);
        }
        List<Map<String, Object>> embedFields = new ArrayList<>();
        for (Field field : fields) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", field.name());
            entry.put("value", field.value());
            entry.put("inline", field.inline());
            embedFields.add(entry);
        }
        if (!embedFields.isEmpty()) {
            embed.put("fields", embedFields);
        }
        if (footer != null && !footer.isBlank()) {
            embed.put("footer", Map.of("text", cut(footer, 2048)));
        }
        // Instant.toString gives ISO-8601 in UTC, which matches the embed timestamp format.
        embed.put("timestamp", timestamp.toString());

        Map<String, Object> body = new LinkedHashMap<>();
        // The username is capped at 80 characters; a blank or null one becomes "Allium".
        body.put("username", cut(username == null || username.isBlank() ? "Allium" : username, 80));
        if (avatarUrl != null && !avatarUrl.isBlank()) {
            body.put("avatar_url", avatarUrl);
        }
        // The IDs are filtered again here, so the allow-list matches exactly what the content
        // mentions.
        List<String> roles = mentions.stream().filter(StaffPost::isRoleId).toList();
        String content = mentions(roles);
        if (!content.isEmpty()) {
            body.put("content", content);
        }
        body.put("embeds", List.of(embed));
        Map<String, Object> allowedMentions = new LinkedHashMap<>();
        // An empty parse list turns off automatic mention parsing, and the roles list then allows
        // just those roles.
        allowedMentions.put("parse", List.of());
        allowedMentions.put("roles", roles);
        body.put("allowed_mentions", allowedMentions);
        return Json.write(body);
    }

    /** Hard truncation to the limit, ending in an ellipsis when cut. */
    static String cut(String text, int limit) {
        if (text == null) {
            return "";
        }
        // The ellipsis takes the last slot, so the result is exactly limit characters. With limit
        // 5, "abcdefg" becomes "abcd…".
        return text.length() <= limit ? text : text.substring(0, limit - 1) + "\u2026";
    }
}
