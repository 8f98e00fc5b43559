/*
 * Turns raw inventory slot arrays into one-line item spec strings and refuses any slot whose state
 * the spec grammar cannot reproduce. captureInventory walks the array, skips empty slots and hands
 * each stack to captureSlot, stopping at the first outcome that is not Captured. captureSlot
 * resolves identity through ItemService and applies the privilege and signed-stack limits. It then
 * asks checkUnsupportedMeta for a refusal reason before it builds the spec. The spec holds
 * appearance, amount, sorted enchants and the unbreakable flag, plus quoted name and lore and
 * owner, colour and effect tokens for plain vanilla items. No state is kept; every method is
 * static.
 */
package codes.castled.allium.kit;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ResolutionResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.KnowledgeBookMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.inventory.meta.TropicalFishBucketMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

/**
 * Capture of inventory slots into item spec strings. The item's identity
 * ({@code ItemRef} appearance) leads each spec, followed by the amount,
 * enchants and, for plain vanilla items, name/lore and a few special meta values.
 * Anything the grammar cannot express exactly yields an
 * {@link CaptureOutcome.Unsupported} (naming why) or a
 * {@link CaptureOutcome.PrivilegedDenied} — never silent data loss.
 */
public final class KitItemCapture {

    /** Result of capturing an inventory — sealed so callers must handle every case. */
    sealed public interface CaptureOutcome {
        /** Every non-empty slot captured; {@code specs} in scan order. */
        record Captured(List<String> specs) implements CaptureOutcome {
            /**
             * Keeps an immutable copy, so the list the caller built cannot change the outcome
             * afterwards; List.copyOf also rejects null elements.
             */
            public Captured { specs = List.copyOf(specs); }
        }
        /** Capture stopped at {@code slot}: {@code item} (canonical form) carries a privileged {@code behavior}. */
        record PrivilegedDenied(int slot, String item, String behavior) implements CaptureOutcome {}
        /** Capture refused at {@code slot}: the grammar cannot express it exactly ({@code reason}). */
        record Unsupported(int slot, String reason) implements CaptureOutcome {}
    }

    private KitItemCapture() {}

    /**
     * Capture every non-empty slot of {@code contents} (a raw slot array),
     * aborting fail-closed on the first unsupported or privilege-denied slot.
     * Empty slots are skipped.
     */
    public static CaptureOutcome captureInventory(ItemService items, ItemStack[] contents, boolean privilegedCapture) {
        // Checked before the null-contents shortcut, so a missing service is reported even for an
        // empty inventory.
        Objects.requireNonNull(items, "items");
        List<String> specs = new ArrayList<>();
        // A null array is treated like an empty inventory and yields an empty Captured list, not
        // an error.
        if (contents == null) {
            return new CaptureOutcome.Captured(specs);
        }
        // Slot numbers are array indexes, so a refusal reports the index within contents and specs
        // keep index order.
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack stack = contents[slot];
            // Null stacks, air-typed stacks and amounts below 1 count as empty. isAir() also
            // covers the air variants besides AIR itself.
            if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir() || stack.getAmount() < 1) {
                continue;
            }
            CaptureOutcome outcome = captureSlot(items, slot, stack, privilegedCapture);
            // captureSlot returns at most one spec here, but addAll keeps this loop independent of
            // that count.
            if (outcome instanceof CaptureOutcome.Captured captured) {
                specs.addAll(captured.specs());
            } else {
                // Fail-closed: specs from earlier slots are discarded. If slots 0 and 1 capture
                // and slot 2 is unsupported, the result is Unsupported(2, ...) and nothing else.
                return outcome;
            }
        }
        return new CaptureOutcome.Captured(specs);
    }

    /**
     * Capture a single stack. Identity resolution goes through
     * {@link ItemService#identify}; privileged behaviors are denied unless
     * {@code privilegedCapture} is set. Non-vanilla items must match a fresh
     * {@code create} of their canonical reference; plain vanilla items
     * additionally carry display name, lore, skull owner, colour and a custom
     * potion effect in the spec.
     */
    public static CaptureOutcome captureSlot(ItemService items, int slot, ItemStack stack, boolean privilegedCapture) {
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(stack, "stack");

        // An empty Optional means the stack matched no single reference, so the slot is refused
        // rather than guessed.
        ItemRef ref = items.identify(stack).orElse(null);
        if (ref == null) {
            return new CaptureOutcome.Unsupported(slot, "ambiguous or unrecognized item identity");
        }
        String behaviorId = ref.behaviorId().orElse(null);
        // Runs before any meta inspection, so a privileged item is reported as PrivilegedDenied
        // even when its meta would also be unsupported.
        if (behaviorId != null && items.isPrivilegedBehavior(behaviorId) && !privilegedCapture) {
            return new CaptureOutcome.PrivilegedDenied(slot, ref.appearance().asString(), behaviorId);
        }
        // Signed items are limited to stacks of 36.
        if (behaviorId != null && items.isSignedBehavior(behaviorId) && stack.getAmount() > 36) {
            // Exactly 36 passes; 37 or more is refused.
            return new CaptureOutcome.Unsupported(slot, "signed item stack size exceeds 36");
        }

        // Plain vanilla requires both a vanilla appearance and no behavior; a vanilla appearance
        // with a behavior takes the template-comparison path instead.
        boolean vanilla = ref.appearance().isVanilla() && behaviorId == null;
        // Without meta the meta check is skipped and the spec is just appearance and amount.
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            String reason = checkUnsupportedMeta(items, stack, meta, ref, vanilla);
            if (reason != null) {
                return new CaptureOutcome.Unsupported(slot, reason);
            }
        }

        String base = ref.appearance().asString();
        // The spec starts with the appearance string, a space and the amount, e.g. amount 16
        // appends " 16".
        StringBuilder sb = new StringBuilder(base).append(' ').append(stack.getAmount());
        if (meta == null) {
            return new CaptureOutcome.Captured(List.of(sb.toString()));
        }

        // For an EnchantmentStorageMeta (enchanted book) the enchantments
        // live in the stored enchants map; any other meta uses the regular map.
        Map<Enchantment, Integer> enchants = meta instanceof EnchantmentStorageMeta esm
                ? esm.getStoredEnchants() : meta.getEnchants();
        // Sorting by the key path makes the same enchant set always give the same token order.
        // Each token is path:level with the namespace dropped, e.g. sharpness at level 5 appends "
        // sharpness:5".
        enchants.entrySet().stream()
                .sorted(Comparator.comparing(e -> e.getKey().getKey().getKey()))
                .forEach(e -> sb.append(' ').append(e.getKey().getKey().getKey()).append(':').append(e.getValue()));
        // Written for both vanilla and non-vanilla items, unlike the tokens below.
        if (meta.isUnbreakable()) {
            sb.append(" unbreakable");
        }

        // Name, lore and special meta are only carried for plain vanilla items;
        // non-vanilla items were already checked against their canonical template.
        if (vanilla) {
            // Name and lore are stored as `&`-encoded text.
            if (meta.hasDisplayName()) {
                // quote wraps the converted name so spaces stay inside one token.
                sb.append(" name:").append(quote(meta.getDisplayName().replace('§', '&')));
            }
            // An empty lore list adds no token even when hasLore reports true.
            if (meta.hasLore() && meta.getLore() != null && !meta.getLore().isEmpty()) {
                List<String> loreEncoded = new ArrayList<>();
                for (String line : meta.getLore()) {
                    loreEncoded.add(quote(line.replace('§', '&')));
                }
                // Each line is quoted first and then joined, e.g. lines A and B c give lore:"A"|"B
                // c".
                sb.append(" lore:").append(String.join("|", loreEncoded));
            }
            // Player head -> `owner:<Name>` from the owner profile's name.
            if (meta instanceof SkullMeta skullMeta && stack.getType() == Material.PLAYER_HEAD) {
                // Only written when the profile has a name. checkUnsupportedMeta has already
                // refused owned heads without a valid username.
                PlayerProfile profile = skullMeta.getOwnerProfile();
                String owner = profile == null ? null : profile.getName();
                if (owner != null) {
                    sb.append(" owner:").append(owner);
                }
            }
            // Leather-armor dye -> `color:#rrggbb`.
            if (meta instanceof LeatherArmorMeta leather) {
                Color color = leather.getColor();
                if (color != null) {
                    // %02x gives two lowercase hex digits per channel, e.g. red 255, green 128,
                    // blue 0 becomes " color:#ff8000". Locale.ROOT keeps the output independent of
                    // the server locale.
                    sb.append(String.format(Locale.ROOT, " color:#%02x%02x%02x",
                            color.getRed(), color.getGreen(), color.getBlue()));
                }
            }
            // Potion -> `color:` (when set) and `effect:` (first custom effect).
            if (meta instanceof PotionMeta potion) {
                // Same #rrggbb format as the leather colour, written only when a colour is set.
                if (potion.hasColor() && potion.getColor() != null) {
                    Color color = potion.getColor();
                    sb.append(String.format(Locale.ROOT, " color:#%02x%02x%02x",
                            color.getRed(), color.getGreen(), color.getBlue()));
                }
                if (potion.hasCustomEffects() && !potion.getCustomEffects().isEmpty()) {
                    // Only the first effect is written; checkUnsupportedMeta has already refused
                    // more than one.
                    PotionEffect pe = potion.getCustomEffects().get(0);
                    String name = pe.getType().getKey().getKey();
                    // Integer division is exact because the meta check requires a multiple of 20
                    // ticks, e.g. 600 ticks gives 30.
                    int durationSeconds = pe.getDuration() / 20;            // ticks -> seconds
                    // Gives effect:name:level:seconds, e.g. speed with amplifier 1 for 600 ticks
                    // appends " effect:speed:2:30".
                    sb.append(" effect:").append(name)
                      .append(':').append(pe.getAmplifier() + 1)            // amplifier 0 -> level 1
                      .append(':').append(durationSeconds);
                }
            }
        }
        return new CaptureOutcome.Captured(List.of(sb.toString()));
    }

    /**
     * Checks whether the meta can be stored losslessly: {@code null} means it
     * is expressible, anything else names why the slot cannot be stored.
     * Non-vanilla items are compared against an independently created
     * reference stack; plain vanilla items must carry no meta outside the
     * supported grammar.
     */
    @Nullable
    private static String checkUnsupportedMeta(ItemService items, ItemStack stack, ItemMeta meta, ItemRef ref, boolean vanilla) {
        // Any block-state meta is refused. A container with any non-air item gets the more
        // specific reason; otherwise, even for an empty container, the generic reason applies.
        if (meta instanceof BlockStateMeta blockState && blockState.hasBlockState()) {
            if (blockState.getBlockState() instanceof Container container) {
                ItemStack[] contents = container.getInventory().getContents();
                if (contents != null) {
                    for (ItemStack content : contents) {
                        if (content != null && content.getType() != Material.AIR && !content.getType().isAir()) {
                            return "shulker/container contents";
                        }
                    }
                }
            }
            return "block state data";
        }
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            return "bundle contents";
        }
        // Written and writable books are refused by material alone; other book metas only when
        // they carry a title, author, pages or generation.
        if (meta instanceof BookMeta book && (stack.getType() == Material.WRITTEN_BOOK
                || stack.getType() == Material.WRITABLE_BOOK
                || book.hasTitle() || book.hasAuthor() || book.hasPages() || book.hasGeneration())) {
            return "written book data (title, author or pages)";
        }
        // The three checks above apply to every item; from here the path splits on vanilla.
        if (!vanilla) {
            // Non-vanilla items must match the canonical state and template of their id;
            // any modification on the stack itself is unsupported rather than dropped.
            ItemRef canonical = items.refForKey(ref.appearance());
            // refForKey gives the canonical reference for this appearance; any difference in state
            // data refuses the slot.
            if (!ref.stateData().equals(canonical.stateData())) {
                return "non-default custom item state";
            }
            // A fresh item built from the canonical ref supplies the reference meta the stack is
            // compared against.
            ResolutionResult expected = items.create(canonical);
            // If creation failed or produced no stack, control falls through to the
            // unresolved-template refusal.
            if (expected.isResolved() && !expected.itemStack().isEmpty()) {
                ItemMeta reference = expected.itemStack().get().getItemMeta();
                // A template without meta skips the field comparisons and only the damage check
                // applies.
                if (reference != null) {
                    if (meta.hasDisplayName() != reference.hasDisplayName()
                            || (meta.hasDisplayName() && !Objects.equals(meta.getDisplayName(), reference.getDisplayName())))
                        return "modified custom item display name";
                    if (meta.hasLore() != reference.hasLore()
                            || (meta.hasLore() && !Objects.equals(meta.getLore(), reference.getLore())))
                        return "modified custom item lore";
                    // getCustomModelData returns a primitive int, so != compares values here.
                    if (meta.hasCustomModelData() != reference.hasCustomModelData()
                            || (meta.hasCustomModelData() && meta.getCustomModelData() != reference.getCustomModelData()))
                        return "modified custom model data";
                    if (meta.hasAttributeModifiers() != reference.hasAttributeModifiers()
                            || (meta.hasAttributeModifiers() && !Objects.equals(meta.getAttributeModifiers(), reference.getAttributeModifiers())))
                        return "attribute modifiers";
                    // Flags are compared as whole sets, so any added or missing flag refuses the
                    // slot.
                    if (!Objects.equals(meta.getItemFlags(), reference.getItemFlags()))
                        return "item flags";
                }
                // Damage is compared against zero, not against the template, so any damaged custom
                // item is refused.
                if (meta instanceof Damageable damage && damage.hasDamage() && damage.getDamage() > 0)
                    return "item durability damage";
                return null;
            }
            return "unresolved custom item template";
        }
        // Vanilla path: the first matching check returns, so this order decides which reason is
        // reported when several apply.
        if (meta.hasAttributeModifiers() && meta.getAttributeModifiers() != null && !meta.getAttributeModifiers().isEmpty()) {
            return "attribute modifiers";
        }
        if (meta.hasCustomModelData()) {
            return "custom model data";
        }
        if (meta instanceof Damageable damage && damage.hasDamage() && damage.getDamage() > 0) {
            return "item durability damage";
        }
        // Any item flag at all refuses a vanilla item, since no token carries flags.
        if (!meta.getItemFlags().isEmpty()) {
            return "item flags";
        }
        // A repair cost of 0 passes; any positive cost is refused.
        if (meta instanceof Repairable repairable && repairable.hasRepairCost() && repairable.getRepairCost() > 0) {
            return "anvil repair cost";
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Any key in the container refuses the slot, whatever its namespace.
        if (pdc != null && !pdc.getKeys().isEmpty()) {
            return "custom persistent data (PDC)";
        }
        // Up to 32 lore lines pass; 33 lines are refused.
        if (meta.hasLore() && meta.getLore() != null && meta.getLore().size() > 32) {
            return "lore exceeding 32 lines";
        }
        if (meta instanceof SkullMeta skull && skull.hasOwner()) {
            // An owner is accepted only on PLAYER_HEAD, the one material captureSlot writes an
            // owner token for.
            if (stack.getType() != Material.PLAYER_HEAD) {
                return "skull owner on non-player_head";
            }
            PlayerProfile profile = skull.getOwnerProfile();
            String owner = profile == null ? null : profile.getName();
            // The name must be 1 to 16 letters, digits or underscores, so a profile with only an
            // id or an empty name is refused.
            if (owner == null || !owner.matches("[A-Za-z0-9_]{1,16}")) {
                return "skull profile without a valid player username";
            }
        }
        // Potion: a single, timed, non-ambient, particle-bearing, icon-bearing custom effect is captured;
        // anything else (multiple effects, hidden flags, duration off the second grid or
        // over 86400 seconds, or an out-of-range amplifier) is out of grammar.
        if (meta instanceof PotionMeta pmeta && pmeta.hasCustomEffects()) {
            List<PotionEffect> effects = pmeta.getCustomEffects();
            if (effects.size() > 1) {
                return "multiple custom potion effects";
            }
            PotionEffect pe = effects.get(0);
            int durationTicks = pe.getDuration();
            int displayedLevel = pe.getAmplifier() + 1;
            // Trace: 600 ticks with amplifier 1 gives 30 seconds at level 2 and passes. 610 ticks
            // is off the 20-tick grid and 10 ticks is under 20, so both are refused. Amplifier 255
            // gives level 256 and is refused.
            if (durationTicks < 20 || durationTicks % 20 != 0
                    || durationTicks / 20 > 86_400
                    || displayedLevel < 1 || displayedLevel > 255
                    || pe.isAmbient() || !pe.hasParticles() || !pe.hasIcon()) {
                return "non-standard potion effect parameters";
            }
        }
        // Banner patterns, firework effects, armor trims, lodestone compasses, map state, suspicious-stew
        // effects, knowledge-book recipes, tropical-fish variants, crossbow loads, goat-horn instruments:
        // all outside the grammar -> refuse rather than silently drop them.
        if (meta instanceof BannerMeta bm && !bm.getPatterns().isEmpty()) {
            return "banner patterns";
        }
        // A firework with no effects but a non-zero power is refused too, since power has no
        // token.
        if (meta instanceof FireworkMeta fw && (fw.hasEffects() || fw.getPower() > 0)) {
            return "firework data";
        }
        if (meta instanceof FireworkEffectMeta fe && fe.hasEffect()) {
            return "firework star effect";
        }
        if (meta instanceof ArmorMeta am && am.hasTrim()) {
            return "armor trim";
        }
        if (meta instanceof CompassMeta cm && (cm.hasLodestone() || cm.isLodestoneTracked())) {
            return "lodestone compass data";
        }
        // Any map view, location name, colour or scaling flag refuses the map.
        if (meta instanceof MapMeta mm && (mm.hasMapView() || mm.hasLocationName() || mm.hasColor() || mm.isScaling())) {
            return "map data";
        }
        if (meta instanceof SuspiciousStewMeta sm && sm.hasCustomEffects()) {
            return "suspicious stew effects";
        }
        if (meta instanceof KnowledgeBookMeta km && km.hasRecipes()) {
            return "knowledge book recipes";
        }
        if (meta instanceof TropicalFishBucketMeta tf && tf.hasVariant()) {
            return "tropical fish variant";
        }
        if (meta instanceof CrossbowMeta xb && xb.hasChargedProjectiles()) {
            return "charged crossbow projectiles";
        }
        // Any set instrument refuses the horn.
        if (meta instanceof MusicInstrumentMeta mi && mi.getInstrument() != null) {
            return "goat horn instrument";
        }
        // null tells captureSlot the stack is representable, so it goes on to build the spec.
        return null;
    }

    /**
     * Quote a text value for the item token grammar: wrap in double quotes,
     * backslash-escaping any {@code "} / {@code \} inside. Applied to
     * {@code name:}/{@code lore:} values, which may contain a space — and, for
     * {@code lore:}, the {@code |} line separators — that would otherwise split
     * the token.
     */
    private static String quote(String value) {
        // Trace: He said "hi" becomes "He said \"hi\"". All other characters, including | and
        // spaces, are copied unchanged.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

}
