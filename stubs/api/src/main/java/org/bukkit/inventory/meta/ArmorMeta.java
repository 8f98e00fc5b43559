// Stand-in for org.bukkit.inventory.meta.ArmorMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface ArmorMeta extends ItemMeta {
    boolean hasTrim();
}
