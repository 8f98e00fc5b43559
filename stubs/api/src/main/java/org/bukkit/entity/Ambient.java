// Stand-in for org.bukkit.entity.Ambient, written from the plug-in's calls.
package org.bukkit.entity;

public interface Ambient {
}
