// Stand-in for org.bukkit.inventory.ShapelessRecipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    /**
     * Unlike Bukkit, an air result is not rejected here, and the Material forms of addIngredient
     * and removeIngredient are absent.
     */
    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = Objects.requireNonNull(key, "key");
        this.result = Objects.requireNonNull(result, "result").clone();
    }

    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        if (ingredients.size() >= 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(Objects.requireNonNull(ingredient, "ingredient").clone());
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        List<RecipeChoice> copy = new ArrayList<>();
        for (RecipeChoice choice : ingredients) copy.add(choice.clone());
        return copy;
    }

    public List<ItemStack> getIngredientList() {
        List<ItemStack> copy = new ArrayList<>();
        for (RecipeChoice choice : ingredients) copy.add(choice.getItemStack());
        return copy;
    }

    @Override public ItemStack getResult() { return result.clone(); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "ShapelessRecipe{" + key + " " + ingredients + " -> " + result + "}"; }
}
