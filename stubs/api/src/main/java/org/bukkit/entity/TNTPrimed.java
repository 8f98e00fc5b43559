// Stand-in for org.bukkit.entity.TNTPrimed, written from the plug-in's calls.
package org.bukkit.entity;

public interface TNTPrimed {
}
