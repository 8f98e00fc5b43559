// Stand-in for org.bukkit.entity.Horse (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.HorseInventory;

public interface Horse extends Tameable {
    HorseInventory getInventory();
    void setColor(Color color);
    void setStyle(Style style);

    enum Color { WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN }

    enum Style { WHITE, WHITEFIELD, WHITE_DOTS, BLACK_DOTS }
}
