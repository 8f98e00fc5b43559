/*
 * key turns a potion or effect name into a POTIONS key by lower-casing it, stripping "minecraft:"
 * and mapping effect aliases. variant then picks the base, long_ or strong_ key from that row by
 * level and duration. The divisor scales each stored duration before the comparison.
 */
package codes.castled.allium.item.library;

import java.util.Locale;
import java.util.Map;

/**
 * The vanilla potion table behind {@code potion_effect:}: maps an effect, level and
 * duration to a potion variant key. A duration that matches no variant yields null.
 */
final class VanillaPotions {
    private VanillaPotions() {}

    /**
     * {@code normal} and {@code extended} are durations in seconds ({@code -1} marks an
     * instant potion, {@code 0} a missing extended variant); {@code strongTicks} is the
     * strong duration in ticks and {@code strongLevel} the strong level ({@code 0} when
     * there is no strong variant).
     */
    private record Potion(int normal, int extended, int strongTicks, int strongLevel) {}

    /**
     * Immutable table. variant compares durationSeconds to normal and extended divided by divisor,
     * and to strongTicks divided by divisor times 20.
     */
    private static final Map<String, Potion> POTIONS = Map.ofEntries(
            Map.entry("night_vision", new Potion(180, 480, 0, 0)),
            Map.entry("invisibility", new Potion(180, 480, 0, 0)),
            Map.entry("leaping", new Potion(180, 480, 1800, 2)),
            Map.entry("fire_resistance", new Potion(180, 480, 0, 0)),
            Map.entry("swiftness", new Potion(180, 480, 1800, 2)),
            Map.entry("slowness", new Potion(90, 240, 400, 4)),
            Map.entry("turtle_master", new Potion(20, 40, 400, 2)),
            Map.entry("water_breathing", new Potion(180, 480, 0, 0)),
            Map.entry("healing", new Potion(-1, 0, -1, 2)),
            Map.entry("harming", new Potion(-1, 0, -1, 2)),
            Map.entry("poison", new Potion(45, 90, 432, 2)),
            Map.entry("regeneration", new Potion(45, 90, 450, 2)),
            Map.entry("strength", new Potion(180, 480, 1800, 2)),
            Map.entry("weakness", new Potion(90, 240, 0, 0)),
            Map.entry("luck", new Potion(300, 0, 0, 0)),
            Map.entry("slow_falling", new Potion(90, 240, 0, 0)),
            Map.entry("wind_charged", new Potion(180, 0, 0, 0)),
            Map.entry("weaving", new Potion(180, 0, 0, 0)),
            Map.entry("oozing", new Potion(180, 0, 0, 0)),
            Map.entry("infested", new Potion(180, 0, 0, 0)));

    /** Effect names that map to a differently named potion. */
    private static final Map<String, String> BY_EFFECT = Map.of(
            "speed", "swiftness",
            "jump_boost", "leaping",
            "instant_health", "healing",
            "instant_damage", "harming");

    /** The canonical potion key, or null when nothing matches — the caller rejects. */
    static String key(String name) {
        // Lower-casing comes first, so "MINECRAFT:Speed" also works; replace strips "minecraft:"
        // wherever it appears, not only as a prefix.
        String k = name.toLowerCase(java.util.Locale.ROOT).replace("minecraft:", "");
        // Aliases apply after stripping, so "minecraft:speed" becomes "swiftness".
        k = BY_EFFECT.getOrDefault(k, k);
        return POTIONS.containsKey(k) ? k : null;
    }

    /**
     * The variant key for this potion at the given level and duration: the base key, a
     * {@code long_} or {@code strong_} key, or null when no variant matches. Instant
     * potions and a duration of zero or less do not check the duration.
     */
    static String variant(String key, int durationSeconds, int amplifier, int divisor) {
        Potion p = POTIONS.get(key);
        if (p == null) return null;
        // An amplifier of 0 or less counts as level 1.
        int level = Math.max(1, amplifier);
        boolean instant = p.normal() < 0;
        // Healing at level 1 returns "healing" whatever the duration, because instant rows skip
        // the duration check.
        if (level == 1) {
            // Normal tier: the base potion, or the extended one when the duration matches it.
            if (instant || durationSeconds <= 0 || durationSeconds == p.normal() / divisor) return key;
            // With a divisor of 1, swiftness at 480 s gives long_swiftness; with a divisor of 2,
            // 240 s does. Integer division truncates, so poison's 90 s with a divisor of 4 matches
            // 22.
            if (p.extended() > 0 && durationSeconds == p.extended() / divisor) return "long_" + key;
            return null;
        }
        // The level must equal strongLevel exactly; a row with strongLevel 0 never matches at
        // level 2 or more, so night_vision at level 2 yields null.
        if (level != p.strongLevel()) return null;
        // Strong durations are stored in ticks: poison's 432 ticks with a divisor of 1 match 21 s,
        // because the integer division truncates 21.6.
        if (!instant && durationSeconds > 0 && durationSeconds != p.strongTicks() / (divisor * 20)) return null;
        return "strong_" + key;
    }
}
