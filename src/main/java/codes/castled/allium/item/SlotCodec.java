/*
 * Stores an array of inventory slots as one string and rebuilds it: a header line that lists the
 * occupied slot indices, followed by MailItemCodec's encoding of just those items. The nth index
 * in the header belongs to the nth decoded item.
 */
package codes.castled.allium.item;

import codes.castled.allium.mail.MailItemCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Prefixes the encoded items with their slot indices so empty slots survive
 * a round trip and each item returns to its original slot.
 */
public final class SlotCodec {
    private final MailItemCodec codec = new MailItemCodec();

    @Nullable
    public String encode(ItemStack[] contents) {
        List<Integer> indexes = new ArrayList<>();
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            // Null, air and stacks with zero or negative amounts are all treated as empty slots
            // and are left out.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            indexes.add(slot);
            items.add(item);
        }
        // An inventory with nothing in it encodes to null, and decode turns null back into an
        // array of empty slots.
        if (items.isEmpty()) return null;

        StringBuilder header = new StringBuilder("slots:");
        for (int index = 0; index < indexes.size(); index++) {
            // For contents [null, stone, null, dirt] the header is "slots:1,3", and only stone and
            // dirt are encoded.
            header.append(index == 0 ? "" : ",").append(indexes.get(index));
        }
        return header.append('\n').append(codec.encode(items)).toString();
    }

    public ItemStack[] decode(@Nullable String data, int size) throws IOException {
        ItemStack[] contents = new ItemStack[size];
        // Both null and empty input give all-empty slots rather than an error.
        if (data == null || data.isEmpty()) return contents;
        // Only the first line break splits the header from the item data, so the codec's output
        // may itself contain line breaks.
        int lineBreak = data.indexOf('\n');
        if (!data.startsWith("slots:") || lineBreak < 0) {
            throw new IOException("stored items have no slot list");
        }
        String[] indexTokens = data.substring("slots:".length(), lineBreak).split(",");
        List<ItemStack> items = codec.decode(data.substring(lineBreak + 1));
        if (items.size() != indexTokens.length) {
            throw new IOException("stored slot count does not match its items");
        }
        for (int entry = 0; entry < indexTokens.length; entry++) {
            int index;
            try {
                index = Integer.parseInt(indexTokens[entry]);
            } catch (NumberFormatException exception) {
                throw new IOException("stored items have a malformed slot", exception);
            }
            // Rejects indices that do not fit the requested size, and also repeated indices,
            // because a repeated slot would already be filled.
            if (index < 0 || index >= size || contents[index] != null) {
                throw new IOException("stored items have an invalid slot " + index);
            }
            contents[index] = items.get(entry);
        }
        return contents;
    }
}
