// Stand-in for org.bukkit.entity.LivingEntity (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.Collection;
import java.util.Set;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

/**
 * Bukkit's LivingEntity also extends Damageable and Attributable; here getHealth, damage and
 * getAttribute are declared directly, so it is neither type.
 */
public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    void damage(double amount, Entity source);
    double getEyeHeight();
    Location getEyeLocation();
    Block getTargetBlock(Set<Material> transparent, int maxDistance);
    Block getTargetBlockExact(int maxDistance);
    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);
    AttributeInstance getAttribute(Attribute attribute);
    EntityEquipment getEquipment();
    boolean addPotionEffect(PotionEffect effect);
    boolean addPotionEffect(PotionEffect effect, boolean force);
    void removePotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);
    void setAI(boolean ai);
    void setArrowsInBody(int count);
    boolean isGliding();
    void swingMainHand();
    void swingOffHand();
}
