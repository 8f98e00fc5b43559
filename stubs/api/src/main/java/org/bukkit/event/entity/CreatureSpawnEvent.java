// Stand-in for org.bukkit.event.entity.CreatureSpawnEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * The location is passed in rather than read from the entity as in Bukkit. SpawnReason has far
 * fewer constants than Bukkit's enum.
 */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location location;
    private final SpawnReason spawnReason;
    private boolean cancelled;

    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, EGG, BREEDING, BUILD_SNOWMAN, BUILD_IRONGOLEM, BUILD_WITHER, NETHER_PORTAL, COMMAND, CUSTOM, DEFAULT }

    public CreatureSpawnEvent(LivingEntity spawnee, Location location, SpawnReason spawnReason) {
        super(spawnee);
        this.location = location;
        this.spawnReason = spawnReason;
    }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Location getLocation() { return location; }
    public SpawnReason getSpawnReason() { return spawnReason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
