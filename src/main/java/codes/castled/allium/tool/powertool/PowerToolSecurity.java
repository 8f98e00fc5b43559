/*
 * Checks and rewrites player-configured power tool data before it is used: tool ids, command text,
 * target selectors and {name} placeholders. Every member is static and keeps no state.
 * isConsoleCommandAllowed runs both the command and each allowlist entry through cleanCommand, so
 * the two are compared in the same slash-free form. firstUnknownPlaceholder reports only names
 * outside ALLOWED_PLACEHOLDERS, while applyPlaceholders substitutes whatever map it is given.
 */
package codes.castled.allium.tool.powertool;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class PowerToolSecurity {
    private static final Pattern TOOL_ID = Pattern.compile("^[a-z0-9_]{2,48}$");
    private static final Pattern SELECTOR = Pattern.compile("(?<!\\S)@[aeprs](\\[[^\\]]*\\])?", Pattern.CASE_INSENSITIVE);
    /**
     * Only lowercase names are captured, so "{Player}" is neither reported nor replaced.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z0-9_]+)\\}");

    public static final Set<String> ALLOWED_PLACEHOLDERS = Set.of(
            "player", "uuid", "world", "x", "y", "z", "yaw", "pitch", "hand", "item",
            "target", "target_uuid", "block_x", "block_y", "block_z", "block_type"
    );

    private PowerToolSecurity() {
    }

    public static boolean isValidToolName(@Nullable String name) {
        // The trimmed name must be 2 to 48 lowercase letters, digits or underscores, so hyphens
        // and uppercase fail here even though normalizeToolName would convert them.
        return name != null && TOOL_ID.matcher(name.trim()).matches();
    }

    public static String normalizeToolName(String name) {
        return name.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    public static String cleanCommand(String command) {
        String value = command.trim();
        // Repeated leading slashes and the spaces between them are all removed, so " // say hi"
        // becomes "say hi".
        while (value.startsWith("/")) {
            value = value.substring(1).trim();
        }
        return value;
    }

    public static boolean containsSelectors(@Nullable String command) {
        return command != null && SELECTOR.matcher(command).find();
    }

    public static boolean isConsoleCommandAllowed(@Nullable String command, Collection<String> allowlist) {
        if (command == null || command.isBlank() || allowlist == null) {
            return false;
        }
        String clean = cleanCommand(command);
        if (clean.isEmpty()) {
            return false;
        }
        // An empty allowlist permits every non-empty command.
        if (allowlist.isEmpty()) {
            return true;
        }
        // Only the first word is checked, lowercased; "/Give @p diamond" gives the root "give".
        int space = clean.indexOf(' ');
        String root = (space >= 0 ? clean.substring(0, space) : clean).toLowerCase(Locale.ROOT);
        for (String allowed : allowlist) {
            if (allowed == null || allowed.isBlank()) {
                continue;
            }
            String pattern = cleanCommand(allowed).toLowerCase(Locale.ROOT);
            if ("*".equals(pattern)) {
                return true;
            }
            // An entry ending in ":" acts as a namespace prefix, so "minecraft:" allows
            // "minecraft:give"; any other entry must equal the root exactly.
            if (pattern.endsWith(":")) {
                if (root.startsWith(pattern)) {
                    return true;
                }
            } else if (root.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String firstUnknownPlaceholder(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(value);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!ALLOWED_PLACEHOLDERS.contains(name)) {
                return name;
            }
        }
        return null;
    }

    public static String applyPlaceholders(String value, Map<String, String> placeholders) {
        if (value == null || value.isEmpty() || placeholders.isEmpty()) {
            return value;
        }
        String output = value;
        // Each "{key}" token is replaced in map iteration order, and a null value leaves its token
        // in place.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            if (entry.getValue() != null) {
                output = output.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return output;
    }
}
