// Stand-in for org.bukkit.entity.Entity (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Bukkit's Entity also extends Nameable and PersistentDataHolder; here getCustomName and
 * getPersistentDataContainer are declared directly, so an Entity is neither type.
 */
public interface Entity extends CommandSender, Metadatable {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    String getCustomName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    boolean isValid();
    boolean isDead();
    void remove();
    double getHeight();
    BoundingBox getBoundingBox();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    boolean isInWater();
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    java.util.List<Entity> getPassengers();
    boolean isInsideVehicle();
    Entity getVehicle();
    boolean leaveVehicle();
    boolean isGlowing();
    void setGlowing(boolean glowing);
    void setInvulnerable(boolean invulnerable);
    void setFireTicks(int ticks);
    void setFallDistance(float distance);
    void setFreezeTicks(int ticks);
    int getMaxFreezeTicks();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    PersistentDataContainer getPersistentDataContainer();
}
