/*
 * Stateless helpers that turn a delay string into seconds, count the whole seconds left until an
 * instant, and render a second count for display.
 */
package codes.castled.allium.restart;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RestartTiming {
    private static final Pattern DELAY = Pattern.compile("(\\d+)([smhd]?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CLOCK_DELAY = Pattern.compile("(\\d{1,2}):([0-5]\\d)");

    private RestartTiming() {
    }

    /**
     * Accepts "now" (0), an "H:MM" clock form read as hours and minutes of delay, or digits with
     * an optional case-insensitive s, m, h or d suffix. "1:30" gives 5400 and "2h" gives 7200. A
     * clock form with 24 or more hours falls through to the suffix pattern, which rejects the
     * colon.
     */
    public static long delaySeconds(String input) {
        if (input.equalsIgnoreCase("now")) {
            return 0;
        }
        Matcher clock = CLOCK_DELAY.matcher(input);
        if (clock.matches()) {
            int hours = Integer.parseInt(clock.group(1));
            if (hours < 24) {
                return hours * 3600L + Integer.parseInt(clock.group(2)) * 60L;
            }
        }
        Matcher matcher = DELAY.matcher(input);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("invalid delay");
        }
        long amount = Long.parseLong(matcher.group(1));
        long factor = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "m" -> 60L;
            case "h" -> 3600L;
            case "d" -> 86400L;
            default -> 1L;
        };
        // The one-year cap of 31,536,000 seconds is divided by the unit so the comparison itself
        // cannot overflow: "365d" passes and "366d" fails.
        if (amount > 31_536_000L / factor) {
            throw new IllegalArgumentException("delay too large");
        }
        return amount * factor;
    }

    public static long secondsLeft(Instant from, Instant until) {
        // Partial seconds round up, so 1001 ms gives 2 and 1 ms gives 1. A target already in the
        // past gives 0.
        return Math.max(0L, (Duration.between(from, until).toMillis() + 999L) / 1000L);
    }

    /**
     * Larger units keep their zero parts: 125 gives "2m 5s", 3725 gives "1h 2m 5s", and 3600 gives
     * "1h 0m 0s".
     */
    public static String format(long seconds) {
        if (seconds < 60L) {
            return seconds + "s";
        }
        if (seconds < 3600L) {
            return seconds / 60L + "m " + seconds % 60L + "s";
        }
        return seconds / 3600L + "h " + seconds % 3600L / 60L + "m " + seconds % 60L + "s";
    }
}
