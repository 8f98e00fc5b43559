// Stand-in for org.bukkit.entity.Shulker (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Shulker extends Mob {
    void setColor(DyeColor color);
}
