// Stand-in for net.momirealms.craftengine.core.item.updater.ItemUpdater (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.core.item.updater;

// One step that brings an item made by an older item definition up to date.
public interface ItemUpdater {
}
