// Stand-in for org.bukkit.inventory.meta.EnchantmentStorageMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    Map<Enchantment, Integer> getStoredEnchants();
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    boolean removeStoredEnchant(Enchantment enchantment);
}
