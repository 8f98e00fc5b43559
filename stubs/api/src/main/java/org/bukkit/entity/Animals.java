// Stand-in for org.bukkit.entity.Animals (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Animals extends Ageable {
}
