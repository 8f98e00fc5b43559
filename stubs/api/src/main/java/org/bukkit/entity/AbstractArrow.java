// Stand-in for org.bukkit.entity.AbstractArrow (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    void setPickupStatus(PickupStatus status);

    enum PickupStatus { DISALLOWED }
}
