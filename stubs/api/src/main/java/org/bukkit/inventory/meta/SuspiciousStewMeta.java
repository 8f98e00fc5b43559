// Stand-in for org.bukkit.inventory.meta.SuspiciousStewMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface SuspiciousStewMeta extends ItemMeta {
    boolean hasCustomEffects();
}
