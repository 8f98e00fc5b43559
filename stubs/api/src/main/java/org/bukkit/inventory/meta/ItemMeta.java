// Stand-in for org.bukkit.inventory.meta.ItemMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds only a subset of Bukkit's ItemMeta, so code built against it cannot call the rest,
 * hasConflictingEnchant for one.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    boolean hasEnchants();
    boolean hasEnchant(Enchantment enchantment);
    int getEnchantLevel(Enchantment enchantment);
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    boolean removeEnchant(Enchantment enchantment);
    void addItemFlags(ItemFlag... flags);
    void removeItemFlags(ItemFlag... flags);
    Set<ItemFlag> getItemFlags();
    boolean hasItemFlag(ItemFlag flag);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    boolean hasAttributeModifiers();
    Multimap<Attribute, AttributeModifier> getAttributeModifiers();
    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
    void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers);
    boolean removeAttributeModifier(Attribute attribute);
    boolean removeAttributeModifier(EquipmentSlot slot);
    boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
