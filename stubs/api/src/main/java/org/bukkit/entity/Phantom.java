// Stand-in for org.bukkit.entity.Phantom, written from the plug-in's calls.
package org.bukkit.entity;

public interface Phantom {
}
