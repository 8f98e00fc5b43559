// Stand-in for org.bukkit.inventory.CookingRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class CookingRecipe {
}
