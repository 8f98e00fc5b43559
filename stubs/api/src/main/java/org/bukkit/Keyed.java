// Stand-in for org.bukkit.Keyed (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
