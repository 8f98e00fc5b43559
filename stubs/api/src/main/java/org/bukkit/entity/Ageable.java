// Stand-in for org.bukkit.entity.Ageable, written from the plug-in's calls.
package org.bukkit.entity;

public interface Ageable {
}
