// Stand-in for su.nightexpress.nightcore.integration.item.ItemBridge (NightCore), written from the plug-in's calls.
package su.nightexpress.nightcore.integration.item;

import su.nightexpress.nightcore.integration.item.adapter.IdentifiableItemAdapter;

public final class ItemBridge {
    private static final ItemRegistry REGISTRY = new ItemRegistry();

    private ItemBridge() {}

    public static ItemRegistry registry() { return REGISTRY; }

    public static void register(IdentifiableItemAdapter adapter) { REGISTRY.register(adapter); }

    public static IdentifiableItemAdapter getAdapter(String name) { return REGISTRY.getAdapter(name); }
}
