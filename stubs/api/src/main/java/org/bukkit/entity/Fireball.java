// Stand-in for org.bukkit.entity.Fireball (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface Fireball extends Projectile {
    void setDirection(Vector direction);
    void setYield(float yield);
    void setIsIncendiary(boolean isIncendiary);
}
