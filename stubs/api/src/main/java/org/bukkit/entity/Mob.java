// Stand-in for org.bukkit.entity.Mob, written from the plug-in's calls.
package org.bukkit.entity;

public interface Mob {
}
