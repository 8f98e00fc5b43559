// Stand-in for org.bukkit.entity.minecart.ExplosiveMinecart, written from the plug-in's calls.
package org.bukkit.entity.minecart;

public interface ExplosiveMinecart {
}
