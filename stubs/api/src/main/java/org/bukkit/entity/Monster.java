// Stand-in for org.bukkit.entity.Monster, written from the plug-in's calls.
package org.bukkit.entity;

public interface Monster {
}
