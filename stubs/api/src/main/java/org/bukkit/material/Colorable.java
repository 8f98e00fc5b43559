// Stand-in for org.bukkit.material.Colorable (Bukkit API), written from the plug-in's calls.
package org.bukkit.material;

import org.bukkit.DyeColor;

public interface Colorable {
    void setColor(DyeColor color);
}
