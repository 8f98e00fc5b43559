// Stand-in for org.bukkit.entity.Projectile, written from the plug-in's calls.
package org.bukkit.entity;

public interface Projectile {
}
