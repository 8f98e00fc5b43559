/*
 * Reads a player's max health, the value a heal restores. HealthCompatProvider supplies the
 * instance.
 */
package codes.castled.allium.compat;

import org.bukkit.entity.Player;

public interface HealthCompat {

    double getMaxHealth(Player player);
}
