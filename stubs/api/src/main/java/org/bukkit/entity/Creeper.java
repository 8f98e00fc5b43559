// Stand-in for org.bukkit.entity.Creeper (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Creeper extends Monster {
    void setPowered(boolean value);
}
