// Stand-in for org.bukkit.inventory.StonecuttingRecipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Bukkit's class also has getInput, setInput, setInputChoice and a group; none of these exist
 * here.
 */
public class StonecuttingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        this.key = Objects.requireNonNull(key, "key");
        this.result = Objects.requireNonNull(result, "result").clone();
        this.input = Objects.requireNonNull(input, "input").clone();
    }

    public RecipeChoice getInputChoice() { return input.clone(); }
    @Override public ItemStack getResult() { return result.clone(); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "StonecuttingRecipe{" + key + " " + input + " -> " + result + "}"; }
}
