// Stand-in for org.bukkit.block.TileState (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public interface TileState extends BlockState {
    PersistentDataContainer getPersistentDataContainer();
}
