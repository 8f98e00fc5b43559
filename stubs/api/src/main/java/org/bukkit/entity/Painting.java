// Stand-in for org.bukkit.entity.Painting (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Painting extends Hanging {
}
