/*
 * Produces tab-completion suggestions for enchantment names, filtered by a typed prefix, by what
 * the held item accepts, and by the enchantments already chosen. Results are sorted and
 * deduplicated through a TreeSet and capped at 128 entries.
 */
package codes.castled.allium.item.library;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnchantCompletions
{
    private EnchantCompletions()
    {
    }

    public static @NotNull List<String> names(@Nullable ItemStack held, @NotNull String partial,
                                              @NotNull Collection<Enchantment> existing)
    {
        // Reads from the server's enchantment registry; the other overload accepts any source,
        // which lets it be driven without a running server.
        return names(Registry.ENCHANTMENT, held, partial, existing);
    }

    public static @NotNull List<String> names(@NotNull Iterable<Enchantment> source, @Nullable ItemStack held,
                                              @NotNull String partial, @NotNull Collection<Enchantment> existing)
    {
        TreeSet<String> names = new TreeSet<>();
        for (Enchantment enchantment : source)
        {
            // Vanilla enchantments are shown by their path alone, others by their full namespaced
            // key.
            String shown = enchantment.getKey().getNamespace().equals(NamespacedKey.MINECRAFT)
                    ? enchantment.getKey().getKey() : enchantment.getKey().toString();
            // The prefix may match either form, so "sh" and "minecraft:sh" both reach sharpness.
            // Matching is case-sensitive because partial is never lowercased here.
            if (!shown.startsWith(partial) && !enchantment.getKey().toString().startsWith(partial))
            {
                continue;
            }
            // A null held item or an enchanted book skips the applicability check, so every
            // enchantment stays eligible for it.
            if (held != null && held.getType() != Material.ENCHANTED_BOOK && !enchantment.canEnchantItem(held))
            {
                continue;
            }
            // Drops anything already applied, and anything that conflicts in either direction with
            // an applied enchantment; an empty collection filters nothing.
            if (existing.stream().anyMatch(applied -> applied.equals(enchantment)
                    || applied.conflictsWith(enchantment) || enchantment.conflictsWith(applied)))
            {
                continue;
            }
            // If the user typed the minecraft: prefix, the suggestion keeps it so that it still
            // extends what was typed.
            names.add(partial.startsWith(NamespacedKey.MINECRAFT + ":")
                    ? enchantment.getKey().toString() : shown);
        }
        return names.stream().limit(128).toList();
    }
}
