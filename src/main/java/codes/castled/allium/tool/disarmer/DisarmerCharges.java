/*
 * Models a disarmer's charges as immutable values that are read from and written back to a string
 * map. Callers decode with fromState, bring the state up to date with settle, and check
 * availability. They then consume a charge or record a bypass use, and store the result with
 * toState. Every transition returns a new instance, and the uses counter carries through all of
 * them.
 */
package codes.castled.allium.tool.disarmer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A disarmer's recorded charge state, as immutable values.
 *
 * <p>The recharge is a single shared clock: once the last charge is spent, all charges
 * come back together at {@code rechargeAt}.
 */
public record DisarmerCharges(int charges, long rechargeAt, boolean broken, long uses) {

    /** State key for the remaining charge count. */
    public static final String STATE_CHARGES = "charges";
    /** State key for the time at which the shared recharge completes. */
    public static final String STATE_RECHARGE_AT = "recharge_at";
    /** State key for the broken flag. */
    public static final String STATE_BROKEN = "broken";
    /** State key for the use counter. */
    public static final String STATE_USES = "uses";

    /**
     * Rejects negative values only; a count above the maximum is allowed here and is clamped only
     * by fromState.
     */
    public DisarmerCharges {
        if (charges < 0) {
            throw new IllegalArgumentException("charges must be >= 0; got " + charges);
        }
        if (rechargeAt < 0L) {
            throw new IllegalArgumentException("rechargeAt must be >= 0; got " + rechargeAt);
        }
        if (uses < 0L) {
            throw new IllegalArgumentException("uses must be >= 0; got " + uses);
        }
    }

    /** A fresh disarmer: every charge present, nothing recharging, never broken. */
    public static DisarmerCharges full(int maxCharges) {
        // maxCharges gets no check beyond the constructor's non-negative rule.
        return new DisarmerCharges(maxCharges, 0L, false, 0L);
    }

    /**
     * Decodes a stored state, tolerating missing and malformed values: the charge count
     * defaults to the maximum and is clamped to it, the other numbers default to zero.
     *
     * @param state      the stored state map.
     * @param maxCharges the maximum, used as the default and to clamp the count.
     */
    public static DisarmerCharges fromState(Map<String, String> state, int maxCharges) {
        Objects.requireNonNull(state, "state");
        Long storedCharges = parseLong(state.get(STATE_CHARGES));
        Long storedRecharge = parseLong(state.get(STATE_RECHARGE_AT));
        Long storedUses = parseLong(state.get(STATE_USES));

        // Clamps into 0 through maxCharges before the cast. A stored 7 with a maximum of 3 gives
        // 3, a stored -2 gives 0, and a missing or unparsable value gives 3.
        int charges = storedCharges == null
                ? maxCharges
                : (int) Math.max(0L, Math.min(storedCharges, maxCharges));
        long rechargeAt = storedRecharge == null ? 0L : Math.max(0L, storedRecharge);
        // Any value other than true, ignoring case, reads as not broken; this includes a missing
        // value.
        boolean broken = "true".equalsIgnoreCase(state.get(STATE_BROKEN));
        long uses = storedUses == null ? 0L : Math.max(0L, storedUses);
        return new DisarmerCharges(charges, rechargeAt, broken, uses);
    }

    /** Recharges the disarmer to full once {@code now} reaches the shared recharge time. */
    public DisarmerCharges settle(long now, int maxCharges) {
        // Only an unbroken, empty disarmer whose recharge time has come is refilled, keeping its
        // use count and resetting the recharge time. A broken disarmer is never revived here.
        if (!this.broken && this.charges <= 0 && now >= this.rechargeAt) {
            return new DisarmerCharges(maxCharges, 0L, false, this.uses);
        }
        return this;
    }

    /** What the player can do with this disarmer right now. */
    public Availability availability(long now) {
        if (this.broken) {
            return new Availability(Availability.Kind.BROKEN, 0L);
        }
        if (this.charges <= 0) {
            // Clamped at zero, so a recharge time that has passed but not yet been settled reports
            // nothing left to wait.
            return new Availability(Availability.Kind.RECHARGING, Math.max(0L, this.rechargeAt - now));
        }
        return new Availability(Availability.Kind.READY, 0L);
    }

    /**
     * Spends one charge, possibly breaking the disarmer.
     *
     * @param now   the time of the use, anchoring the shared recharge clock.
     * @param rules the rules holding the break odds.
     * @param roll  a roll compared against the break chance.
     * @throws IllegalStateException if the disarmer is broken or has no charge left.
     */
    public Consumption consume(long now, DisarmerRules rules, double roll) {
        Objects.requireNonNull(rules, "rules");
        // Callers must check availability first, because consuming from a broken or empty disarmer
        // throws.
        if (this.broken || this.charges <= 0) {
            throw new IllegalStateException("Cannot consume a charge from " + this);
        }
        // The counter stops at Long.MAX_VALUE instead of wrapping to a negative value, which the
        // constructor would reject.
        long nextUses = this.uses == Long.MAX_VALUE ? this.uses : this.uses + 1L;
        // The odds depend on the charges held before the use. Under LEGACY, a roll of 0.04 breaks
        // the disarmer on its last charge, where the chance is 0.05, but not on one of three,
        // where it is 0.03.
        if (roll < rules.breakChance(this.charges)) {
            // The broken state keeps the use count.
            return new Consumption(new DisarmerCharges(0, 0L, true, nextUses), true);
        }
        int remaining = this.charges - 1;
        // Only spending the last charge starts the clock. At now 1 000 with a 120 000 ms recharge,
        // rechargeAt becomes 121 000; a partly spent set keeps 0.
        long nextRechargeAt = remaining == 0
                ? saturatingAdd(now, rules.rechargeMillis())
                : 0L;
        return new Consumption(new DisarmerCharges(remaining, nextRechargeAt, false, nextUses), false);
    }

    /** Counts a bypass use without changing anything else. */
    public DisarmerCharges recordBypassUse() {
        long nextUses = this.uses == Long.MAX_VALUE ? this.uses : this.uses + 1L;
        return new DisarmerCharges(this.charges, this.rechargeAt, this.broken, nextUses);
    }

    /** Renders this charge state into the flattened state map. */
    public Map<String, String> toState() {
        // Writes all four keys in a fixed order; fromState reads the same keys back.
        Map<String, String> state = new LinkedHashMap<>();
        state.put(STATE_CHARGES, Integer.toString(this.charges));
        state.put(STATE_RECHARGE_AT, Long.toString(this.rechargeAt));
        state.put(STATE_BROKEN, Boolean.toString(this.broken));
        state.put(STATE_USES, Long.toString(this.uses));
        return state;
    }

    private static long saturatingAdd(long left, long right) {
        long sum = left + right;
        // Overflow happened when the sum's sign differs from the signs of both operands; the
        // result is then pinned at Long.MAX_VALUE.
        boolean overflow = ((left ^ sum) & (right ^ sum)) < 0L;
        return overflow ? Long.MAX_VALUE : sum;
    }

    private static @Nullable Long parseLong(@Nullable String value) {
        // Null, blank or non-numeric text all yield null, which fromState turns into its defaults.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Whether the disarmer is ready, recharging or broken.
     *
     * @param kind            which of the three states applies.
     * @param remainingMillis time until the shared recharge completes; {@code 0} when it
     *                        is not recharging.
     */
    public record Availability(Kind kind, long remainingMillis) {

        /** The availability states. */
        public enum Kind {
            /** At least one charge is available. */
            READY,
            /** Charges are exhausted and will recharge over time. */
            RECHARGING,
            /** The disarmer is broken. */
            BROKEN
        }
    }

    /**
     * The result of one consumed charge.
     *
     * @param next   the charge state after the use.
     * @param broke  whether the use broke the disarmer.
     */
    public record Consumption(DisarmerCharges next, boolean broke) {
    }
}
