// Stand-in for org.bukkit.entity.HumanEntity (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {
    PlayerInventory getInventory();
    Inventory getEnderChest();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void openInventory(InventoryView view);
    InventoryView openWorkbench(Location location, boolean force);
    void closeInventory();
    ItemStack getItemInHand();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    int getFoodLevel();
    void setFoodLevel(int level);
    void setSaturation(float saturation);
    void setCooldown(org.bukkit.Material material, int ticks);
}
