// Stand-in for org.bukkit.entity.Projectile (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Projectile extends Entity {
}
