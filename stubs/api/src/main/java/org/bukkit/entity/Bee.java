// Stand-in for org.bukkit.entity.Bee (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Bee extends Animals {
}
