// Stand-in for org.bukkit.entity.Creeper, written from the plug-in's calls.
package org.bukkit.entity;

public interface Creeper {
}
