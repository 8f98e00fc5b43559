// Stand-in for org.bukkit.entity.Villager, written from the plug-in's calls.
package org.bukkit.entity;

public interface Villager {
}
