// Stand-in for org.bukkit.enchantments.Enchantment (Bukkit API), written from the plug-in's calls.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public class Enchantment implements Keyed {
    private static final Map<String, Enchantment> BY_KEY = new HashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();

    // Item groups, tested on the material name of the item.
    private static final Predicate<String> HELMET = m -> m.endsWith("_HELMET");
    private static final Predicate<String> BOOTS = m -> m.endsWith("_BOOTS");
    private static final Predicate<String> ARMOR = HELMET.or(BOOTS).or(m -> m.endsWith("_CHESTPLATE") || m.endsWith("_LEGGINGS"));
    private static final Predicate<String> SWORD = m -> m.endsWith("_SWORD");
    private static final Predicate<String> AXE = m -> m.endsWith("_AXE");
    private static final Predicate<String> DIGGER = AXE.or(m -> m.endsWith("_PICKAXE") || m.endsWith("_SHOVEL") || m.endsWith("_HOE"));
    private static final Predicate<String> BOW = m -> m.equals("BOW");
    private static final Predicate<String> CROSSBOW = m -> m.equals("CROSSBOW");
    private static final Predicate<String> TRIDENT = m -> m.equals("TRIDENT");
    private static final Predicate<String> ROD = m -> m.equals("FISHING_ROD");
    private static final Predicate<String> WEARABLE = ARMOR.or(m -> m.equals("ELYTRA") || m.equals("CARVED_PUMPKIN") || m.endsWith("_HEAD") || m.endsWith("_SKULL"));
    private static final Predicate<String> BREAKABLE = ARMOR.or(SWORD).or(DIGGER).or(BOW).or(CROSSBOW).or(TRIDENT).or(ROD)
            .or(m -> m.equals("SHEARS") || m.equals("FLINT_AND_STEEL") || m.equals("SHIELD") || m.equals("ELYTRA")
                    || m.equals("CARROT_ON_A_STICK") || m.equals("WARPED_FUNGUS_ON_A_STICK") || m.equals("BRUSH"));

    public static final Enchantment PROTECTION_ENVIRONMENTAL = register("protection", "PROTECTION_ENVIRONMENTAL", 4, "protection", ARMOR);
    public static final Enchantment PROTECTION_FIRE = register("fire_protection", "PROTECTION_FIRE", 4, "protection", ARMOR);
    public static final Enchantment PROTECTION_FALL = register("feather_falling", "PROTECTION_FALL", 4, null, BOOTS);
    public static final Enchantment PROTECTION_EXPLOSIONS = register("blast_protection", "PROTECTION_EXPLOSIONS", 4, "protection", ARMOR);
    public static final Enchantment PROTECTION_PROJECTILE = register("projectile_protection", "PROTECTION_PROJECTILE", 4, "protection", ARMOR);
    public static final Enchantment OXYGEN = register("respiration", "OXYGEN", 3, null, HELMET);
    public static final Enchantment WATER_WORKER = register("aqua_affinity", "WATER_WORKER", 1, null, HELMET);
    public static final Enchantment THORNS = register("thorns", "THORNS", 3, null, ARMOR);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", "DEPTH_STRIDER", 3, "boots", BOOTS);
    public static final Enchantment FROST_WALKER = register("frost_walker", "FROST_WALKER", 2, "boots", BOOTS);
    public static final Enchantment SOUL_SPEED = register("soul_speed", "SOUL_SPEED", 3, null, BOOTS);
    public static final Enchantment BINDING_CURSE = register("binding_curse", "BINDING_CURSE", 1, null, WEARABLE);
    public static final Enchantment DAMAGE_ALL = register("sharpness", "DAMAGE_ALL", 5, "damage", SWORD.or(AXE));
    public static final Enchantment DAMAGE_UNDEAD = register("smite", "DAMAGE_UNDEAD", 5, "damage", SWORD.or(AXE));
    public static final Enchantment DAMAGE_ARTHROPODS = register("bane_of_arthropods", "DAMAGE_ARTHROPODS", 5, "damage", SWORD.or(AXE));
    public static final Enchantment KNOCKBACK = register("knockback", "KNOCKBACK", 2, null, SWORD);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", "FIRE_ASPECT", 2, null, SWORD);
    public static final Enchantment LOOT_BONUS_MOBS = register("looting", "LOOT_BONUS_MOBS", 3, null, SWORD);
    public static final Enchantment SWEEPING_EDGE = register("sweeping", "SWEEPING_EDGE", 3, null, SWORD);
    public static final Enchantment DIG_SPEED = register("efficiency", "DIG_SPEED", 5, null, DIGGER.or(m -> m.equals("SHEARS")));
    public static final Enchantment SILK_TOUCH = register("silk_touch", "SILK_TOUCH", 1, "drops", DIGGER);
    public static final Enchantment DURABILITY = register("unbreaking", "DURABILITY", 3, null, BREAKABLE);
    public static final Enchantment LOOT_BONUS_BLOCKS = register("fortune", "LOOT_BONUS_BLOCKS", 3, "drops", DIGGER);
    public static final Enchantment ARROW_DAMAGE = register("power", "ARROW_DAMAGE", 5, null, BOW);
    public static final Enchantment ARROW_KNOCKBACK = register("punch", "ARROW_KNOCKBACK", 2, null, BOW);
    public static final Enchantment ARROW_FIRE = register("flame", "ARROW_FIRE", 1, null, BOW);
    public static final Enchantment ARROW_INFINITE = register("infinity", "ARROW_INFINITE", 1, "infinity", BOW);
    public static final Enchantment LUCK = register("luck_of_the_sea", "LUCK", 3, null, ROD);
    public static final Enchantment LURE = register("lure", "LURE", 3, null, ROD);
    public static final Enchantment LOYALTY = register("loyalty", "LOYALTY", 3, "riptide", TRIDENT);
    public static final Enchantment IMPALING = register("impaling", "IMPALING", 5, null, TRIDENT);
    public static final Enchantment RIPTIDE = register("riptide", "RIPTIDE", 3, "riptide", TRIDENT);
    public static final Enchantment CHANNELING = register("channeling", "CHANNELING", 1, "riptide", TRIDENT);
    public static final Enchantment MULTISHOT = register("multishot", "MULTISHOT", 1, "crossbow", CROSSBOW);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", "QUICK_CHARGE", 3, null, CROSSBOW);
    public static final Enchantment PIERCING = register("piercing", "PIERCING", 4, "crossbow", CROSSBOW);
    public static final Enchantment MENDING = register("mending", "MENDING", 1, "infinity", BREAKABLE);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", "VANISHING_CURSE", 1, null,
            BREAKABLE.or(WEARABLE).or(m -> m.equals("COMPASS") || m.equals("RECOVERY_COMPASS")));

    private final String key;
    private final String name;
    private final int maxLevel;
    // Enchantments sharing an exclusive group conflict with each other (riptide only with
    // loyalty and channeling, which do not conflict among themselves).
    private final String group;
    private final Predicate<String> target;
    private NamespacedKey namespacedKey;

    private Enchantment(String key, String name, int maxLevel, String group, Predicate<String> target) {
        this.key = key;
        this.name = name;
        this.maxLevel = maxLevel;
        this.group = group;
        this.target = target;
    }

    private static Enchantment register(String key, String name, int maxLevel, String group, Predicate<String> target) {
        Enchantment enchantment = new Enchantment(key, name, maxLevel, group, target);
        BY_KEY.put("minecraft:" + key, enchantment);
        BY_NAME.put(name, enchantment);
        return enchantment;
    }

    public NamespacedKey getKey() {
        if (namespacedKey == null) namespacedKey = NamespacedKey.minecraft(key);
        return namespacedKey;
    }

    public String getName() { return name; }
    public int getMaxLevel() { return maxLevel; }

    public boolean conflictsWith(Enchantment other) {
        // Gives false when other is this same enchantment, while a server reports every
        // enchantment as conflicting with itself, because Minecraft counts an enchantment as
        // incompatible with itself.
        if (other == null || other == this || group == null || !group.equals(other.group)) return false;
        // Loyalty and channeling both only exclude riptide.
        return group.equals("riptide") ? this == RIPTIDE || other == RIPTIDE : true;
    }

    public boolean canEnchantItem(ItemStack item) {
        if (item == null) return false;
        String material = item.getType().name();
        return material.equals("BOOK") || material.equals("ENCHANTED_BOOK") || target.test(material);
    }

    /**
     * Finds only the keys registered in this class, so an enchantment left out here, such as
     * minecraft:swift_sneak, gives null where a server would return it.
     */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key.toString());
    }

    public static Enchantment getByName(String name) {
        return name == null ? null : BY_NAME.get(name);
    }
}
