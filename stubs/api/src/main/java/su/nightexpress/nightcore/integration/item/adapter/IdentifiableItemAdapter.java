// Stand-in for su.nightexpress.nightcore.integration.item.adapter.IdentifiableItemAdapter, written from the plug-in's calls.
package su.nightexpress.nightcore.integration.item.adapter;

public interface IdentifiableItemAdapter {
}
