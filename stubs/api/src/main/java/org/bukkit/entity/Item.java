// Stand-in for org.bukkit.entity.Item, written from the plug-in's calls.
package org.bukkit.entity;

public interface Item {
}
