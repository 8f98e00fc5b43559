// Stand-in for io.th0rgal.oraxen.items.ItemBuilder (Oraxen), written from the plug-in's calls.
package io.th0rgal.oraxen.items;

import java.util.function.Supplier;

import org.bukkit.inventory.ItemStack;

// Makes one configured item; every build gives a fresh stack.
public class ItemBuilder {
    private final Supplier<ItemStack> factory;

    public ItemBuilder(Supplier<ItemStack> factory) { this.factory = factory; }

    public ItemStack build() { return factory.get(); }
}
