// Stand-in for org.bukkit.inventory.CookingRecipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Fixed after construction, while Bukkit's class also has setInputChoice, setExperience,
 * setCookingTime and group and category settings.
 */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = Objects.requireNonNull(key, "key");
        this.result = Objects.requireNonNull(result, "result").clone();
        this.input = Objects.requireNonNull(input, "input").clone();
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public ItemStack getInput() { return input.getItemStack(); }
    public RecipeChoice getInputChoice() { return input.clone(); }
    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }
    @Override public ItemStack getResult() { return result.clone(); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return getClass().getSimpleName() + "{" + key + " " + input + " -> " + result + "}"; }
}
