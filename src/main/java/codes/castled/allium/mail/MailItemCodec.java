/*
 * Turns a list of item stacks into one YAML string and back. encode checks the stack count and
 * amounts, writes a leading format and data-version pair, then the cloned stacks and, at the same
 * indexes, each stack's captured persistent data, and refuses text longer than MAX_CHARS. decode
 * and dataVersionOf first read that leading pair through envelope with an anchored pattern, so
 * unknown formats and newer data versions are refused before the full YAML is parsed. decode then
 * re-pairs each stack with the persistent data at its index.
 */
package codes.castled.allium.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Serialises gift item stacks to a self-contained YAML blob kept inside
 * {@code mail.items}, and back.
 *
 * <p>The blob starts with a {@code format} / {@code data-version} envelope,
 * followed by the Bukkit-serialised stacks and their typed persistent data.
 * A gift holds 1 to 54 stacks of 1 to 2304 units each, and one blob is at most
 * {@link #MAX_CHARS} characters long.</p>
 */
public final class MailItemCodec {

    /** Increment on a non-backward-compatible encoding change. */
    public static final int FORMAT = 2;

    /** Hard cap on one gift payload. */
    public static final int MAX_CHARS = 1_048_576;

    /** The data version of the running server. */
    public static int serverDataVersion() {
        return Bukkit.getUnsafe().getDataVersion();
    }

    /**
     * Validates {@code stacks} and serialises them, together with each stack's
     * typed persistent data.
     *
     * @throws IllegalArgumentException when the stacks are invalid or encode too large
     */
    public String encode(List<ItemStack> stacks) {
        if (stacks.isEmpty() || stacks.size() > 54) {
            throw new IllegalArgumentException("gift requires 1..54 stacks");
        }
        YamlConfiguration cfg = new YamlConfiguration();
        // These two keys are set first so they lead the saved text; envelope's pattern only
        // matches them at the very start and in this order.
        cfg.set("format", FORMAT);
        cfg.set("data-version", serverDataVersion());
        java.util.List<ItemStack> plain = new java.util.ArrayList<>();
        java.util.List<Object> data = new java.util.ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType().isAir()
                    || stack.getAmount() < 1 || stack.getAmount() > 2304) {
                throw new IllegalArgumentException("invalid gift stack");
            }
            // The clone goes into items while persistent data is read from the original's meta, so
            // entry i of persistent-data always belongs to entry i of items.
            plain.add(stack.clone());
            data.add(PersistentItemData
                    .capture(stack.getItemMeta().getPersistentDataContainer()));
        }
        cfg.set("items", plain);
        cfg.set("persistent-data", data);
        String yaml = cfg.saveToString();
        // The size check runs on the finished text, so even 54 valid stacks can be refused here;
        // decode applies the same cap through envelope.
        if (yaml.length() > MAX_CHARS) {
            throw new IllegalArgumentException("a gift's items encode to more than " + MAX_CHARS + " characters");
        }
        return yaml;
    }

    /** The serialised data version, or {@code -1} when not parseable. */
    public int dataVersionOf(String payload) {
        // Any IOException, including UnreadableException for a missing, oversized or malformed
        // envelope, becomes -1.
        try {
            return envelope(payload)[1];
        } catch (IOException ignored) {
            return -1;
        }
    }

    /**
     * Deserialises a stored payload.
     *
     * @throws UnreadableException when the payload has an unknown format, was
     *         written by a newer data version than this server's, or its items
     *         or persistent data cannot be read
     */
    public List<ItemStack> decode(String payload) throws IOException {
        int[] env = envelope(payload);
        int format = env[0];
        int version = env[1];
        if (format != FORMAT) {
            throw new UnreadableException("unknown gift format", null);
        }
        // Only newer data versions are refused; a payload from an older or equal version goes on
        // to full parsing.
        if (version > serverDataVersion()) {
            throw new UnreadableException("gift was written by a newer Minecraft data version", null);
        }
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.loadFromString(payload);
        } catch (InvalidConfigurationException | RuntimeException exception) {
            throw new UnreadableException("the stored items are not valid", exception);
        }
        // The format is checked again on the parsed YAML, since envelope only matched the raw
        // text.
        if (cfg.getInt("format", -1) != FORMAT) {
            throw new UnreadableException("the stored items use an unknown format " + cfg.get("format"), null);
        }
        java.util.List<?> raw = cfg.getList("items");
        if (raw == null || raw.isEmpty() || raw.size() > 54) {
            throw new UnreadableException("the stored gift has no items", null);
        }
        java.util.List<?> storedData = cfg.getList("persistent-data");
        // A length mismatch breaks the index pairing written by encode, so the payload is refused
        // rather than guessing which data belongs to which stack.
        if (storedData == null || storedData.size() != raw.size()) {
            throw new UnreadableException("missing typed persistent data", null);
        }
        java.util.List<ItemStack> stacks = new java.util.ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            // The same bounds as encode, 1 to 2304 per stack, are enforced on what the YAML
            // produced, and anything that did not deserialise to an ItemStack is refused.
            if (!(raw.get(i) instanceof ItemStack stack) || stack.getType().isAir()
                    || stack.getAmount() < 1 || stack.getAmount() > 2304) {
                throw new UnreadableException("a stored item could not be read on this server", null);
            }
            try {
                ItemMeta meta = stack.getItemMeta();
                // A non-map entry makes this cast throw ClassCastException, which the catch below
                // turns into UnreadableException like any other runtime failure.
                PersistentItemData.restore(meta.getPersistentDataContainer(), (Map) storedData.get(i));
                // The changed meta only takes effect once set back on the stack; a false return
                // becomes the same invalid-data failure.
                if (!stack.setItemMeta(meta)) {
                    throw new IllegalArgumentException("item metadata refused");
                }
            } catch (RuntimeException exception) {
                throw new UnreadableException("invalid typed persistent data", exception);
            }
            stacks.add(stack);
        }
        return stacks;
    }

    /**
     * Reads only the envelope: the {@code format} and {@code data-version}
     * lines at the very start of the payload. Does not deserialise the items.
     */
    private static int[] envelope(String payload) throws IOException {
        if (payload == null || payload.length() > MAX_CHARS) {
            throw new UnreadableException("stored items missing or too large", null);
        }
        // Digits are limited to nine so parseInt cannot overflow: the largest accepted value,
        // 999999999, is below Integer.MAX_VALUE. Each line may end in CRLF or LF.
        Matcher matcher = java.util.regex.Pattern
                .compile("\\Aformat: ([0-9]{1,9})\\r?\\ndata-version: ([0-9]{1,9})\\r?\\n")
                .matcher(payload);
        if (!matcher.find()) {
            throw new UnreadableException("invalid gift envelope", null);
        }
        return new int[] { Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) };
    }

    /** A payload this server cannot turn back into items. */
    public static final class UnreadableException extends IOException {
        public UnreadableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
