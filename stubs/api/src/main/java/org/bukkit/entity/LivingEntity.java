// Stand-in for org.bukkit.entity.LivingEntity, written from the plug-in's calls.
package org.bukkit.entity;

public interface LivingEntity {
}
