/*
 * Converts a map of seller ids to positive Money amounts into a comma-separated string and back,
 * and derives a fixed operation id for each seller. For example, parsing "id:150" yields
 * Money(150) for that id.
 */
package codes.castled.allium.economy;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Encodes and decodes per-seller sale receipt amounts as "uuid:minor" entries separated by commas. */
public final class SaleReceipts {
    private SaleReceipts() {}

    public static Map<UUID, Money> parse(@Nullable String encoded) {
        Map<UUID, Money> receipts = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return receipts;
        // The -1 limit keeps empty trailing entries, so a trailing comma produces an empty entry,
        // which has no ':' and is rejected.
        for (String entry : encoded.split(",", -1)) {
            int separator = entry.indexOf(':');
            if (separator < 0) throw new IllegalArgumentException("malformed sale receipt");
            // A non-numeric amount throws NumberFormatException and a bad id throws from
            // UUID.fromString; both are IllegalArgumentException. Zero or negative amounts are
            // rejected, and a duplicate seller keeps its last amount.
            long minor = Long.parseLong(entry.substring(separator + 1));
            if (minor <= 0L) throw new IllegalArgumentException("malformed sale receipt");
            receipts.put(UUID.fromString(entry.substring(0, separator)), new Money(minor));
        }
        return receipts;
    }

    public static @Nullable String format(Map<UUID, Money> receipts) {
        // An empty map encodes to null, and parse turns null back into an empty map.
        if (receipts.isEmpty()) return null;
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<UUID, Money> entry : receipts.entrySet()) {
            if (!encoded.isEmpty()) encoded.append(',');
            encoded.append(entry.getKey()).append(':').append(entry.getValue().minor());
        }
        return encoded.toString();
    }

    /** Deterministic per-seller operation identity. */
    public static UUID operation(UUID seller) {
        // A name-based UUID, so the same seller always yields the same operation id.
        return UUID.nameUUIDFromBytes(("Allium-Sale:" + seller).getBytes(StandardCharsets.US_ASCII));
    }
}
