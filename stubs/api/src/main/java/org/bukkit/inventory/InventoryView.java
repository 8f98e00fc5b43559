// Stand-in for org.bukkit.inventory.InventoryView (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
    String getTitle();
    void setTitle(String title);
}
