/*
 * Converts the set of workflow ids kept in a player's receipt key (repair, addon and cheque
 * receipts) into a comma-separated string and back, in the same manner as SaleReceipts. For
 * example, parsing "a,b" yields the two ids a and b in that order.
 */
package codes.castled.allium.economy;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Encodes and decodes receipt ids as UUIDs separated by commas. */
public final class RepairReceipts {
    private RepairReceipts() {}

    /** Null or empty gives an empty, modifiable set; a malformed id throws IllegalArgumentException. */
    public static Set<UUID> parse(@Nullable String encoded) {
        Set<UUID> receipts = new LinkedHashSet<>();
        if (encoded == null || encoded.isEmpty()) return receipts;
        for (String entry : encoded.split(",", -1)) {
            receipts.add(UUID.fromString(entry));
        }
        return receipts;
    }

    public static @Nullable String format(Set<UUID> receipts) {
        // An empty set encodes to null, and parse turns null back into an empty set.
        if (receipts.isEmpty()) return null;
        StringBuilder encoded = new StringBuilder();
        for (UUID id : receipts) {
            if (!encoded.isEmpty()) encoded.append(',');
            encoded.append(id);
        }
        return encoded.toString();
    }
}
