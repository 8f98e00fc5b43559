/*
 * Holds the validated charge, recharge and break settings and picks which break chance applies to
 * a use. DisarmerCharges.consume reads it for every spent charge.
 */
package codes.castled.allium.tool.disarmer;

/**
 * The charge, recharge and break rules of a disarmer.
 *
 * <p>One clock: when the last charge goes, the whole set recharges after
 * {@link #rechargeMillis}.
 *
 * @param maxCharges             the full charge count; at least one.
 * @param rechargeMillis         how long after the last charge is spent the whole set
 *                               comes back, in milliseconds.
 * @param perChargeBreakChance   chance in {@code [0, 1]} that a use breaks the item while
 *                               more than one charge remains.
 * @param finalChargeBreakChance chance in {@code [0, 1]} that the last remaining use
 *                               breaks the item.
 */
public record DisarmerRules(int maxCharges, long rechargeMillis,
        double perChargeBreakChance, double finalChargeBreakChance) {

    /** Three charges per two-minute recharge window and no break chance. */
    public static final DisarmerRules NO_BREAK = new DisarmerRules(3, 120_000L, 0.0D, 0.0D);

    /** Three charges per two-minute recharge window with small break chances. */
    public static final DisarmerRules LEGACY = new DisarmerRules(3, 120_000L, 0.03D, 0.05D);

    public DisarmerRules {
        // At least one charge is required, so a full set always has something to spend.
        if (maxCharges < 1) {
            throw new IllegalArgumentException("maxCharges must be >= 1; got " + maxCharges);
        }
        // Zero is allowed: an emptied disarmer then refills at the next settle.
        if (rechargeMillis < 0L) {
            throw new IllegalArgumentException("rechargeMillis must be >= 0; got " + rechargeMillis);
        }
        requireProbability(perChargeBreakChance, "perChargeBreakChance");
        requireProbability(finalChargeBreakChance, "finalChargeBreakChance");
    }

    /** The chance that one use with {@code charges} remaining breaks the item. */
    public double breakChance(int charges) {
        // The count before the use decides. With 1 charge the final chance applies, with 2 or more
        // the per-charge chance applies, and 0 also takes the final chance.
        return charges <= 1 ? this.finalChargeBreakChance : this.perChargeBreakChance;
    }

    private static void requireProbability(double value, String name) {
        // isFinite rejects NaN, which would otherwise pass both range comparisons.
        if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(name + " must be between 0 and 1; got " + value);
        }
    }
}
