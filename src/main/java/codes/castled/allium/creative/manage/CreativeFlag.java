/*
 * Lists each creative delegation with its permission key, menu icon and description, and maps keys
 * to full permission nodes. Declaration order is the offering order, and values() in that order
 * drives the loops in the backends and in CreativeAccess.resolve. Reordering therefore changes
 * display and iteration order but not the nodes already stored. byKey accepts typed keys, and keys
 * lists every valid one.
 */
package codes.castled.allium.creative.manage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/**
 * The delegations the creative system consults, in the order they are offered.
 */
public enum CreativeFlag {

    PLACE("place", Material.GRASS_BLOCK, "Place blocks"),
    BREAK("break", Material.IRON_PICKAXE, "Break blocks"),
    INTERACT("interact", Material.LEVER, "Doors, beds, item frames, mobs, food and projectiles"),
    USE("use", Material.COMPASS, "Take items from the creative menu"),
    DROP("drop", Material.DROPPER, "Drop items"),
    PICKUP("pickup", Material.HOPPER, "Pick up items"),
    CONTAINER("container", Material.CHEST, "Open chests, furnaces, crafting tables and villagers"),
    SPAWN("spawn", Material.ZOMBIE_SPAWN_EGG, "Use spawn eggs"),
    PICKBLOCK("pickblock", Material.SPYGLASS, "Pick block (Paper 1.21.4 and later)"),
    BLACKLIST("blacklist", Material.BARRIER, "Ignore creative-manager.blacklist and protect-tnt"),
    FILLED_CONTAINERS("filled-containers", Material.SHULKER_BOX, "Place containers that already hold items"),
    LOOT("loot", Material.GOLD_INGOT, "Normal drops from blocks placed in creative"),
    UNTAGGED("untagged", Material.NAME_TAG, "Creative-menu items without the creative lore"),
    ANY_ITEM("any-item", Material.ENCHANTED_BOOK, "Take enchanted or unsanitized items from the menu"),
    KEEP_EFFECTS("keep-effects", Material.BREWING_STAND, "Keep potion effects when switching gamemode"),
    OWN_ARMOR("own-armor", Material.IRON_CHESTPLATE, "Keep their own armour in creative"),
    OWN_GLOW("own-glow", Material.GLOWSTONE_DUST, "Keep their own glow in restricted creative"),
    INVENTORY("inventory", Material.ENDER_CHEST, "One shared inventory across gamemodes"),

    /**
     * LuckPermsBackend treats a holder with this node as having every flag whose coveredByBypass
     * is true, but only where that flag's own check is undecided.
     */
    BYPASS("bypass", Material.NETHER_STAR, "Unrestricted creative: every flag above except inventory");

    /** The namespace every node lives under; {@link #key()} is joined onto this to form the full node. */
    public static final String PERMISSION_PREFIX = "allium.gamemode.creative.";

    /**
     * Must stay unique, because byKey returns the first match. It is also part of the stored node,
     * so renaming a key means grants made under the old key no longer match.
     */
    private final String key;
    private final Material icon;
    private final String description;

    CreativeFlag(String key, Material icon, String description) {
        this.key = key;
        this.icon = icon;
        this.description = description;
    }

    /** The part after the prefix. */
    public String key() {
        return key;
    }

    /** The full permission node. */
    public String node() {
        // For example, PLACE gives "allium.gamemode.creative.place".
        return PERMISSION_PREFIX + key;
    }

    /** The icon shown for this flag. */
    public Material icon() {
        return icon;
    }

    /** What this lets a player do. */
    public String description() {
        return description;
    }

    /**
     * Whether {@link #BYPASS} unrestricts this one. Everything except the bypass itself and
     * {@link #INVENTORY}.
     */
    public boolean coveredByBypass() {
        // True for 17 of the 19 constants.
        return this != BYPASS && this != INVENTORY;
    }

    /**
     * Returns null for a null key or one that matches no flag.
     */
    @org.jetbrains.annotations.Nullable
    public static CreativeFlag byKey(String key) {
        if (key == null) return null;
        // Trimmed and lower-cased with the ROOT locale, so " Any-Item " matches ANY_ITEM.
        // Underscores are not converted, so "any_item" returns null.
        String wanted = key.trim().toLowerCase(Locale.ROOT);
        for (CreativeFlag flag : values()) {
            if (flag.key.equals(wanted)) return flag;
        }
        return null;
    }

    /** Every accepted key. */
    public static List<String> keys() {
        // An unmodifiable list from Stream.toList, in declaration order.
        return Arrays.stream(values()).map(CreativeFlag::key).toList();
    }
}
