// Stand-in for org.bukkit.entity.Wolf, written from the plug-in's calls.
package org.bukkit.entity;

public interface Wolf {
}
