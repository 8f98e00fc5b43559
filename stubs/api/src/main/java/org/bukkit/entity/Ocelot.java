// Stand-in for org.bukkit.entity.Ocelot, written from the plug-in's calls.
package org.bukkit.entity;

public interface Ocelot {
}
