/*
 * Prices another plugin's fish drops by calling into its classes through reflection. connect looks
 * up two static NBT readers, a static drop map on that plugin's main class and a price field on
 * its drop type. quote then uses them for each stack: it reads the item's id tag, finds the drop
 * definition in the map, and multiplies its unit price by the weight tag. Any lookup failure gives
 * an empty result, while a matched drop with an unusable price gives a zero quote.
 */
package codes.castled.allium.worth;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Reads sale prices of LiteFish drops through reflection. */
record LiteFishWorth(
        Plugin plugin,
        Method readId,
        Method readWeight,
        Field drops,
        Field unitPrice) {
    /**
     * Classes are loaded through the other plugin's own class loader without initializing them. A
     * missing class, method or field fails here, once, rather than on every quote.
     */
    static LiteFishWorth connect(Plugin plugin) throws ReflectiveOperationException {
        ClassLoader loader = plugin.getClass().getClassLoader();
        Class<?> nbtUtilities = Class.forName(
                "dev.nekomadev.litecore.Utils.NBTUtils", false, loader);
        Class<?> dropConfig = Class.forName(
                "dev.nekomadev.liteFish.data.configs.DropConfig", false, loader);
        return new LiteFishWorth(
                plugin,
                nbtUtilities.getMethod("readNbtString", ItemStack.class, String.class),
                nbtUtilities.getMethod("readNbtDouble", ItemStack.class, String.class),
                plugin.getClass().getField("cache_drop"),
                dropConfig.getField("price"));
    }

    Optional<Quote> quote(ItemStack stack) {
        if (!plugin.isEnabled() || !stack.hasItemMeta()) {
            return Optional.empty();
        }
        try {
            // The readers and the drop map are static, so they are invoked with a null receiver. A
            // non-string or blank id, or a drop field that is not a Map, means the stack is not
            // one of that plugin's drops.
            if (!(readId.invoke(null, stack, "id") instanceof String id)
                    || id.isBlank()
                    || !(drops.get(null) instanceof Map<?, ?> values)) {
                return Optional.empty();
            }
            Object definition = values.get(id);
            if (definition == null) {
                return Optional.empty();
            }
            double value = unitPrice.getDouble(definition);
            // A null or non-numeric weight throws here and is caught below as an empty quote.
            double weight = ((Number) readWeight.invoke(null, stack, "weight")).doubleValue();
            // A weight of zero counts as one: unit 2.5 with weight 4 gives 10.0, and unit 2.5 with
            // weight 0 gives 2.5.
            double total = value * (weight == 0.0D ? 1.0D : weight);
            if (!Double.isFinite(total) || total < 0.0D || weight < 0.0D || value < 0.0D
                    || total > WorthSettings.MAX_PRICE.doubleValue()) {
                // Out-of-range prices are quoted as zero, so the item counts as worthless.
                return Optional.of(new Quote(BigDecimal.ZERO));
            }
            // Rounded half-up to two decimals, so a total of 10.005 is quoted as 10.01.
            return Optional.of(new Quote(BigDecimal.valueOf(total)
                    .setScale(2, RoundingMode.HALF_UP)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Items that do not fit the expected LiteFish layout are not LiteFish items.
            return Optional.empty();
        }
    }

    /** A LiteFish sale price. A value of zero is an explicit price, not "not LiteFish". */
    record Quote(BigDecimal price) {
    }
}
