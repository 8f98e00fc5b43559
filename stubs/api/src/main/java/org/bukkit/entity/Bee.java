// Stand-in for org.bukkit.entity.Bee, written from the plug-in's calls.
package org.bukkit.entity;

public interface Bee {
}
