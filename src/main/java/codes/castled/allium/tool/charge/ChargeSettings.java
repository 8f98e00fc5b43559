/*
 * Reads a definition's charges block into DisarmerRules and its optional charge-variants block
 * into a list of maps from charge count to item. Values come through ConfigReader with fallbacks
 * and allowed ranges. A bad entry is reported with the reader's error method at its key, and
 * parsing goes on, so one call can report several problems.
 */
package codes.castled.allium.tool.charge;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ConfigReader;
import codes.castled.allium.tool.disarmer.DisarmerRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parses the shared {@code charges} and {@code charge-variants} definition blocks the disarming tools use.
 */
public final class ChargeSettings {
    /**
     * One 365-day year in seconds, 31,536,000, the upper bound for recharge-seconds.
     */
    private static final long MAX_SECONDS = 365L * 24 * 60 * 60;

    private ChargeSettings() {
    }

    /**
     * Reads the {@code charges} block into {@link DisarmerRules}.
     *
     * @param section          a reader holding the {@code charges} block
     * @param defaultMax       the fallback when {@code max} is absent
     * @param defaultRechargeSeconds the fallback in seconds when {@code recharge-seconds} is absent
     */
    public static DisarmerRules rules(ConfigReader section, int defaultMax, long defaultRechargeSeconds) {
        ConfigReader config = section.section("charges");
        int max = config.integer("max", defaultMax, 1, 1000);
        long rechargeSeconds = config.whole("recharge-seconds", defaultRechargeSeconds, 0L, MAX_SECONDS);

        ConfigReader breakChance = config.section("break-chance");
        String preset = breakChance.choice("preset", "none", List.of("none", "legacy", "custom"));
        // Both chances are read even when the preset is not custom, so a stray value can be
        // flagged below.
        double perCharge = breakChance.decimal("per-charge", 0.0, 0.0, 1.0);
        double finalCharge = breakChance.decimal("final-charge", 0.0, 0.0, 1.0);
        if (!preset.equals("custom")) {
            if (perCharge != 0.0) {
                breakChance.error("per-charge", "is only used with preset: custom (preset is " + preset + ")");
            }
            if (finalCharge != 0.0) {
                breakChance.error("final-charge", "is only used with preset: custom (preset is " + preset + ")");
            }
            // Flagged values are discarded: none gives 0 for both chances, and legacy copies the
            // chances from DisarmerRules.LEGACY.
            perCharge = preset.equals("legacy") ? DisarmerRules.LEGACY.perChargeBreakChance() : 0.0;
            finalCharge = preset.equals("legacy") ? DisarmerRules.LEGACY.finalChargeBreakChance() : 0.0;
        }

        // Converts seconds to milliseconds. Example: 60 becomes 60000; even the maximum, about
        // 3.2e10, fits a long.
        return new DisarmerRules(max, rechargeSeconds * 1000L, perCharge, finalCharge);
    }

    /**
     * Reads the optional {@code charge-variants} block: named sets mapping a charge count to the provider item to
     * show at that charge ({@code broken} for the depleted form). Item references must be provider items, and an item
     * may belong to only one set.
     */
    public static List<Map<Integer, ProviderKey>> variants(ConfigReader section, int maximumCharges) {
        List<Map<Integer, ProviderKey>> sets = new ArrayList<>();
        if (!section.has("charge-variants")) {
            // An absent block yields an empty list, which callers can still add to.
            return sets;
        }
        ConfigReader config = section.section("charge-variants");
        // Filled only after each set completes, so it holds items from earlier sets.
        Set<ProviderKey> referenced = new LinkedHashSet<>();
        for (String set : config.keys()) {
            ConfigReader setSection = config.section(set);
            Map<Integer, ProviderKey> variants = new LinkedHashMap<>();
            for (String chargeKey : setSection.keys()) {
                Integer charges = count(chargeKey, maximumCharges);
                String reference = setSection.string(chargeKey, null);
                if (charges == null) {
                    setSection.error(chargeKey,
                            "must be a charge count from 0 to " + maximumCharges + ", or broken");
                    continue;
                }
                if (reference == null) {
                    // A key with no string value is skipped without an error.
                    continue;
                }
                ProviderKey key;
                try {
                    key = ProviderKey.parse(reference.trim());
                } catch (IllegalArgumentException e) {
                    setSection.error(chargeKey, "invalid item reference '" + reference + "' (" + e.getMessage() + ")");
                    continue;
                }
                if (key.isVanilla() || key.isAllium()) {
                    setSection.error(chargeKey, "'" + reference + "' must be a provider item (nexo:, oraxen: or "
                            + "craftengine:); built-in tools show their charges by model instead");
                    continue;
                }
                // The same item may repeat within one set, for example at charges 2 and 3, but may
                // not appear in two sets.
                if (referenced.contains(key) && !variants.containsValue(key)) {
                    setSection.error(chargeKey, key + " is already in another variant set");
                    continue;
                }
                variants.put(charges, key);
            }
            referenced.addAll(variants.values());
            // A set with no valid entries is dropped, so list positions can differ from the order
            // of set names.
            if (!variants.isEmpty()) {
                sets.add(variants);
            }
        }
        return sets;
    }

    /** The charge count a key names, {@code -1} for {@code broken}, or {@code null} when it is out of range or invalid. */
    private static Integer count(String literal, int maximumCharges) {
        String text = literal.trim();
        // Case-insensitive and trimmed: " Broken " gives -1, and "5" with a maximum of 3 gives
        // null.
        if ("broken".equals(text.toLowerCase(Locale.ROOT))) {
            return -1;
        }
        try {
            int value = Integer.parseInt(text);
            return value >= 0 && value <= maximumCharges ? Integer.valueOf(value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
