/*
 * Turns a user-written particle name into a Bukkit Particle, and answers empty when nothing
 * matches or when the match needs extra data. resolve normalizes the text and keeps one answer per
 * normalized name in a shared concurrent cache. find does the actual scan over Particle.values(),
 * comparing each constant's registry key, or its enum name passed through LEGACY_NAMES when no key
 * can be read.
 */
package codes.castled.allium.tool;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Particle;

/** Version-safe {@link Particle} resolution by registry key or legacy enum name. */
public final class BukkitParticles {
    /** Legacy enum names, mapped to the vanilla registry names they now target. */
    private static final Map<String, String> LEGACY_NAMES = Map.of(
        "ENCHANTMENT_TABLE", "enchant",
        "VILLAGER_HAPPY", "happy_villager",
        "VILLAGER_ANGRY", "angry_villager",
        "SPELL_WITCH", "witch",
        "SPELL_MOB", "entity_effect",
        "EXPLOSION_NORMAL", "poof",
        "SMOKE_NORMAL", "smoke",
        "FIREWORKS_SPARK", "firework",
        "TOTEM", "totem_of_undying",
        "WATER_SPLASH", "splash"
    );

    /**
     * Misses are stored as Optional.empty too, so a bad name is scanned only once; entries are
     * never removed.
     */
    private static final Map<String, Optional<Particle>> CACHE = new ConcurrentHashMap<>();

    private BukkitParticles() {
    }

    public static Optional<Particle> resolve(String input) {
        // Null input throws here. Example: " minecraft:Happy_Villager " becomes "happy_villager"
        // after these two steps.
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        // computeIfAbsent runs find at most once per key, so concurrent callers for the same name
        // share one scan.
        return CACHE.computeIfAbsent(normalized, BukkitParticles::find);
    }

    private static Optional<Particle> find(String target) {
        final Object[] values;
        try {
            values = (Object[]) Particle.class.getMethod("values").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
        Method getKey = null;
        try {
            getKey = Particle.class.getMethod("getKey");
        } catch (NoSuchMethodException ignored) {
            // No getKey(): fall back to the (legacy-aware) enum name below.
        }
        for (Object value : values) {
            Particle particle = (Particle) value;
            String key = null;
            if (getKey != null) {
                try {
                    Object nsk = getKey.invoke(particle);
                    // Strips the namespace so the key compares with the already stripped target,
                    // e.g. minecraft:poof becomes poof.
                    key = nsk == null ? null : nsk.toString().replace("minecraft:", "");
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    key = null;
                }
            }
            if (key == null) {
                String name = ((Enum<?>) value).name();
                // Without a key, VILLAGER_HAPPY maps to happy_villager through the table, while an
                // unlisted name like FLAME becomes flame.
                key = LEGACY_NAMES.getOrDefault(name, name.toLowerCase(Locale.ROOT));
            }
            if (key.equals(target)) {
                // The first key match decides: a particle whose data type is not Void yields
                // empty, and the scan does not continue.
                return particle.getDataType() == Void.class ? Optional.of(particle) : Optional.empty();
            }
        }
        return Optional.empty();
    }
}
