/*
 * Static helpers that read the parts of a clear-inventory command: a positive item count, a
 * material key compared after normalization, and a wildcard token that means everything.
 */
package codes.castled.allium.essentials;

import java.util.Locale;

/** Parses {@code /clear} arguments: max count, material key and the "all" token. */
public final class InventoryClearFilter {
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private InventoryClearFilter() {
    }

    /** Positive {@code maxCount}, or null when invalid. */
    public static Integer parseMaxCount(String raw) {
        // Whitespace-only input is rejected before parsing; zero, negatives and numbers beyond int
        // range all give null.
        if (raw == null || raw.codePoints().allMatch(Character::isWhitespace)) {
            return null;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            return value >= 1 ? value : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Strip {@code minecraft:} and fold dashes so keys compare as one spelling. */
    public static String normalizeMaterialToken(String raw) {
        if (raw == null) {
            return "";
        }
        String token = raw.trim().toLowerCase(Locale.ROOT);
        if (token.startsWith("minecraft:")) {
            token = token.substring("minecraft:".length());
        }
        // For example, " Minecraft:Oak-Log " becomes "oak_log".
        return token.replace('-', '_');
    }

    public static boolean matchesMaterialKey(String stackKey, String entered) {
        // An empty or whitespace-only filter matches every stack, while a blank stack key never
        // matches a real filter.
        if (entered == null || entered.codePoints().allMatch(Character::isWhitespace)) {
            return true;
        }
        if (stackKey == null || stackKey.codePoints().allMatch(Character::isWhitespace)) {
            return false;
        }
        return normalizeMaterialToken(stackKey).equals(normalizeMaterialToken(entered));
    }

    public static boolean isAllToken(String raw) {
        // After trimming, both "*" and "all" in any case count as the wildcard.
        return raw != null && ("*".equals(raw.trim()) || "all".equalsIgnoreCase(raw.trim()));
    }
}
