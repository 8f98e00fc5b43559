/*
 * Names an item as a provider namespace plus an ID, with each part normalized and checked. Direct
 * construction checks the parts, while parse also turns text references into keys. A bare ID
 * becomes a minecraft key, retired prefixes are rejected with a hint, and the deprecated "ce"
 * prefix is mapped to craftengine only when the caller allows it.
 */
package codes.castled.allium.item;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public record ProviderKey(String provider, String id) {
    public static final String MINECRAFT = "minecraft";
    public static final String ALLIUM = "allium";
    public static final String NEXO = "nexo";
    public static final String ORAXEN = "oraxen";
    public static final String CRAFTENGINE = "craftengine";
    /**
     * Static and shared by every parse call, so each deprecated reference is warned about once for
     * the whole process until resetDeprecationWarnings is called.
     */
    private static final Set<String> WARNED_DEPRECATED_CE_REFS = ConcurrentHashMap.newKeySet();

    public ProviderKey {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(id, "id");
        provider = provider.trim().toLowerCase(Locale.ROOT);
        id = id.trim();
        // Only these namespaces have IDs folded to lower case; nexo, oraxen and unknown providers
        // keep the case they were given.
        if (MINECRAFT.equals(provider) || ALLIUM.equals(provider) || "craftengine".equals(provider)) {
            id = id.toLowerCase(Locale.ROOT);
        }
        // The check comes after trimming, so a provider made only of spaces is rejected here.
        if (provider.isEmpty()) {
            throw new IllegalArgumentException("Item provider namespace must not be empty");
        }
        // A colon inside the ID is allowed, because craftengine IDs carry their own namespace, but
        // a leading or trailing colon is rejected.
        if (id.isEmpty() || id.startsWith(":") || id.endsWith(":")) {
            throw new IllegalArgumentException("Invalid item identifier '" + id + "' for provider '" + provider + "'");
        }
    }

    public static ProviderKey of(String provider, String id) {
        return new ProviderKey(provider, id);
    }

    public static ProviderKey minecraft(String id) {
        return new ProviderKey(MINECRAFT, id);
    }

    public static ProviderKey allium(String id) {
        return new ProviderKey(ALLIUM, id);
    }

    public static void resetDeprecationWarnings() {
        WARNED_DEPRECATED_CE_REFS.clear();
    }

    public static ProviderKey parse(String value) {
        return parse(value, false, null);
    }

    public static ProviderKey parse(String value, boolean allowDeprecatedPrefix, @Nullable Consumer<String> deprecationWarningSink) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Item reference must not be null or blank");
        }
        String trimmed = value.trim();
        // Only the first colon splits provider from ID, so "craftengine:ns:sword" gives provider
        // "craftengine" and ID "ns:sword".
        int separator = trimmed.indexOf(':');
        if (separator == -1) {
            // "DIAMOND_SWORD" parses as minecraft with ID "diamond_sword" once the constructor
            // lowercases it.
            return minecraft(trimmed);
        }
        if (separator == 0 || separator == trimmed.length() - 1) {
            throw new IllegalArgumentException("Malformed item reference: '" + value + "'");
        }

        String prefix = trimmed.substring(0, separator).trim().toLowerCase(Locale.ROOT);
        String id = trimmed.substring(separator + 1).trim();
        if (id.isEmpty() || id.startsWith(":") || id.endsWith(":")) {
            throw new IllegalArgumentException("Malformed item identifier in reference: '" + value + "'");
        }

        if (prefix.equals("ci") || prefix.equals("custom")) {
            throw new IllegalArgumentException("Legacy prefix '" + prefix + ":' is retired; use 'allium:" + id + "' instead");
        }
        if (prefix.equals("vanilla")) {
            throw new IllegalArgumentException("Legacy prefix 'vanilla:' is not a runtime namespace; use 'minecraft:" + id + "' instead");
        }
        if (prefix.equals("ce")) {
            // Lowercased before the warning key is built, so "ce:NS:Sword" and "ce:ns:sword" share
            // one warning.
            id = id.toLowerCase(Locale.ROOT);
            if (!allowDeprecatedPrefix) {
                throw new IllegalArgumentException("Legacy prefix 'ce:' is deprecated; use 'craftengine:" + id + "' instead");
            }
            if (deprecationWarningSink != null && WARNED_DEPRECATED_CE_REFS.add("ce:" + id)) {
                deprecationWarningSink.accept("Deprecated item prefix 'ce:" + id + "' used; convert to 'craftengine:" + id + "'");
            }
            prefix = CRAFTENGINE;
        }
        // This applies to both "craftengine:" and translated "ce:" references, so
        // "craftengine:sword" fails here.
        if (prefix.equals(CRAFTENGINE) && !id.contains(":")) {
            throw new IllegalArgumentException("CraftEngine references require full '<namespace>:<id>' after 'craftengine:'; got '" + value + "'");
        }
        return new ProviderKey(prefix, id);
    }

    public boolean isVanilla() {
        return MINECRAFT.equals(provider);
    }

    public boolean isAllium() {
        return ALLIUM.equals(provider);
    }

    public String asString() {
        return provider + ":" + id;
    }

    @Override
    public String toString() {
        return asString();
    }
}
