// Stand-in for org.bukkit.entity.WaterMob (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface WaterMob extends Mob {
}
