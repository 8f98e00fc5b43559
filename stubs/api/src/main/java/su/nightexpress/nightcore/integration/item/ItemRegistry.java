// Stand-in for su.nightexpress.nightcore.integration.item.ItemRegistry (NightCore), written from the plug-in's calls.
package su.nightexpress.nightcore.integration.item;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import su.nightexpress.nightcore.integration.item.adapter.IdentifiableItemAdapter;

// Item adapters by provider name, compared without case.
public class ItemRegistry {
    private final Map<String, IdentifiableItemAdapter> adapters = new ConcurrentHashMap<>();

    public void register(IdentifiableItemAdapter adapter) { adapters.put(key(adapter.getName()), adapter); }

    public void unregister(String name) { adapters.remove(key(name)); }

    public IdentifiableItemAdapter getAdapter(String name) { return adapters.get(key(name)); }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }
}
