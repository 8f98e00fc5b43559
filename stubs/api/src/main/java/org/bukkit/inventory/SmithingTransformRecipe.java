// Stand-in for org.bukkit.inventory.SmithingTransformRecipe (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Implements Recipe directly, whereas Bukkit's class extends SmithingRecipe, so an instanceof
 * SmithingRecipe test on it is false here.
 */
public class SmithingTransformRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice template;
    private final RecipeChoice base;
    private final RecipeChoice addition;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        this.key = Objects.requireNonNull(key, "key");
        this.result = Objects.requireNonNull(result, "result").clone();
        this.template = template == null ? null : template.clone();
        this.base = base == null ? null : base.clone();
        this.addition = addition == null ? null : addition.clone();
    }

    public RecipeChoice getTemplate() { return template == null ? null : template.clone(); }
    public RecipeChoice getBase() { return base == null ? null : base.clone(); }
    public RecipeChoice getAddition() { return addition == null ? null : addition.clone(); }
    @Override public ItemStack getResult() { return result.clone(); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "SmithingTransformRecipe{" + key + " " + template + " " + base + " " + addition + " -> " + result + "}"; }
}
