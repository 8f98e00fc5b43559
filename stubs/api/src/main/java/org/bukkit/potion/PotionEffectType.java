// Stand-in for org.bukkit.potion.PotionEffectType (Bukkit API), written from the plug-in's calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class PotionEffectType implements Keyed {
    private static final Map<String, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("speed", "SPEED", false);
    public static final PotionEffectType SLOW = register("slowness", "SLOW", false);
    public static final PotionEffectType FAST_DIGGING = register("haste", "FAST_DIGGING", false);
    public static final PotionEffectType SLOW_DIGGING = register("mining_fatigue", "SLOW_DIGGING", false);
    public static final PotionEffectType INCREASE_DAMAGE = register("strength", "INCREASE_DAMAGE", false);
    public static final PotionEffectType HEAL = register("instant_health", "HEAL", true);
    public static final PotionEffectType HARM = register("instant_damage", "HARM", true);
    public static final PotionEffectType JUMP = register("jump_boost", "JUMP", false);
    public static final PotionEffectType CONFUSION = register("nausea", "CONFUSION", false);
    public static final PotionEffectType REGENERATION = register("regeneration", "REGENERATION", false);
    public static final PotionEffectType DAMAGE_RESISTANCE = register("resistance", "DAMAGE_RESISTANCE", false);
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance", "FIRE_RESISTANCE", false);
    public static final PotionEffectType WATER_BREATHING = register("water_breathing", "WATER_BREATHING", false);
    public static final PotionEffectType INVISIBILITY = register("invisibility", "INVISIBILITY", false);
    public static final PotionEffectType BLINDNESS = register("blindness", "BLINDNESS", false);
    public static final PotionEffectType NIGHT_VISION = register("night_vision", "NIGHT_VISION", false);
    public static final PotionEffectType HUNGER = register("hunger", "HUNGER", false);
    public static final PotionEffectType WEAKNESS = register("weakness", "WEAKNESS", false);
    public static final PotionEffectType POISON = register("poison", "POISON", false);
    public static final PotionEffectType WITHER = register("wither", "WITHER", false);
    public static final PotionEffectType HEALTH_BOOST = register("health_boost", "HEALTH_BOOST", false);
    public static final PotionEffectType ABSORPTION = register("absorption", "ABSORPTION", false);
    public static final PotionEffectType SATURATION = register("saturation", "SATURATION", true);
    public static final PotionEffectType GLOWING = register("glowing", "GLOWING", false);
    public static final PotionEffectType LEVITATION = register("levitation", "LEVITATION", false);
    public static final PotionEffectType LUCK = register("luck", "LUCK", false);
    public static final PotionEffectType UNLUCK = register("unluck", "UNLUCK", false);
    public static final PotionEffectType SLOW_FALLING = register("slow_falling", "SLOW_FALLING", false);
    public static final PotionEffectType CONDUIT_POWER = register("conduit_power", "CONDUIT_POWER", false);
    public static final PotionEffectType DOLPHINS_GRACE = register("dolphins_grace", "DOLPHINS_GRACE", false);
    public static final PotionEffectType BAD_OMEN = register("bad_omen", "BAD_OMEN", false);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register("hero_of_the_village", "HERO_OF_THE_VILLAGE", false);
    public static final PotionEffectType DARKNESS = register("darkness", "DARKNESS", false);

    private final String key;
    private final String name;
    private final boolean instant;
    private NamespacedKey namespacedKey;

    private PotionEffectType(String key, String name, boolean instant) {
        this.key = key;
        this.name = name;
        this.instant = instant;
    }

    private static PotionEffectType register(String key, String name, boolean instant) {
        PotionEffectType type = new PotionEffectType(key, name, instant);
        BY_KEY.put("minecraft:" + key, type);
        BY_NAME.put(name, type);
        return type;
    }

    public NamespacedKey getKey() {
        if (namespacedKey == null) namespacedKey = NamespacedKey.minecraft(key);
        return namespacedKey;
    }

    public String getName() { return name; }
    public boolean isInstant() { return instant; }

    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key.toString());
    }

    public static PotionEffectType getByName(String name) {
        // A null name gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public static PotionEffectType[] values() {
        return BY_KEY.values().toArray(new PotionEffectType[0]);
    }
}
