/*
 * Swaps the targeted block for another block material, picked from a configured weighted list or
 * from stacks in the player's hotbar, main storage or off hand. execute checks the target and
 * protection, builds candidates, and picks one at random by weight or in rotation. It then takes
 * one item from the chosen slot when consuming is on, writes the new block data, and returns the
 * old block to the player or drops it. Every refusal returns false before any inventory or world
 * change. The only mutable state is the rotation cursor map, which callers clear through
 * cleanupPlayer or clearAll.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.random.RandomGenerator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces the targeted block with a material chosen from a configured list or
 * from the player's inventory, optionally consuming one matching item and
 * dropping or giving back the old block.
 */
public final class BlockReplaceAction implements PowerToolActionHandler {

    /**
     * Bounds for storage scans: the first 9 storage entries serve the HOTBAR source, and the first
     * 36 serve the INVENTORY source and findMatchingStorageSlot.
     */
    private static final int HOTBAR_SLOTS = 9;
    private static final int STORAGE_SLOTS = 36;
    /**
     * Slot index for the off hand. It is negative so it never matches a storage index, and it
     * stays distinct from -1, which means no slot found.
     */
    private static final int OFFHAND_SENTINEL = -2;

    /**
     * Materials treated as unbreakable or technical.
     * Checked in addition to {@link Material#getHardness()} below.
     */
    private static final Set<String> UNBREAKABLE_TECHNICAL = Set.of(
            "bedrock", "barrier", "command_block", "chain_command_block", "repeating_command_block",
            "structure_block", "structure_void", "jigsaw", "end_portal", "end_portal_frame",
            "end_gateway", "nether_portal", "light", "spawner", "trial_spawner", "vault",
            "reinforced_deepslate", "moving_piston", "piston_head", "bubble_column"
    );

    /**
     * May be null, in which case execute skips the Folia region-thread check.
     */
    @Nullable
    private final Plugin plugin;
    private final ProtectionService protection;
    /**
     * Drives the weighted draw in selectCandidate through nextLong(bound).
     */
    private final RandomGenerator random;

    /**
     * Cursors for sequential selection, keyed by player UUID + tool id.
     * Entries for a player are removed via {@link #cleanupPlayer(UUID)}.
     */
    private final Map<String, AtomicInteger> sequenceCursors = new ConcurrentHashMap<>();

    /**
     * protection and random fail fast with NullPointerException when null; plugin may be null.
     */
    public BlockReplaceAction(@Nullable Plugin plugin, ProtectionService protection, RandomGenerator random) {
        this.plugin = plugin;
        this.protection = Objects.requireNonNull(protection, "protection");
        this.random = Objects.requireNonNull(random, "random");
    }

    /**
     * Removes every key that starts with the player's "uuid:" prefix, so that player's next
     * sequential pick with any tool starts again at index 0. A null id is ignored.
     */
    public void cleanupPlayer(UUID playerId) {
        if (playerId == null) return;
        String prefix = playerId + ":";
        sequenceCursors.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Resets rotation for every player and tool at once.
     */
    public void clearAll() {
        sequenceCursors.clear();
    }

    @Override
    public boolean execute(PowerToolContext context, PowerToolAction action) {
        // A context without a block cannot be handled, so the action reports failure.
        Block block = context.block();
        if (block == null) return false;
        Player player = context.player();
        // On Folia the block's chunk must belong to the current thread; the chunk is the block
        // coordinate shifted right by 4, so x 37 gives chunk 2. Otherwise the action is refused
        // before it reads or changes anything.
        if (BukkitServerThread.isFolia()
                && plugin != null
                && !BukkitServerThread.region(plugin, block.getWorld(), block.getX() >> 4, block.getZ() >> 4).isServerThread()) {
            return false;
        }

        // Unbreakable targets, containers, liquids and weighted-by-stack default to off; the other
        // flags default to on. String values go through Boolean.parseBoolean, so any text but
        // "true" counts as false.
        Map<String, Object> params = action.params();
        boolean allowUnbreakable = boolParam(params, "allow-unbreakable", false);
        boolean allowContainerReplace = boolParam(params, "allow-containers", false);
        boolean allowLiquid = boolParam(params, "allow-liquids", false);
        boolean skipSame = boolParam(params, "skip-same", true);
        boolean preserveData = boolParam(params, "preserve-data", true);
        boolean applyPhysics = boolParam(params, "physics", true);
        boolean requirePlainItems = boolParam(params, "require-plain-items", true);
        boolean weightedByStack = boolParam(params, "weighted-by-stack", false);
        boolean swingHand = boolParam(params, "swing", true);

        Material oldType = block.getType();
        // Target validation and the protection check both run before any candidate or inventory
        // work, so a denied block leaves everything untouched.
        if (!isReplaceableTarget(block, oldType, params, allowUnbreakable, allowContainerReplace, allowLiquid)) return false;
        if (!protection.checkBlockBreak(player, block.getLocation(), context.toolId(), context.causeEvent()).allowed()) return false;

        // Entries from the "blocks" param and from the action value are combined and merged by
        // material.
        List<WeightedBlock> configured = parseConfiguredBlocks(params.get("blocks"), action.value(), allowUnbreakable);
        // Without an explicit source, a non-empty list means LIST and an empty one means HOTBAR.
        // An explicit LIST with no valid entries cannot produce a candidate.
        Source source = parseSource(params.get("source"), !configured.isEmpty());
        if (source == Source.LIST && configured.isEmpty()) return false;
        Selection selection = parseSelection(params.get("selection"));

        // Creative players never pay an item and never get the old block back, whatever the params
        // say.
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        // Consuming defaults to on for inventory-based sources and off for LIST, and drop-old then
        // defaults to INVENTORY when consuming and NONE otherwise. For example, a survival player
        // with source hotbar and neither param set pays one item and receives one old block.
        boolean consumeDefault = source != Source.LIST;
        boolean consume = boolParam(params, "consume", consumeDefault) && !creative;
        DropMode dropModeDefault = consume ? DropMode.INVENTORY : DropMode.NONE;
        DropMode dropMode = creative ? DropMode.NONE : parseDropMode(params.get("drop-old"), dropModeDefault);

        // Null means no list entry or slot passed the filters.
        Candidate candidate = pickCandidate(context, oldType, source, selection, configured, consume,
                skipSame, requirePlainItems, weightedByStack, allowUnbreakable);
        if (candidate == null) return false;

        // Capture drops BEFORE we mutate the world.
        Collection<ItemStack> drops = null;
        // Drops are computed while the old block is still in place; after replacement, getDrops
        // would describe the new material.
        if (dropMode == DropMode.NATURAL) {
            drops = captureDrops(block, context.item(), player);
        }

        // Captures the old state so that orientation and similar properties can carry over. With
        // no server, or on any failure, it stays null and placement falls back to a plain type
        // change.
        BlockData dataSnapshot = null;
        if (preserveData && Bukkit.getServer() != null) {
            try {
                dataSnapshot = block.getBlockData();
            } catch (RuntimeException ignored) {
            }
        }

        // Consuming runs before placement. If the recorded slot no longer holds the expected
        // material, the action fails with the block unchanged.
        if (consume) {
            if (!consumeFromSlot(player.getInventory(), candidate.sourceSlot(), candidate.material())) {
                return false;
            }
        }

        applyReplacement(block, candidate.material(), dataSnapshot, preserveData, applyPhysics);

        // INVENTORY mode hands back exactly one item of the old material, and only when that
        // material has an item form. NATURAL mode drops the captured drops at the block's centre.
        if (dropMode == DropMode.INVENTORY && oldType.isItem()) {
            giveOrDrop(player, new ItemStack(oldType, 1));
        } else if (dropMode == DropMode.NATURAL && drops != null) {
            Location dropAt = block.getLocation().add(0.5, 0.5, 0.5);
            World world = block.getWorld();
            if (world != null) {
                for (ItemStack drop : drops) {
                    if (drop != null && !drop.getType().isAir() && drop.getAmount() > 0) {
                        world.dropItemNaturally(dropAt, drop);
                    }
                }
            }
        }

        // Swing failures, including linkage errors, are swallowed so they cannot turn a completed
        // replacement into a failure.
        if (swingHand) {
            try {
                if ("off".equals(context.hand())) {
                    player.swingOffHand();
                } else {
                    player.swingMainHand();
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // The automatic sound reads the block data after replacement, so it plays the new block's
        // place sound.
        playSound(block, params);
        return true;
    }

    // ------------------------------------------------------------------
    // Target validation
    // ------------------------------------------------------------------

    /**
     * Returns {@code true} when the block is a legitimate replacement target.
     * Air is rejected up front. Unbreakable / technical materials, water and
     * lava, containers and any {@code deny-replace} entry are blocked unless
     * allowed; a non-empty {@code allow-replace} set restricts targets to its
     * entries.
     */
    private boolean isReplaceableTarget(
            Block block,
            Material type,
            Map<String, Object> params,
            boolean allowUnbreakable,
            boolean allowContainerReplace,
            boolean allowLiquid
    ) {
        // Null and every air type are never targets.
        if (type == null || type.isAir()) return false;
        // The lowercase enum name is the key for the liquid checks and both lists; for example
        // STONE becomes "stone".
        String name = type.name().toLowerCase(Locale.ROOT);
        if (!allowLiquid && ("water".equals(name) || "lava".equals(name))) return false;
        if (!allowUnbreakable && isUnbreakableOrTechnical(type, name)) return false;
        // Blocks holding an inventory (chests, barrels, shulker boxes) are protected.
        if (!allowContainerReplace) {
            // Any block whose state is an inventory holder is refused. A failure to read the state
            // counts as not a container.
            try {
                if (block.getState() instanceof InventoryHolder) {
                    return false;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // The allow list applies only when non-empty. The deny list is checked after it, so a name
        // in both lists is refused.
        Set<String> whitelist = stringSetParam(params, "allow-replace");
        if (!whitelist.isEmpty() && !whitelist.contains(name)) return false;
        Set<String> denylist = stringSetParam(params, "deny-replace");
        return !denylist.contains(name);
    }

    // ------------------------------------------------------------------
    // Candidate selection / sequencing
    // ------------------------------------------------------------------

    @Nullable
    private Candidate pickCandidate(
            PowerToolContext context,
            Material oldType,
            Source source,
            Selection selection,
            List<WeightedBlock> configured,
            boolean consume,
            boolean skipSame,
            boolean requirePlainItems,
            boolean weightedByStack,
            boolean allowUnbreakable
    ) {
        // Builds the candidate list for the chosen source and hands the pick to selectCandidate.
        // Returns null when nothing qualifies.
        PlayerInventory inventory = context.player().getInventory();
        // With the tool in the off hand, mainSlot is the off-hand sentinel: storage scans then
        // skip no slot and the off hand itself is excluded. Otherwise the held hotbar slot is
        // excluded, so the tool is never placed or consumed.
        int mainSlot = "off".equals(context.hand()) ? OFFHAND_SENTINEL : inventory.getHeldItemSlot();

        List<Candidate> candidates = new ArrayList<>();
        // In LIST mode each configured material becomes a candidate with its configured weight.
        // When consuming, only materials the player holds outside the tool slot are kept, each
        // tied to the first matching slot.
        if (source == Source.LIST) {
            for (WeightedBlock option : configured) {
                if (skipSame && option.material() == oldType) continue;
                int sourceSlot = -1;
                if (consume) {
                    sourceSlot = findMatchingStorageSlot(inventory, option.material(), mainSlot, requirePlainItems);
                    if (sourceSlot == -1) continue; // can't satisfy this option — skip it
                }
                candidates.add(new Candidate(option.material(), option.weight(), sourceSlot));
            }
            if (candidates.isEmpty()) return null;
            return selectCandidate(context, candidates, selection);
        }

        // Inventory / hotbar / offhand — configured blocks act as a filter with weights.
        Map<Material, Integer> weights = new LinkedHashMap<>();
        for (WeightedBlock option : configured) {
            weights.merge(option.material(), option.weight(), Math::max);
        }
        // The off hand is offered only when the tool is not held there.
        if (source == Source.OFFHAND) {
            if (mainSlot != OFFHAND_SENTINEL) {
                ItemStack off = inventory.getItemInOffHand();
                addSlotCandidate(candidates, off, OFFHAND_SENTINEL, oldType, weights, skipSame, requirePlainItems, weightedByStack, allowUnbreakable);
            }
        } else {
            // The scan is bounded by both the storage array length and the source's limit.
            int limit = source == Source.HOTBAR ? HOTBAR_SLOTS : STORAGE_SLOTS;
            ItemStack[] storage = inventory.getStorageContents();
            int size = storage == null ? 0 : Math.min(storage.length, limit);
            for (int slot = 0; slot < size; slot++) {
                if (slot == mainSlot) continue;
                addSlotCandidate(candidates, storage[slot], slot, oldType, weights, skipSame, requirePlainItems, weightedByStack, allowUnbreakable);
            }
        }
        if (candidates.isEmpty()) return null;
        return selectCandidate(context, candidates, selection);
    }

    /**
     * Adds one candidate for a slot. It rejects empty stacks, non-placeable materials, the current
     * material when skip-same is on, materials outside a non-empty filter, and custom items when
     * plain items are required.
     */
    private void addSlotCandidate(
            List<Candidate> out,
            @Nullable ItemStack stack,
            int slot,
            Material oldType,
            Map<Material, Integer> weights,
            boolean skipSame,
            boolean requirePlainItems,
            boolean weightedByStack,
            boolean allowUnbreakable
    ) {
        if (stack == null || stack.getAmount() <= 0) return;
        Material type = stack.getType();
        if (!isPlaceableMaterial(type, allowUnbreakable)) return;
        if (skipSame && type == oldType) return;
        if (!weights.isEmpty() && !weights.containsKey(type)) return;
        if (requirePlainItems && isCustomItem(stack)) return;
        // With weighted-by-stack the weight scales with stack size; for example, a filter weight
        // of 3 and a stack of 16 gives 48.
        int weight = weights.isEmpty() ? 1 : weights.get(type);
        int adjustedWeight = weightedByStack ? Math.max(1, stack.getAmount()) * weight : weight;
        out.add(new Candidate(type, adjustedWeight, slot));
    }

    /**
     * A single candidate bypasses both modes, so it neither advances the cursor nor draws a random
     * number.
     */
    private Candidate selectCandidate(PowerToolContext context, List<Candidate> candidates, Selection selection) {
        if (candidates.size() == 1) return candidates.get(0);
        if (selection == Selection.SEQUENTIAL) {
            // The cursor is per player and tool id and advances on every sequential pick, even
            // when the candidate count changes between uses. floorMod keeps the index in range,
            // including after the counter wraps negative; for example, cursor 7 with 3 candidates
            // picks index 1.
            String key = context.player().getUniqueId() + ":" + context.toolId();
            AtomicInteger cursor = sequenceCursors.computeIfAbsent(key, k -> new AtomicInteger());
            int idx = Math.floorMod(cursor.getAndIncrement(), candidates.size());
            return candidates.get(idx);
        }
        // Weighted roulette: weights below 1 count as 1, a value in [0, total) is drawn, and the
        // first candidate whose running sum exceeds it wins. With weights 2 and 5 the total is 7,
        // so draws 0 to 1 pick the first and 2 to 6 the second.
        long total = 0L;
        for (Candidate candidate : candidates) total += Math.max(1, candidate.weight());
        long pick = random.nextLong(total);
        long cursor = 0L;
        for (Candidate candidate : candidates) {
            cursor += Math.max(1, candidate.weight());
            if (pick < cursor) return candidate;
        }
        // Only reached if the loop finds no hit, which the draw range rules out; it gives the
        // method a return path.
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Returns the first storage slot below 36, other than the tool slot, holding a non-empty stack
     * of the material that is plain when required. Failing that it tries the off hand, unless the
     * tool is there, and otherwise returns -1.
     */
    private static int findMatchingStorageSlot(PlayerInventory inventory, Material type, int mainSlot, boolean requirePlainItems) {
        ItemStack[] storage = inventory.getStorageContents();
        if (storage != null) {
            int size = Math.min(storage.length, STORAGE_SLOTS);
            for (int slot = 0; slot < size; slot++) {
                if (slot == mainSlot) continue;
                ItemStack stack = storage[slot];
                if (stack == null || stack.getType() != type || stack.getAmount() <= 0) continue;
                if (requirePlainItems && isCustomItem(stack)) continue;
                return slot;
            }
        }
        if (mainSlot != OFFHAND_SENTINEL) {
            ItemStack off = inventory.getItemInOffHand();
            if (off != null && off.getType() == type && off.getAmount() > 0
                    && (!requirePlainItems || !isCustomItem(off))) {
                return OFFHAND_SENTINEL;
            }
        }
        return -1;
    }

    /**
     * Rechecks material and amount, then removes one item, clearing the slot when only one was
     * left. It returns false with no change on a mismatch, an empty slot or -1.
     */
    private static boolean consumeFromSlot(PlayerInventory inventory, int slot, Material expected) {
        if (slot == OFFHAND_SENTINEL) {
            ItemStack off = inventory.getItemInOffHand();
            if (off == null || off.getType() != expected || off.getAmount() <= 0) return false;
            if (off.getAmount() == 1) {
                inventory.setItemInOffHand(null);
            } else {
                ItemStack copy = off.clone();
                copy.setAmount(off.getAmount() - 1);
                inventory.setItemInOffHand(copy);
            }
            return true;
        }
        if (slot < 0) return false;
        ItemStack[] storage = inventory.getStorageContents();
        // Reads from the storage array when the index is inside it, and falls back to getItem
        // otherwise.
        ItemStack stack = (storage != null && slot < storage.length) ? storage[slot] : inventory.getItem(slot);
        if (stack == null || stack.getType() != expected || stack.getAmount() <= 0) return false;
        if (stack.getAmount() == 1) {
            inventory.setItem(slot, null);
        } else {
            ItemStack copy = stack.clone();
            copy.setAmount(stack.getAmount() - 1);
            inventory.setItem(slot, copy);
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Placement
    // ------------------------------------------------------------------

    private static void applyReplacement(Block block, Material target, @Nullable BlockData snapshot, boolean preserveData, boolean applyPhysics) {
        // With a snapshot, a fresh default state of the target gets the shared properties and is
        // set in one call. Any failure falls through to setType, which places the target's default
        // state.
        if (preserveData && snapshot != null && Bukkit.getServer() != null) {
            try {
                BlockData newData = target.createBlockData();
                copyCompatibleData(snapshot, newData);
                block.setBlockData(newData, applyPhysics);
                return;
            } catch (RuntimeException | LinkageError ignored) {
                // Fall through to a plain type change.
            }
        }
        // The physics flag decides neighbour updates on both paths.
        block.setType(target, applyPhysics);
    }

    /**
     * Copies each property family that both states share, one interface at a time. Facing and axis
     * are copied only when the target allows that value; the other properties are copied as they
     * are. A log's axis is dropped when the new material is not orientable.
     */
    static void copyCompatibleData(BlockData source, BlockData target) {
        if (source instanceof Directional sourceDir && target instanceof Directional targetDir) {
            BlockFace face = sourceDir.getFacing();
            if (targetDir.getFaces().contains(face)) {
                targetDir.setFacing(face);
            }
        }
        if (source instanceof Orientable sourceO && target instanceof Orientable targetO) {
            if (targetO.getAxes().contains(sourceO.getAxis())) {
                targetO.setAxis(sourceO.getAxis());
            }
        }
        if (source instanceof Bisected sourceB && target instanceof Bisected targetB) {
            targetB.setHalf(sourceB.getHalf());
        }
        if (source instanceof Slab sourceSlab && target instanceof Slab targetSlab) {
            targetSlab.setType(sourceSlab.getType());
        }
        if (source instanceof Stairs sourceStair && target instanceof Stairs targetStair) {
            targetStair.setShape(sourceStair.getShape());
        }
        if (source instanceof Waterlogged sourceWet && target instanceof Waterlogged targetWet) {
            targetWet.setWaterlogged(sourceWet.isWaterlogged());
        }
        if (source instanceof Openable sourceOpen && target instanceof Openable targetOpen) {
            targetOpen.setOpen(sourceOpen.isOpen());
        }
        if (source instanceof Rotatable sourceRot && target instanceof Rotatable targetRot) {
            targetRot.setRotation(sourceRot.getRotation());
        }
        // Every face the target allows is switched on or off to match the source, so faces the
        // source lacks are cleared.
        if (source instanceof MultipleFacing sourceMf && target instanceof MultipleFacing targetMf) {
            for (BlockFace face : targetMf.getAllowedFaces()) {
                targetMf.setFace(face, sourceMf.getFaces().contains(face));
            }
        }
    }

    // ------------------------------------------------------------------
    // Drops
    // ------------------------------------------------------------------

    private static Collection<ItemStack> captureDrops(Block block, ItemStack tool, Player player) {
        // Copies the drops computed for the held item and player into a new list. On failure or
        // null it falls back to one item of the block's own material, or to nothing when that
        // material has no item form.
        try {
            Collection<ItemStack> drops = block.getDrops(tool, player);
            if (drops != null) {
                return new ArrayList<>(drops);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Fall back to the block's own item.
        Material type = block.getType();
        return type.isItem() ? List.of(new ItemStack(type, 1)) : List.of();
    }

    /**
     * Whatever addItem returns as leftover is dropped at the player's location.
     */
    private static void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        if (leftover != null && !leftover.isEmpty() && player.getWorld() != null) {
            for (ItemStack remaining : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), remaining);
            }
        }
    }

    // ------------------------------------------------------------------
    // Feedback
    // ------------------------------------------------------------------

    private static void playSound(Block block, Map<String, Object> params) {
        // An absent param or "auto" plays the new block's place sound from its sound group, and
        // blank, "none" or "false" play nothing. Any other value is "<key> [volume] [pitch]", so
        // "some.sound 0.8 1.5" plays at volume 0.8 and pitch 1.5; unparsable numbers become 1.0.
        if (block.getWorld() == null) return;
        Object raw = params.get("sound");
        String key = raw == null ? "auto" : String.valueOf(raw).trim();
        if (key.isEmpty() || "none".equalsIgnoreCase(key) || "false".equalsIgnoreCase(key)) return;
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        if ("auto".equalsIgnoreCase(key)) {
            // Auto mode needs a running server to read block data.
            if (Bukkit.getServer() == null) return;
            try {
                SoundGroup group = block.getBlockData().getSoundGroup();
                block.getWorld().playSound(at, group.getPlaceSound(), group.getVolume(), group.getPitch());
            } catch (RuntimeException | LinkageError ignored) {
            }
            return;
        }
        // Custom sound format: "<sound key> [volume] [pitch]".
        String[] parts = key.split("\\s+");
        float volume = parts.length >= 2 ? parseFloat(parts[1], 1.0f) : 1.0f;
        float pitch = parts.length >= 3 ? parseFloat(parts[2], 1.0f) : 1.0f;
        // The first token is passed to the world as given, without validation here.
        block.getWorld().playSound(at, parts[0], volume, pitch);
    }

    // ------------------------------------------------------------------
    // Predicates
    // ------------------------------------------------------------------

    private static boolean isCustomItem(ItemStack stack) {
        // An item counts as custom when it has a display name, lore, enchantments, custom model
        // data or any persistent data key. With no server or on any error it counts as plain, so
        // plain-item filtering does not reject stacks on failures.
        if (Bukkit.getServer() == null) return false;
        try {
            if (!stack.hasItemMeta()) return false;
            ItemMeta meta = stack.getItemMeta();
            if (meta == null) return false;
            return meta.hasDisplayName()
                    || meta.hasLore()
                    || meta.hasEnchants()
                    || meta.hasCustomModelData()
                    || !meta.getPersistentDataContainer().getKeys().isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Parsing / normalisation
    // ------------------------------------------------------------------

    static List<WeightedBlock> parseConfiguredBlocks(@Nullable Object configured, @Nullable String legacyValue, boolean allowUnbreakable) {
        // Tokens from the blocks param come before those from the action value. Invalid tokens are
        // skipped, and repeats are merged by summing weights in first-seen order, so "stone:2,
        // dirt, stone" yields stone 3 then dirt 1.
        List<String> tokens = new ArrayList<>();
        collectTokens(configured, tokens);
        collectTokens(legacyValue, tokens);
        if (tokens.isEmpty()) return List.of();
        // Preserve first-occurrence order; merge duplicates by summing weights.
        Map<Material, Integer> out = new LinkedHashMap<>();
        for (String token : tokens) {
            WeightedBlock option = parseWeightedBlock(token, allowUnbreakable);
            if (option == null) continue;
            out.merge(option.material(), option.weight(), Integer::sum);
        }
        ArrayList<WeightedBlock> list = new ArrayList<>(out.size());
        out.forEach((mat, weight) -> list.add(new WeightedBlock(mat, weight)));
        return list;
    }

    /**
     * Lists are flattened element by element, and strings are split on commas and whitespace.
     * Nulls and other types contribute nothing.
     */
    private static void collectTokens(@Nullable Object raw, List<String> out) {
        if (raw == null) return;
        if (raw instanceof List<?> rawList) {
            for (Object value : rawList) {
                if (value == null) continue;
                collectTokens(String.valueOf(value), out);
            }
            return;
        }
        if (raw instanceof String text && !text.isBlank()) {
            for (String token : text.split("[,\\s]+")) {
                if (!token.isBlank()) out.add(token.trim());
            }
        }
    }

    @Nullable
    static WeightedBlock parseWeightedBlock(String input, boolean allowUnbreakable) {
        // Lowercases the input and strips the namespace prefix. A trailing ":n" counts as a weight
        // only when n is an integer from 1 to 10000, so "oak_log:5" gives weight 5; otherwise the
        // colon stays in the name passed to matchMaterial.
        String text = input.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith("minecraft:")) text = text.substring("minecraft:".length());
        int weight = 1;
        int colon = text.lastIndexOf(':');
        // Requiring the colon after the first character and before the last ensures both a name
        // and a number are present.
        if (colon > 0 && colon < text.length() - 1) {
            String maybeWeight = text.substring(colon + 1);
            try {
                int parsed = Integer.parseInt(maybeWeight);
                if (parsed >= 1 && parsed <= 10_000) {
                    weight = parsed;
                    text = text.substring(0, colon);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // An unknown name gives null from matchMaterial, which the placeable check rejects.
        Material type = Material.matchMaterial(text);
        if (!isPlaceableMaterial(type, allowUnbreakable)) return null;
        return new WeightedBlock(type, weight);
    }

    /**
     * Used for both configured entries and inventory stacks. Placeable means a non-air block
     * material other than water, lava, fire and soul fire, and not unbreakable or technical unless
     * allowed.
     */
    private static boolean isPlaceableMaterial(@Nullable Material type, boolean allowUnbreakable) {
        if (type == null || type.isAir() || !type.isBlock()) return false;
        String name = type.name().toLowerCase(Locale.ROOT);
        if ("water".equals(name) || "lava".equals(name) || "fire".equals(name) || "soul_fire".equals(name)) return false;
        return allowUnbreakable || !isUnbreakableOrTechnical(type, name);
    }

    /**
     * A material is unbreakable or technical when it is listed or its hardness is negative. If
     * hardness cannot be read, only the list decides.
     */
    private static boolean isUnbreakableOrTechnical(Material type, String name) {
        if (UNBREAKABLE_TECHNICAL.contains(name)) return true;
        try {
            return type.getHardness() < 0.0f;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Unrecognised text falls back to HOTBAR, not LIST, even when a list is configured.
     */
    private static Source parseSource(@Nullable Object raw, boolean hasConfiguredList) {
        if (raw == null) return hasConfiguredList ? Source.LIST : Source.HOTBAR;
        return switch (String.valueOf(raw).trim().toLowerCase(Locale.ROOT)) {
            case "inventory", "inv" -> Source.INVENTORY;
            case "offhand", "off_hand", "off-hand" -> Source.OFFHAND;
            case "list", "blocks", "hardcoded" -> Source.LIST;
            default -> Source.HOTBAR;
        };
    }

    /**
     * Only the listed aliases choose SEQUENTIAL; anything else is RANDOM.
     */
    private static Selection parseSelection(@Nullable Object raw) {
        if (raw == null) return Selection.RANDOM;
        return switch (String.valueOf(raw).trim().toLowerCase(Locale.ROOT)) {
            case "sequential", "cycle", "order", "ordered" -> Selection.SEQUENTIAL;
            default -> Selection.RANDOM;
        };
    }

    /**
     * A Boolean maps true to NATURAL and false to NONE. Unknown strings keep the fallback, so
     * "yes" behaves like leaving drop-old unset.
     */
    private static DropMode parseDropMode(@Nullable Object raw, DropMode fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Boolean bool) return bool ? DropMode.NATURAL : DropMode.NONE;
        return switch (String.valueOf(raw).trim().toLowerCase(Locale.ROOT)) {
            case "inventory", "inv", "give" -> DropMode.INVENTORY;
            case "natural", "drop", "true" -> DropMode.NATURAL;
            case "none", "false" -> DropMode.NONE;
            default -> fallback;
        };
    }

    /**
     * Only Boolean and String values are read, and numbers or other types use the fallback.
     * Strings other than "true", in any case, give false.
     */
    private static boolean boolParam(Map<String, Object> params, String key, boolean fallback) {
        Object raw = params.get(key);
        if (raw instanceof Boolean bool) return bool;
        if (raw instanceof String text) return Boolean.parseBoolean(text);
        return fallback;
    }

    /**
     * Normalises list or comma- and space-separated entries to lowercase names without the
     * namespace prefix, matching the keys built from Material.name() in isReplaceableTarget. The
     * prefix is removed wherever it occurs in an entry.
     */
    private static Set<String> stringSetParam(Map<String, Object> params, String key) {
        Object raw = params.get(key);
        if (raw == null) return Set.of();
        Set<String> out = new HashSet<>();
        if (raw instanceof List<?> list) {
            for (Object value : list) {
                if (value == null) continue;
                String normalized = String.valueOf(value).trim().toLowerCase(Locale.ROOT).replace("minecraft:", "");
                if (!normalized.isEmpty()) out.add(normalized);
            }
        } else if (raw instanceof String text && !text.isBlank()) {
            for (String part : text.split("[,\\s]+")) {
                String normalized = part.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "");
                if (!normalized.isEmpty()) out.add(normalized);
            }
        }
        return out;
    }

    /**
     * Falls back only on unparsable text; values such as negatives or NaN pass through.
     */
    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Where replacement materials come from; parseSource lists the accepted spellings.
     */
    enum Source { HOTBAR, INVENTORY, OFFHAND, LIST }

    enum Selection { RANDOM, SEQUENTIAL }

    /**
     * What happens to the old block: nothing, one item to the inventory, or its natural drops in
     * the world.
     */
    enum DropMode { NONE, INVENTORY, NATURAL }

    /**
     * A selectable material with its effective weight and the slot to consume from: a storage
     * index, the off-hand sentinel, or -1 when nothing is consumed.
     */
    private record Candidate(Material material, int weight, int sourceSlot) {}

    /**
     * A parsed list entry. A single token's weight is 1 to 10000, and repeated materials carry
     * their summed weight.
     */
    record WeightedBlock(Material material, int weight) {}
}
