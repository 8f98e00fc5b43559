/*
 * The outcome of creating an item by reference: a status, the stack (present exactly when the
 * status is CREATED) and a diagnostic message.
 */
package codes.castled.allium.api;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public record ItemResult(Status status, Optional<ItemStack> item, String message) {

    public boolean created() {
        return status == Status.CREATED;
    }

    public enum Status {
        /** The item was created. */
        CREATED,
        /** The reference could not be read. */
        INVALID_REFERENCE,
        /** No item has that id. */
        UNKNOWN_ID,
        /** The item plug-in the reference names is not installed. */
        PROVIDER_ABSENT,
        /** The item plug-in has not finished loading its items. */
        PROVIDER_LOADING,
        /** The item plug-in failed to load or create the item. */
        PROVIDER_FAILED,
        /** The item could not be created for another reason. */
        REJECTED
    }
}
