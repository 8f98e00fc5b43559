// Stand-in for org.bukkit.entity.Shulker, written from the plug-in's calls.
package org.bukkit.entity;

public interface Shulker {
}
