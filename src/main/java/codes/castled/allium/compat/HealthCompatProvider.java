/*
 * Gives a HealthCompat that reads a player's max health from the max-health attribute. The
 * attribute is resolved once, when the inner class loads, so this works with whichever registry
 * key or enum constant name the running server offers.
 */
package codes.castled.allium.compat;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

public final class HealthCompatProvider {

    private static final HealthCompat INSTANCE = new StandardHealthCompat();

    private HealthCompatProvider() {
    }

    public static HealthCompat current() {
        return INSTANCE;
    }

    private static final class StandardHealthCompat implements HealthCompat {

        /**
         * Computed once at class initialization; if every lookup fails, the last valueOf throws
         * and the class fails to initialize.
         */
        private static final Attribute MAX_HEALTH_ATTRIBUTE = resolveMaxHealthAttribute();

        // Resolve through the attribute registry first (new key, then old key), then fall back
        // to the enum constants looked up by name.
        private static Attribute resolveMaxHealthAttribute() {
            try {
                Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
                if (attribute != null) return attribute;
            } catch (Throwable ignored) {
                // Fall through to the next lookup.
            }
            try {
                Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.max_health"));
                if (attribute != null) return attribute;
            } catch (Throwable ignored) {
                // Fall through to the enum constant.
            }
            try {
                // valueOf throws IllegalArgumentException when the older constant name is absent,
                // which sends control to the newer name.
                return Attribute.valueOf("GENERIC_MAX_HEALTH");
            } catch (final IllegalArgumentException e) {
                return Attribute.valueOf("MAX_HEALTH");
            }
        }

        @Override
        public double getMaxHealth(Player player) {
            if (MAX_HEALTH_ATTRIBUTE != null) {
                final AttributeInstance attribute = player.getAttribute(MAX_HEALTH_ATTRIBUTE);
                if (attribute != null) {
                    return attribute.getValue();
                }
            }

            // 20.0 is returned when no attribute was resolved or the player has no instance of it.
            return 20.0D;
        }
    }
}
