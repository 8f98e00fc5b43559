/*
 * Represents an amount as a long count of hundredths, always within plus or minus Money.HARD, and
 * turns text into exact amounts. parse accepts plain decimals, parseCommand adds a k/m/b/t
 * multiplier, and parseCommandRange splits min-max text into a Range. All of them end in exact,
 * which refuses any value needing more than two decimal places.
 */
package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.random.RandomGenerator;

public record Money(long minor) implements Comparable<Money> {
    public static final long HARD = 1_000_000_000_000_000L;

    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1_000L);
    private static final BigDecimal MILLION = BigDecimal.valueOf(1_000_000L);
    private static final BigDecimal BILLION = BigDecimal.valueOf(1_000_000_000L);
    private static final BigDecimal TRILLION = BigDecimal.valueOf(1_000_000_000_000L);

    /**
     * Two valid amounts sum to at most 2×10^18, which fits in a long, so plus and minus fail at
     * this check rather than overflowing.
     */
    public Money {
        if (minor < -HARD || minor > HARD) {
            throw new IllegalArgumentException("money exceeds hard bound");
        }
    }

    /**
     * UNNECESSARY throws ArithmeticException on any extra nonzero digit: 1.5 becomes 150 minor
     * units, but 1.005 fails. longValueExact rejects values beyond a long before the HARD check.
     */
    public static Money exact(BigDecimal decimal) {
        return new Money(decimal.setScale(2, RoundingMode.UNNECESSARY).movePointRight(2)
            .longValueExact());
    }

    public static Money parse(String s, boolean allowNegative) {
        if (s == null || s.length() > 64
            || !s.matches(allowNegative ? "-?[0-9]+(\\.[0-9]+)?" : "[0-9]+(\\.[0-9]+)?")) {
            throw new IllegalArgumentException("plain decimal text required");
        }
        return exact(new BigDecimal(s));
    }

    public static Money parseCommand(String text, boolean allowNegative) {
        if (text == null || text.isEmpty() || text.length() > 64) {
            throw new IllegalArgumentException("amount text required");
        }
        // For example, 1.5k is 1.5 × 1000 = 1500, or 150000 minor units; 0.001k gives 100 minor
        // units, while 0.001 alone fails in exact.
        String pattern = (allowNegative ? "-?" : "") + "[0-9]+(\\.[0-9]+)?[kKmMbBtT]?";
        if (!text.matches(pattern)) {
            throw new IllegalArgumentException("decimal amount or k/m/b/t shorthand required");
        }

        BigDecimal multiplier = switch (Character.toLowerCase(text.charAt(text.length() - 1))) {
            case 'k' -> THOUSAND;
            case 'm' -> MILLION;
            case 'b' -> BILLION;
            case 't' -> TRILLION;
            default -> null;
        };
        String digits = multiplier == null ? text : text.substring(0, text.length() - 1);
        BigDecimal amount = new BigDecimal(digits);
        if (multiplier != null) {
            amount = amount.multiply(multiplier);
        }
        return exact(amount);
    }

    /** Parses a positive amount or a positive inclusive min-max range. */
    public static Range parseCommandRange(String text) {
        // A leading dash is refused, so negatives never parse; 5-10k gives min 500 and max 1000000
        // minor units.
        if (text == null || text.isEmpty() || text.length() > 64 || text.startsWith("-")) {
            throw new IllegalArgumentException("positive amount or min-max range required");
        }
        int dash = text.indexOf('-');
        if (dash < 0) {
            Money exact = parseCommand(text, false).positive();
            return new Range(exact, exact);
        }
        // Exactly one interior dash is allowed, so 5- and 1-2-3 are rejected.
        if (dash == 0 || dash == text.length() - 1 || text.indexOf('-', dash + 1) >= 0) {
            throw new IllegalArgumentException("invalid amount range");
        }
        Money minimum = parseCommand(text.substring(0, dash), false).positive();
        Money maximum = parseCommand(text.substring(dash + 1), false).positive();
        return new Range(minimum, maximum);
    }

    public BigDecimal decimal() { return BigDecimal.valueOf(minor, 2); }
    public Money plus(Money other) { return new Money(Math.addExact(minor, other.minor)); }
    public Money minus(Money other) { return new Money(Math.subtractExact(minor, other.minor)); }
    /**
     * Returns this unchanged so the check can be chained onto a parse.
     */
    public Money positive() {
        if (minor <= 0) {
            throw new IllegalArgumentException("positive minor units required");
        }
        return this;
    }

    @Override
    public int compareTo(Money other) { return Long.compare(minor, other.minor); }

    @Override
    public String toString() { return decimal().toPlainString(); }

    /** Inclusive exact-minor interval. Zero-width intervals retain a fixed amount. */
    public record Range(Money min, Money max) {
        public Range {
            Objects.requireNonNull(min);
            Objects.requireNonNull(max);
            min.positive();
            max.positive();
            if (min.compareTo(max) > 0) {
                throw new IllegalArgumentException("range minimum exceeds maximum");
            }
        }

        public boolean isRange() { return !min.equals(max); }

        /**
         * The draw is uniform and inclusive; the plus one is there because nextLong's upper bound
         * is exclusive. When both ends are whole units, 5.00-10.00 yields one of 5.00, 6.00 up to
         * 10.00; otherwise any hundredth in the range can come out.
         */
        public Money sample(RandomGenerator generator) {
            Objects.requireNonNull(generator);
            if (min.equals(max)) {
                return min;
            }
            if (min.minor() % 100L == 0L && max.minor() % 100L == 0L) {
                long lowUnits = min.minor() / 100L;
                long highUnits = max.minor() / 100L;
                return new Money(Math.multiplyExact(
                    generator.nextLong(lowUnits, Math.addExact(highUnits, 1L)), 100L));
            }
            return new Money(generator.nextLong(min.minor(),
                Math.addExact(max.minor(), 1L)));
        }
    }
}
