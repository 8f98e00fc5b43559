// Stand-in for org.bukkit.entity.Firework, written from the plug-in's calls.
package org.bukkit.entity;

public interface Firework {
}
