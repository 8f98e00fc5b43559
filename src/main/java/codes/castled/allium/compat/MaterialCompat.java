/*
 * Resolves a material from user text, and treats null and the three air kinds as air.
 */
package codes.castled.allium.compat;

import java.util.Locale;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

public final class MaterialCompat {

    private MaterialCompat() {
    }

    @Nullable
    public static Material getMaterial(final String name) {
        if (name == null || name.isBlank()) return null;
        final Material byName = Material.getMaterial(name.trim().toUpperCase(Locale.ROOT));
        if (byName != null) return byName;
        // The exact upper-cased enum lookup runs first; matchMaterial then gets the trimmed raw
        // text, such as a namespaced form.
        return Material.matchMaterial(name.trim());
    }

    public static boolean isAir(@Nullable final Material material) {
        return material == null
                || material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }
}
