// Stand-in for org.bukkit.entity.Wither (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Wither extends Monster {
}
