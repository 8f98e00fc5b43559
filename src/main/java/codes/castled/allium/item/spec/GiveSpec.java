/*
 * Holds the parsed pieces of a /give argument line as an immutable value that later stages only
 * read.
 */
package codes.castled.allium.item.spec;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * The purely syntactic parse of a {@code /give} argument line.
 *
 * @param items one or more {@link ItemReference}s
 * @param amount the optional trailing quantity
 * @param tokens the inline metadata tokens
 * @param equip true when the equip flag was present
 * @param overflow the overflow disposition name or {@link Optional#empty()}
 */
public record GiveSpec(List<ItemReference> items, OptionalInt amount, List<MetaToken> tokens,
                       boolean equip, Optional<String> overflow) {

    public GiveSpec {
        // List.copyOf makes unmodifiable copies and throws NullPointerException for a null list or
        // element, so later changes to the callers' lists do not show through.
        items = List.copyOf(items);
        tokens = List.copyOf(tokens);
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(overflow, "overflow");
    }
}
