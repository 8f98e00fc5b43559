// Stand-in for org.bukkit.entity.Slime (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Slime extends Mob {
    void setSize(int sz);
}
