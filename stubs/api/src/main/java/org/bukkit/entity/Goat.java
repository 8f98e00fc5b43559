// Stand-in for org.bukkit.entity.Goat, written from the plug-in's calls.
package org.bukkit.entity;

public interface Goat {
}
