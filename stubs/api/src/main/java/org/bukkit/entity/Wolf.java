// Stand-in for org.bukkit.entity.Wolf (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Wolf extends Tameable {
    void setAngry(boolean angry);
    void setCollarColor(DyeColor color);
}
