// Stand-in for org.bukkit.entity.AreaEffectCloud (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface AreaEffectCloud extends Entity {
}
