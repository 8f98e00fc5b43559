// Stand-in for com.nexomc.nexo.items.ItemBuilder (Nexo), written from the plug-in's calls.
package com.nexomc.nexo.items;

import java.util.function.Supplier;

import org.bukkit.inventory.ItemStack;

// Makes one configured item; every build gives a fresh stack.
public class ItemBuilder {
    private final Supplier<ItemStack> factory;

    public ItemBuilder(Supplier<ItemStack> factory) { this.factory = factory; }

    public ItemStack build() { return factory.get(); }
}
