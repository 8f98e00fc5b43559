// Stand-in for su.nightexpress.nightcore.integration.item.data.ItemIdData (NightCore), written from the plug-in's calls.
package su.nightexpress.nightcore.integration.item.data;

// A stored reference to a provider's item by its id.
public class ItemIdData {
    private final String itemId;

    public ItemIdData(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }
}
