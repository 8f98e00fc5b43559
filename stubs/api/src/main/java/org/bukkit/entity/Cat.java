// Stand-in for org.bukkit.entity.Cat, written from the plug-in's calls.
package org.bukkit.entity;

public interface Cat {
}
