/*
 * Converts between Vault's double amounts and Money in whole cents, refusing any value that would
 * change in the conversion. amount and snap handle incoming values, and egress checks outgoing
 * ones by snapping them back. validate applies egress to every balance of a mutation result, so an
 * unrepresentable balance throws before it can be reported.
 */
package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class VaultMoney {
    private static final BigDecimal EPSILON = new BigDecimal("0.00000001");

    private VaultMoney() {}

    public static Money amount(double value) {
        if (!Double.isFinite(value) || value < 0D)
            throw new IllegalArgumentException("finite nonnegative amount required");
        return snap(value);
    }

    // Snaps a double to whole cents, tolerating only floating-point noise below EPSILON.
    private static Money snap(double value) {
        if (!Double.isFinite(value))
            throw new IllegalArgumentException("finite money required");
        // Example: 0.1 + 0.2 reads as 0.30000000000000004 and snaps to 0.30; the difference is far
        // below EPSILON, so it is accepted. By contrast, 0.005 snaps to 0.00, a difference of
        // 0.005, and is rejected.
        BigDecimal exact = BigDecimal.valueOf(value);
        BigDecimal snapped = exact.setScale(2, RoundingMode.HALF_EVEN);
        if (exact.subtract(snapped).abs().compareTo(EPSILON) > 0)
            throw new IllegalArgumentException("genuine sub-cent amount");
        return Money.exact(snapped);
    }

    public static double egress(Money money) {
        double result = money.decimal().doubleValue();
        // Snapping the double back must give the same Money, which fails once a double can no
        // longer hold a large amount's cents exactly. snap has no sign check, so negative balances
        // pass.
        if (!snap(result).equals(money))
            throw new IllegalArgumentException("money cannot round-trip through Vault double");
        return result;
    }

    public static void validate(EconomyResult.Mutation result) {
        EconomyResult.Found source = null;
        EconomyResult.Found recipient = null;
        if (result instanceof EconomyResult.Committed committed) {
            source = committed.source();
            recipient = committed.recipient();
        }
        if (result instanceof EconomyResult.Rejected rejected) {
            source = rejected.source();
            recipient = rejected.recipient();
        }
        // Only Committed and Rejected results are checked, and absent parties are skipped. The
        // first balance that fails to round-trip throws IllegalArgumentException.
        for (EconomyResult.Found found : new EconomyResult.Found[]{source, recipient}) {
            if (found == null) continue;
            egress(found.book());
            egress(found.reserved());
            egress(found.available());
        }
    }
}
