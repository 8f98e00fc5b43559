// Stand-in for org.bukkit.entity.AnimalTamer, written from the plug-in's calls.
package org.bukkit.entity;

public interface AnimalTamer {
}
