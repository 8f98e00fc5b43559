// Stand-in for net.momirealms.craftengine.core.item.updater.ItemUpdateConfig, written from the plug-in's calls.
package net.momirealms.craftengine.core.item.updater;

public class ItemUpdateConfig {
}
