// Stand-in for org.bukkit.inventory.RecipeChoice, written from the plug-in's calls.
package org.bukkit.inventory;

public interface RecipeChoice {
}
