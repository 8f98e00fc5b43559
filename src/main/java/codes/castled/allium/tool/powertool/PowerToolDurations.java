/*
 * Converts between duration strings and milliseconds or ticks: parseMillis reads the DSL form,
 * millisToTicks turns milliseconds into scheduler ticks, and the two format methods write values
 * back compactly for documents.
 */
package codes.castled.allium.tool.powertool;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Parses and formats the unit-suffixed durations used across the PowerTool DSL.
 *
 * <p>Accepted forms: a bare number (seconds), or tokens of {@code <n><unit>} concatenated in
 * any order, units: {@code ms} {@code s} {@code m} {@code h} {@code d} {@code t} (1 tick = 50 ms).
 * Examples: {@code 1500ms}, {@code 1s500ms}, {@code 2m30s}, {@code 3t}.
 */
public final class PowerToolDurations {

  /**
   * ms is listed before m and s so 5ms reads as five milliseconds, not five minutes followed by a
   * stray s.
   */
  private static final Pattern TOKEN = Pattern.compile("(\\d+)(ms|s|m|h|d|t)");
  private static final Pattern PLAIN_NUMBER = Pattern.compile("^\\d+$");

  private PowerToolDurations() {
  }

  /**
   * Parses the unit-suffixed duration form to milliseconds.
   *
   * @throws IllegalArgumentException on any malformed input
   */
  public static long parseMillis(@Nullable String raw) {
    if (raw == null || raw.isBlank()) {
      return 0L;
    }
    String normalized = raw.trim().toLowerCase(Locale.ROOT);
    // A bare number means seconds, e.g. 90 gives 90000.
    if (PLAIN_NUMBER.matcher(normalized).matches()) {
      return Math.multiplyExact(Long.parseLong(normalized), 1000L);
    }
    Matcher matcher = TOKEN.matcher(normalized);
    int cursor = 0;
    long total = 0L;
    while (matcher.find()) {
      // Tokens must sit back to back from the start; any gap, such as the space in 2m 30s, leaves
      // the cursor behind and the input is rejected. Example: 2m30s is 120000 + 30000 = 150000.
      if (matcher.start() != cursor) {
        throw new IllegalArgumentException("invalid duration '" + raw + "'");
      }
      long amount = Long.parseLong(matcher.group(1));
      long unitMillis = switch (matcher.group(2)) {
        case "ms" -> 1L;
        case "s" -> 1000L;
        case "m" -> 60_000L;
        case "h" -> 3_600_000L;
        case "d" -> 86_400_000L;
        case "t" -> 50L;
        default -> throw new IllegalArgumentException("invalid unit in '" + raw + "'");
      };
      // Exact arithmetic throws ArithmeticException instead of wrapping on overflow.
      total = Math.addExact(total, Math.multiplyExact(amount, unitMillis));
      cursor = matcher.end();
    }
    // Catches trailing text the pattern could not match, e.g. 5x.
    if (cursor != normalized.length()) {
      throw new IllegalArgumentException("invalid duration '" + raw + "'");
    }
    return total;
  }

  /** Rounds milliseconds up to the next tick for delay scheduling. */
  public static long millisToTicks(long millis) {
    if (millis <= 0L) {
      return 0L;
    }
    // Adding 49 before dividing rounds up: 51 ms gives 2 ticks and 1 ms gives 1.
    return Math.max(1L, (millis + 49L) / 50L);
  }

  /** Formats milliseconds as a compact duration for persistence and placeholders ("1m30s"). */
  public static String formatMillis(long millis) {
    if (millis <= 0L) {
      return "0s";
    }
    if (millis < 1000L) {
      return millis + "ms";
    }
    if (millis < 60_000L) {
      long seconds = millis / 1000L;
      long remainder = millis % 1000L;
      // Under a minute, whole seconds print as 5s and others with a millisecond part, e.g. 1500
      // becomes 1s500ms.
      return remainder == 0L ? seconds + "s" : seconds + "s" + remainder + "ms";
    }
    long hours = millis / 3_600_000L;
    long minutes = (millis % 3_600_000L) / 60_000L;
    long seconds = (millis % 60_000L) / 1000L;
    StringBuilder builder = new StringBuilder();
    if (hours > 0L) {
      builder.append(hours).append('h');
    }
    if (minutes > 0L) {
      builder.append(minutes).append('m');
    }
    // Seconds are printed only under an hour, so 90000 gives 1m30s while an hour or more shows
    // hours and minutes only.
    if (seconds > 0L && hours == 0L) {
      builder.append(seconds).append('s');
    }
    return builder.toString();
  }

  /** Formats ticks as whole seconds where they divide evenly, else as ticks. */
  public static String formatTicks(long ticks) {
    if (ticks <= 0L) {
      return "0t";
    }
    return ticks % 20L == 0L ? (ticks / 20L) + "s" : ticks + "t";
  }
}
