// Stand-in for org.bukkit.entity.Slime, written from the plug-in's calls.
package org.bukkit.entity;

public interface Slime {
}
