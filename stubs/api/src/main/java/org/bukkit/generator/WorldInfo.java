// Stand-in for org.bukkit.generator.WorldInfo (Bukkit API), written from the plug-in's calls.
package org.bukkit.generator;

import java.util.UUID;
import org.bukkit.World;

public interface WorldInfo {
    String getName();
    UUID getUID();
    World.Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
}
