// Stand-in for org.bukkit.entity.Parrot, written from the plug-in's calls.
package org.bukkit.entity;

public interface Parrot {
}
