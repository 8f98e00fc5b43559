// Stand-in for org.bukkit.entity.Phantom (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Phantom extends Mob {
    void setSize(int sz);
}
