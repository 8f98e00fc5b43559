/*
 * Validates and normalizes one kit's settings when the record is built, so every instance holds a
 * name that passed KitNames.validate, a cooldown within 0..MAX_COOLDOWN_SECONDS, a two-decimal
 * cost string and 1..36 item specs in an unmodifiable list. normalizeCost is public so the loader
 * can apply the same cost rule to raw YAML values. paid and cooldownMillis derive their results
 * from the stored fields on each call.
 */
package codes.castled.allium.kit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A validated kit definition loaded from one {@code kits/*.yml} file.
 *
 * <p>{@link #items} holds the item-spec strings as an unmodifiable copy in their given order.
 * {@link #sourceFile} is the diagnostic label of the file the kit came from (e.g.
 * {@code kits/starter.yml}).
 */
public record KitDefinition(
        String name,
        boolean enabled,
        long cooldownSeconds,
        boolean oneTime,
        String cost,
        List<String> items,
        String sourceFile) {

    /** Cap on {@code cooldown-seconds}: 0..365 days. */
    public static final long MAX_COOLDOWN_SECONDS = 365L * 24L * 60L * 60L;

    /** Cap on {@code items}: at most 36 entries. */
    public static final int MAX_ITEMS = 36;

    /** Canonical zero cost literal for free kits. */
    public static final String ZERO_COST = "0.00";

    /**
     * Digits, then an optional dot with one or two digits, and no sign, exponent or bare dot: "5",
     * "5.5" and "5.50" match, while "-1", ".5", "5." and "1e2" do not.
     */
    private static final Pattern DECIMAL_COST = Pattern.compile("^\\d+(\\.\\d{1,2})?$");

    /**
     * Parameters are reassigned before the fields are set, so the stored name, cost and items are
     * the normalized values; the first failed check throws.
     */
    public KitDefinition {
        name = KitNames.validate(name);
        if (cooldownSeconds < 0 || cooldownSeconds > MAX_COOLDOWN_SECONDS) {
            throw new IllegalArgumentException(
                    "cooldownSeconds must be between 0 and " + MAX_COOLDOWN_SECONDS + ", got " + cooldownSeconds);
        }
        // Normalizing here makes "5" and "5.00" the same stored value, so record equality and
        // saved files agree.
        cost = normalizeCost(cost);
        Objects.requireNonNull(items, "items");
        if (items.isEmpty()) {
            throw new IllegalArgumentException("items must not be empty");
        }
        if (items.size() > MAX_ITEMS) {
            throw new IllegalArgumentException("items must have at most " + MAX_ITEMS + " entries");
        }
        // The copy comes after the size checks, and List.copyOf throws on null entries.
        items = List.copyOf(items);
        Objects.requireNonNull(sourceFile, "sourceFile");
    }

    /**
     * Normalize a cost to canonical two-decimal text: non-negative, at most two fractional digits.
     * Throws {@link IllegalArgumentException} otherwise.
     */
    public static String normalizeCost(String cost) {
        if (cost == null) {
            throw new IllegalArgumentException("cost must not be null");
        }
        String trimmed = cost.trim();
        if (!DECIMAL_COST.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(
                    "cost must be non-negative decimal text with at most 2 fractional digits (e.g. '0.00'), got '"
                            + cost + "'");
        }
        // UNNECESSARY never throws here because the pattern allows at most two fractional digits:
        // "7.5" becomes "7.50" and "007" becomes "7.00".
        return new BigDecimal(trimmed).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    /** True when the kit is a paid kit (positive cost). */
    public boolean paid() {
        // compareTo ignores scale, so "0.00" and "0" are both free.
        return new BigDecimal(cost).compareTo(BigDecimal.ZERO) > 0;
    }

    /** The cooldown in milliseconds. */
    public long cooldownMillis() {
        // At most 365 days, this is 31,536,000,000 ms, which fits a long; multiplyExact would
        // throw rather than wrap if it did not.
        return Math.multiplyExact(cooldownSeconds, 1000L);
    }
}
