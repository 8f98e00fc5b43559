/*
 * Reads and writes the item_model data component of an item's meta. The component and its
 * ItemMeta accessors exist only on servers from Minecraft 1.21.2 on, so they are found by
 * reflection once; on older servers supported() is false, get returns null and set does nothing.
 */
package codes.castled.allium.item;

import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

final class ItemModelComponent {

    private static final @Nullable Method HAS = find("hasItemModel");
    private static final @Nullable Method GET = find("getItemModel");
    private static final @Nullable Method SET = find("setItemModel", NamespacedKey.class);

    private ItemModelComponent() {}

    private static @Nullable Method find(String name, Class<?>... parameters) {
        try {
            return ItemMeta.class.getMethod(name, parameters);
        } catch (NoSuchMethodException | LinkageError | SecurityException absent) {
            return null;
        }
    }

    /** True when this server's ItemMeta carries the item model accessors. */
    static boolean supported() {
        return HAS != null && GET != null && SET != null;
    }

    /** The meta's item model, or null when it has none or the server lacks the component. */
    static @Nullable NamespacedKey get(ItemMeta meta) {
        if (!supported() || meta == null) return null;
        try {
            if (!(Boolean) HAS.invoke(meta)) return null;
            return (NamespacedKey) GET.invoke(meta);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /** Sets the meta's item model; null clears it. */
    static void set(ItemMeta meta, @Nullable NamespacedKey model) {
        if (!supported() || meta == null) return;
        try {
            SET.invoke(meta, model);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not set the item model " + model, failure);
        }
    }
}
