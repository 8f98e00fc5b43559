// Stand-in for org.bukkit.inventory.StonecuttingRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class StonecuttingRecipe {
}
