/*
 * Turns free-text time-of-day input into a tick within one 24000-tick day, and turns ticks back
 * into a tick count with an HH:MM clock. parseTimeTicks trims and lowercases the input, then tries
 * named moments, twelve-hour clocks, 24-hour clocks and raw tick counts in that order; the first
 * shape that matches decides the result. Both clock parsers pass their hour and minute to
 * fromClock, which shifts by 6000 ticks so that 06:00 is tick 0. formatTime applies the reverse
 * shift. Every method is static and no state is shared.
 */
package codes.castled.allium.essentials;

import java.util.Locale;
import java.util.OptionalLong;

/**
 * Parses Minecraft day times.
 *
 * <p>Accepts a small vocabulary: a few named moments (sunrise, noon, etc.),
 * twelve-hour clocks ({@code 6am}, {@code 6:00pm}), 24-hour clocks
 * ({@code 18:30}), and raw tick numbers ({@code 1000}, {@code 6000t}).
 *
 * <p>The Minecraft day is split as follows. Tick {@code 0} = 06:00.
 * Tick {@code 6000} = 12:00 (noon). Tick {@code 12000} = 18:00 (sunset).
 * Tick {@code 18000} = 00:00 (midnight). Tick {@code 23000} = 05:00
 * (sunrise). One Minecraft day = 24000 ticks.
 */
public final class DayTimes {
    /** Length of one Minecraft day in ticks. */
    public static final long DAY_TICKS = 24000L;

    /** Maximum tick value accepted on the command line. */
    public static final long MAX_ADD_TICKS = 100L * DAY_TICKS;

    private DayTimes() {}

    /**
     * Parse a free-text time spec into a Minecraft tick.
     *
     * <p>Returns {@link OptionalLong#empty()} for anything that does not
     * parse.
     */
    public static OptionalLong parseTimeTicks(String text) {
        // Null and blank input both give empty, so the later steps can rely on a non-empty trimmed
        // string.
        if (text == null || text.trim().isEmpty()) {
            return OptionalLong.empty();
        }
        // Lowercasing with the root locale lets "NOON", "6PM" and "12T" match the lowercase
        // literals below whatever the platform locale is.
        String normalized = text.trim().toLowerCase(Locale.ROOT);

        // Named anchor moments.
        Long named = named(normalized);
        if (named != null) {
            return OptionalLong.of(named);
        }

        // 12-hour clock: "6am", "6:00pm", "12:30am".
        if (normalized.endsWith("am") || normalized.endsWith("pm")) {
            // Input that ends in am or pm is settled here whether it is valid or not, so a failed
            // twelve-hour parse such as "13pm" returns empty and never reaches the tick path.
            return parseTwelveHourClock(normalized);
        }

        // 24-hour clock: "HH:MM" with optional leading zeros.
        if (normalized.contains(":")) {
            // Any other input that contains a colon is tried only as HH:MM, so "6:00t" comes back
            // empty.
            return parseClock(normalized);
        }

        // Raw integer ticks, with optional t/tick/ticks suffix.
        String stripped = stripTicksSuffix(normalized);
        // The suffix strip can leave an empty string ("ticks" on its own becomes ""), and that is
        // rejected here before parsing.
        if (!stripped.isEmpty() && allDigits(stripped)) {
            try {
                // A digit run too long for a long throws, and the catch below turns it into empty.
                long ticks = Long.parseLong(stripped);
                // The cap is 100 days, which is 2,400,000 ticks; larger counts are rejected rather
                // than wrapped.
                if (ticks < 0 || ticks > MAX_ADD_TICKS) {
                    return OptionalLong.empty();
                }
                // Counts past one day wrap, so "30000" gives 6000 and "24000" gives 0.
                return OptionalLong.of(ticks % DAY_TICKS);
            } catch (NumberFormatException ignored) {
                return OptionalLong.empty();
            }
        }
        return OptionalLong.empty();
    }

    /**
     * Format a tick as {@code "T ticks (HH:MM)"}, where the {@code (HH:MM)}
     * suffix is the wall-clock time of day.
     */
    public static String formatTime(long ticks) {
        // The double modulo keeps negative input in range: -1000 gives 23000, where a plain %
        // would leave -1000.
        long normalized = ((ticks % DAY_TICKS) + DAY_TICKS) % DAY_TICKS;
        // Offset by 6000 ticks so tick 0 lines up with 06:00, then convert to a
        // rounded minute of the day; a value that rounds up to 1440 wraps to 00:00.
        long minuteOfDay = Math.round(((normalized + 6000L) % DAY_TICKS) * 60.0 / 1000.0) % 1440L;
        long hour = minuteOfDay / 60L;
        long minute = minuteOfDay % 60L;
        // The normalized tick is printed, so formatTime(30000) reads "6000 ticks (12:00)".
        return String.format(Locale.ROOT, "%d ticks (%02d:%02d)", normalized, hour, minute);
    }

    /** Named anchor moments map onto Minecraft default tick values. */
    private static Long named(String value) {
        // The values follow the table in the class comment, so midnight is 18000 (00:00) and
        // sunrise is 23000 (05:00); any other word gives null, and parseTimeTicks moves on to the
        // clock and tick forms.
        return switch (value) {
            case "day", "morning" -> 1000L;
            case "noon", "midday" -> 6000L;
            case "afternoon" -> 9000L;
            case "sunset", "dusk" -> 12000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            case "sunrise", "dawn" -> 23000L;
            default -> null;
        };
    }

    /** Give back the value with a tick suffix removed, or unchanged. */
    static String stripTicksSuffix(String value) {
        // Only one suffix is removed, so "5tt" becomes "5t" and then fails the caller's digit
        // check.
        if (value.endsWith("ticks")) {
            return value.substring(0, value.length() - "ticks".length());
        }
        if (value.endsWith("tick")) {
            return value.substring(0, value.length() - "tick".length());
        }
        if (value.endsWith("t")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    /** Handle {@code Nam/pm} and {@code N:NNam/pm}. */
    private static OptionalLong parseTwelveHourClock(String value) {
        boolean pm = value.endsWith("pm");
        // Drops the two-letter am/pm marker; "pm" on its own leaves an empty body, which is
        // rejected just below.
        String body = value.substring(0, value.length() - 2);
        if (body.isEmpty()) {
            return OptionalLong.empty();
        }
        int hour;
        int minute;
        try {
            if (body.contains(":")) {
                // The -1 limit keeps trailing empty fields, so "6:pm" splits to ["6", ""] and
                // fails the empty check instead of collapsing to one part.
                String[] parts = body.split(":", -1);
                if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
                    return OptionalLong.empty();
                }
                if (!allDigits(parts[0]) || !allDigits(parts[1])) {
                    return OptionalLong.empty();
                }
                hour = Integer.parseInt(parts[0]);
                minute = Integer.parseInt(parts[1]);
            } else {
                if (!allDigits(body)) {
                    return OptionalLong.empty();
                }
                hour = Integer.parseInt(body);
                minute = 0;
            }
        } catch (NumberFormatException ignored) {
            return OptionalLong.empty();
        }
        // 12-hour clock is 1..12. 24-hour value: hour mod 12, plus 12 if pm.
        if (hour < 1 || hour > 12 || minute < 0 || minute > 59) {
            return OptionalLong.empty();
        }
        // 12am becomes hour 0 (tick 18000), 12pm becomes 12 (tick 6000), and 6pm becomes 18 (tick
        // 12000).
        int absolute24 = (hour % 12) + (pm ? 12 : 0);
        return OptionalLong.of(fromClock(absolute24, minute));
    }

    /** Handle {@code HH:MM} 24-hour clock. */
    private static OptionalLong parseClock(String value) {
        // This uses the same -1 split as the twelve-hour path, so "18:" and ":30" fail the empty
        // check and "1:2:3" fails the two-part check.
        String[] parts = value.split(":", -1);
        if (parts.length != 2) {
            return OptionalLong.empty();
        }
        if (parts[0].isEmpty() || parts[1].isEmpty()) {
            return OptionalLong.empty();
        }
        if (!allDigits(parts[0]) || !allDigits(parts[1])) {
            return OptionalLong.empty();
        }
        int hour;
        int minute;
        try {
            // Even after the digit check, parseInt can still throw on a digit run too long for an
            // int.
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ignored) {
            return OptionalLong.empty();
        }
        // Leading zeros are optional, so "06:05" and "6:5" both give hour 6 and minute 5.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(fromClock(hour, minute));
    }

    /**
     * Convert a 24-hour clock value to a tick count, rounding the minutes
     * the same way as {@link #formatTime(long)}.
     */
    private static long fromClock(int hour, int minute) {
        // Each hour is 1000 ticks and each minute is 1000/60 ticks, rounded to the nearest tick;
        // the 6000 shift places 06:00 at tick 0. For 18:30 this gives 18000 + 500 - 6000 = 12500.
        long base = hour * 1000L + Math.round(minute * 1000.0 / 60.0) - 6000L;
        // Early-morning times go negative before wrapping: 00:00 gives -6000 and then 18000, and
        // 05:59 gives 5000 + 983 - 6000 = -17 and then 23983.
        return ((base % DAY_TICKS) + DAY_TICKS) % DAY_TICKS;
    }

    /** Check that every character is a decimal digit. */
    static boolean allDigits(String value) {
        for (int index = 0; index < value.length(); index++) {
            // Character.isDigit also accepts non-ASCII decimal digits, and an empty string returns
            // true, so callers check for emptiness themselves.
            if (!Character.isDigit(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }
}
