// Stand-in for org.bukkit.inventory.Recipe, written from the plug-in's calls.
package org.bukkit.inventory;

public interface Recipe {
}
