// Stand-in for org.bukkit.entity.Horse, written from the plug-in's calls.
package org.bukkit.entity;

public interface Horse {
}
