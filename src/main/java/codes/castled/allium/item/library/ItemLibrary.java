/*
 * Turns a parsed give specification into finished ItemStacks. Each reference may be expanded
 * through a legacy alias database and is then resolved, either from raw component or NBT text or
 * through the ItemService. The result is split into stacks no larger than the item's maximum, or
 * minted one stack each for signed behaviors, and then edited by the meta tokens. Enchantment
 * warnings are gathered once per distinct text, and an owner token leaves a pending skull future
 * on each stack; both return in a Prepared record. Any failure aborts the whole build with an
 * ItemBuildException.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.item.library.SkullProfiles.Resolved;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemReference;
import codes.castled.allium.item.spec.ItemSpecException;
import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.item.spec.ItemSpecParser;
import codes.castled.allium.item.spec.MetaToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ItemLibrary
{
    /**
     * Upper limit on how many signed items one request may create, since each occupies its own
     * stack.
     */
    public static final int MAX_SIGNED_STACKS = 36;

    private final ItemService items;
    private final ComponentAdapter components;
    private final SkullProfiles skulls;
    private final Function<String, Optional<Enchantment>> enchantments;

    /**
     * Optional alias database. While it is null, references are used exactly as parsed; it can be
     * replaced at any time through database(...).
     */
    private LegacyItemDatabase database;

    public void database(@Nullable LegacyItemDatabase database)
    {
        this.database = database;
    }

    public ItemLibrary(@NotNull ItemService items, @NotNull ComponentAdapter components,
                       @NotNull SkullProfiles skulls)
    {
        // Enchantment tokens are looked up through EnchantmentAdapter.find unless a different
        // lookup is supplied.
        this(items, components, skulls, EnchantmentAdapter::find);
    }

    public ItemLibrary(@NotNull ItemService items, @NotNull ComponentAdapter components,
                       @NotNull SkullProfiles skulls, @NotNull Function<String, Optional<Enchantment>> enchantments)
    {
        this.items = Objects.requireNonNull(items, "items");
        this.components = Objects.requireNonNull(components, "components");
        this.skulls = Objects.requireNonNull(skulls, "skulls");
        this.enchantments = Objects.requireNonNull(enchantments, "enchantments");
    }

    /**
     * Returns the key a reference would resolve to after alias expansion, without building
     * anything. It falls back to the reference's own key when there is no database, no alias, or
     * the alias text fails to parse.
     */
    public @NotNull ProviderKey canonicalKey(@NotNull ItemReference reference)
    {
        if (this.database == null)
        {
            return reference.key();
        }
        String plain = reference.text();
        // Only the text before the first metadata group is looked up, so an alias followed by
        // metadata still matches; a negative index means there is no group.
        int metadata = ItemSpecLexer.indexOfOpenGroup(plain);
        String key = this.database.lookup(metadata < 0 ? plain : plain.substring(0, metadata));
        if (key == null)
        {
            return reference.key();
        }
        try
        {
            // Raw text from the reference is appended to the alias, and only the first parsed
            // item's key is used.
            return new ItemSpecParser(true).parse(key + (reference.raw().isPresent()
                    ? reference.raw().get().text() : "")).items().get(0).key();
        }
        catch (ItemSpecException exception)
        {
            return reference.key();
        }
    }

    /**
     * Uses a default amount of 1 when neither the spec nor the reference gives one.
     */
    public @NotNull Prepared build(@NotNull GiveSpec spec, boolean operatorAllowsPrivileged)
    {
        return build(spec, operatorAllowsPrivileged, false);
    }

    public @NotNull Prepared build(@NotNull GiveSpec spec, boolean operatorAllowsPrivileged,
                                   boolean operatorAllowsUnsafeEnchantments)
    {
        return build(spec, operatorAllowsPrivileged, operatorAllowsUnsafeEnchantments, OptionalInt.of(1));
    }

    /**
     * Leaves the default amount empty, so a reference without an amount becomes one full stack of
     * the item's maximum size.
     */
    public @NotNull Prepared buildForGive(@NotNull GiveSpec spec, boolean operatorAllowsPrivileged,
                                          boolean operatorAllowsUnsafeEnchantments)
    {
        return build(spec, operatorAllowsPrivileged, operatorAllowsUnsafeEnchantments, OptionalInt.empty());
    }

    private @NotNull Prepared build(@NotNull GiveSpec spec, boolean operatorAllowsPrivileged,
                                    boolean operatorAllowsUnsafeEnchantments, OptionalInt defaultAmount)
    {
        // Amount precedence is the reference's own amount, then the spec-wide amount, then the
        // default.
        OptionalInt batchAmount = spec.amount().isPresent() ? spec.amount() : defaultAmount;
        List<PreparedItem> prepared = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (ItemReference source : spec.items())
        {
            ItemReference reference = source;
            List<MetaToken> effectiveTokens = new ArrayList<>();
            // The amount is read from the reference as written, before alias expansion replaces
            // it, so an amount inside the alias text is never used.
            OptionalInt amount = reference.amount().isPresent() ? reference.amount() : batchAmount;
            if (this.database != null)
            {
                String plain = reference.text();
                int metadata = ItemSpecLexer.indexOfOpenGroup(plain);
                String expansion = this.database.lookup(metadata < 0 ? plain : plain.substring(0, metadata));
                if (expansion != null)
                {
                    // An alias expansion containing ';' cannot be combined with raw data.
                    if (reference.raw().isPresent() && expansion.contains(";"))
                    {
                        throw new ItemBuildException("raw data cannot override a complex item alias");
                    }
                    // The alias is reparsed with the raw text appended and only its first item is
                    // kept. The alias's tokens go before the command's tokens, so both sets are
                    // applied, the command's last.
                    GiveSpec expanded = new ItemSpecParser(true).parse(expansion
                            + (reference.raw().isPresent() ? reference.raw().get().text() : ""));
                    reference = expanded.items().get(0);
                    effectiveTokens.addAll(expanded.tokens());
                }
            }
            effectiveTokens.addAll(spec.tokens());
            for (ItemStack stack : resolve(reference, amount, operatorAllowsPrivileged))
            {
                if (reference.raw().isPresent())
                {
                    // Enchantments inside raw data have not gone through the token path, so they
                    // are re-validated under the operator's unsafe setting. Warnings are
                    // deduplicated and kept in first-seen order.
                    for (String warning : EnchantmentAdapter.validateRaw(stack,
                            operatorAllowsUnsafeEnchantments))
                    {
                        if (!warnings.contains(warning))
                        {
                            warnings.add(warning);
                        }
                    }
                }
                // Tokens run once per stack, so an owner token starts a separate skull lookup for
                // every stack produced.
                CompletableFuture<Resolved> skull = applyTokens(stack, effectiveTokens, warnings,
                        operatorAllowsUnsafeEnchantments);
                prepared.add(new PreparedItem(stack, skull));
            }
        }
        return new Prepared(prepared, warnings);
    }

    private @NotNull List<ItemStack> resolve(@NotNull ItemReference reference, @NotNull OptionalInt amount,
                                             boolean operatorAllows)
    {
        ProviderKey key = reference.key();
        // Raw data skips the ItemService entirely, so the privileged and signed checks below never
        // apply to it.
        if (reference.raw().isPresent())
        {
            ItemStack stack = this.components.create(key, reference.raw().get(), 1);
            return split(stack, amount);
        }
        // One item is resolved first, and its identified behavior decides whether the request may
        // proceed and how it is split.
        ItemStack stack = unwrap(this.items.create(new ItemRef(key, null, 1, Map.of())), reference);

        Optional<String> behavior = this.items.identify(stack).flatMap(ItemRef::behaviorId);
        if (behavior.isPresent() && this.items.isPrivilegedBehavior(behavior.get()) && !operatorAllows)
        {
            throw new ItemBuildException.Privileged(behavior.get(), reference.text());
        }
        // Items with no behavior, or a behavior that is not signed, are cloned into stacks by
        // split.
        if (behavior.isEmpty() || !this.items.isSignedBehavior(behavior.get()))
        {
            return split(stack, amount);
        }
        // Signed items are created one at a time, each in its own stack.
        int requested = amount.orElse(1);
        // Signed items default to one when no amount is given, not to a full stack. A request
        // above the limit is refused before any further item is created.
        if (requested > MAX_SIGNED_STACKS)
        {
            throw new ItemBuildException(reference.text()
                    + " is minted one per stack; give at most " + MAX_SIGNED_STACKS + " at once");
        }
        List<ItemStack> separate = new ArrayList<>();
        separate.add(stack);
        // The first resolved stack is reused, so a request for 3 makes two more create calls, each
        // resolved on its own.
        for (int index = 1; index < requested; index++)
        {
            separate.add(unwrap(
                    this.items.create(new ItemRef(key, null, 1, Map.of())), reference));
        }
        return separate;
    }

    /**
     * Clones the stack into pieces no larger than its maximum stack size: 130 with a maximum of 64
     * gives 64, 64 and 2. An empty amount gives one full stack, and zero or a negative amount
     * gives an empty list.
     */
    private static @NotNull List<ItemStack> split(@NotNull ItemStack stack, @NotNull OptionalInt amount)
    {
        // Clamping to at least 1 keeps the loop advancing even if the reported maximum is 0.
        int maxStack = Math.max(1, stack.getMaxStackSize());
        int remaining = amount.orElse(maxStack);
        List<ItemStack> stacks = new ArrayList<>();
        while (remaining > 0)
        {
            int count = Math.min(remaining, maxStack);
            ItemStack copy = stack.clone();
            copy.setAmount(count);
            stacks.add(copy);
            remaining -= count;
        }
        return stacks;
    }

    /**
     * Unresolved results become ItemBuildException.Unresolved, carrying the resolution status and
     * diagnostic text.
     */
    private static @NotNull ItemStack unwrap(@NotNull ResolutionResult result, @NotNull ItemReference reference)
    {
        if (!result.isResolved())
        {
            throw new ItemBuildException.Unresolved(result.status(), result.diagnosticMessage());
        }
        return result.itemStack().orElseThrow();
    }

    /**
     * Applies every meta token to one stack in list order and returns the skull future from the
     * last owner token, or null if there is none. With no tokens the meta is never read or
     * written.
     */
    private @Nullable CompletableFuture<Resolved> applyTokens(@NotNull ItemStack stack,
                                                              @NotNull List<MetaToken> tokens,
                                                              @NotNull List<String> warnings,
                                                              boolean operatorAllowsUnsafeEnchantments)
    {
        if (tokens.isEmpty())
        {
            return null;
        }
        // Variants are applied to the stack before its meta is read, because getItemMeta returns a
        // copy that would miss them, and the final setItemMeta would then overwrite them.
        for (MetaToken token : tokens)
        {
            if (token.key().equals("variant") && !this.items.applyVariant(stack,
                    required(token).toLowerCase(Locale.ROOT)))
            {
                throw new ItemBuildException("unknown or unsupported item variant: " + required(token));
            }
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null)
        {
            throw new ItemBuildException(stack.getType().name().toLowerCase()
                    + " cannot carry item metadata");
        }
        // Edits go to the meta copy and reach the stack only at the end. A token that throws
        // therefore leaves the stack without any meta edits, though an already applied variant
        // stays.
        CompletableFuture<Resolved> deferred = null;
        for (MetaToken token : tokens)
        {
            switch (token.key())
            {
                // Already handled in the first pass.
                case "variant" ->
                {
                }
                case "name" -> TextTokens.name(meta, required(token), token.quoted());
                case "lore" -> TextTokens.lore(meta, required(token), token.quoted());
                case "spawner" ->
                {
                    if (!(meta instanceof BlockStateMeta spawnerMeta)
                            || !(spawnerMeta.getBlockState() instanceof CreatureSpawner spawner))
                    {
                        throw new ItemBuildException("spawner: needs a spawner item");
                    }
                    try
                    {
                        // Names are matched against the enum constants, so "minecraft:zombie"
                        // becomes ZOMBIE; an unknown name makes valueOf throw
                        // IllegalArgumentException.
                        EntityType type = EntityType.valueOf(required(token).toUpperCase(Locale.ROOT)
                                .replace("MINECRAFT:", ""));
                        // Types that are not spawnable or not alive are routed into the same
                        // catch, so every bad entity gets one message.
                        if (!type.isSpawnable() || !type.isAlive())
                        {
                            throw new IllegalArgumentException();
                        }
                        spawner.setSpawnedType(type);
                        // The edited spawner state must be stored back into the meta for the
                        // change to take effect.
                        spawnerMeta.setBlockState(spawner);
                    }
                    catch (IllegalArgumentException exception)
                    {
                        throw new ItemBuildException("unknown or unsupported spawner entity: "
                                + required(token));
                    }
                }
                case "potion" -> PotionAdapter.basePotion(meta, required(token));
                case "effect" -> PotionAdapter.effect(meta, required(token));
                case "legacy-effect" -> PotionAdapter.legacyEffect(meta, required(token), stack.getType());
                case "color" -> PotionAdapter.color(meta, required(token));
                case "unbreakable" ->
                {
                    // Unbreakable is a flag, so any value, even an empty one, is an error.
                    if (token.value() != null)
                    {
                        throw new ItemBuildException("unbreakable takes no value");
                    }
                    meta.setUnbreakable(true);
                }
                case "owner" ->
                {
                    if (!(meta instanceof SkullMeta) || stack.getType() != Material.PLAYER_HEAD)
                    {
                        throw new ItemBuildException("owner: applies to player_head");
                    }
                    // The profile is only requested here and not yet applied to the meta; a later
                    // owner token replaces the earlier future.
                    deferred = this.skulls.resolve(required(token));
                }
                default ->
                {
                    // Any other key is treated as an enchantment name, with the value as its
                    // level, as in sharpness:5.
                    Optional<Enchantment> enchantment = this.enchantments.apply(token.key());
                    if (enchantment.isEmpty())
                    {
                        throw new ItemBuildException("unknown token '" + token.key() + "'; use name, lore, "
                                + "owner, potion, effect, color, unbreakable or an enchantment such as "
                                + "sharpness:5");
                    }
                    String warning = EnchantmentAdapter.apply(stack, meta, enchantment.get(),
                            required(token), operatorAllowsUnsafeEnchantments);
                    if (warning != null && !warnings.contains(warning))
                    {
                        warnings.add(warning);
                    }
                }
            }
        }
        // Once all effects are in place, the potion's name is derived from them a single time.
        if (tokens.stream().anyMatch(token -> token.key().equals("effect")))
        {
            PotionAdapter.nameFromEffects(meta, stack.getType());
        }
        stack.setItemMeta(meta);
        return deferred;
    }

    /**
     * Rejects a token that has no value; an empty value passes.
     */
    private static @NotNull String required(@NotNull MetaToken token)
    {
        if (token.value() == null)
        {
            throw new ItemBuildException(token.key() + " needs a value (" + token.key() + ":...)");
        }
        return token.value();
    }

    /**
     * Result of a build: the stacks with their pending skull lookups, plus the deduplicated
     * warnings, both copied into unmodifiable lists.
     */
    public record Prepared(@NotNull List<PreparedItem> items, @NotNull List<String> warnings)
    {
        public Prepared(@NotNull List<PreparedItem> items, @NotNull List<String> warnings)
        {
            this.items = List.copyOf(items);
            this.warnings = List.copyOf(warnings);
        }

        /**
         * Total item count across all prepared stacks.
         */
        public int requested()
        {
            return this.items.stream().mapToInt(item -> item.stack().getAmount()).sum();
        }

        /**
         * True while at least one skull lookup is still pending; items with no lookup count as
         * ready.
         */
        public boolean async()
        {
            return this.items.stream().anyMatch(item -> item.skull() != null && !item.skull().isDone());
        }
    }

    /**
     * The skull future is null unless an owner token was present.
     */
    public record PreparedItem(@NotNull ItemStack stack, @Nullable CompletableFuture<Resolved> skull)
    {
    }
}
