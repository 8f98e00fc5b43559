// Stand-in for org.bukkit.inventory.MenuType (Paper API): the workstation menus UtilityCommand opens by reflection.
package org.bukkit.inventory;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;

public interface MenuType extends Keyed {
    Typed<InventoryView> GRINDSTONE = new ServerMenu<>("grindstone");
    Typed<InventoryView> CARTOGRAPHY_TABLE = new ServerMenu<>("cartography_table");
    Typed<InventoryView> STONECUTTER = new ServerMenu<>("stonecutter");
    Typed<InventoryView> LOOM = new ServerMenu<>("loom");
    Typed<InventoryView> SMITHING = new ServerMenu<>("smithing");

    /** A menu whose view type is known: create builds a view for the player without opening it. */
    interface Typed<V extends InventoryView> extends MenuType {
        V create(HumanEntity player);
    }

    // The constants above: create goes to the running server's menu of that key.
    final class ServerMenu<V extends InventoryView> implements Typed<V> {
        private final NamespacedKey key;

        ServerMenu(String key) { this.key = NamespacedKey.minecraft(key); }

        @Override public NamespacedKey getKey() { return key; }

        @SuppressWarnings("unchecked")
        @Override public V create(HumanEntity player) {
            MenuType menu = Bukkit.getServer().getRegistry(MenuType.class).get(key);
            if (!(menu instanceof Typed<?> typed)) throw new IllegalStateException("the server has no menu " + key);
            return (V) typed.create(player);
        }
    }
}
