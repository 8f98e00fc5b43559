// Stand-in for org.bukkit.entity.Zombie (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
    void setBaby(boolean flag);
}
