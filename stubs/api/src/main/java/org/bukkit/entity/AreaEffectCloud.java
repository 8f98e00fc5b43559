// Stand-in for org.bukkit.entity.AreaEffectCloud (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();
}
