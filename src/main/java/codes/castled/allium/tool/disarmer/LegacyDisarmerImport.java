/*
 * Recognises legacy disarmer variant ids and turns their loose, possibly missing charge fields
 * into a DisarmerCharges value with every number clamped into range.
 */
package codes.castled.allium.tool.disarmer;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Import rules for legacy disarmer variants. */
public final class LegacyDisarmerImport {
    public static final List<String> VARIANT_IDS = List.of(
            "mob_disarmer_0-3",
            "mob_disarmer_1-3",
            "mob_disarmer_2-3",
            "mob_disarmer");

    private LegacyDisarmerImport() {
    }

    /**
     * Null is never a legacy variant, and surrounding whitespace is ignored before matching.
     */
    public static boolean isLegacyVariant(@Nullable String variant) {
        return variant != null && VARIANT_IDS.contains(variant.trim());
    }

    public static DisarmerCharges importCharges(
            @Nullable Integer charges,
            @Nullable Long recharge,
            boolean broken,
            @Nullable Long breakCount,
            int maxCharges) {
        if (maxCharges < 1) throw new IllegalArgumentException("maxCharges must be >= 1; got " + maxCharges);
        // A missing or negative break count becomes 0.
        long breaks = breakCount == null ? 0L : Math.max(0L, breakCount);
        // A broken item drops its charges and recharge time, keeping only the break count.
        if (broken) return new DisarmerCharges(0, 0L, true, breaks);
        // Missing charges mean a full item; otherwise clamp into [0, max], so 7 with max 5 gives 5
        // and -2 gives 0.
        int current = charges == null ? maxCharges : Math.max(0, Math.min(charges, maxCharges));
        // The recharge timestamp is kept only when the item is empty, and is never negative.
        long rechargeAt = current <= 0 && recharge != null ? Math.max(0L, recharge) : 0L;
        return new DisarmerCharges(current, rechargeAt, false, breaks);
    }
}
