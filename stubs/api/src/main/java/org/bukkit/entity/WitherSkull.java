// Stand-in for org.bukkit.entity.WitherSkull (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface WitherSkull extends Fireball {
}
