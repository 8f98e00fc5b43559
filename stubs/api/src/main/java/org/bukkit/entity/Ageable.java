// Stand-in for org.bukkit.entity.Ageable (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Ageable extends Mob {
    void setBaby();
    void setAdult();
}
