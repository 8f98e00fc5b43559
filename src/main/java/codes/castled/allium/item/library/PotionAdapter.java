/*
 * Translates item-spec strings into potion and leather-armor metadata: legacy effect strings, base
 * potion names, modern effect entries and hex colors, and names potions after their contents. Base
 * potions are set through setBasePotionType when that method exists and through PotionData
 * otherwise. Names go through setCustomPotionName, then an Adventure component, then a raw JSON
 * field, all probed by reflection so one build works across server API versions. Invalid input is
 * reported as ItemBuildException with a message naming the option and its allowed form.
 */
package codes.castled.allium.item.library;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public final class PotionAdapter {
    /**
     * Maps current potion names to older PotionType constant names; potionType consults it when
     * neither the constant name nor the key matches, e.g. swiftness finds SPEED.
     */
    private static final Map<String, String> LEGACY_NAMES = Map.of(
        "swiftness",
        "SPEED",
        "leaping",
        "JUMP",
        "healing",
        "INSTANT_HEAL",
        "harming",
        "INSTANT_DAMAGE",
        "regeneration",
        "REGEN"
    );

    private PotionAdapter() {}

    /// Legacy effect grammar: <type>:duration:level[:particles[:icon]]
    /// where duration is seconds and level 1 is amplifier 0. Vanilla
    /// equivalents become base potions when the carrier and parameters
    /// match; everything else is a custom effect with the particle and icon
    /// flags applied. Custom durations are scaled by the carrier (arrows 8x,
    /// lingering potions 4x).
    public static void legacyEffect(ItemMeta meta, String value, Material carrier) {
        if (!(meta instanceof PotionMeta potion)) {
            throw new ItemBuildException("legacy effects need a potion or tipped arrow");
        }
        var parts = value.split(":");
        var requested = parts[0].toLowerCase(Locale.ROOT);
        // Normalizes older effect spellings to current effect keys; any other name passes through
        // unchanged and is later checked by VanillaPotions and PotionEffectType.getByKey.
        var type = switch (requested) {
            case "speed" -> "speed";
            case "jump", "jump_boost" -> "jump_boost";
            case "instant_heal", "heal" -> "instant_health";
            case "instant_damage", "harm" -> "instant_damage";
            case "regen" -> "regeneration";
            case "slow" -> "slowness";
            case "increase_damage" -> "strength";
            default -> requested;
        };
        if (parts.length < 3) throw new ItemBuildException(
            "legacy effect is <type>:<seconds>:<level>[:<particles>[:<icon>]]"
        );
        // Seconds of -1 or 0 mean no duration was given; levels 0 and 1 both end up as amplifier
        // 0.
        var seconds = number(parts[1], "effect seconds", -1, 86400);
        var level = number(parts[2], "effect level", 0, 255);
        // Omitted flags default to shown; a given flag is false only for false, 0, off or no.
        var particles = parts.length < 4 || bool(parts[3]);
        var icon = parts.length < 5 || bool(parts[4]);
        // Prefer a vanilla base potion when one exists and particles and
        // icon are left at their defaults.
        var baseName = VanillaPotions.key(type);
        if (baseName != null && particles && icon) {
            var base = VanillaPotions.variant(
                baseName,
                seconds,
                level,
                carrierFactor(carrier)
            );
            // A base that fails to apply falls through to the custom-effect path instead of
            // aborting the build.
            if (base != null && tryBase(meta, base)) return;
        }
        // Resets the base to water so the custom effects below are the potion's only content.
        basePotion(meta, "water");
        if (type.equals("turtle_master")) {
            // Turtle master becomes two effects. Without a duration it lasts 20 seconds, and level
            // 2 or more raises the slowness/resistance amplifiers from 3/2 to 5/3. Example:
            // turtle_master:0:1 on a tipped arrow gives 20*20*8 = 3200 ticks for each.
            var turtleDuration = seconds > 0 ? seconds : 20;
            addLegacy(potion, "slowness", duration(turtleDuration, carrier), level >= 2 ? 5 : 3, particles, icon);
            addLegacy(potion, "resistance", duration(turtleDuration, carrier), level >= 2 ? 3 : 2, particles, icon);
            name(meta, "turtle_master", carrier);
            return;
        }
        var effectType = PotionEffectType.getByKey(NamespacedKey.minecraft(type));
        if (effectType == null) {
            throw new ItemBuildException("unsupported potion effect: " + type);
        }
        // From here on, seconds holds ticks. A given duration is scaled by the carrier; otherwise
        // an instant effect gets 1 tick and any other effect its unscaled default. Example:
        // glowing:0:1 gives 30*20 = 600 ticks, while glowing:10:1 on a lingering potion gives
        // 10*20*4 = 800.
        seconds = seconds > 0
            ? duration(seconds, carrier)
            : effectType.isInstant() ? 1 : defaults(type) * 20;
        // Ambient is false, and the true argument replaces any existing effect of this type.
        potion.addCustomEffect(new PotionEffect(effectType, seconds, Math.max(0, level - 1), false, particles, icon), true);
        nameForEffect(meta, type, carrier);
    }

    private static int carrierFactor(Material carrier) {
        // Arrows 8, lingering potions 4, others 1: the same factors duration applies, passed here
        // to VanillaPotions.variant.
        return carrier == Material.TIPPED_ARROW ? 8 : carrier == Material.LINGERING_POTION ? 4 : 1;
    }

    /**
     * Also catches IllegalArgumentException, so a base the server rejects reports false rather
     * than failing the build.
     */
    private static boolean tryBase(ItemMeta meta, String name) {
        try {
            basePotion(meta, name);
            return true;
        } catch (ItemBuildException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /// Names a potion after its base: the custom potion name method when
    /// present, else a translatable display name. Every failure returns
    /// false (untouched meta), and an existing display name is never
    /// overwritten.
    static boolean name(ItemMeta meta, String base, Material carrier) {
        if (meta.hasDisplayName()) return false;
        try {
            // NoSuchMethodException must be caught before its superclass
            // ReflectiveOperationException. Only a missing method falls through to the
            // translatable name; a method that exists but fails leaves the meta untouched.
            meta.getClass().getMethod("setCustomPotionName", String.class).invoke(meta, base);
            return true;
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return false;
        }
        // Builds the vanilla translation key, e.g. a splash potion with base swiftness gives
        // item.minecraft.splash_potion.effect.swiftness.
        return displayName(meta, "item.minecraft." + carrierKey(carrier) + ".effect." + base, true);
    }

    /// Names a custom-effect potion. The vanilla translation key is used when
    /// the effect has one; otherwise "<Carrier> of <Effect Name>".
    private static void nameForEffect(ItemMeta meta, String type, Material carrier) {
        var vanilla = VanillaPotions.key(type);
        if (vanilla != null) {
            name(meta, vanilla, carrier);
            return;
        }
        // An existing display name is kept.
        if (meta.hasDisplayName()) return;
        var carrierName = switch (carrier) {
            case SPLASH_POTION -> "Splash Potion of ";
            case LINGERING_POTION -> "Lingering Potion of ";
            case TIPPED_ARROW -> "Arrow of ";
            default -> "Potion of ";
        };
        // Title-cases each underscore-separated word and skips empty pieces from doubled
        // underscores, e.g. bad_omen on a tipped arrow gives Arrow of Bad Omen.
        var label = carrierName + Arrays.stream(type.split("_"))
            .filter(part -> !part.isEmpty())
            .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
            .collect(Collectors.joining(" "));
        // The plain string setter is used only when both the component route and the field route
        // failed.
        if (!displayName(meta, label, false)) {
            meta.setDisplayName(label);
        }
    }

    /// Optional Paper Component API path, reflectively probed so the plugin
    /// keeps compiling and loading on Spigot and older servers. Returns
    /// true once the name actually applied.
    private static boolean displayName(ItemMeta meta, String text, boolean translate) {
        // Only a public one-argument displayName taking an Adventure Component qualifies. The
        // first such method decides the result, and a failure inside it returns false without
        // trying the field route.
        for (var method : meta.getClass().getMethods()) {
            if (
                method.getName().equals("displayName") &&
                    method.getParameterCount() == 1 &&
                    method.getParameterTypes()[0].getName().equals("net.kyori.adventure.text.Component")
            ) {
                try {
                    var component = method.getParameterTypes()[0];
                    // TextDecoration is loaded through the Component's own class loader, without
                    // initialization, so it resolves alongside the Component type found on the
                    // meta.
                    var decoration = Class.forName("net.kyori.adventure.text.format.TextDecoration", false, component.getClassLoader());
                    // Calls the static Component.translatable or Component.text factory by name.
                    var base = component
                        .getMethod(translate ? "translatable" : "text", String.class)
                        .invoke(null, text);
                    var italic = decoration.getField("ITALIC").get(null);
                    // Sets italic to false explicitly, since Minecraft otherwise renders custom
                    // item names in italics.
                    method.invoke(meta, component.getMethod("decoration", decoration, boolean.class).invoke(base, italic, false));
                    return true;
                } catch (ReflectiveOperationException | LinkageError | RuntimeException other) {
                    return false;
                }
            }
        }
        // Fallback: a String displayName field holding raw JSON.
        for (Class<?> type = meta.getClass(); type != null; type = type.getSuperclass()) {
            try {
                var field = type.getDeclaredField("displayName");
                if (field.getType() != String.class) return false;
                field.setAccessible(true);
                // The text is placed as-is into a JSON object with a translate or text member and
                // italic turned off.
                field.set(meta, "{\"" + (translate ? "translate" : "text") + "\":\"" + text + "\",\"italic\":false}");
                return true;
            } catch (NoSuchFieldException ignored) {
            } catch (ReflectiveOperationException | RuntimeException other) {
                return false;
            }
        }
        return false;
    }

    private static String carrierKey(Material carrier) {
        // Translation key segment for the carrier; anything other than the three special carriers
        // counts as a plain potion.
        return switch (carrier) {
            case SPLASH_POTION -> "splash_potion";
            case LINGERING_POTION -> "lingering_potion";
            case TIPPED_ARROW -> "tipped_arrow";
            default -> "potion";
        };
    }

    /// Adds the effect, replacing any existing effect of the same type.
    private static void addLegacy(PotionMeta potion, String type, int ticks, int amplifier, boolean particles, boolean icon) {
        // Unknown effect keys are rejected here rather than passing a null type to PotionEffect.
        var effectType = PotionEffectType.getByKey(NamespacedKey.minecraft(type));
        if (effectType == null) throw new ItemBuildException("Unsupported effect: " + type);
        potion.addCustomEffect(new PotionEffect(effectType, ticks, amplifier, false, particles, icon), true);
    }

    /// Default durations in seconds for effects given without one.
    private static int defaults(String type) {
        return switch (type) {
            case "speed", "strength", "jump_boost", "invisibility", "night_vision", "fire_resistance", "water_breathing" -> 180;
            case "slowness", "weakness", "haste", "conduit_power" -> 90;
            case "mining_fatigue", "resistance", "luck", "slow_falling" -> 300;
            case "regeneration", "poison", "saturation" -> 45;
            case "wither" -> 7;
            case "nausea", "blindness" -> 15;
            case "absorption" -> 120;
            case "bad_omen", "hero_of_the_village" -> 60;
            case "glowing" -> 30;
            case "levitation", "darkness" -> 10;
            // Effects not listed default to 30 seconds.
            default -> 30;
        };
    }

    private static int duration(int seconds, Material carrier) {
        // Ticks are seconds times 20 times the carrier factor; the largest input, 86400 seconds on
        // an arrow, gives 13,824,000, well within int range.
        var factor = carrier == Material.TIPPED_ARROW ? 8 : carrier == Material.LINGERING_POTION ? 4 : 1;
        return seconds * 20 * factor;
    }

    private static boolean bool(String value) {
        // Anything outside the false list, including unrecognized words, counts as true.
        return !Set.of("false", "0", "off", "no").contains(value.toLowerCase(Locale.ROOT));
    }

    public static void basePotion(ItemMeta meta, String value) {
        if (!(meta instanceof PotionMeta potion))
            throw new ItemBuildException("potion: applies to potions and tipped arrows");
        // potionType runs before invoke, so an unknown name surfaces as its own ItemBuildException
        // rather than being wrapped. A missing setBasePotionType selects the PotionData path, and
        // any other reflective failure, including the setter throwing, becomes an
        // ItemBuildException.
        try {
            PotionMeta.class
                .getMethod("setBasePotionType", PotionType.class)
                .invoke(potion, potionType(value));
        } catch (NoSuchMethodException legacy) {
            legacyBase(potion, value);
        } catch (ReflectiveOperationException broken) {
            throw new ItemBuildException(
                "could not set base potion " + value + ": " + broken.getMessage()
            );
        }
    }

    private static void legacyBase(PotionMeta potion, String value) {
        // Strips the namespace, then a long_ or strong_ prefix sets the extended or upgraded flag
        // and is removed. Example: minecraft:strong_swiftness becomes swiftness with upgraded set,
        // which potionType maps to SPEED through LEGACY_NAMES where that is the constant name.
        var name = value.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        var extended = false;
        var upgraded = false;
        if (
            name.startsWith("long_") ||
            name.startsWith("strong_")
        ) {
            extended = name.startsWith("long_");
            upgraded = name.startsWith("strong_");
            name = name.substring(name.indexOf('_') + 1);
        }
        potion.setBasePotionData(
            new PotionData(potionType(name), extended, upgraded)
        );
    }

    public static void effect(ItemMeta meta, String value) {
        if (!(meta instanceof PotionMeta potion))
            throw new ItemBuildException(
                "effect: applies to potions and tipped arrows"
            );
        var parts = value.split(":");
        // More than three parts is rejected before any lookup.
        if (parts.length > 3) throw new ItemBuildException(
            "effect: is <type>[:<level>[:<seconds>]]"
        );
        var type = PotionEffectType.getByKey(
            NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT))
        );
        if (type == null) throw new ItemBuildException(
            "unknown effect '" + parts[0] + "'"
        );
        // Level defaults to 1 and seconds to 30, and unlike legacyEffect there is no carrier
        // scaling. Example: poison:2:10 gives amplifier 1 for 200 ticks.
        var level = parts.length > 1
            ? number(parts[1], "effect level", 1, 255)
            : 1;
        var seconds = parts.length > 2
            ? number(parts[2], "effect seconds", 1, 86400)
            : 30;
        // The true argument replaces an existing effect of the same type.
        potion.addCustomEffect(
            new PotionEffect(type, seconds * 20, level - 1),
            true
        );
    }

    public static void nameFromEffects(ItemMeta meta, Material carrier) {
        // Does nothing unless the meta is a potion with custom effects on a plain base; the name
        // then comes only from the first custom effect's key.
        if (!(meta instanceof PotionMeta potion) || !potion.hasCustomEffects() || !plainBase(potion)) return;
        nameForEffect(meta, potion.getCustomEffects().get(0).getType().getKey().getKey(), carrier);
    }

    /// A named base already describes itself: only plain bases (water /
    /// awkward / mundane / thick / uncraftable / none) may take an effect's
    /// translation key.
    private static boolean plainBase(PotionMeta potion) {
        try {
            var base = PotionMeta.class.getMethod("getBasePotionType").invoke(potion);
            // Compares the enum constant name; a null base counts as plain.
            return base == null || Set.of("WATER", "AWKWARD", "MUNDANE", "THICK", "UNCRAFTABLE").contains(((Enum) base).name());
        } catch (NoSuchMethodException legacy) {
            var data = potion.getBasePotionData();
            // The older PotionData route checks the same set of plain names.
            return data == null || Set.of("WATER", "AWKWARD", "MUNDANE", "THICK", "UNCRAFTABLE").contains(data.getType().name());
        } catch (ReflectiveOperationException | RuntimeException broken) {
            // Any other reflective failure counts as not plain, so the potion is left unnamed.
            return false;
        }
    }

    public static void color(ItemMeta meta, String value) {
        // Accepts exactly six hex digits with an optional leading #, e.g. #FF8800 parses to
        // 16746496; shorthand and alpha forms are rejected.
        var rgb = value.startsWith("#") ? value.substring(1) : value;
        if (!rgb.matches("[0-9a-fA-F]{6}")) throw new ItemBuildException(
            "color: is #RRGGBB"
        );
        var color = Color.fromRGB(Integer.parseInt(rgb, 16));
        // Only potion and leather armor metadata take a color; any other meta is rejected.
        if (meta instanceof PotionMeta potion) potion.setColor(color);
        else if (meta instanceof LeatherArmorMeta armor) armor.setColor(color);
        else throw new ItemBuildException(
            "color: applies to potions and leather armor"
        );
    }

    private static PotionType potionType(String value) {
        var requested = value
            .toLowerCase(Locale.ROOT)
            .replace("minecraft:", "");
        // Returns the first constant in enum order that matches by constant name ignoring case, by
        // its LEGACY_NAMES counterpart, or by its namespaced key path.
        for (var type : PotionType.values()) {
            if (
                type.name().equalsIgnoreCase(requested) ||
                type
                    .name()
                    .equalsIgnoreCase(LEGACY_NAMES.getOrDefault(requested, "")) ||
                keyOf(type).equals(requested)
            ) return type;
        }
        throw new ItemBuildException("unknown potion type '" + value + "'");
    }

    /// The potion type's key, or empty when it has none or the API lacks it.
    private static String keyOf(PotionType type) {
        try {
            var key = PotionType.class.getMethod("getKey").invoke(type);
            return key == null ? "" : ((NamespacedKey) key).getKey();
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }


    private static int number(
        String value,
        String name,
        int minimum,
        int maximum
    ) {
        try {
            var parsed = Integer.parseInt(value);
            // The range is inclusive, and a non-integer gets the same message as an out-of-range
            // value, e.g. 300 as an effect level gives effect level must be 0-255.
            if (parsed >= minimum && parsed <= maximum) return parsed;
        } catch (
            NumberFormatException ignored
        ) {}
        throw new ItemBuildException(
            name + " must be " + minimum + "-" + maximum
        );
    }
}
