// Stand-in for org.bukkit.entity.LargeFireball (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface LargeFireball extends Fireball {
}
