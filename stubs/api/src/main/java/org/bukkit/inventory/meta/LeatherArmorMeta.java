// Stand-in for org.bukkit.inventory.meta.LeatherArmorMeta, written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface LeatherArmorMeta {
}
