/*
 * Turns balances, positions, world ticks and second counts into locale-independent text, using
 * Locale.ROOT wherever a formatter is involved. The balance helpers back the plain, _fixed,
 * _commas and _formatted suffixes, and shortened falls back to fixed below one thousand. Clock and
 * date helpers treat a day as 24000 ticks with tick 0 at 6:00, and durationShort trims the output
 * of duration.
 */
package codes.castled.allium.placeholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Deterministic formatting for placeholders. */
public final class PlaceholderFormats {
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * A fixed 365-day year with no leap day, used by date.
     */
    private static final int[] DAYS_PER_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final long TICKS_PER_DAY = 24_000L;
    private static final long TICKS_PER_HOUR = 1_000L;

    private PlaceholderFormats() {
    }

    /** Currency formatting: HALF_EVEN to two digits for balance displays. */
    public static String plain(BigDecimal amount) {
        // HALF_EVEN rounds 2.345 to 2.34 and 2.355 to 2.36.
        return amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString();
    }

    /** {@code _fixed}: truncated to the whole amount. */
    public static String fixed(BigDecimal amount) {
        // DOWN truncates toward zero: 9.99 gives 9 and -1.7 gives -1.
        return amount.setScale(0, RoundingMode.DOWN).toPlainString();
    }

    /** {@code _commas}: grouped thousands, up to two decimals. */
    public static String commas(BigDecimal amount) {
        // 1234567.891 gives 1,234,567.89; trailing zero decimals are dropped, so 5.10 gives 5.1.
        return new DecimalFormat("#,##0.##",
            DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount);
    }

    /** {@code _formatted}: shortened k/M/B notation. */
    public static String shortened(BigDecimal amount) {
        // 1500000 gives 1.5M and 2500 gives 2.5k, while 999 falls through to fixed as 999.
        double value = amount.doubleValue();
        if (Math.abs(value) >= 1_000_000_000d) {
            return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000d);
        }
        if (Math.abs(value) >= 1_000_000d) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000d);
        }
        if (Math.abs(value) >= 1_000d) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000d);
        }
        return fixed(amount);
    }

    /** {@code 1st}, {@code 2nd}, {@code 3rd}, {@code 11th}, {@code 22nd}. */
    public static String ordinal(int position) {
        // Last two digits 11 to 13 take th, so 112 gives 112th while 22 gives 22nd.
        int mod100 = position % 100;
        if (mod100 >= 11 && mod100 <= 13) {
            return position + "th";
        }
        return switch (position % 10) {
            case 1 -> position + "st";
            case 2 -> position + "nd";
            case 3 -> position + "rd";
            default -> position + "th";
        };
    }

    /** {@code 1:09 AM} — vanilla 12-hour world clock. */
    public static String clock12(long time) {
        // Tick 6500 gives hour 12 and minute 30, shown as 12:30 PM; tick 18000 gives hour 0, shown
        // as 12:00 AM.
        long hour = hoursOf(time);
        String meridiem = hour >= 12 ? "PM" : "AM";
        long display = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.ROOT, "%d:%02d %s", display, minutesOf(time), meridiem);
    }

    /** {@code 03:39} — 24-hour world clock. */
    public static String clock24(long time) {
        return String.format(Locale.ROOT, "%02d:%02d", hoursOf(time), minutesOf(time));
    }

    /** {@code Jun 5, 159} — approximate world date from the full world time. */
    public static String date(long fullTime) {
        // Negative times clamp to day 0. Tick 48000 is day 2, giving Jan 3, 0; dayOfYear 60 steps
        // past January and February to Mar 1, and the loop stops at December.
        long day = Math.max(0L, fullTime) / TICKS_PER_DAY;
        long year = day / 365L;
        int dayOfYear = (int) (day % 365L) + 1;
        int month = 0;
        while (month < MONTHS.length - 1 && dayOfYear > DAYS_PER_MONTH[month]) {
            dayOfYear -= DAYS_PER_MONTH[month];
            month++;
        }
        return MONTHS[month] + " " + dayOfYear + ", " + year;
    }

    /** Full duration like {@code 2h 15m}; {@code 0s} when zero. */
    public static String duration(long seconds) {
        // Zero or negative input gives 0s; 3725 gives 1h 2m 5s, and 86400 gives 1d because zero
        // units are skipped and the trailing space trimmed.
        if (seconds <= 0) {
            return "0s";
        }
        long d = seconds / 86_400;
        long h = (seconds % 86_400) / 3_600;
        long m = (seconds % 3_600) / 60;
        long s = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (d > 0) {
            out.append(d).append("d ");
        }
        if (h > 0) {
            out.append(h).append("h ");
        }
        if (m > 0) {
            out.append(m).append("m ");
        }
        if (s > 0) {
            out.append(s).append('s');
        }
        return out.toString().trim();
    }

    /** Two-unit summary like {@code 2h 15m}. */
    public static String durationShort(long seconds) {
        // Keeps the first two non-zero units, so 90061 seconds (1d 1h 1m 1s) shortens to 1d 1h.
        String full = duration(seconds);
        String[] parts = full.split(" ");
        return parts.length <= 2 ? String.join(" ", parts) : parts[0] + " " + parts[1];
    }

    /**
     * floorMod keeps negative times within one day before the six-hour shift.
     */
    private static long hoursOf(long time) {
        // Ticks start at 0 (6:00) just like vanilla.
        return (Math.floorMod(time, TICKS_PER_DAY) / TICKS_PER_HOUR + 6) % 24;
    }

    private static long minutesOf(long time) {
        // Remainder within the hour scaled to minutes: 500 ticks is 30 minutes.
        return Math.floorMod(time, TICKS_PER_HOUR) * 60 / TICKS_PER_HOUR;
    }
}
