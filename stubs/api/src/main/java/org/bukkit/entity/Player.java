// Stand-in for org.bukkit.entity.Player, written from the plug-in's calls.
package org.bukkit.entity;

public interface Player {
}
