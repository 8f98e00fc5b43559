// Stand-in for org.bukkit.entity.Firework (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    void setFireworkMeta(FireworkMeta meta);
}
