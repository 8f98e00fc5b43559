// Stand-in for org.bukkit.entity.FallingBlock (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
