// Stand-in for org.bukkit.inventory.FurnaceRecipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class FurnaceRecipe extends CookingRecipe<FurnaceRecipe> {
    public FurnaceRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        super(key, result, input, experience, cookingTime);
    }
}
