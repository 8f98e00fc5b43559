// Stand-in for org.bukkit.entity.Panda, written from the plug-in's calls.
package org.bukkit.entity;

public interface Panda {
}
