/*
 * Defines a reply callback that takes a message key, fallback text and placeholder pairs. plain
 * ignores the key and sends the filled text to a string consumer.
 */
package codes.castled.allium.portable;

import java.util.function.Consumer;

/**
 * Per-sender message sink for native commands, so a reply can be resolved for
 * the one sender a command runs for. The {@link #plain} form fills the
 * placeholders into the given text and hands it to a plain string consumer.
 */
public interface NativeSay {

    /**
     * Sends the message for {@code key}, with {@code text} as its untranslated
     * form and {@code placeholders} as token/value pairs.
     */
    void say(String key, String text, String... placeholders);

    static NativeSay plain(final Consumer<String> reply) {
        return new NativeSay() {
            @Override
            public void say(String key, String text, String... placeholders) {
                reply.accept(fill(text, placeholders));
            }
        };
    }

    /** Replaces each token with the value after it; an unpaired trailing token is ignored. */
    static String fill(String text, String... placeholders) {
        String out = text;
        // Replacements run in order, so a value containing a later token is replaced too.
        // fill("{a} {b}", "{a}", "{b}", "{b}", "x") gives "x x". Null tokens are skipped and null
        // values become empty strings.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            if (placeholders[i] != null) {
                out = out.replace(placeholders[i], placeholders[i + 1] == null ? "" : placeholders[i + 1]);
            }
        }
        return out;
    }
}
