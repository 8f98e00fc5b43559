/*
 * Reads and prints the durations moderation commands take, such as "30m", "2h", "7d" or "1d12h".
 * parseMillis accepts one or more number-unit pairs with no spaces, ignoring case; units are s, m,
 * h, d, w, mo (30 days) and y (365 days), each also spelled out (sec, min, hour, day, week, month,
 * year, with or without a plural s). A bare number, an unknown unit, a total of zero or a total
 * that overflows a long all give empty. formatRemaining prints a span as "1d 2h 3m 4s", skipping
 * zero units and rounding up to whole seconds, so a running timer never shows "0s" early.
 */
package codes.castled.allium.moderation;

import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** Parses and formats human-written durations. */
public final class DurationParser {
    private static final long SECOND = 1_000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /** Every accepted unit spelling and its length in milliseconds. */
    private static final Map<String, Long> UNITS = Map.ofEntries(
            Map.entry("s", SECOND), Map.entry("sec", SECOND), Map.entry("secs", SECOND),
            Map.entry("second", SECOND), Map.entry("seconds", SECOND),
            Map.entry("m", MINUTE), Map.entry("min", MINUTE), Map.entry("mins", MINUTE),
            Map.entry("minute", MINUTE), Map.entry("minutes", MINUTE),
            Map.entry("h", HOUR), Map.entry("hr", HOUR), Map.entry("hrs", HOUR),
            Map.entry("hour", HOUR), Map.entry("hours", HOUR),
            Map.entry("d", DAY), Map.entry("day", DAY), Map.entry("days", DAY),
            Map.entry("w", WEEK), Map.entry("week", WEEK), Map.entry("weeks", WEEK),
            Map.entry("mo", MONTH), Map.entry("month", MONTH), Map.entry("months", MONTH),
            Map.entry("y", YEAR), Map.entry("year", YEAR), Map.entry("years", YEAR));

    /** One pair: up to 18 digits, so the number itself always fits a long, then a unit word. */
    private static final Pattern PAIR = Pattern.compile("(\\d{1,18})([a-z]+)");

    private DurationParser() {}

    /**
     * The duration in milliseconds, or empty when the text is not a positive duration. "1h30m"
     * gives 5,400,000 and "10S" gives 10,000, while "5", "0m", "1x" and "1h 30m" give empty.
     */
    public static OptionalLong parseMillis(@Nullable String text) {
        if (text == null) return OptionalLong.empty();
        String value = text.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return OptionalLong.empty();
        Matcher matcher = PAIR.matcher(value);
        long total = 0;
        int end = 0;
        while (end < value.length()) {
            // Each pair must start exactly where the previous one ended, so stray characters
            // anywhere make the whole text invalid.
            if (!matcher.find(end) || matcher.start() != end) return OptionalLong.empty();
            Long unit = UNITS.get(matcher.group(2));
            if (unit == null) return OptionalLong.empty();
            try {
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(matcher.group(1)), unit));
            } catch (ArithmeticException overflow) {
                return OptionalLong.empty();
            }
            end = matcher.end();
        }
        return total > 0 ? OptionalLong.of(total) : OptionalLong.empty();
    }

    /**
     * True when the text begins with an ASCII digit, which tells a mistyped duration ("5x") apart
     * from the first word of a reason.
     */
    public static boolean startsWithDigit(@Nullable String text) {
        if (text == null) return false;
        String value = text.trim();
        return !value.isEmpty() && value.charAt(0) >= '0' && value.charAt(0) <= '9';
    }

    /**
     * Prints days, hours, minutes and seconds, skipping zero units: 3,725,000 gives "1h 2m 5s",
     * 86,400,000 gives "1d", 1 gives "1s", and zero or less gives "0s".
     */
    public static String formatRemaining(long millis) {
        if (millis <= 0) return "0s";
        // Rounded up, without the overflow that adding 999 would risk near Long.MAX_VALUE.
        long seconds = millis / SECOND + (millis % SECOND == 0 ? 0 : 1);
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long rest = seconds % 60;
        StringBuilder out = new StringBuilder();
        append(out, days, "d");
        append(out, hours, "h");
        append(out, minutes, "m");
        append(out, rest, "s");
        return out.toString();
    }

    private static void append(StringBuilder out, long amount, String unit) {
        if (amount <= 0) return;
        if (!out.isEmpty()) out.append(' ');
        out.append(amount).append(unit);
    }
}
