// Stand-in for org.bukkit.entity.EvokerFangs (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
    LivingEntity getOwner();
}
