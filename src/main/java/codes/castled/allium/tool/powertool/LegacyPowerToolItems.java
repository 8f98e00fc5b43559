/*
 * Classifies fishing rods and blaze rods that carry only legacy persistent-data tags into one of
 * three tool ids, and rewrites cuff meta into its current form. identify reads only the item's
 * persistent data container and rejects anything already stamped with a behavior id or signature,
 * so an item is reported at most until it is adopted. For rods it reconciles two legacy id keys
 * and an older byte marker through cuffsFamily. normalizeCuffs edits a copy of the meta and writes
 * it back, so it needs an item that already has meta.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.item.ItemService;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/** Identifies pre-recode cuffs and spawner changers by their legacy item data. */
final class LegacyPowerToolItems {

  /**
   * Consulted only when neither legacy id key is present; a stored byte of 1 is the sole value
   * read as plain handcuffs.
   */
  private static final NamespacedKey HANDCUFFS_MARKER =
      new NamespacedKey("allium", "handcuffs_item");

  /** Id of the legacy movement-speed modifier removed from cuffs. */
  private static final UUID HANDCUFFS_SPEED_MODIFIER = new UUID(0L, 0L);

  private LegacyPowerToolItems() {}

  /** @return {@code handcuffs}, {@code claim_handcuffs} or {@code spawner_changer}, else null */
  static @Nullable String identify(@Nullable ItemStack item) {
    // Only these two materials can be legacy tools, and checking hasItemMeta first skips items
    // that have no tags to read.
    if (item == null || (item.getType() != Material.FISHING_ROD
        && item.getType() != Material.BLAZE_ROD) || !item.hasItemMeta()) {
      return null;
    }
    ItemMeta meta = item.getItemMeta();
    if (meta == null) {
      return null;
    }
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    // Items carrying either current key are already adopted, so they are never reported as legacy.
    if (pdc.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)
        || pdc.has(ItemService.KEY_SIGNATURE, PersistentDataType.STRING)) {
      return null;
    }
    String customItemId = pdc.get(ItemService.KEY_LEGACY_CUSTOM_ITEM_ID, PersistentDataType.STRING);
    // Blaze rods match only the spawner_changer custom id and, unlike rods, are accepted at any
    // stack size.
    if (item.getType() == Material.BLAZE_ROD) {
      return "spawner_changer".equals(customItemId) ? customItemId : null;
    }
    // Cuffs must be a single item; a stack of 2 rods with valid ids still returns null.
    if (item.getAmount() != 1) {
      return null;
    }
    String nexoItemId = pdc.get(ItemService.KEY_LEGACY_NEXO_ID, PersistentDataType.STRING);
    String customFamily = cuffsFamily(customItemId);
    String nexoFamily = cuffsFamily(nexoItemId);
    // When both ids are present they must fold to the same family: custom "handcuffs_restrained"
    // with the second key "handcuffs" gives "handcuffs", but custom "handcuffs" with
    // "claim_handcuffs" gives null. A custom id that folds to no family returns null even when the
    // second key is absent.
    if (customItemId != null) {
      if (nexoItemId != null && (customFamily == null || !customFamily.equals(nexoFamily))) {
        return null;
      }
      return customFamily;
    }
    if (nexoItemId != null) {
      return nexoFamily;
    }
    Byte marker = pdc.get(HANDCUFFS_MARKER, PersistentDataType.BYTE);
    return marker != null && marker == (byte) 1 ? "handcuffs" : null;
  }

  /**
   * Folds each restrained variant onto its base id; any other id, including an empty one, yields
   * null.
   */
  private static @Nullable String cuffsFamily(@Nullable String itemId) {
    if (itemId == null) {
      return null;
    }
    return switch (itemId) {
      case "handcuffs", "handcuffs_restrained" -> "handcuffs";
      case "claim_handcuffs", "claim_handcuffs_restrained" -> "claim_handcuffs";
      default -> null;
    };
  }

  /** Makes the cuffs unbreakable and strips the legacy movement-speed modifier. */
  static void normalizeCuffs(ItemStack item) {
    ItemMeta meta = item.getItemMeta();
    if (meta == null) {
      return;
    }
    meta.setUnbreakable(true);
    meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
    // The attribute registry is read only while a server exists; without one, the item only
    // becomes unbreakable.
    if (Bukkit.getServer() != null) {
      // If the unprefixed key is not registered, the older "generic." prefixed key is tried; if
      // neither exists, no modifiers are touched.
      Attribute speed = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("movement_speed"));
      if (speed == null) {
        speed = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.movement_speed"));
      }
      var modifiers = speed == null ? null : meta.getAttributeModifiers(speed);
      if (modifiers != null) {
        // Loops over a snapshot so that removing modifiers inside the loop does not alter the
        // collection being iterated.
        for (AttributeModifier modifier : List.copyOf(modifiers)) {
          if (HANDCUFFS_SPEED_MODIFIER.equals(modifier.getUniqueId())) {
            meta.removeAttributeModifier(speed, modifier);
          }
        }
      }
    }
    // getItemMeta hands out a copy, so none of the edits above reach the item until the meta is
    // set back.
    item.setItemMeta(meta);
  }
}
