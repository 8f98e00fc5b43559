// Stand-in for org.bukkit.entity.Ambient (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Ambient extends Mob {
}
