// Stand-in for org.bukkit.entity.WaterMob, written from the plug-in's calls.
package org.bukkit.entity;

public interface WaterMob {
}
