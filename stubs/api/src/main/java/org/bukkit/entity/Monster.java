// Stand-in for org.bukkit.entity.Monster (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Monster extends Mob {
}
