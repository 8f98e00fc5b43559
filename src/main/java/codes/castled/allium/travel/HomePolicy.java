/*
 * Resolves how many homes a player may have from a baseline, a floor and any granted limits,
 * always clamping the answer to 0..1000.
 */
package codes.castled.allium.travel;

import java.util.Collection;
import java.util.Objects;

/** Computes the effective maximum number of homes. */
public final class HomePolicy {
    /** Upper bound for any resolved home limit. */
    public static final int HARD_CAP = 1_000;

    private HomePolicy() {}

    /**
     * Returns the largest of the baseline, the floor and every granted limit, clamped to 0..HARD_CAP.
     */
    public static int maximum(int baseline, Collection<Integer> grantedLimits, int floor) {
        Objects.requireNonNull(grantedLimits, "grantedLimits");
        int result = Math.max(baseline, floor);
        // A null entry throws NullPointerException; a baseline of 3, a floor of 1 and grants of
        // [5, 2] give 5.
        for (Integer limit : grantedLimits) result = Math.max(result, Objects.requireNonNull(limit, "granted limit"));
        return bounded(result);
    }

    /** Uses HARD_CAP as the floor when capped is true, otherwise zero. */
    public static int maximum(int baseline, Collection<Integer> grantedLimits, boolean capped) {
        // With capped true the floor is HARD_CAP, so the result is always 1000 whatever the other
        // inputs.
        return maximum(baseline, grantedLimits, capped ? HARD_CAP : 0);
    }

    /** Clamps the value to 0..HARD_CAP. */
    public static int bounded(int value) {
        // -4 becomes 0 and 5000 becomes 1000.
        return Math.max(0, Math.min(HARD_CAP, value));
    }
}
