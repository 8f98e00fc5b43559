// Stand-in for org.bukkit.entity.Pig (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Pig extends Animals {
    void setSaddle(boolean saddled);
}
