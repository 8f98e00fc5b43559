// Stand-in for org.bukkit.entity.Rabbit, written from the plug-in's calls.
package org.bukkit.entity;

public interface Rabbit {
}
