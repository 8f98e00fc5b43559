/*
 * Stores one parsed item reference immutably; the compact constructor turns null optionals into
 * empty ones, so readers never null-check raw or amount.
 */
package codes.castled.allium.item.spec;

import codes.castled.allium.item.ProviderKey;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * One parsed reference inside an item spec: a canonical {@link ProviderKey}, the raw text
 * that produced it, optional raw item data, and an optional per-item quantity.
 */
public record ItemReference(String text, ProviderKey key, Optional<RawItemData> raw,
                            OptionalInt amount) {

    /** Equivalent to the canonical constructor with no per-reference amount. */
    public ItemReference(String text, ProviderKey key, Optional<RawItemData> raw) {
        // Passes through the compact constructor with an empty amount.
        this(text, key, raw, OptionalInt.empty());
    }

    public ItemReference {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(key, "key");
        // A null text or key throws, while a null raw or amount becomes empty, so new
        // ItemReference(t, k, null, null) has both empty.
        raw = raw == null ? Optional.empty() : raw;
        amount = amount == null ? OptionalInt.empty() : amount;
    }

    /** The same reference with the given per-item quantity. */
    public ItemReference withAmount(OptionalInt amount) {
        // Builds a new record and leaves this one's amount unchanged.
        return new ItemReference(text, key, raw, amount);
    }
}
