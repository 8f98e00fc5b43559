/*
 * One source of items for ItemService, named by the provider namespace of its keys (minecraft,
 * allium, oraxen, nexo, craftengine). It reports its lifecycle status, builds a stack for an id of
 * its own and tells which of its ids a stack is, if any.
 */
package codes.castled.allium.item;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public interface ItemProviderAdapter {

    /** The provider namespace this adapter serves, lowercase. */
    String providerName();

    ProviderStatus status();

    /** Builds one stack for the provider's own id; never throws for an unknown id. */
    ResolutionResult createItem(String itemId);

    /** The provider's id for the stack, or empty when the stack is not one of its items. */
    Optional<String> identifyItemId(ItemStack stack);

    /**
     * True when a READY provider's identifyItemId is the last word on its own items, so a stack it
     * does not recognize cannot be one of them whatever stamp it carries.
     */
    default boolean hasAuthoritativeNativeIdCheck() {
        return false;
    }
}
