// Stand-in for io.th0rgal.oraxen.api.OraxenItems (Oraxen), written from the plug-in's calls.
package io.th0rgal.oraxen.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.inventory.ItemStack;

public final class OraxenItems {
    // Published whole on each load; the empty Map.of() snapshot means nothing has been loaded yet.
    private static volatile RegistrySnapshot registry = new RegistrySnapshot(Map.of(), Map.of(), Set.of());

    private OraxenItems() {}

    // Loads the items of each item file (file name to item id to builder) and publishes them.
    public static synchronized void loadItems(Map<String, Map<String, ItemBuilder>> itemsByFile) {
        Map<String, Map<String, ItemBuilder>> map = new LinkedHashMap<>();
        Map<String, ItemBuilder> itemById = new LinkedHashMap<>();
        itemsByFile.forEach((file, items) -> {
            map.put(file, Collections.unmodifiableMap(new LinkedHashMap<>(items)));
            itemById.putAll(items);
        });
        registry = new RegistrySnapshot(Collections.unmodifiableMap(map), Collections.unmodifiableMap(itemById),
                Collections.unmodifiableSet(new LinkedHashSet<>(itemById.values())));
    }

    public static Set<String> getNames() { return registry.itemById().keySet(); }

    public static ItemBuilder getItemById(String id) { return id == null ? null : registry.itemById().get(id); }

    // The id of the item whose builder makes a stack similar to this one (amount ignored), or null.
    public static String getIdByItem(ItemStack item) {
        if (item == null) return null;
        // As Oraxen does, the stack's oraxen:id tag names it first (other plug-ins' tags on it do not matter).
        String tagged = item.hasItemMeta() ? item.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey("oraxen", "id"), org.bukkit.persistence.PersistentDataType.STRING) : null;
        if (tagged != null) return registry.itemById().containsKey(tagged) ? tagged : null;
        for (Map.Entry<String, ItemBuilder> entry : registry.itemById().entrySet())
            if (item.isSimilar(entry.getValue().build())) return entry.getKey();
        return null;
    }

    private record RegistrySnapshot(Map<String, Map<String, ItemBuilder>> map, Map<String, ItemBuilder> itemById,
            Set<ItemBuilder> items) {}
}
