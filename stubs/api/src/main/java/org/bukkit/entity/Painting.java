// Stand-in for org.bukkit.entity.Painting, written from the plug-in's calls.
package org.bukkit.entity;

public interface Painting {
}
