/*
 * Pairs a language-file key with a Messages constant whose default text backs it. Both parts are
 * required. of() builds the pair whose key equals the constant's own key, and MessageManager
 * routes that case through its Messages overloads.
 */
package codes.castled.allium.message;

import java.util.Objects;

/**
 * A {@link Messages} entry plus an explicit lang-file key.
 *
 * <p>Use this when a message must be addressed under a language-file key that may
 * differ from the {@code Messages} enum constant's key. The {@code fallback}
 * constant supplies the default text when the key is missing from both the active
 * locale and {@code en_US}.
 */
public record LangMessage(String key, Messages fallback) {

    public LangMessage {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(fallback, "fallback");
    }

    /** Derive the key directly from the enum, the same as passing the constant itself. */
    public static LangMessage of(Messages message) {
        return new LangMessage(message.getKey(), message);
    }
}
