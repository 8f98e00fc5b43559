/*
 * Looks up enchantments by name, lists completion candidates, and adds enchantment levels to item
 * meta under the plugin's rules. Levels must always lie between 1 and MAX_LEVEL. When unsafe is
 * false, it also rejects enchantments the item cannot take or that conflict with existing ones,
 * and lowers levels above the enchantment's maximum with a warning. Rejections and warnings are
 * encoded as "@enchant|key|enchant|item|conflict|maxLevel" strings for EnchantFeedback to render.
 * Both ordinary enchantments and an enchanted book's stored enchantments are handled.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.command.essentials.UtilitySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnchantmentAdapter
{
    /**
     * Upper bound for any level, enforced whether unsafe is true or false.
     */
    public static final int MAX_LEVEL = 255;

    private EnchantmentAdapter()
    {
    }

    public static @NotNull Optional<Enchantment> find(@NotNull String name)
    {
        // A name without a namespace parses as minecraft:, so "Sharpness" finds
        // minecraft:sharpness. Strings that NamespacedKey rejects give null and fall through to
        // the search below.
        NamespacedKey parsed = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
        Enchantment enchantment = parsed == null ? null : Registry.ENCHANTMENT.get(parsed);
        // A name with an explicit namespace is never searched by path, so a miss returns empty.
        if (enchantment != null || name.contains(":"))
        {
            return Optional.ofNullable(enchantment);
        }
        Enchantment match = null;
        for (Enchantment candidate : Registry.ENCHANTMENT)
        {
            // Otherwise the path is matched case-insensitively across all namespaces. Two matches
            // make the name ambiguous, and empty is returned rather than either one.
            if (!candidate.getKey().getKey().equalsIgnoreCase(name))
            {
                continue;
            }
            if (match != null)
            {
                return Optional.empty();
            }
            match = candidate;
        }
        return Optional.ofNullable(match);
    }

    /**
     * Re-checks enchantments that arrived in raw item data by re-applying each one under the given
     * mode and collecting the warnings. A missing meta or an item with no enchantments yields no
     * warnings and leaves the stack untouched.
     */
    public static @NotNull List<String> validateRaw(@NotNull ItemStack stack, boolean unsafe)
    {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null)
        {
            return List.of();
        }
        // Books keep their enchantments as stored enchantments, so those are the ones checked.
        Map<Enchantment, Integer> enchantments = meta instanceof EnchantmentStorageMeta book
                ? book.getStoredEnchants() : meta.getEnchants();
        if (enchantments.isEmpty())
        {
            return List.of();
        }
        List<String> warnings = new ArrayList<>();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet())
        {
            // Re-applying an enchantment that is already present does not trip the conflict check,
            // which skips equal enchantments. With unsafe false, an over-maximum level is written
            // back at the clamped level.
            String warning = apply(stack, meta, entry.getKey(), entry.getValue().toString(), unsafe);
            if (warning != null)
            {
                warnings.add(warning);
            }
        }
        // The meta is a copy, so it must be written back for any clamped levels to reach the
        // stack.
        stack.setItemMeta(meta);
        return List.copyOf(warnings);
    }

    /**
     * Defaults to unsafe, so only the 1 to MAX_LEVEL range is enforced.
     */
    public static @Nullable String apply(@NotNull ItemStack stack, @NotNull ItemMeta meta,
                                         @NotNull Enchantment enchantment, @NotNull String rawLevel)
    {
        return apply(stack, meta, enchantment, rawLevel, true);
    }

    /**
     * Simpler completion than EnchantCompletions. It lowercases the prefix, matches only the shown
     * form, skips the item filter for null or enchanted books, and ignores enchantments already on
     * the item.
     */
    public static @NotNull List<String> complete(@Nullable ItemStack held, @NotNull String partial)
    {
        TreeSet<String> names = new TreeSet<>();
        for (Enchantment enchantment : Registry.ENCHANTMENT)
        {
            if (held != null && held.getType() != Material.ENCHANTED_BOOK && !enchantment.canEnchantItem(held))
            {
                continue;
            }
            String shown = enchantment.getKey().getNamespace().equals(NamespacedKey.MINECRAFT)
                    ? enchantment.getKey().getKey()
                    : enchantment.getKey().toString();
            if (shown.startsWith(partial.toLowerCase(Locale.ROOT)))
            {
                names.add(shown);
            }
        }
        return names.stream().limit(128).toList();
    }

    /**
     * Parses rawLevel and adds the enchantment to meta, not to the stack, so the caller must call
     * setItemMeta afterwards. Returns a warning string when the level was lowered, otherwise null.
     */
    public static @Nullable String apply(@NotNull ItemStack stack, @NotNull ItemMeta meta,
                                         @NotNull Enchantment enchantment, @NotNull String rawLevel,
                                         boolean unsafe)
    {
        int level;
        try { level = Integer.parseInt(rawLevel); }
        catch (NumberFormatException exception)
        {
            throw new ItemBuildException("enchantment level '" + rawLevel + "' is not a number");
        }
        // "0", "256" and "-3" are all rejected here, before any check that depends on the mode.
        if (level < 1 || level > MAX_LEVEL)
        {
            throw new ItemBuildException("enchantment level must be 1-" + MAX_LEVEL);
        }
        String enchantmentName = UtilitySupport.enchantName(enchantment.getKey());
        String materialName = UtilitySupport.formatMaterialName(stack.getType());
        String warning = null;
        if (!unsafe)
        {
            // Books may store any enchantment, so only other items are checked against the
            // enchantment's targets. The two trailing empty fields keep the message at six parts.
            if (!(meta instanceof EnchantmentStorageMeta) && !enchantment.canEnchantItem(stack))
            {
                throw new ItemBuildException("@enchant|unsafe-enchant|" + enchantmentName + "|"
                        + materialName + "||");
            }
            Map<Enchantment, Integer> existing = meta instanceof EnchantmentStorageMeta book
                    ? book.getStoredEnchants() : meta.getEnchants();
            for (Enchantment applied : existing.keySet())
            {
                // An enchantment never conflicts with itself, which lets an existing enchantment
                // be given a new level.
                if (!applied.equals(enchantment)
                        && (applied.conflictsWith(enchantment) || enchantment.conflictsWith(applied)))
                {
                    throw new ItemBuildException("@enchant|conflicting-enchants|" + enchantmentName + "|"
                            + materialName + "|" + UtilitySupport.enchantName(applied.getKey()) + "|");
                }
            }
            // For sharpness:7 on a sword with a maximum of 5, the warning ends in "||5" and level
            // 5 is applied instead.
            if (level > enchantment.getMaxLevel())
            {
                warning = "@enchant|unsafe-level|" + enchantmentName + "|" + materialName + "||"
                        + enchantment.getMaxLevel();
                level = enchantment.getMaxLevel();
            }
        }
        if (meta instanceof EnchantmentStorageMeta book)
        {
            // The unsafe flag is passed as the ignore-level-restriction argument, so levels above
            // the maximum survive only in unsafe mode.
            book.addStoredEnchant(enchantment, level, unsafe);
        }
        else
        {
            meta.addEnchant(enchantment, level, unsafe);
        }
        return warning;
    }
}
