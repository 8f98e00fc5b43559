// Stand-in for org.bukkit.entity.Minecart, written from the plug-in's calls.
package org.bukkit.entity;

public interface Minecart {
}
