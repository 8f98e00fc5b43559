// Stand-in for org.bukkit.entity.Strider (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Strider extends Animals {
    void setSaddle(boolean saddled);
}
