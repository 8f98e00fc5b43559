/*
 * Turns a bottle naming such as "500", "10l" or a range like "100-200" into a count of points,
 * converting levels with Experience.totalForLevel. parseAmount trims and lowercases the input and,
 * when ranges are allowed, splits it at the first dash and lets the caller's pick choose between
 * the two bounds. parseSingle validates each single value.
 */
package codes.castled.allium.xp;

import java.util.Locale;
import java.util.OptionalInt;
import java.util.function.IntBinaryOperator;

/**
 * Calculations shared by the experience bottles: what a naming may ask
 * for, and the item keys the values are kept under.
 *
 * <p>
 * The currency of a bottle is {@link Experience#totalForLevel(int)
 * experience points}, not levels.
 */
public final class XpBottles {

    /** Item key of a bottle's amount. */
    public static final String KEY_AMOUNT = "xp_voucher_amount";

    /** Item key of a bottle's signer. */
    public static final String KEY_SIGNER = "xp_voucher_signer";

    private XpBottles() {
    }

    /**
     * Reads a bottle naming.
     *
     * <p>
     * Digit strings up to ten digits, two of them around the first dash
     * for a range, and a trailing l for levels. The result is in points,
     * positive and up to the integer max.
     *
     * @param input the argument
     * @param allowRange true if a range is accepted
     * @param pick draws a value from a range, typically an rng
     * @return the naming in points, empty if it is no naming
     */
    public static OptionalInt parseAmount(
            String input,
            boolean allowRange,
            IntBinaryOperator pick) {
        if(input == null || input.trim().isEmpty()) {
            return OptionalInt.empty();
        }
        String text = input.trim().toLowerCase(Locale.ROOT);
        // Only a dash after the first character starts a range; a leading dash such as "-5" goes
        // to parseSingle, whose digit check refuses it, so negative namings never pass.
        int dash = text.indexOf('-');
        if(dash > 0) {
            if(!allowRange) {
                return OptionalInt.empty();
            }
            // Each bound carries its own suffix and is converted to points before the comparison.
            // Example: "10l-20l" gives 160 and 550 and calls pick(160, 550), while "1-2-3" fails
            // because "2-3" is no digit string.
            OptionalInt min = parseSingle(text.substring(0, dash).trim());
            OptionalInt max = parseSingle(text.substring(dash + 1).trim());
            if(min.isEmpty() || max.isEmpty() || min.getAsInt() > max.getAsInt()) {
                return OptionalInt.empty();
            }
            return OptionalInt.of(pick.applyAsInt(min.getAsInt(), max.getAsInt()));
        }
        return parseSingle(text);
    }

    private static OptionalInt parseSingle(String input) {
        if(input.isEmpty()) {
            return OptionalInt.empty();
        }
        // The lowercasing in parseAmount lets an upper-case "L" match here too.
        boolean levels = input.endsWith("l");
        String digits = levels ? input.substring(0, input.length() - 1) : input;
        if(!digits.matches("\\d{1,10}")) {
            return OptionalInt.empty();
        }
        long value;
        try {
            value = Long.parseLong(digits);
        }
        catch(NumberFormatException number) {
            return OptionalInt.empty();
        }
        // Rejects zero, including "0l" and "0000".
        if(value <= 0) {
            return OptionalInt.empty();
        }
        if(levels) {
            if(value > Experience.MAX_LEVEL) {
                return OptionalInt.empty();
            }
            // Example: "30l" gives totalForLevel(30) = 1395 points.
            long points = Experience.totalForLevel((int) value);
            return points > 0 && points <= Integer.MAX_VALUE
                    ? OptionalInt.of((int) points)
                    : OptionalInt.empty();
        }
        // MAX_POINTS works out below Integer.MAX_VALUE, so it is the binding limit: "2147483647"
        // is refused although it fits an int.
        return value <= Integer.MAX_VALUE && value <= Experience.MAX_POINTS
                ? OptionalInt.of((int) value)
                : OptionalInt.empty();
    }

}
