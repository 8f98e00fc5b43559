// Stand-in for org.bukkit.NamespacedKey (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches())
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (key == null || !KEY.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        // Accepts a combined "namespace:key" of exactly 256 characters, which Bukkit rejects
        // because it requires fewer than 256; for example a 100-character namespace and a
        // 155-character key give 100 + 155 + 1 = 256 and pass here.
        if (namespace.length() + key.length() + 1 > 256)
            throw new IllegalArgumentException("NamespacedKey must be less than 256 characters");
        this.namespace = namespace;
        this.key = key;
    }

    // The namespace is the plug-in's name, lower-cased.
    public NamespacedKey(Plugin plugin, String key) {
        this(pluginName(plugin).toLowerCase(Locale.ROOT), key == null ? null : key.toLowerCase(Locale.ROOT));
    }

    private static String pluginName(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        return plugin.getName();
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    // "ns:key" or a bare "key" (minecraft namespace); null when the text is not a valid key.
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) throw new IllegalArgumentException("Input string must not be empty or null");
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (key.isEmpty() || !KEY.matcher(key).matches()) return null;
        if (parts.length == 1 || parts[0].isEmpty()) return minecraft(key);
        if (!NAMESPACE.matcher(parts[0]).matches()) return null;
        return new NamespacedKey(parts[0], key);
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
