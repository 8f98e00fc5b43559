// Stand-in for org.bukkit.entity.Strider, written from the plug-in's calls.
package org.bukkit.entity;

public interface Strider {
}
