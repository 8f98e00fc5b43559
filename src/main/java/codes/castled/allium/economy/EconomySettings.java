/*
 * Holds the economy's bounds and payment switches, validates them once in the canonical
 * constructor and derives a SHA-256 fingerprint of every setting. The shorter constructors supply
 * defaultAcceptance true and TaxSettings.disabled(), and all of them pass through the same checks.
 */
package codes.castled.allium.economy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

public record EconomySettings(Money starting, Money minimum, Money maximum, Money minimumPay,
                              boolean offlinePay, boolean excludesIgnore, boolean defaultAcceptance,
                              TaxSettings tax) {
    public EconomySettings(Money starting, Money minimum, Money maximum, Money minimumPay,
                           boolean offlinePay, boolean excludesIgnore) {
        this(starting, minimum, maximum, minimumPay, offlinePay, excludesIgnore, true,
            TaxSettings.disabled());
    }

    public EconomySettings(Money starting, Money minimum, Money maximum, Money minimumPay,
                           boolean offlinePay, boolean excludesIgnore,
                           boolean defaultAcceptance) {
        this(starting, minimum, maximum, minimumPay, offlinePay, excludesIgnore, defaultAcceptance,
            TaxSettings.disabled());
    }

    /**
     * Rules: minimum at most zero, maximum at least zero, minimum strictly below maximum, starting
     * within [minimum, maximum], and minimumPay from one minor unit up to maximum. A null tax
     * fails before the bounds are checked, and minimum 0 with maximum 0 is rejected.
     */
    public EconomySettings(Money starting, Money minimum, Money maximum, Money minimumPay,
                           boolean offlinePay, boolean excludesIgnore,
                           boolean defaultAcceptance, TaxSettings tax) {
        this.tax = Objects.requireNonNull(tax, "tax");
        if (minimum.minor() > 0 || maximum.minor() < 0 || minimum.compareTo(maximum) >= 0
            || starting.compareTo(minimum) < 0 || starting.compareTo(maximum) > 0
            || minimumPay.minor() < 1 || minimumPay.compareTo(maximum) > 0) {
            throw new IllegalArgumentException("invalid economy bounds or grant/minimum pay");
        }
        this.starting = starting;
        this.minimum = minimum;
        this.maximum = maximum;
        this.minimumPay = minimumPay;
        this.offlinePay = offlinePay;
        this.excludesIgnore = excludesIgnore;
        this.defaultAcceptance = defaultAcceptance;
    }

    /**
     * Starting grant of 10000 minor units (100.00), floor 0, ceiling Money.HARD, smallest payment
     * 0.01, with offlinePay and excludesIgnore on.
     */
    public static EconomySettings defaults() {
        return new EconomySettings(new Money(10_000L), new Money(0L),
            new Money(Money.HARD), new Money(1L), true, true);
    }

    /**
     * Lists every field in a fixed order after a v1 tag, so changing any value changes the
     * 64-character hex digest; every Java platform must provide SHA-256, hence the AssertionError.
     */
    public String fingerprint() {
        String canonical = "v1|" + starting.minor() + '|' + minimum.minor() + '|' + maximum.minor()
            + '|' + minimumPay.minor() + '|' + offlinePay + '|' + excludesIgnore + '|'
            + defaultAcceptance + '|' + tax.fingerprint();
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(canonical.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
