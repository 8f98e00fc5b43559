// Stand-in for org.bukkit.entity.MushroomCow, written from the plug-in's calls.
package org.bukkit.entity;

public interface MushroomCow {
}
