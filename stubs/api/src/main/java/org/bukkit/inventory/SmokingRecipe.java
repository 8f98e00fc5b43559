// Stand-in for org.bukkit.inventory.SmokingRecipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmokingRecipe extends CookingRecipe<SmokingRecipe> {
    public SmokingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        super(key, result, input, experience, cookingTime);
    }
}
