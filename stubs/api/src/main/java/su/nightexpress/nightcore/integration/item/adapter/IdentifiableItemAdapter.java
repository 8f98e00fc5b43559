// Stand-in for su.nightexpress.nightcore.integration.item.adapter.IdentifiableItemAdapter (NightCore), written from the plug-in's calls.
package su.nightexpress.nightcore.integration.item.adapter;

import org.bukkit.inventory.ItemStack;

import su.nightexpress.nightcore.integration.item.data.ItemIdData;

// An item provider whose items are known by an id, registered with ItemBridge under its name.
public abstract class IdentifiableItemAdapter {
    private final String name;

    protected IdentifiableItemAdapter(String name) { this.name = name; }

    public String getName() { return name; }

    public abstract ItemStack createItem(String itemId);

    public abstract String getItemId(ItemStack item);

    public abstract boolean canHandle(ItemStack item);

    public abstract boolean canHandle(ItemIdData data);
}
