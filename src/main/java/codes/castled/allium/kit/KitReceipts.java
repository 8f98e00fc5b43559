/*
 * Parses and rewrites the semicolon-separated receipt string as a list of typed entries.
 * Well-formed K entries become Claimed with checked UUIDs and kit name; every other entry is kept
 * as Unknown holding its trimmed text. A parse followed by format therefore keeps foreign entries
 * but drops blank entries and surrounding whitespace.
 */
package codes.castled.allium.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Codec for the kit receipts string: entries
 * {@code K/<deliveryUuid>/<tokenUuid>/<kitName>} joined by {@code ;}.
 */
public final class KitReceipts {

    /** One parsed receipt entry. */
    sealed public interface Entry permits Claimed, Unknown {
        String encode();
    }

    /** A kit claimed by the given delivery/token. {@code kitName} is validated. */
    public record Claimed(UUID deliveryId, UUID token, String kitName) implements Entry {
        public Claimed {
            Objects.requireNonNull(deliveryId, "deliveryId");
            Objects.requireNonNull(token, "token");
            // validate throws IllegalArgumentException for a bad name, and parseOne relies on that
            // to fall back to Unknown.
            kitName = KitNames.validate(kitName);
        }

        @Override
        public String encode() {
            return "K/" + deliveryId + "/" + token + "/" + kitName;
        }
    }

    /** An entry this codec does not understand — preserved verbatim so a rewrite never destroys it. */
    public record Unknown(String raw) implements Entry {
        public Unknown {
            Objects.requireNonNull(raw, "raw");
        }

        @Override
        public String encode() {
            return raw;
        }
    }

    private KitReceipts() {}

    /** Parse the stored string (null/blank -> empty). Malformed K entries parse to {@link Unknown}. */
    public static List<Entry> parse(String storedValue) {
        List<Entry> entries = new ArrayList<>();
        if (storedValue == null || storedValue.isBlank()) {
            return entries;
        }
        for (String raw : storedValue.split(";")) {
            if (!raw.isBlank()) {
                entries.add(parseOne(raw.trim()));
            }
        }
        return entries;
    }

    private static Entry parseOne(String raw) {
        // Limit -1 keeps trailing empty parts, so K/a/b/ gives four parts with an empty name that
        // fails validation, instead of three parts.
        String[] parts = raw.split("/", -1);
        if (parts.length == 4 && "K".equals(parts[0])) {
            try {
                // UUID.fromString and validate both throw IllegalArgumentException, so the one
                // catch covers all three fields.
                return new Claimed(UUID.fromString(parts[1]), UUID.fromString(parts[2]),
                        KitNames.validate(parts[3]));
            } catch (IllegalArgumentException ignored) {
                // Invalid UUID or kit name: preserve the entry verbatim.
            }
        }
        return new Unknown(raw);
    }

    /** Encode entries for storage. */
    public static String format(List<Entry> entries) {
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries) {
            // The separator goes before every entry but the first. An empty list formats to an
            // empty string, which parse reads back as no entries.
            if (!out.isEmpty()) {
                out.append(';');
            }
            out.append(entry.encode());
        }
        return out.toString();
    }
}
