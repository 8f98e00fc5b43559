// Stand-in for org.bukkit.inventory.meta.FireworkEffectMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface FireworkEffectMeta extends ItemMeta {
    boolean hasEffect();
}
