// Stand-in for org.bukkit.inventory.SmokingRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class SmokingRecipe {
}
