// Stand-in for org.bukkit.inventory.FurnaceRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class FurnaceRecipe {
}
