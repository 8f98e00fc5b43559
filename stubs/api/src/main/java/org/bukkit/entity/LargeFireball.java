// Stand-in for org.bukkit.entity.LargeFireball, written from the plug-in's calls.
package org.bukkit.entity;

public interface LargeFireball {
}
