/*
 * Tests how RepairReceipts turns a set of UUIDs into comma-separated text and back. Order
 * survives, empty sets format to null, and unparsable text throws.
 */
package codes.castled.allium.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The receipt id lists kept in a player's persistent data. */
class RepairReceiptsTest {

    @Test
    void roundTripsInOrder() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // LinkedHashSet keeps insertion order, so the expected text is fixed.
        Set<UUID> ids = new LinkedHashSet<>(List.of(first, second));
        String text = RepairReceipts.format(ids);
        assertEquals(first + "," + second, text);
        assertEquals(List.of(first, second), List.copyOf(RepairReceipts.parse(text)));
    }

    @Test
    void emptyIsNull() {
        assertNull(RepairReceipts.format(Set.of()));
        assertTrue(RepairReceipts.parse(null).isEmpty());
        // Parsing empty text still gives a set that accepts add.
        RepairReceipts.parse("").add(UUID.randomUUID());
        // Text that is not a UUID throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RepairReceipts.parse("nope"));
    }
}
