// Stand-in for org.bukkit.inventory.ShapedRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class ShapedRecipe {
}
