// Stand-in for com.nexomc.nexo.api.NexoItems (Nexo), written from the plug-in's calls.
package com.nexomc.nexo.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.nexomc.nexo.items.ItemBuilder;

import org.bukkit.inventory.ItemStack;

public final class NexoItems {
    // True while Nexo (re)loads its items.
    private static volatile boolean loading;
    private static volatile Map<String, ItemBuilder> items = Map.of();

    private NexoItems() {}

    // Starts a (re)load: the registry reads as loading until loadItems publishes the new items.
    public static void startLoading() { loading = true; }

    public static synchronized void loadItems(Map<String, ItemBuilder> loaded) {
        items = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        loading = false;
    }

    public static Set<String> itemNames() { return items.keySet(); }

    public static ItemBuilder itemFromId(String id) { return id == null ? null : items.get(id); }

    // The id of the item whose builder makes a stack similar to this one (amount ignored), or null.
    public static String idFromItem(ItemStack item) {
        if (item == null) return null;
        // As Nexo does, the stack's nexo:id tag names it first (other plug-ins' tags on it do not matter).
        String tagged = item.hasItemMeta() ? item.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey("nexo", "id"), org.bukkit.persistence.PersistentDataType.STRING) : null;
        if (tagged != null) return items.containsKey(tagged) ? tagged : null;
        for (Map.Entry<String, ItemBuilder> entry : items.entrySet())
            if (item.isSimilar(entry.getValue().build())) return entry.getKey();
        return null;
    }
}
