// Stand-in for su.nightexpress.nightcore.integration.item.data.ItemIdData, written from the plug-in's calls.
package su.nightexpress.nightcore.integration.item.data;

public class ItemIdData {
}
