// Stand-in for net.momirealms.craftengine.bukkit.item.BukkitItemDefinition (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.bukkit.item;

import java.util.Optional;
import java.util.function.Supplier;

import net.momirealms.craftengine.core.item.updater.ItemUpdateConfig;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

// One custom item: its id, how to make it, and its optional update chain.
public class BukkitItemDefinition {
    private final Key id;
    private final Supplier<ItemStack> factory;
    private final ItemUpdateConfig updater;

    public BukkitItemDefinition(Key id, Supplier<ItemStack> factory, ItemUpdateConfig updater) {
        this.id = id;
        this.factory = factory;
        this.updater = updater;
    }

    public Key id() { return id; }

    public ItemStack buildBukkitItem() { return factory.get(); }

    public Optional<ItemUpdateConfig> updater() { return Optional.ofNullable(updater); }
}
