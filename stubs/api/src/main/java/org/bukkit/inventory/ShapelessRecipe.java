// Stand-in for org.bukkit.inventory.ShapelessRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class ShapelessRecipe {
}
