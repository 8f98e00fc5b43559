// Stand-in for org.bukkit.inventory.SmithingTransformRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class SmithingTransformRecipe {
}
