/*
 * Names the three configurable overflow treatments for a delivery, parses their config spellings
 * and turns a fitted plan into the single action the delivery engine performs. Every policy yields
 * INSERT when the plan fits; the policy matters only once something would be left over.
 */
package codes.castled.allium.item.delivery;

import java.util.Locale;
import java.util.Optional;

/**
 * What delivery does with overflow past the inventory — the batch is fitted first
 * ({@link InventoryFit}), then the whole batch gets one of three treatments.
 *
 * <ul>
 *   <li>{@link #DROP} — insert what fits, drop the rest at the target's feet.</li>
 *   <li>{@link #REFUSE} — all or nothing.</li>
 *   <li>{@link #PARTIAL} — insert what fits, the rest is reported as leftover.</li>
 * </ul>
 */
public enum OverflowPolicy {
    DROP("drop"),
    REFUSE("refuse"),
    PARTIAL("partial");

    private final String configName;

    OverflowPolicy(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    /** Parses the config spelling; empty on anything unrecognized. */
    public static Optional<OverflowPolicy> fromConfig(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Input is trimmed and lowercased with the root locale, so " DROP " maps to DROP whatever
        // the server's default locale is.
        String lower = value.trim().toLowerCase(Locale.ROOT);
        for (OverflowPolicy policy : values()) {
            if (policy.configName.equals(lower)) {
                return Optional.of(policy);
            }
        }
        return Optional.empty();
    }

    /** The action the engine takes for a fitted batch under this policy. */
    public Decision decide(InventoryFit.Plan plan) {
        // A plan with zero total leftover, including one for an empty batch, always inserts.
        if (plan.fitsAll()) {
            return Decision.INSERT;
        }
        // The switch expression covers every constant, so a new policy without a case here fails
        // to compile.
        return switch (this) {
            case DROP -> Decision.INSERT_THEN_DROP;
            case REFUSE -> Decision.REFUSE;
            case PARTIAL -> Decision.INSERT_PARTIAL;
        };
    }

    public enum Decision {
        /** Everything fits; insert normally. */
        INSERT,
        /** Insert what fits, drop the overflow at the target's feet. */
        INSERT_THEN_DROP,
        /** Nothing is touched. */
        REFUSE,
        /** Insert what fits, report the rest as leftover. */
        INSERT_PARTIAL
    }
}
