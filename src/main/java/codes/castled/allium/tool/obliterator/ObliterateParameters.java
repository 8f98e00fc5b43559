/*
 * Holds the parsed settings for one phantom-obliterator as an immutable record. The canonical
 * constructor copies the entity-type set and every appearance map, so later changes to the
 * parser's collections do not show through. Each map in chargeVariants is one family that maps a
 * charge count to an appearance key. variantFor finds the family that holds the item's current
 * appearance and picks that family's entry for the charge count, and extraAppearances lists every
 * key across all families.
 */
package codes.castled.allium.tool.obliterator;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ToolParameters;
import codes.castled.allium.tool.disarmer.DisarmerCharges;
import codes.castled.allium.tool.disarmer.DisarmerRules;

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
 * {@code phantom-obliterator} behaviour: the charge rules, charge-variant appearances, and the
 * target policy — a radius, an entity-type allow-list, and the two classes of protected mob.
 */
public record ObliterateParameters(
        DisarmerRules rules,
        List<Map<Integer, ProviderKey>> chargeVariants,
        double radius,
        Set<String> entityTypes,
        boolean requireUnnamed,
        boolean excludeNpcs,
        int maxTargets,
        boolean attributedKill,
        long clickGuardMillis,
        long statusCooldownMillis,
        boolean importLegacy) implements ToolParameters {

    public ObliterateParameters(DisarmerRules rules,
                                List<Map<Integer, ProviderKey>> chargeVariants,
                                double radius,
                                Set<String> entityTypes,
                                boolean requireUnnamed,
                                boolean excludeNpcs,
                                int maxTargets,
                                boolean attributedKill,
                                long clickGuardMillis,
                                long statusCooldownMillis,
                                boolean importLegacy) {
        // A null rules value fails here; Set.copyOf likewise throws on a null set or a null
        // element.
        this.rules = Objects.requireNonNull(rules, "rules");
        this.entityTypes = Set.copyOf(entityTypes);
        List<Map<Integer, ProviderKey>> frozen = new ArrayList<>();
        for (Map<Integer, ProviderKey> variant : chargeVariants) {
            // Each family is copied into a LinkedHashMap to keep its entry order, then wrapped
            // read-only; List.copyOf then fixes the list of families.
            frozen.add(Collections.unmodifiableMap(new LinkedHashMap<>(variant)));
        }
        this.chargeVariants = List.copyOf(frozen);
        this.radius = radius;
        this.requireUnnamed = requireUnnamed;
        this.excludeNpcs = excludeNpcs;
        this.maxTargets = maxTargets;
        this.attributedKill = attributedKill;
        this.clickGuardMillis = clickGuardMillis;
        this.statusCooldownMillis = statusCooldownMillis;
        this.importLegacy = importLegacy;
    }

    @Override
    public Set<ProviderKey> extraAppearances() {
        // The union of all families' keys, ordered by family and then by entry; a key that appears
        // in several families is listed once, and each call returns a new mutable set.
        LinkedHashSet<ProviderKey> keys = new LinkedHashSet<>();
        for (Map<Integer, ProviderKey> variant : chargeVariants) {
            keys.addAll(variant.values());
        }
        return keys;
    }

    /**
     * The appearance for a charge count, taken from the variant family that contains
     * {@code current}. A broken item uses the {@code -1} entry, falling back to the {@code 0}
     * entry; empty when no family contains {@code current} or it has no entry for the count.
     */
    public Optional<ProviderKey> variantFor(ProviderKey current, DisarmerCharges charges) {
        // A broken item looks up the -1 entry whatever its stored count; otherwise the live count
        // is used.
        int charge = charges.broken() ? -1 : charges.charges();
        for (Map<Integer, ProviderKey> variant : chargeVariants) {
            // The first family that contains the current appearance decides; later families are
            // never consulted, even if they also contain it.
            if (variant.containsValue(current)) {
                ProviderKey target = variant.get(charge);
                // The fallback applies only to broken items; for example, a broken item in the
                // family {3:a, 2:b, 1:c, 0:d} gets d.
                if (target == null && charges.broken()) {
                    target = variant.get(0);
                }
                // Empty when the family lacks the count, for example a charge of 5 in a family
                // keyed only 0 to 3.
                return Optional.ofNullable(target);
            }
        }
        return Optional.empty();
    }
}
