// Stand-in for org.bukkit.entity.TNTPrimed (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    void setIsIncendiary(boolean isIncendiary);
    Entity getSource();
    void setSource(Entity source);
}
