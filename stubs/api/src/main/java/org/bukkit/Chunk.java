// Stand-in for org.bukkit.Chunk (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
    BlockState[] getTileEntities();
    boolean addPluginChunkTicket(Plugin plugin);
    boolean removePluginChunkTicket(Plugin plugin);
    PersistentDataContainer getPersistentDataContainer();
}
