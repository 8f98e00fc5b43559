// Stand-in for org.bukkit.entity.Hanging, written from the plug-in's calls.
package org.bukkit.entity;

public interface Hanging {
}
