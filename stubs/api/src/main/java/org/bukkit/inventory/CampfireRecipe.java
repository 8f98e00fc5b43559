// Stand-in for org.bukkit.inventory.CampfireRecipe, written from the plug-in's calls.
package org.bukkit.inventory;

public class CampfireRecipe {
}
