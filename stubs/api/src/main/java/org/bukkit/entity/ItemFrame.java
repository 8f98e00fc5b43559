// Stand-in for org.bukkit.entity.ItemFrame (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface ItemFrame extends Hanging {
}
