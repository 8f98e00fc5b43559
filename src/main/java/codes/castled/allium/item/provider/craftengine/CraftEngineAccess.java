/*
 * The calls CraftEngineProviderAdapter makes into CraftEngine, kept behind one interface so the
 * adapter's lifecycle fencing does not touch the engine's classes directly:
 * CraftEngineNativeAccess goes to the engine's static API, and a test can hand in its own.
 */
package codes.castled.allium.item.provider.craftengine;

import org.bukkit.inventory.ItemStack;

interface CraftEngineAccess {

    /** The engine's lifecycle flags as they stand now. */
    Lifecycle lifecycle();

    int loadedItemCount();

    /** A stack for a namespaced id, or null when the id is unknown. */
    ItemStack build(String id);

    /** The namespaced id of a CraftEngine stack, or null for any other stack. */
    String nativeId(ItemStack stack);

    /** Whether the item's update chain holds a reset operation. */
    boolean hasResetUpdater(String id) throws ReflectiveOperationException;
}
