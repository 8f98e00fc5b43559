/*
 * Supplies one shared EntityCompat whose methods set an entity's arrows in the body and freeze
 * ticks to zero and remove every active potion effect; callers reach it only through current().
 */
package codes.castled.allium.compat;

import java.util.ArrayList;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;

public final class EntityCompatProvider {

    private static final EntityCompat INSTANCE = new StandardEntityCompat();

    private EntityCompatProvider() {
    }

    public static EntityCompat current() {
        return INSTANCE;
    }

    private static final class StandardEntityCompat implements EntityCompat {

        @Override
        public void clearArrows(LivingEntity entity) {
            entity.setArrowsInBody(0);
        }

        @Override
        public void clearFreeze(LivingEntity entity) {
            entity.setFreezeTicks(0);
        }

        @Override
        public void clearPotionEffects(LivingEntity entity) {
            // Iterates over a copy because removing effects changes the live collection being
            // read.
            for (PotionEffect effect : new ArrayList<>(entity.getActivePotionEffects())) {
                entity.removePotionEffect(effect.getType());
            }
        }
    }
}
