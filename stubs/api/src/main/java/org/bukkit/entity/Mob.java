// Stand-in for org.bukkit.entity.Mob (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
}
