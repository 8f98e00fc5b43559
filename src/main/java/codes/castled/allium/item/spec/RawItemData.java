/*
 * The raw data group written right after a vanilla item in a spec: [...] data components, as
 * 1.20.5 and later servers read them, or {...} NBT for older ones. text holds the group with its
 * brackets, so the key's text followed by it is what the server parses.
 */
package codes.castled.allium.item.spec;

import java.util.Objects;

public record RawItemData(Kind kind, String text) {

    public enum Kind {
        /** A [...] data component list. */
        COMPONENTS,
        /** A {...} NBT compound. */
        NBT
    }

    public RawItemData {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(text, "text");
    }
}
