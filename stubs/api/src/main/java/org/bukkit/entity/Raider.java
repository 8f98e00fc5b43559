// Stand-in for org.bukkit.entity.Raider, written from the plug-in's calls.
package org.bukkit.entity;

public interface Raider {
}
