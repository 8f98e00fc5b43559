// Stand-in for org.bukkit.OfflinePlayer (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;

public interface OfflinePlayer extends AnimalTamer {
    String getName();
    UUID getUniqueId();
    Player getPlayer();
    boolean isOnline();
    boolean isOp();
    boolean isWhitelisted();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastPlayed();
    Location getBedSpawnLocation();
}
