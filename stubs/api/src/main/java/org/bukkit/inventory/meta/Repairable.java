// Stand-in for org.bukkit.inventory.meta.Repairable (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    boolean hasRepairCost();
    int getRepairCost();
    void setRepairCost(int cost);
}
