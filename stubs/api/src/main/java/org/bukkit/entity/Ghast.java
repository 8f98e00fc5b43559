// Stand-in for org.bukkit.entity.Ghast (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Ghast extends Mob {
}
