// Stand-in for org.bukkit.entity.Fireball (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Fireball extends Projectile {
}
