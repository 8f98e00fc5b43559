// Stand-in for org.bukkit.entity.Animals, written from the plug-in's calls.
package org.bukkit.entity;

public interface Animals {
}
