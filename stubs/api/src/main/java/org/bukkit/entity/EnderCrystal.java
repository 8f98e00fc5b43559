// Stand-in for org.bukkit.entity.EnderCrystal (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
