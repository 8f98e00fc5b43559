// Stand-in for org.bukkit.entity.Cat (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Cat extends Tameable {
    void setCollarColor(DyeColor color);
}
