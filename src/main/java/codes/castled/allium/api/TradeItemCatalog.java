package codes.castled.allium.api;

import org.bukkit.inventory.ItemStack;

/**
 * Validates and identifies addon-owned tradable items.
 */
public interface TradeItemCatalog {

    /**
     * Whether this reference is a known item.
     */
    boolean contains(String itemReference);

    /**
     * Creates a fresh item for this reference.
     */
    ItemStack create(String itemReference);

    /**
     * Resolves an item stack to its item reference.
     */
    String identify(ItemStack item);
}
