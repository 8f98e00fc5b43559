// Stand-in for org.bukkit.inventory.meta.FireworkMeta, written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface FireworkMeta {
}
