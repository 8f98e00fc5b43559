// Stand-in for net.momirealms.craftengine.core.item.updater.ItemUpdater, written from the plug-in's calls.
package net.momirealms.craftengine.core.item.updater;

public interface ItemUpdater {
}
