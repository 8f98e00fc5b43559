// Stand-in for org.bukkit.entity.Goat (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Goat extends Animals {
    void setScreaming(boolean screaming);
}
