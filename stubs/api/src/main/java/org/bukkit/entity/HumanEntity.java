// Stand-in for org.bukkit.entity.HumanEntity, written from the plug-in's calls.
package org.bukkit.entity;

public interface HumanEntity {
}
