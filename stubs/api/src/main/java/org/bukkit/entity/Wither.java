// Stand-in for org.bukkit.entity.Wither, written from the plug-in's calls.
package org.bukkit.entity;

public interface Wither {
}
