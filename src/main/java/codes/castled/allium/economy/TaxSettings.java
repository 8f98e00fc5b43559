/*
 * Holds validated tax configuration and does the tax arithmetic for payments and cheques. The
 * compact constructor rejects bad input and stores the rate in a canonical form, so percentBps,
 * formattedPercent and fingerprint can derive exact integer basis points from it. Static helpers
 * work on basis points directly: parsePercentBps turns text into bps, and calculateFromBps and
 * formatBps compute and display from them. calculateTax instead uses the stored percent together
 * with the rounding mode and the minimum tax. The tax account's UUID is derived from its name, so
 * it never needs a lookup.
 */
package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/*
 * Tax configuration for payments and cheques. When enabled with a positive rate, tax is collected
 * into a named system account.
 */
public record TaxSettings(
        boolean enabled,
        // Rate in percent, canonicalized to at most two decimal places in the range 0..100. A rate
        // with more than two decimal places is rejected, never truncated.
        BigDecimal percent,
        String accountName,
        boolean applyToPay,
        boolean applyToCheques,
        RoundingMode roundMode,
        Money minimumTax,
        boolean accountInBaltop,
        boolean accountPayable) {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    // Compatibility constructor: the tax account is visible on the leaderboard and not payable.
    public TaxSettings(boolean enabled, BigDecimal percent, String accountName, boolean applyToPay,
            boolean applyToCheques, RoundingMode roundMode, Money minimumTax) {
        this(enabled, percent, accountName, applyToPay, applyToCheques, roundMode, minimumTax, true, false);
    }

    public TaxSettings {
        Objects.requireNonNull(percent, "percent");
        Objects.requireNonNull(accountName, "accountName");
        Objects.requireNonNull(roundMode, "roundMode");
        Objects.requireNonNull(minimumTax, "minimumTax");
        // stripTrailingZeros makes the scale count only real fractional digits, so 5.250 becomes
        // 5.25 and passes, while 5.255 keeps scale 3 and fails the check below.
        BigDecimal canonical = percent.stripTrailingZeros();
        // Stripping a whole multiple of ten gives a negative scale (10 becomes 1E+1, 100 becomes
        // 1E+2). Resetting to scale 0 keeps the stored rate in plain form, and UNNECESSARY cannot
        // throw because no digits are dropped.
        if (canonical.scale() < 0) canonical = canonical.setScale(0, RoundingMode.UNNECESSARY);
        if (canonical.scale() > 2 || canonical.signum() < 0 || canonical.compareTo(HUNDRED) > 0)
            throw new IllegalArgumentException("tax percent must be 0..100 with at most 2 decimal places");
        if (!accountName.matches("[A-Za-z0-9_]{1,16}"))
            throw new IllegalArgumentException("tax account-name must be 1..16 letters, digits or underscores");
        if (minimumTax.minor() < 0) throw new IllegalArgumentException("minimum-tax must not be negative");
        // Only the three modes that parseRoundMode can return are accepted, so a record built
        // directly cannot carry a mode such as HALF_EVEN.
        if (roundMode != RoundingMode.HALF_UP && roundMode != RoundingMode.FLOOR && roundMode != RoundingMode.CEILING)
            throw new IllegalArgumentException("round-mode must be nearest, floor or ceil");
        // In a compact constructor, assigning the parameter is what stores the canonical value in
        // the field.
        percent = canonical;
    }

    // Default: a 5% tax on payments, not on cheques, collected into the "Tax" account.
    public static TaxSettings defaults() {
        return new TaxSettings(true, BigDecimal.valueOf(5), "Tax", true, false, RoundingMode.HALF_UP,
                new Money(0));
    }

    // Tax switched off entirely.
    public static TaxSettings disabled() {
        return new TaxSettings(false, BigDecimal.ZERO, "Tax", false, false, RoundingMode.HALF_UP, new Money(0));
    }

    // Fixed, locale-independent name->mode table; blank means nearest. Unknown values fail closed.
    public static RoundingMode parseRoundMode(String name) {
        if (name == null || name.isBlank()) return RoundingMode.HALF_UP;
        // Root-locale lowercasing keeps matching the same on every system locale; under Turkish
        // rules "CEILING" would lowercase with a dotless i and miss "ceiling".
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "nearest", "half_up", "half-up" -> RoundingMode.HALF_UP;
            case "floor", "down" -> RoundingMode.FLOOR;
            case "ceil", "ceiling", "up" -> RoundingMode.CEILING;
            default -> throw new IllegalArgumentException("unknown tax round-mode: " + name);
        };
    }

    // Canonical decimal -> basis points (scale 2). Rejects more than two fractional digits rather than
    // truncating them (a rate of 5.255 must not silently become 5.25).
    public static int parsePercentBps(String raw, boolean allowZero) {
        // The length cap is checked on the untrimmed text and bounds the digit count before
        // parsing. The pattern admits only digits with an optional fraction, so signs, exponents,
        // ".5" and "5." are all rejected.
        if (raw == null || raw.isBlank() || raw.length() > 16 || !raw.trim().matches("[0-9]+(\\.[0-9]+)?"))
            throw new IllegalArgumentException("percentage must be a plain number between 0 and 100");
        // "5.25" becomes 5.25 and then 525 bps. For "5.255", setScale with UNNECESSARY throws
        // ArithmeticException instead of rounding, and intValueExact throws if the result does not
        // fit an int.
        int bps = new BigDecimal(raw.trim()).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).intValueExact();
        // allowZero lowers the floor from 1 bp (0.01%) to 0; 10,000 bps is 100%.
        if (bps < (allowZero ? 0 : 1) || bps > 10_000)
            throw new IllegalArgumentException("percentage must be between " + (allowZero ? "0" : "0.01") + " and 100");
        return bps;
    }

    // Exact integer-minor tax calculation (amount * bps / 10000) under an explicit rounding mode,
    // capped at the amount itself.
    public static Money calculateFromBps(Money amount, int bps, RoundingMode mode) {
        // Non-positive amounts and rates both give zero tax.
        if (amount.minor() <= 0 || bps <= 0) return new Money(0);
        // Example: 1999 minor at 525 bps is 1,049,475 / 10,000 = 104.9475. That becomes 105 under
        // HALF_UP or CEILING and 104 under FLOOR.
        BigDecimal tax = BigDecimal.valueOf(amount.minor()).multiply(BigDecimal.valueOf(bps))
                .divide(BigDecimal.valueOf(10_000), 0, mode);
        long taxMinor = tax.longValueExact();
        // The cap only takes effect when bps exceeds 10,000, since at most 100% of the amount,
        // even rounded up, cannot exceed the amount.
        return new Money(Math.min(amount.minor(), taxMinor));
    }

    // Display form of a basis-point rate ("5.25%").
    public static String formatBps(int bps) {
        // valueOf(bps, 2) reads the int as hundredths: 525 gives 5.25 and "5.25%", while 500 gives
        // 5.00, stripped to 5, and "5%".
        BigDecimal p = BigDecimal.valueOf(bps, 2).stripTrailingZeros();
        // Whole tens strip to a negative scale (1000 bps gives 1E+1), handled the same way as in
        // the constructor.
        if (p.scale() < 0) p = p.setScale(0, RoundingMode.UNNECESSARY);
        return p.toPlainString() + "%";
    }

    // The tax account's stable UUID, deterministic from the name so every restart resolves the same
    // account.
    public UUID accountUuid() {
        return accountUuidFor(accountName);
    }

    public static UUID accountUuidFor(String accountName) {
        // This is a name-based (version 3) UUID of "OfflinePlayer:" plus the exact name. The name
        // is not lowercased, so "Tax" and "tax" give different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + accountName).getBytes(StandardCharsets.UTF_8));
    }

    public boolean active() {
        // An enabled setting with a zero rate counts as inactive, so calculateTax returns zero and
        // neither apply flag takes effect.
        return enabled && percent.signum() > 0;
    }

    public boolean appliesToPay() {
        return active() && applyToPay;
    }

    public boolean appliesToCheques() {
        return active() && applyToCheques;
    }

    // Exact basis-point form of `percent` (it always has scale <= 2, so movePointRight gives the
    // integer bps exactly).
    public int percentBps() {
        return percent.setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).intValueExact();
    }

    // Locale-independent rate display.
    public String formattedPercent() {
        return formatBps(percentBps());
    }

    // Tax for an amount at the current rate: rounds the exact product with the configured mode,
    // raises a nonzero result to the minimum tax, and never exceeds the amount.
    public Money calculateTax(Money amount) {
        // Inactive settings and non-positive amounts return zero before the minimum tax is
        // considered.
        if (!active() || amount.minor() <= 0) return new Money(0);
        // Example: 1999 minor at 5.25 percent is 10494.75 / 100 = 104.9475, rounded at scale 0 to
        // 105 under HALF_UP.
        BigDecimal tax = BigDecimal.valueOf(amount.minor()).multiply(percent)
                .divide(HUNDRED, 0, roundMode);
        long taxMinor = tax.longValueExact();
        // A computed tax of zero stays zero. With a minimum of 200, 9 minor at 5% under FLOOR
        // gives 0. By contrast, 150 minor at 5% gives 8, which is raised to 200 and then cut to
        // 150 by the cap below.
        if (taxMinor > 0 && minimumTax.minor() > 0)
            taxMinor = Math.max(taxMinor, minimumTax.minor());
        if (taxMinor > amount.minor()) taxMinor = amount.minor();
        return new Money(taxMinor);
    }

    // Canonical content fingerprint of every effective tax setting: identical settings give the same
    // string, any changed setting gives a different one.
    public String fingerprint() {
        // Using percentBps and roundMode.name() makes the string depend only on values: rates of 5
        // and 5.00 give the same fingerprint.
        return enabled + "|" + percentBps() + "|" + accountName + "|" + applyToPay + "|"
                + applyToCheques + "|" + roundMode.name() + "|" + minimumTax.minor()
                + "|" + accountInBaltop + "|" + accountPayable;
    }
}
