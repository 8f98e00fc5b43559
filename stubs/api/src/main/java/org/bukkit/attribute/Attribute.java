// Stand-in for org.bukkit.attribute.Attribute (Bukkit API), written from the plug-in's calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    GENERIC_MAX_HEALTH("generic.max_health"),
    GENERIC_FOLLOW_RANGE("generic.follow_range"),
    GENERIC_KNOCKBACK_RESISTANCE("generic.knockback_resistance"),
    GENERIC_MOVEMENT_SPEED("generic.movement_speed"),
    GENERIC_FLYING_SPEED("generic.flying_speed"),
    GENERIC_ATTACK_DAMAGE("generic.attack_damage"),
    GENERIC_ATTACK_KNOCKBACK("generic.attack_knockback"),
    GENERIC_ATTACK_SPEED("generic.attack_speed"),
    GENERIC_ARMOR("generic.armor"),
    GENERIC_ARMOR_TOUGHNESS("generic.armor_toughness"),
    GENERIC_LUCK("generic.luck"),
    GENERIC_SCALE("generic.scale");

    private final String path;
    private NamespacedKey key;

    Attribute(String path) {
        this.path = path;
    }

    public NamespacedKey getKey() {
        if (key == null) key = NamespacedKey.minecraft(path);
        return key;
    }
}
