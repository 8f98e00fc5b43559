// Stand-in for org.bukkit.block.CreatureSpawner (Bukkit API), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();
    void setSpawnedType(EntityType type);
    int getDelay();
    void setDelay(int delay);
    int getMinSpawnDelay();
    void setMinSpawnDelay(int delay);
    int getMaxSpawnDelay();
    void setMaxSpawnDelay(int delay);
    int getSpawnCount();
    void setSpawnCount(int count);
    int getMaxNearbyEntities();
    void setMaxNearbyEntities(int count);
    int getRequiredPlayerRange();
    void setRequiredPlayerRange(int range);
    int getSpawnRange();
    void setSpawnRange(int range);
}
