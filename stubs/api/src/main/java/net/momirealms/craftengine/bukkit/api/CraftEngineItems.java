// Stand-in for net.momirealms.craftengine.bukkit.api.CraftEngineItems (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.bukkit.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

public final class CraftEngineItems {
    private static volatile Map<Key, BukkitItemDefinition> items = Map.of();

    private CraftEngineItems() {}

    // Replaces the loaded items, as a (re)load does.
    public static synchronized void loadItems(Collection<BukkitItemDefinition> definitions) {
        Map<Key, BukkitItemDefinition> loaded = new LinkedHashMap<>();
        for (BukkitItemDefinition definition : definitions) loaded.put(definition.id(), definition);
        items = Collections.unmodifiableMap(loaded);
    }

    public static Map<Key, BukkitItemDefinition> loadedItems() { return items; }

    public static BukkitItemDefinition byId(Key id) { return id == null ? null : items.get(id); }

    // The id of the item whose definition makes a stack similar to this one (amount ignored), or null.
    public static Key getCustomItemId(ItemStack item) {
        if (item == null) return null;
        // As CraftEngine does, the stack's craftengine:id tag names it first (other plug-ins' tags on it do not matter).
        String tagged = item.hasItemMeta() ? item.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey("craftengine", "id"), org.bukkit.persistence.PersistentDataType.STRING) : null;
        if (tagged != null) return items.containsKey(Key.of(tagged)) ? Key.of(tagged) : null;
        for (BukkitItemDefinition definition : items.values())
            if (item.isSimilar(definition.buildBukkitItem())) return definition.id();
        return null;
    }
}
