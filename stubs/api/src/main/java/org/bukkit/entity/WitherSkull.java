// Stand-in for org.bukkit.entity.WitherSkull, written from the plug-in's calls.
package org.bukkit.entity;

public interface WitherSkull {
}
