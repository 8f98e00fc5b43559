/*
 * Splits a two- or three-token enchant command into an enchantment token, a level and an optional
 * target name, without looking anything up itself. Two tokens are always read as enchantment then
 * level. For three tokens, the caller's predicates and the level parser are evaluated once per
 * position, and an ordered set of rules chooses between enchantment-level-target and
 * target-enchantment-level.
 */
package codes.castled.allium.essentials;

import java.util.Optional;
import java.util.function.Predicate;

/** Parses enchant command arguments without depending on Bukkit registries. */
public final class EnchantArgParser {
    /** Highest level the parser lets through on input. */
    public static final int MAX_LEVEL = 255;

    /** Parsed command shape before registry and player lookup. */
    public record ParsedEnchant(String enchantmentToken, int level, String targetName) {}

    private EnchantArgParser() {}

    /**
     * Parse an enchantment, a level and an optional target.
     *
     * <p>Accepted shapes:
     * {@code id level}, {@code id level target}, and {@code target id level}.
     * With three parts, the predicates decide which order is meant.
     *
     * @param parts        whitespace-separated command parts
     * @param isEnchantment registry predicate for enchantment tokens
     * @param isTargetName target predicate for target-name candidates
     * @return parsed command, or empty for an unsupported shape
     */
    public static Optional<ParsedEnchant> parse(
            String[] parts,
            Predicate<String> isEnchantment,
            Predicate<String> isTargetName) {
        if (parts == null || parts.length < 2 || parts.length > 3) {
            return Optional.empty();
        }
        if (parts.length == 2) {
            // In this shape the enchantment token is not checked against the predicate; only the
            // level has to parse.
            Integer singleLevel = parseLevel(parts[1]);
            if (singleLevel == null) {
                return Optional.empty();
            }
            return Optional.of(new ParsedEnchant(parts[0], singleLevel, null));
        }

        boolean leadEnchantment = isEnchantment.test(parts[0]);
        boolean middleEnchantment = isEnchantment.test(parts[1]);
        boolean leadTarget = isTargetName.test(parts[0]);
        boolean trailingTarget = isTargetName.test(parts[2]);
        Integer middleLevel = parseLevel(parts[1]);
        Integer trailingLevel = parseLevel(parts[2]);

        // The enchantment-first order applies when token 0 is an enchantment and token 1 is a
        // level, as in "sharpness 5 Steve"; if token 1 is also an enchantment and token 2 is a
        // level, this rule gives way to the target-first rule.
        if (leadEnchantment && middleLevel != null && (trailingLevel == null || !middleEnchantment)) {
            return Optional.of(new ParsedEnchant(parts[0], middleLevel, parts[2]));
        }
        // The target-first order covers inputs such as "Steve sharpness 5"; a leading token that
        // is not an enchantment is taken as the target even when the target predicate rejects it.
        if ((leadTarget || !leadEnchantment) && middleEnchantment && trailingLevel != null) {
            return Optional.of(new ParsedEnchant(parts[1], trailingLevel, parts[0]));
        }
        // These are the fallbacks when no predicate decides: a middle level with a last token that
        // is neither numeric nor a target reads enchantment-first, and otherwise a numeric last
        // token reads target-first.
        if (middleLevel != null && trailingLevel == null && !trailingTarget) {
            return Optional.of(new ParsedEnchant(parts[0], middleLevel, parts[2]));
        }
        if (trailingLevel != null) {
            return Optional.of(new ParsedEnchant(parts[1], trailingLevel, parts[0]));
        }
        return Optional.empty();
    }

    /** Parse a level in {@code [0, MAX_LEVEL]}, or null when invalid. */
    public static Integer parseLevel(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Whitespace is trimmed and a sign is accepted, so " +5 " gives 5; level 0 passes,
            // while 256 or anything beyond int range gives null.
            int level = Integer.parseInt(raw.trim());
            if (level < 0 || level > MAX_LEVEL) {
                return null;
            }
            return level;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
