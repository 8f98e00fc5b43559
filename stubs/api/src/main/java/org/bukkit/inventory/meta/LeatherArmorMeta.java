// Stand-in for org.bukkit.inventory.meta.LeatherArmorMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    Color getColor();
    void setColor(Color color);
}
