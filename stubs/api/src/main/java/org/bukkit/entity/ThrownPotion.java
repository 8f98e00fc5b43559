// Stand-in for org.bukkit.entity.ThrownPotion (Bukkit API), written from the plug-in's calls
// (reached through PotionSplashEvent.getPotion()).
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.potion.PotionEffect;

public interface ThrownPotion extends Projectile {
    Collection<PotionEffect> getEffects();
}
