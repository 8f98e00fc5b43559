/*
 * Exposes a narrow slice of the item registry to trading. An id is tradeable only when it has the
 * id format, its registry item's behaviour is the crops item of the same id, it is not hidden from
 * give, and its behaviour is stackable. create and identify both go through contains, so all three
 * agree on which ids exist.
 */
package codes.castled.allium.addon;

import codes.castled.allium.api.TradeItemCatalog;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;

import org.bukkit.inventory.ItemStack;

/** The trade catalogue over the crops item registry. */
public record CoreTradeItemCatalog(ItemService items) implements TradeItemCatalog {

    @Override
    public boolean contains(String id) {
        // Rejects null and any id with characters outside lowercase letters, digits, underscore,
        // slash and hyphen before the registry lookup; "Wheat" returns false.
        if (id == null || !id.matches("[a-z0-9_/-]+")) {
            return false;
        }
        return items.getAlliumItem(id)
                // Only items whose behaviour is the matching crops item.
                .filter(definition -> ("crops:" + id).equals(definition.behaviorId()))
                // Items hidden from give are not traded.
                .filter(definition -> !items.hiddenFromGive(ProviderKey.of("allium", id)))
                // Only stackable items.
                .filter(definition -> items.isStackableSignedBehavior(definition.behaviorId())).isPresent();
    }

    @Override
    public ItemStack create(String id) {
        if (!contains(id)) {
            return null;
        }
        // Returns null when the parsed reference produces no stack.
        return items.create(items.parseRef("allium:" + id)).itemStack().orElse(null);
    }

    @Override
    public String identify(ItemStack stack) {
        // A stack maps back to its id only when it is an allium item with empty state data, its id
        // passes contains, and its behaviour is crops:<id>. Anything else yields null.
        return items.identify(stack)
                .filter(item -> item.appearance().isAllium()
                        // Plain items only, without state data.
                        && item.stateData().isEmpty()
                        && contains(item.appearance().id())
                        && item.behaviorId().filter(("crops:" + item.appearance().id())::equals).isPresent())
                .map(item -> item.appearance().id())
                .orElse(null);
    }
}
