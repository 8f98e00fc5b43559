// Stand-in for org.bukkit.entity.Pig, written from the plug-in's calls.
package org.bukkit.entity;

public interface Pig {
}
