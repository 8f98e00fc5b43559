// Stand-in for org.bukkit.entity.AreaEffectCloud, written from the plug-in's calls.
package org.bukkit.entity;

public interface AreaEffectCloud {
}
