// Stand-in for org.bukkit.entity.Item (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Item extends Entity {
}
