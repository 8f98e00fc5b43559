// Stand-in for net.momirealms.craftengine.core.item.updater.impl.ResetOperation (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.core.item.updater.impl;

import net.momirealms.craftengine.core.item.updater.ItemUpdater;

// The update step that rebuilds an item from its definition, dropping its stored data.
public class ResetOperation implements ItemUpdater {
}
