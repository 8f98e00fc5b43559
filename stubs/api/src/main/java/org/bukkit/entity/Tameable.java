// Stand-in for org.bukkit.entity.Tameable (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
    void setTamed(boolean tame);
    AnimalTamer getOwner();
    void setOwner(AnimalTamer tamer);
}
