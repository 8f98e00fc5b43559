/*
 * Hides how a bottle's amount and signer are stored on an ItemMeta behind write and amount, with
 * create picking one reflective backend. Two backends call a Bukkit tag container through methods
 * resolved by name. The last writes an NBT compound directly into the meta's unhandledTags map.
 * Every backend reads a missing amount as 0, which callers treat as an ordinary item.
 */
package codes.castled.allium.legacy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stores the XP bottle amount and signer in item metadata, using whichever
 * data model the server provides.
 */
abstract class LegacyXpBottleData {

    /**
     * Both keys use the allium namespace; AMOUNT holds an int and SIGNER a string.
     */
    private static final NamespacedKey AMOUNT = new NamespacedKey("allium", "xp_voucher_amount");
    private static final NamespacedKey SIGNER = new NamespacedKey("allium", "xp_voucher_signer");

    /**
     * Only ClassNotFoundException moves on to the next backend; a class that exists but lacks an
     * expected method or field makes create throw.
     */
    static LegacyXpBottleData create(Server server) throws ReflectiveOperationException {
        // Prefer PersistentDataContainer, then the older custom item tag API.
        try {
            return new BukkitData("org.bukkit.persistence.PersistentDataContainer",
                    "org.bukkit.persistence.PersistentDataType",
                    "getPersistentDataContainer", "get", "set", "has");
        } catch (ClassNotFoundException unavailableUntil114) {
            try {
                return new BukkitData("org.bukkit.inventory.meta.tags.CustomItemTagContainer",
                        "org.bukkit.inventory.meta.tags.ItemTagType",
                        "getCustomTagContainer", "getCustomTag", "setCustomTag", "hasCustomTag");
            } catch (ClassNotFoundException unavailableUntil113) {
                // Otherwise write NBT directly into CraftMetaItem's unhandled tags.
                return new UnhandledItemTags(server.getClass().getPackage().getName());
            }
        }
    }

    abstract void write(ItemMeta meta, int amount, String signer) throws ReflectiveOperationException;

    abstract int amount(ItemMeta meta) throws ReflectiveOperationException;

    /**
     * Built from class and method names, so one implementation serves both container APIs, which
     * share the shapes get(key, type), set(key, type, value) and has(key, type).
     */
    private static final class BukkitData extends LegacyXpBottleData {

        private final Method container;
        private final Method set;
        private final Method get;
        private final Method has;
        private final Object integerType;
        private final Object stringType;

        private BukkitData(String containerClass, String typeClass, String containerMethod,
                           String getter, String setter, String tester) throws ReflectiveOperationException {
            // Both classes load before any method lookup, so an absent API fails with the
            // ClassNotFoundException that create catches.
            Class<?> dataContainer = Class.forName(containerClass);
            Class<?> dataType = Class.forName(typeClass);
            container = ItemMeta.class.getMethod(containerMethod);
            set = dataContainer.getMethod(setter, NamespacedKey.class, dataType, Object.class);
            get = dataContainer.getMethod(getter, NamespacedKey.class, dataType);
            has = dataContainer.getMethod(tester, NamespacedKey.class, dataType);
            // INTEGER and STRING are static fields on the type class, read with a null receiver,
            // and passed with every get, set and has call.
            integerType = dataType.getField("INTEGER").get(null);
            stringType = dataType.getField("STRING").get(null);
        }

        @Override
        void write(ItemMeta meta, int amount, String signer) throws ReflectiveOperationException {
            Object data = container.invoke(meta);
            set.invoke(data, AMOUNT, integerType, amount);
            set.invoke(data, SIGNER, stringType, signer);
        }

        @Override
        int amount(ItemMeta meta) throws ReflectiveOperationException {
            Object data = container.invoke(meta);
            // The has check returns 0 for a meta without the key, instead of relying on get's
            // result.
            if (!((Boolean) has.invoke(data, AMOUNT, integerType))) return 0;
            Integer amount = (Integer) get.invoke(data, AMOUNT, integerType);
            return amount == null ? 0 : amount;
        }
    }

    private static final class UnhandledItemTags extends LegacyXpBottleData {

        private static final String PUBLIC_VALUES = "PublicBukkitValues";
        /**
         * Type id passed to hasKeyOfType, so only an int-typed amount entry counts.
         */
        private static final int INT_TAG = 3;

        private final Field tags;
        private final Constructor<?> compound;
        private final Method setInt;
        private final Method setString;
        private final Method getInt;
        private final Method hasTag;

        private UnhandledItemTags(String craftPackage) throws ReflectiveOperationException {
            Class<?> craftMeta = Class.forName(craftPackage + ".inventory.CraftMetaItem");
            // The NMS package is derived by swapping the prefix of the server's CraftBukkit
            // package, keeping its version suffix.
            String nmsPackage = craftPackage.replace("org.bukkit.craftbukkit", "net.minecraft.server");
            Class<?> nbt = Class.forName(nmsPackage + ".NBTTagCompound");
            tags = craftMeta.getDeclaredField("unhandledTags");
            // unhandledTags is not public, so access must be forced before get.
            tags.setAccessible(true);
            compound = nbt.getConstructor();
            setInt = nbt.getMethod("setInt", String.class, int.class);
            setString = nbt.getMethod("setString", String.class, String.class);
            getInt = nbt.getMethod("getInt", String.class);
            hasTag = nbt.getMethod("hasKeyOfType", String.class, int.class);
        }

        @Override
        void write(ItemMeta meta, int amount, String signer) throws ReflectiveOperationException {
            // A new compound replaces whatever the map held under PUBLIC_VALUES.
            Object values = compound.newInstance();
            // NamespacedKey.toString gives the namespace:key form, which serves as the NBT key.
            setInt.invoke(values, AMOUNT.toString(), amount);
            setString.invoke(values, SIGNER.toString(), signer);
            @SuppressWarnings("unchecked")
            Map<String, Object> handled = (Map<String, Object>) tags.get(meta);
            handled.put(PUBLIC_VALUES, values);
        }

        @Override
        int amount(ItemMeta meta) throws ReflectiveOperationException {
            @SuppressWarnings("unchecked")
            Map<String, Object> handled = (Map<String, Object>) tags.get(meta);
            Object values = handled.get(PUBLIC_VALUES);
            // isInstance is false for null, so a meta that has never been written reads as 0.
            if (!compound.getDeclaringClass().isInstance(values)) return 0;
            if (!((Boolean) hasTag.invoke(values, AMOUNT.toString(), INT_TAG))) return 0;
            // The int-typed check above ensures getInt reads a stored value rather than a default.
            return (Integer) getInt.invoke(values, AMOUNT.toString());
        }
    }
}
