// Stand-in for org.bukkit.entity.Raider (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Raider extends Monster {
    void setPatrolLeader(boolean leader);
}
