/*
 * Stores item prices in worth.properties, keyed by namespaced item ID, with values kept at two
 * decimal places. Each operation normalises the ID, reads the whole file and, for changes, writes
 * it back through a temp file and an atomic move, all while holding LOCK. LOCK is static, so it
 * serialises access across every instance in the JVM, including instances that use different data
 * directories.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** Persistent item-worth list mapping canonical item IDs to two-decimal prices. */
public final class NativeWorth {
    private static final Object LOCK = new Object();
    private final Path file;

    public NativeWorth(Path dataDirectory) { file = dataDirectory.resolve("worth.properties"); }

    /**
     * " Diamond Sword " becomes "minecraft:diamond_sword" and "Mod:Foo" becomes "mod:foo". The
     * pattern allows exactly one colon, so "a:b:c" and any disallowed character give "".
     */
    public static String normalizeItemId(String raw) {
        if (raw == null) return "";
        String clean = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (clean.isEmpty()) return "";
        if (clean.indexOf(':') < 0) clean = "minecraft:" + clean;
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") ? clean : "";
    }

    public BigDecimal priceOf(String rawItemId) {
        final String id = normalizeItemId(rawItemId);
        if (id.isEmpty()) return null;
        // All access to the worth file is serialised on LOCK.
        synchronized (LOCK) {
            try {
                // A missing entry, a stored value that parseAmount returns as null, or a value of
                // zero or less all read as no price.
                final BigDecimal parsed = NativeEconomy.parseAmount(read().getProperty(id));
                return parsed == null || parsed.compareTo(BigDecimal.ZERO) <= 0 ? null : parsed;
            } catch (IOException failure) { return null; }
        }
    }

    public boolean setPrice(String rawItemId, BigDecimal price) {
        final String id = normalizeItemId(rawItemId);
        // Negative prices are refused. A zero price removes the entry, so priceOf then returns
        // null.
        if (id.isEmpty() || price == null || price.compareTo(BigDecimal.ZERO) < 0) return false;
        synchronized (LOCK) {
            try {
                final Properties props = read();
                if (price.compareTo(BigDecimal.ZERO) == 0) props.remove(id);
                else props.setProperty(id, price.setScale(2, RoundingMode.HALF_UP).toPlainString());
                save(props);
                return true;
            } catch (IOException failure) { return false; }
        }
    }

    public List<String> suggestions(String prefix) {
        // The prefix is only lower-cased, not normalised. It matches either the full key or the
        // part after "minecraft:", so "dia" finds "minecraft:diamond". An empty prefix matches
        // every key.
        final String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        synchronized (LOCK) {
            try {
                final Properties props = read();
                final List<String> out = new ArrayList<>();
                for (String key : props.stringPropertyNames()) {
                    if (key.startsWith(lower) || (key.startsWith("minecraft:")
                            && key.substring("minecraft:".length()).startsWith(lower))) out.add(key);
                }
                Collections.sort(out);
                return out;
            } catch (IOException failure) {
                return Collections.emptyList();
            }
        }
    }

    /**
     * A missing file reads as empty, so the first setPrice starts from nothing.
     */
    private Properties read() throws IOException {
        final Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (NoSuchFileException missing) { /* a missing file reads as empty */ }
        return props;
    }

    /**
     * The temp file is created beside the target for an atomic move. The finally block deletes it
     * if writing or moving fails.
     */
    private void save(Properties props) throws IOException {
        final Path dir = file.getParent();
        Files.createDirectories(dir);
        final Path tmp = Files.createTempFile(dir, "worth-", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                props.store(writer, null);
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
