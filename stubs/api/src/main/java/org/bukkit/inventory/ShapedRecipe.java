// Stand-in for org.bukkit.inventory.ShapedRecipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    /**
     * Bukkit's crafting recipes reject an air result with IllegalArgumentException, which this
     * stub does not; the group, category and Material forms of setIngredient are also absent.
     */
    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = Objects.requireNonNull(key, "key");
        this.result = Objects.requireNonNull(result, "result").clone();
    }

    // One to three rows of one to three characters; each character maps to an ingredient (space is empty).
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        int width = shape[0].length();
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            if (row.length() != width) throw new IllegalArgumentException("Crafting recipes must be rectangular");
        }
        Map<Character, RecipeChoice> kept = new HashMap<>();
        for (String row : shape) for (char c : row.toCharArray()) if (c != ' ') kept.put(c, ingredients.get(c));
        ingredients.clear();
        ingredients.putAll(kept);
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() { return rows.clone(); }

    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> copy = new HashMap<>();
        ingredients.forEach((c, choice) -> copy.put(c, choice == null ? null : choice.clone()));
        return copy;
    }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> copy = new HashMap<>();
        ingredients.forEach((c, choice) -> copy.put(c, choice == null ? null : choice.getItemStack()));
        return copy;
    }

    @Override public ItemStack getResult() { return result.clone(); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "ShapedRecipe{" + key + " " + Arrays.toString(rows) + " " + ingredients + " -> " + result + "}"; }
}
