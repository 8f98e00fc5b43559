/*
 * Declares the item registry an addon uses: defining items, creating them by id, and resolving
 * stacks back to their registered identity. Only define, create and identify must be implemented.
 * Every other capability defaults to throwing UnsupportedOperationException, except updateState,
 * which reports false, and the two-argument registerRecipe, which forwards to the one-argument
 * form.
 */
package codes.castled.allium.api;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.jetbrains.annotations.Nullable;

/**
 * Registers and creates addon-owned items.
 */
public interface AddonItems {

    /**
     * Adds one item definition to the addon registry.
     */
    void define(ItemDefinition definition);

    /**
     * Registers a stackable item signed by the addon.
     */
    default void defineStackableSigned(ItemDefinition definition) {
        throw new UnsupportedOperationException("Stackable signing is unavailable");
    }

    /**
     * Keeps an internal item definition registered while omitting it from /give.
     */
    default void hideFromGive(String id) {
        throw new UnsupportedOperationException("Internal item definitions are unavailable");
    }

    /**
     * Adds named variants of one item, each initialized by the callback.
     */
    default void defineVariants(String id, Collection<String> names, BiConsumer<ItemStack, String> initialize) {
        throw new UnsupportedOperationException("Item variants are unavailable");
    }

    /**
     * Applies a display decoration to created items of this definition.
     */
    default void decorate(String id, Consumer<ItemStack> decoration) {
        throw new UnsupportedOperationException("Item decoration is unavailable");
    }

    /**
     * Registers an addon recipe.
     */
    default void registerRecipe(Recipe recipe) {
        throw new UnsupportedOperationException("Addon recipes are unavailable");
    }

    /**
     * Registers a recipe with explicit allowed ingredient references. The default ignores the references.
     */
    default void registerRecipe(Recipe recipe, Collection<String> allowedIngredientRefs) {
        // The ingredient references are dropped, so with the default one-argument form this still
        // throws; overriding only the one-argument form makes both overloads work.
        registerRecipe(recipe);
    }

    /**
     * Sets the price of an addon item.
     */
    default void setWorth(String id, BigDecimal price) {
        throw new UnsupportedOperationException("Addon prices are unavailable");
    }

    /**
     * Creates an item by registered identifier.
     */
    ItemResult create(String itemId, int amount);

    /**
     * Updates persistent state on an item of a registered definition.
     */
    default boolean updateState(ItemStack stack, Map<String, String> changes) {
        // The default changes nothing and reports false for every stack and every change map.
        return false;
    }

    /**
     * Resolves an ItemStack to its registered identity.
     */
    Optional<ItemIdentity> identify(@Nullable ItemStack item);
}
