// Stand-in for org.bukkit.entity.Fireball, written from the plug-in's calls.
package org.bukkit.entity;

public interface Fireball {
}
