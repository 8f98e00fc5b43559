// Stand-in for org.bukkit.entity.Boat (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Boat extends Entity {
}
