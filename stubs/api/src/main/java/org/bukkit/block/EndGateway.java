// Stand-in for org.bukkit.block.EndGateway (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Location;

public interface EndGateway extends TileState {
    Location getExitLocation();
}
