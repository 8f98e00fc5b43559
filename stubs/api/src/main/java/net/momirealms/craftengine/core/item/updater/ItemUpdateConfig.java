// Stand-in for net.momirealms.craftengine.core.item.updater.ItemUpdateConfig (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.core.item.updater;

import java.util.List;

// An item's update chain: for each definition version, the steps that upgrade items to it.
public class ItemUpdateConfig {
    private final List<Version> versions;

    public ItemUpdateConfig(List<Version> versions) { this.versions = List.copyOf(versions); }

    public record Version(int version, List<ItemUpdater> updaters) {}
}
