// Stand-in for org.bukkit.inventory.BlastingRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class BlastingRecipe {
}
