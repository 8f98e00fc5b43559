/*
 * Builds an ItemStack from a provider key plus raw item text in either data-component or NBT form,
 * and hands the joined string to the server's ItemFactory. The server version decides which of the
 * two forms is accepted. Every rejection or parse failure surfaces as an ItemBuildException, so
 * callers handle one error type.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.spec.RawItemData;

import java.util.Objects;

import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class ComponentAdapter
{
    private final ServerVersion version;
    private final ItemFactory factory;

    public ComponentAdapter(@NotNull ServerVersion version, @NotNull ItemFactory factory)
    {
        this.version = Objects.requireNonNull(version, "version");
        this.factory = Objects.requireNonNull(factory, "factory");
    }

    public @NotNull ItemStack create(@NotNull ProviderKey key, @NotNull RawItemData data, int amount)
    {
        // Raw data only makes sense for vanilla keys; the kind is inspected here just to name the
        // form in the message.
        if (!key.isVanilla())
        {
            throw new ItemBuildException("raw item data (" + (data.kind() == RawItemData.Kind.COMPONENTS
                    ? "[...] components" : "{...} NBT") + ") applies only to vanilla items, not " + key);
        }
        // Each server accepts exactly one form: components when hasDataComponents is true, NBT
        // otherwise.
        if (data.kind() == RawItemData.Kind.COMPONENTS && !version.hasDataComponents())
        {
            throw new ItemBuildException("data components [...] require Minecraft 1.20.5+; this server is "
                    + version + ", so write {...} NBT instead");
        }
        if (data.kind() == RawItemData.Kind.NBT && version.hasDataComponents())
        {
            throw new ItemBuildException("Minecraft " + version
                    + " uses [...] data components; {...} NBT is no longer accepted");
        }
        ItemStack stack;
        try
        {
            // The key's string form and the raw text are concatenated, for example the key
            // followed by "[...]", and the server parses them as a single item string.
            stack = factory.createItemStack(key + data.text());
        }
        catch (IllegalArgumentException exception)
        {
            throw new ItemBuildException("the server could not parse " + key + data.text()
                    + ": " + exception.getMessage());
        }
        // A parse that yields nothing or air counts as a failure rather than being passed on as an
        // empty item.
        if (stack == null || stack.getType().isAir())
        {
            throw new ItemBuildException(key + data.text() + " produced no item");
        }
        // The amount is set after parsing; ItemLibrary passes 1 and splits the stack itself.
        stack.setAmount(amount);
        return stack;
    }
}
