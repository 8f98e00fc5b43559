/*
 * Reports per-player numbers from equipped curios, which callers combine with their own base
 * values; effectiveLocatorRadius is the one place here that combines two of them.
 */
package codes.castled.allium.api;

import java.util.UUID;

/**
 * Aggregated curio amounts for one player.
 */
public interface CurioBoosts {

    double cropQualityBonus(UUID player);

    double locatorRangeBonus(UUID player);

    /**
     * Locator range multiplier from equipped curios.
     */
    double locatorRangeMultiplier(UUID player);

    /**
     * XP multiplier from equipped curios.
     */
    double xpMultiplier(UUID player);

    /**
     * Sell-income multiplier from equipped curios.
     */
    double sellMultiplier(UUID player);

    /**
     * Quest-money reward bonus from equipped curios.
     */
    double questMoneyBonus(UUID player);

    /**
     * Quest-token reward bonus from equipped curios.
     */
    double questTokensBonus(UUID player);

    /**
     * Token-drop chance from equipped curios.
     */
    double tokenDropChance(UUID player);

    /**
     * Token-drop amount multiplier from equipped curios.
     */
    double tokenDropMultiplier(UUID player);

    /**
     * Locator radius for a base radius. A non-finite multiplier or bonus leaves the base unchanged; otherwise the
     * multiplier is at least 1 and the flat bonus at least 0.
     */
    default double effectiveLocatorRadius(UUID player, double baseRadius) {
        double mult = locatorRangeMultiplier(player), flat = locatorRangeBonus(player);
        // A multiplier below 1 is raised to 1 and a negative bonus to 0, so curios never shrink
        // the radius. Example: base 50, multiplier 1.2 and bonus 10 give 70; multiplier 0.5 and
        // bonus -5 give 50.
        return !Double.isFinite(mult) || !Double.isFinite(flat) ? baseRadius : baseRadius * Math.max(1.0, mult) + Math.max(0.0, flat);
    }
}
