// Stand-in for su.nightexpress.nightcore.integration.item.ItemBridge, written from the plug-in's calls.
package su.nightexpress.nightcore.integration.item;

public interface ItemBridge {
}
