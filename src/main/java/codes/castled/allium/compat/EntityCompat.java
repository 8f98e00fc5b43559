/*
 * Clears what a heal takes off a living entity: the arrows stuck in its body, its freeze ticks,
 * and its active potion effects. EntityCompatProvider supplies the instance.
 */
package codes.castled.allium.compat;

import org.bukkit.entity.LivingEntity;

public interface EntityCompat {

    void clearArrows(LivingEntity entity);

    void clearFreeze(LivingEntity entity);

    void clearPotionEffects(LivingEntity entity);
}
