// Stand-in for org.bukkit.entity.Enderman, written from the plug-in's calls.
package org.bukkit.entity;

public interface Enderman {
}
