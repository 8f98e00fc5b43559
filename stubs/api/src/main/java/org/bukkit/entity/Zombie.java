// Stand-in for org.bukkit.entity.Zombie, written from the plug-in's calls.
package org.bukkit.entity;

public interface Zombie {
}
