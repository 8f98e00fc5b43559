// Stand-in for org.bukkit.entity.Projectile (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
    void setShooter(ProjectileSource source);
}
