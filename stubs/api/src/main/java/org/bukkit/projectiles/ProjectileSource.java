// Stand-in for org.bukkit.projectiles.ProjectileSource (Bukkit API), written from the plug-in's calls
// (what Projectile.getShooter() and AreaEffectCloud.getSource() return; the plug-in tests it with instanceof Player).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
