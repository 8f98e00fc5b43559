// Stand-in for org.bukkit.entity.LightningStrike (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
    Player getCausingPlayer();
}
