// Stand-in for org.bukkit.inventory.meta.CrossbowMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface CrossbowMeta extends ItemMeta {
    boolean hasChargedProjectiles();
}
