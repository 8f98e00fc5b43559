/*
 * Moves one stack into the first limit slots of a destination inventory in two passes. The first
 * pass tops up similar partial stacks and the second fills empty slots; glyph panes and the
 * skipped slot are never touched. The source stack is only read, so the caller must apply the
 * returned leftover amount.
 */
package codes.castled.allium.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Shared transfer rules for moving items into a limited destination window: stack-aware
 * placement that never merges into glyph slots. Callers pass the writable limit.
 */
public final class PanelMoves {

    private PanelMoves() {
    }

    /**
     * Merges the stack into matching partials in slots [0, limit), skipping skipSlot, then into
     * air slots in the same range. Returns the amount that did not fit.
     */
    public static int moveInto(Inventory destination, int limit, int skipSlot, ItemStack source) {
        int remaining = source.getAmount();
        // The smaller of the two maximums wins, so an inventory with a lower maximum limits every
        // merge and placement.
        int stackCap = Math.min(source.getMaxStackSize(), destination.getMaxStackSize());
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot = 0; slot < limit && remaining > 0; slot++) {
                if (slot == skipSlot) {
                    continue;
                }
                ItemStack existing = destination.getItem(slot);
                // Example with a cap of 64: a source of 40 and a similar stack of 50 in slot 0
                // gives a fill of 14, leaving 26. The second pass puts 26 into the first empty
                // slot and returns 0.
                if (pass == 0) {
                    if (existing != null && !GuiIcons.isIcon(existing)
                            && existing.isSimilar(source) && existing.getAmount() < stackCap) {
                        int fill = Math.min(remaining, stackCap - existing.getAmount());
                        ItemStack grown = existing.clone();
                        grown.setAmount(existing.getAmount() + fill);
                        destination.setItem(slot, grown);
                        remaining -= fill;
                    }
                } else if (existing == null || existing.getType().isAir()) {
                    int count = Math.min(remaining, stackCap);
                    ItemStack placed = source.clone();
                    placed.setAmount(count);
                    destination.setItem(slot, placed);
                    remaining -= count;
                }
            }
        }
        return remaining;
    }
}
