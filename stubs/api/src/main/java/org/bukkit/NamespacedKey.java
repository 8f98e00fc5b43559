// Stand-in for org.bukkit.NamespacedKey, written from the plug-in's calls.
package org.bukkit;

public class NamespacedKey {
}
