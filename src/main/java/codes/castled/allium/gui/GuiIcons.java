/*
 * Builds light-gray glass panes that stand in for empty equipment and spacer slots, and later
 * recognises them. init sets the shared marker key and may replace the model-data table. icon
 * reads both to stamp a new pane, and isIcon checks the pane material and then the marker. Both
 * fields are static and volatile, so one init call affects every later icon and check. Panes made
 * before init carry no marker and are never recognised.
 */
package codes.castled.allium.gui;

import codes.castled.allium.PluginStart;
import codes.castled.allium.pack.AssetManifest;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Marks the structural glyphs painted into panel slots, so click handlers can recognise them
 * by a persistent data marker rather than by an exact-item comparison.
 *
 * <p>The customModelData values come from the manifest's {@code gui_slot} tool; the defaults
 * below apply whenever the manifest does not provide every state.
 */
public final class GuiIcons {

    /** One equipment/spacer glyph, named by the tool state that paints it. */
    public enum Icon {
        FILLER,
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS,
        SHIELD,
        SWORD;

        /**
         * This is the lower-cased enum name, e.g. CHESTPLATE gives "chestplate". It is both the
         * state name init looks up in the manifest and the string stored under the marker.
         */
        String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Defaults used when the manifest has no complete gui_slot tool. */
    private static final Map<Icon, Integer> FALLBACK = new EnumMap<>(Map.of(
            Icon.FILLER, 2_577_100,
            Icon.HELMET, 2_577_101,
            Icon.CHESTPLATE, 2_577_102,
            Icon.LEGGINGS, 2_577_103,
            Icon.BOOTS, 2_577_104,
            Icon.SHIELD, 2_577_105,
            Icon.SWORD, 2_577_106
    ));

    /**
     * The map is replaced as a whole and never edited in place, so readers see either the defaults
     * or a complete resolved table.
     */
    private static volatile Map<Icon, Integer> modelData = FALLBACK;
    /**
     * The key is null until init runs; until then icon skips the marker and isIcon returns false.
     */
    private static volatile NamespacedKey marker;

    private GuiIcons() {
    }

    /** Creates the marker key and resolves the glyph data from the manifest, if one is given. */
    public static void init(Plugin plugin, @Nullable AssetManifest manifest) {
        marker = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "gui_icon");
        if (manifest == null) {
            return;
        }
        manifest.tool("gui_slot").ifPresent(tool -> {
            Map<Icon, Integer> resolved = new EnumMap<>(Icon.class);
            for (Icon icon : Icon.values()) {
                tool.state(icon.key()).ifPresent(state -> resolved.put(icon, state.customModelData()));
            }
            // The replacement is all or nothing. If only six of the seven states resolve, size is
            // 6 and the defaults stay, so modelData.get never returns null for a glyph.
            if (resolved.size() == Icon.values().length) {
                modelData = resolved;
            }
        });
    }

    /** A ready GUI glyph with the marker PDC and the resolved custom model data. */
    public static ItemStack icon(Icon icon, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(displayName);
                // An empty list is stored as null, so the pane shows no lore at all.
                meta.setLore(lore.isEmpty() ? null : lore);
                meta.setCustomModelData(modelData.get(icon));
                if (marker != null) {
                    // The glyph's key is stored as the value, though isIcon only tests that the
                    // marker is present.
                    meta.getPersistentDataContainer().set(marker, PersistentDataType.STRING, icon.key());
                }
                item.setItemMeta(meta);
            }
        } catch (RuntimeException ignored) {
            // The plain pane is returned when its meta cannot be written.
        }
        return item;
    }

    /** True when the stack is one of our glyphs: the pane material carrying the marker PDC. */
    public static boolean isIcon(@Nullable ItemStack item) {
        // Testing the material first avoids reading meta for every other item.
        if (item == null || item.getType() != Material.LIGHT_GRAY_STAINED_GLASS_PANE) {
            return false;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            return marker != null
                    && meta != null && meta.getPersistentDataContainer().has(marker, PersistentDataType.STRING);
        } catch (RuntimeException ignored) {
            // A pane whose meta cannot be read counts as a glyph, so PanelMoves.moveInto will not
            // merge into it.
            return true;
        }
    }

    /** The glyph shown in an equipment raw slot, or null for any other slot. */
    public static @Nullable Icon equipmentIcon(int rawSlot) {
        // Only raw slots 36 to 40 get glyphs: boots at 36 up to helmet at 39, and the shield at
        // 40.
        return switch (rawSlot) {
            case 39 -> Icon.HELMET;
            case 38 -> Icon.CHESTPLATE;
            case 37 -> Icon.LEGGINGS;
            case 36 -> Icon.BOOTS;
            case 40 -> Icon.SHIELD;
            default -> null;
        };
    }
}
