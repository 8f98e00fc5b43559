/*
 * Holds the immutable parsed disarm settings and maps a disarmer's charge state to the model it
 * should show. Each variant map pairs charge levels with models. Lookups search the first variant
 * that contains the primary model for the matching level.
 */
package codes.castled.allium.tool.disarmer;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ToolParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The parsed {@code allium:disarm} configuration a {@code ToolDefinition} carries.
 *
 * <p>Each charge variant maps a charge level to a model; {@link #BROKEN_VARIANT} is the
 * level of a broken tool.
 */
public record DisarmParameters(DisarmerRules rules,
        List<Map<Integer, ProviderKey>> chargeVariants,
        double radius,
        DisarmTargetPolicy targetPolicy,
        DisarmDropRule dropRule,
        long pickupBlockMillis,
        long clickGuardMillis,
        long statusCooldownMillis) implements ToolParameters {

    /** The level that means "broken". Real charges can never reach it. */
    public static final int BROKEN_VARIANT = -1;

    /**
     * Null rules, target policy or drop rule throw here. A null variant list throws as soon as the
     * loop reads it.
     */
    public DisarmParameters {
        Objects.requireNonNull(rules, "rules");
        Objects.requireNonNull(targetPolicy, "targetPolicy");
        Objects.requireNonNull(dropRule, "dropRule");
        // Copied and made unmodifiable.
        List<Map<Integer, ProviderKey>> frozen = new ArrayList<>();
        for (Map<Integer, ProviderKey> variant : chargeVariants) {
            frozen.add(Collections.unmodifiableMap(new LinkedHashMap<>(variant)));
        }
        // Each map is copied in order and wrapped, and then the list itself is copied. Later
        // changes to the caller's maps therefore do not show here.
        chargeVariants = List.copyOf(frozen);
    }

    @Override
    public Set<ProviderKey> extraAppearances() {
        // Collects every model of every variant once, in first-seen order, so a model shared by
        // two variants appears only once.
        Set<ProviderKey> providers = new LinkedHashSet<>();
        for (Map<Integer, ProviderKey> variant : this.chargeVariants) {
            providers.addAll(variant.values());
        }
        return providers;
    }

    /**
     * Resolves the model for a disarmer at the given charge state.
     *
     * @param primary a model of the variant set to look in.
     */
    public Optional<ProviderKey> variantFor(ProviderKey primary, DisarmerCharges state) {
        // A broken disarmer looks up level -1; otherwise the lookup uses the charge count, so 2
        // charges looks up key 2.
        int level = state.broken() ? BROKEN_VARIANT : state.charges();
        for (Map<Integer, ProviderKey> variant : this.chargeVariants) {
            if (!variant.containsValue(primary)) {
                continue;
            }
            ProviderKey appearance = variant.get(level);
            // Only the broken case falls back to level 0. A missing normal level gives empty even
            // though the variant matched.
            if (appearance == null && state.broken()) {
                // Without a broken model, fall back to the model for zero charges.
                appearance = variant.get(0);
            }
            return Optional.ofNullable(appearance);
        }
        return Optional.empty();
    }
}
