// Stand-in for org.bukkit.entity.minecart.ExplosiveMinecart (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface ExplosiveMinecart extends Minecart {
}
