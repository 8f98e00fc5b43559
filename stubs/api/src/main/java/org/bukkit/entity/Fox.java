// Stand-in for org.bukkit.entity.Fox, written from the plug-in's calls.
package org.bukkit.entity;

public interface Fox {
}
