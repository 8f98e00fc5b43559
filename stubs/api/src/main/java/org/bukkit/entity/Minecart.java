// Stand-in for org.bukkit.entity.Minecart (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Minecart extends Entity {
}
