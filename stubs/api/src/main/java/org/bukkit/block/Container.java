// Stand-in for org.bukkit.block.Container (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder, Nameable {
    Inventory getSnapshotInventory();
}
