/*
 * Runs disarmer tools against mobs. On a main-hand entity interaction, any legacy stack is first
 * imported and the held item is matched to a registered tool definition. The checks then run in
 * order: permission, target, range, stack size, charges, click guard and protection. After that it
 * strips the mob, writes the new charge state to the item, drops items by the tool's drop rule and
 * reports. Air use and the refresh methods follow the same identify-then-settle path to keep
 * stored charges and the charge-count appearance variant in step. Charge state lives only on the
 * item stack; this class holds just the immutable tool map, the pickup tracker and the set of
 * warning keys already logged.
 */
package codes.castled.allium.tool.disarmer;

import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.protection.ProtectionDecision;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the registered "disarmer" tools against mobs.
 *
 * <p>A disarmer is a charge-limited tool that strips a mob's worn and held equipment
 * (and an enderman's carried block) when its wielder interacts with the mob while holding
 * it in the main hand. Charges and lockout are stored on the held item through the
 * framework's item state, and the item's appearance follows the remaining charges.
 *
 * <p>Several tool definitions may be registered at once, each with its own parameters;
 * {@link #tool(String)} looks a definition up by identity.
 */
public final class DisarmBehavior {

    /** The behaviour id of the stock mob disarmer definition. */
    public static final String MOB_DISARMER_ID = "allium:mob_disarmer";

    /** Every slot a disarmer checks, in removal order. */
    static final EquipmentSlot[] DISARM_SLOTS = {
            EquipmentSlot.HAND, EquipmentSlot.OFF_HAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    // Loose PDC keys under which pre-framework disarmers stored their state. They are
    // read only by the legacy importer; nothing here writes them.
    static final NamespacedKey LEGACY_ITEM_ID =
            new NamespacedKey("allium", "custom_item_id");
    /**
     * Each of these is read through read(), so a missing key or a value of another type reaches
     * LegacyDisarmerImport.importCharges as null.
     */
    static final NamespacedKey LEGACY_CHARGES =
            new NamespacedKey("allium", "mob_disarmer_charges");
    static final NamespacedKey LEGACY_RECHARGE_AT =
            new NamespacedKey("allium", "mob_disarmer_recharge_at");
    static final NamespacedKey LEGACY_BROKEN =
            new NamespacedKey("allium", "mob_disarmer_broken");
    static final NamespacedKey LEGACY_USES =
            new NamespacedKey("allium", "mob_disarmer_uses");

    /**
     * Identifies stacks and reads and writes their state and appearance; every charge change on an
     * item goes through its updateState call.
     */
    private final ItemService items;
    private final ProtectionService protection;
    private final Notifier notifier;
    /**
     * Receives log lines; repeated warnings are filtered through warnOnce and the warned set
     * before they reach it.
     */
    private final Consumer<String> diagnostics;
    /**
     * Millisecond time source used for settling charges, for availability checks and by the pickup
     * tracker.
     */
    private final LongSupplier clock;
    /**
     * Draws one nextDouble per charged use for charge consumption and one nextFloat per removed
     * item for the drop rule.
     */
    private final RandomGenerator random;
    /**
     * Built on the same clock, so pickup blocks and charge timers share one time base.
     */
    private final PickupSuppression pickups;

    /** Keys of warnings already logged, so each warning is logged once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /** Registered tool definitions in stable configuration order, keyed by identity. */
    private final Map<String, DisarmTool> tools;

    public DisarmBehavior(ItemService items, ProtectionService protection, Notifier notifier,
            Consumer<String> diagnostics, LongSupplier clock, RandomGenerator random,
            Collection<DisarmTool> toolDefinitions) {
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
        this.pickups = new PickupSuppression(clock);
        Map<String, DisarmTool> byId = new LinkedHashMap<>();
        for (DisarmTool tool : toolDefinitions) {
            // put returns the earlier definition for a repeated id, e.g. a second
            // "allium:mob_disarmer" returns the first and the constructor throws before any state
            // is kept.
            if (byId.put(tool.id(), tool) != null) {
                throw new IllegalArgumentException(
                        "two disarm tools share the identity " + tool.id());
            }
        }
        // The map is unmodifiable, so neither tool(String) nor tools() callers can change the
        // registry after construction.
        this.tools = Collections.unmodifiableMap(byId);
    }

    /** Tracks mobs whose item pickup is temporarily blocked after a disarm. */
    public PickupSuppression pickups() {
        return pickups;
    }

    /** The registered tool definition behind an identity, if any is loaded. */
    public Optional<DisarmTool> tool(String identity) {
        return Optional.ofNullable(tools.get(identity));
    }

    /** Every registered tool definition, in stable configuration order. */
    public Collection<DisarmTool> tools() {
        return tools.values();
    }

    private @Nullable DisarmTool toolFor(@Nullable ItemRef ref) {
        // Yields null for no ref, a ref without a behaviour id, or an id with no registered
        // definition; every caller treats null as "not a disarmer" and stops.
        return ref == null ? null : ref.behaviorId().map(tools::get).orElse(null);
    }

    /** Sends one of the tool's messages to the player. */
    private void send(Player player, DisarmTool tool, String key, String... replacements) {
        // Replacements are placeholder/value pairs in order, e.g. "{target}" followed by the mob's
        // name.
        notifier.send(player, tool.message(key), replacements);
    }

    /**
     * Disarms the targeted mob when a registered disarmer's stack is held in the main
     * hand, cancelling the default interaction when the disarmer intercepted it.
     *
     * @param event the triggering event, when there is one, so plugin protections can
     *              inspect it
     * @return what happened
     */
    public Outcome handleEntityInteraction(Player player, Entity entity, EquipmentSlot hand,
            Cancellable interaction, @Nullable Event event) {
        // Off-hand input never reaches a disarmer, and no work happens for it.
        if (hand != EquipmentSlot.HAND) {
            return Outcome.IGNORED;
        }
        PlayerInventory inventory = player.getInventory();
        // Null here means an empty slot or a refused or failed legacy import; otherwise this is
        // the stack as now held, possibly freshly stamped so identify can recognise it.
        ItemStack held = importLegacyIfPresent(player, inventory.getItemInMainHand());
        if (held == null) {
            return Outcome.IGNORED;
        }
        Optional<ItemRef> heldRef = items.identify(held);
        DisarmTool tool = toolFor(heldRef.orElse(null));
        if (tool == null) {
            return Outcome.IGNORED;
        }
        DisarmParameters parameters = tool.parameters();

        // Refused without cancelling, so the default interaction still goes ahead for a wielder
        // lacking the permission.
        if (!player.hasPermission(tool.usePermission())) {
            send(player, tool, "no-permission");
            return Outcome.REFUSED;
        }

        // The policy sees only the facts built by facts(entity): type key, player flag, mob flag
        // and the NPC metadata flag.
        switch (parameters.targetPolicy().evaluate(facts(entity))) {
            case PLAYER ->
                {
                    // A player target is always refused and the interaction cancelled.
                    interaction.setCancelled(true);
                    send(player, tool, "player-target");
                    return Outcome.REFUSED;
                }
            case NOT_A_MOB ->
                {
                    // A non-mob target leaves the interaction untouched and sends nothing.
                    return Outcome.IGNORED;
                }
            case EXCLUDED_TYPE, NPC ->
                {
                    // Excluded and NPC targets are refused without cancelling the interaction.
                    send(player, tool, "excluded", "{target}", describe(entity));
                    return Outcome.REFUSED;
                }
            default -> {
                // the target is a mob the tool may disarm
            }
        }
        // The cast relies on the target policy having returned NOT_A_MOB for every entity that is
        // not a Mob.
        Mob target = (Mob) entity;
        // A radius of zero or less turns the range check off; otherwise the check fails across
        // worlds too.
        if (parameters.radius() > 0 && !withinRadius(player, target, parameters.radius())) {
            send(player, tool, "too-far");
            return Outcome.REFUSED;
        }
        // Checked before the stack-size and charge checks, so a bare mob costs nothing and the
        // interaction is not cancelled.
        if (!hasRemovable(target)) {
            return Outcome.NOTHING_TO_REMOVE;
        }

        // Stacked tools are rejected without touching their charge state.
        if (held.getAmount() != 1) {
            interaction.setCancelled(true);
            send(player, tool, "single-item");
            return Outcome.REFUSED;
        }

        // Settling first lets a recharge that fell due before now count toward this use and toward
        // the availability check below.
        long now = clock.getAsLong();
        int maxCharges = parameters.rules().maxCharges();
        DisarmerCharges charges = DisarmerCharges
                .fromState(heldRef.get().stateData(), maxCharges)
                .settle(now, maxCharges);
        // Bypass only skips the RECHARGING refusal; BROKEN is checked first and refuses every
        // wielder.
        boolean bypassing = player.hasPermission(tool.bypassPermission());
        DisarmerCharges.Availability availability = charges.availability(now);
        if (availability.kind() == DisarmerCharges.Availability.Kind.BROKEN) {
            interaction.setCancelled(true);
            send(player, tool, "broken");
            return Outcome.REFUSED;
        }
        if (!bypassing && availability.kind() == DisarmerCharges.Availability.Kind.RECHARGING) {
            interaction.setCancelled(true);
            send(player, tool, "recharging", "{time}",
                    formatDuration(availability.remainingMillis()));
            return Outcome.REFUSED;
        }

        // Only an activation that passes the tool's click guard goes on to protections.
        if (!tool.clickGuard().tryAcquire(player.getUniqueId())) {
            // The guard rejects before protections are asked, and the interaction is still
            // cancelled so the default action does not fire.
            interaction.setCancelled(true);
            return Outcome.GUARDED;
        }
        // Captures the held slot index, the ItemRef, and the instance UUID and signature from the
        // item's data container, for comparison after the protection call.
        ToolFingerprint before = fingerprint(inventory, held, heldRef.get());
        ProtectionDecision decision = protection.checkEntityInteraction(player, target, tool.id(),
                event);
        // A denial leaves the interaction uncancelled and spends nothing, since charges are
        // consumed only further down.
        if (!decision.allowed()) {
            if (decision.message() != null && !decision.message().isBlank()) {
                send(player, tool, "protected-reason", "{reason}", decision.message());
            } else {
                send(player, tool, "protected");
            }
            return Outcome.DENIED;
        }
        // Re-resolve after the protection call: another plugin's listener may have
        // changed the item or the liveness of either party.
        ItemStack stillHeld = inventory.getItemInMainHand();
        Optional<ItemRef> stillRef = items.identify(stillHeld);
        // Any change marks the attempt stale, e.g. the player switched hotbar slot (heldSlot
        // differs) or the stack was swapped for another instance; nothing is spent and the
        // interaction is not cancelled.
        if (stillRef.isEmpty()
                || !before.equals(fingerprint(inventory, stillHeld, stillRef.get()))
                || !target.isValid() || target.isDead()
                || !player.isOnline() || player.isDead()) {
            return Outcome.STALE;
        }

        // A bypassing wielder spends no charge; the use is still recorded.
        boolean broke = false;
        DisarmerCharges nextCharges;
        if (bypassing) {
            // The bypass use changes the record but not the charge count.
            nextCharges = charges.recordBypassUse();
        } else {
            DisarmerCharges.Consumption spent =
                    charges.consume(now, parameters.rules(), random.nextDouble());
            nextCharges = spent.next();
            broke = spent.broke();
        }
        // Equipment is taken before the state write so that a failed write can still be undone
        // with restore.
        List<Removed> removed = takeEquipment(target);
        if (removed.isEmpty()) {
            // Can be empty when no slot actually cleared; the charge state is then not written.
            return Outcome.NOTHING_TO_REMOVE;
        }
        // A rejected state write puts the equipment back, so nothing is spent.
        if (!items.updateState(stillHeld, nextCharges.toState())) {
            // restore puts each item back with its original drop chance, and an enderman's block
            // back in its hands.
            restore(target, removed);
            warnOnce("state-write:" + tool.id(), tool.name()
                    + " state write was rejected for " + player.getName()
                    + "; equipment was restored and nothing was spent.");
            send(player, tool, "update-failed");
            return Outcome.WRITE_FAILED;
        }
        // Writes the stack whose state was just updated back into the main hand before the
        // appearance swap, which may replace it.
        inventory.setItemInMainHand(stillHeld);
        // The appearance captured before the write is passed as the current variant to compare
        // against.
        syncAppearance(inventory, stillHeld, stillRef.get().appearance(), nextCharges, tool);

        // The tool's drop rule decides from each item's drop chance whether it drops.
        Location origin = target.getLocation().add(0, 0.5, 0);
        int dropped = 0;
        for (Removed entry : removed) {
            // Each item's recorded drop chance, its guaranteed flag (set for villagers and for an
            // enderman's block) and a fresh random float decide whether that item drops.
            if (parameters.dropRule().drops(entry.dropChance(), entry.guaranteed(),
                    random.nextFloat())) {
                target.getWorld().dropItemNaturally(origin, entry.stack());
                dropped++;
            }
        }
        if (parameters.pickupBlockMillis() > 0) {
            // Uses the same pickup tracker that pickups() exposes.
            pickups.block(target, parameters.pickupBlockMillis());
        }
        playSound(target, tool.disarmSound());

        // Cancelled only on this successful path, after equipment and state have both changed.
        interaction.setCancelled(true);
        String targetName = describe(target);
        if (bypassing) {
            send(player, tool, "disarmed-bypass", "{target}", targetName, "{removed}",
                    Integer.toString(removed.size()), "{dropped}", Integer.toString(dropped));
        } else {
            send(player, tool, "disarmed", "{target}", targetName, "{removed}",
                    Integer.toString(removed.size()), "{dropped}", Integer.toString(dropped),
                    "{charges}", Integer.toString(nextCharges.charges()), "{max}",
                    Integer.toString(maxCharges));
            // A break takes precedence over the last-charge notice; the latter quotes the full
            // recharge time from the rules.
            if (broke) {
                send(player, tool, "broke");
            } else if (nextCharges.charges() == 0) {
                send(player, tool, "last-charge", "{time}",
                        formatDuration(parameters.rules().rechargeMillis()));
            }
        }
        // BROKE is reported instead of DISARMED whenever the consumption broke the tool, though
        // the mob was still disarmed.
        return broke ? Outcome.BROKE : Outcome.DISARMED;
    }

    /**
     * Reports the wielder's status and charge count when a registered disarmer's stack is
     * used in the air, and settles any time-due recharge on the way through.
     */
    public void handleAirUse(Player player, EquipmentSlot hand) {
        if (hand != EquipmentSlot.HAND) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = importLegacyIfPresent(player, inventory.getItemInMainHand());
        if (held == null) {
            return;
        }
        Optional<ItemRef> heldRef = items.identify(held);
        DisarmTool tool = toolFor(heldRef.orElse(null));
        // Stacked disarmers get no status and are not settled.
        if (tool == null || held.getAmount() != 1) {
            return;
        }

        long now = clock.getAsLong();
        int maxCharges = tool.parameters().rules().maxCharges();
        DisarmerCharges charges = DisarmerCharges.fromState(heldRef.get().stateData(), maxCharges);
        DisarmerCharges current = charges.settle(now, maxCharges);
        // Writes only when settling changed something. A rejected write leaves the item as it was,
        // yet the status below still reports the settled count.
        if (!current.equals(charges) && items.updateState(held, current.toState())) {
            inventory.setItemInMainHand(held);
            syncAppearance(inventory, held, heldRef.get().appearance(), current, tool);
        }
        // When admitStatus refuses, the settle above has already happened and only the message is
        // skipped.
        if (!tool.admitStatus(player.getUniqueId(), now)) {
            return;
        }

        DisarmerCharges.Availability availability = current.availability(now);
        // Order matters: broken beats bypass, and bypass hides any recharging time.
        if (availability.kind() == DisarmerCharges.Availability.Kind.BROKEN) {
            send(player, tool, "broken");
        } else if (player.hasPermission(tool.bypassPermission())) {
            send(player, tool, "status-bypass");
        } else if (availability.kind() == DisarmerCharges.Availability.Kind.RECHARGING) {
            send(player, tool, "recharging", "{time}",
                    formatDuration(availability.remainingMillis()));
        } else {
            send(player, tool, "status", "{charges}", Integer.toString(current.charges()), "{max}",
                    Integer.toString(maxCharges));
        }
    }

    /**
     * Settles one disarmer's recharge timers and synchronises its model with the settled
     * count. A rejected state write leaves the stack untouched. Returns the replacement
     * stack — the same stack mutated, or a newly resolved variant — when a change was
     * applied, so callers that keep their own reference can refresh it.
     */
    public Optional<ItemStack> refreshVisual(@Nullable ItemStack stack) {
        // Empty and stacked stacks are never touched.
        if (isEmpty(stack) || stack.getAmount() != 1) {
            return Optional.empty();
        }
        Optional<ItemRef> ref = items.identify(stack);
        DisarmTool tool = toolFor(ref.orElse(null));
        if (tool == null) {
            return Optional.empty();
        }
        DisarmParameters parameters = tool.parameters();
        int maxCharges = parameters.rules().maxCharges();
        DisarmerCharges charges = DisarmerCharges.fromState(ref.get().stateData(), maxCharges);
        DisarmerCharges settled = charges.settle(clock.getAsLong(), maxCharges);
        boolean updated;
        if (!settled.equals(charges)) {
            // A rejected write returns empty at once, leaving the appearance unchanged too.
            updated = items.updateState(stack, settled.toState());
            if (!updated) {
                return Optional.empty();
            }
        } else {
            // With no charge change, the result depends only on whether refreshModelSelection
            // reports a change.
            updated = items.refreshModelSelection(stack);
        }
        // Move to this charge count's variant when one is configured and differs from
        // where the stack sits; an unresolvable variant is logged and the stack kept.
        ItemStack result = stack;
        Optional<ProviderKey> variant =
                parameters.variantFor(ref.get().appearance(), settled);
        // Compared against the appearance resolved before any update, so the swap happens only
        // when the configured variant differs.
        if (variant.isPresent() && !variant.get().equals(ref.get().appearance())) {
            ResolutionResult swapped = items.swapOrRefreshAppearance(stack, variant.get());
            if (swapped.isResolved()) {
                // The swap may hand back a different stack, which is why callers must take the
                // returned stack rather than keep their own.
                result = swapped.itemStack().orElseThrow();
                updated = true;
            } else {
                warnOnce("variant:" + variant.get(),
                        tool.name() + " charge variant " + variant.get()
                        + " is unavailable; keeping " + ref.get().appearance()
                        + " (" + swapped.diagnosticMessage() + ")");
            }
        }
        // Empty means nothing changed, e.g. the charges settled to the same value, the model
        // selection was unchanged and no variant swap was needed.
        return updated ? Optional.of(result) : Optional.empty();
    }

    /**
     * Refreshes one slot of a player's inventory and writes the replacement back.
     * Returns whether the stack changed.
     */
    public boolean refreshSlot(Player player, int slot) {
        PlayerInventory inventory = player.getInventory();
        Optional<ItemStack> updated = refreshVisual(inventory.getItem(slot));
        // The slot is written only when a replacement exists.
        updated.ifPresent(replacement -> inventory.setItem(slot, replacement));
        return updated.isPresent();
    }

    /** Refreshes every stack in a player's inventory and returns how many changed. */
    public int refreshInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        int changed = 0;
        // Slot indices from getContents are passed straight to setItem; each stack is refreshed on
        // its own.
        for (int slot = 0; slot < contents.length; slot++) {
            Optional<ItemStack> updated = refreshVisual(contents[slot]);
            if (updated.isPresent()) {
                inventory.setItem(slot, updated.get());
                changed++;
            }
        }
        return changed;
    }

    /** Drops one player's transient state from every tool. */
    public void forget(UUID player) {
        // Delegates to each definition, since transient per-player state is kept per tool.
        tools.values().forEach(tool -> tool.forget(player));
    }

    /**
     * Imports a pre-framework disarmer held by {@code player}, decoding its charge state
     * into this tool's own item state. The item must be a single diamond sword;
     * anything else is refused with a warning rather than restamped.
     *
     * @return the held stack after import (unchanged when nothing needed importing), or
     *         {@code null} when the slot is empty or a legacy import was refused or failed
     */
    @Nullable ItemStack importLegacyIfPresent(Player player, @Nullable ItemStack held) {
        // An empty slot gives null, which callers treat as nothing to act on.
        if (held == null || held.getType() == Material.AIR || held.getType().isAir()) {
            return null;
        }
        ItemMeta meta = held.getItemMeta();
        PersistentDataContainer container = meta == null ? null : meta.getPersistentDataContainer();
        // A stack without meta, or one that already carries the framework's behaviour id, is
        // returned unchanged without any legacy reads.
        if (container == null || container.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            return held;
        }
        String legacyId = read(container, LEGACY_ITEM_ID, PersistentDataType.STRING);
        String legacyNexoId = read(container, ItemService.KEY_LEGACY_NEXO_ID, PersistentDataType.STRING);
        // Checks the legacy custom id if one is present, otherwise the legacy provider id. A
        // legacy provider id, when present, must itself be a legacy variant. A stack whose custom
        // id qualifies but whose provider id does not is therefore left as it is.
        if (!LegacyDisarmerImport.isLegacyVariant(legacyId == null ? legacyNexoId : legacyId)
                || (legacyNexoId != null && !LegacyDisarmerImport.isLegacyVariant(legacyNexoId))) {
            return held;
        }
        // The carrier check runs only for recognised legacy stacks, and a refusal returns null so
        // the caller does nothing this time.
        if (held.getType() != Material.DIAMOND_SWORD || held.getAmount() != 1) {
            warnOnce("legacy:carrier", "A legacy Mob Disarmer must be a single diamond sword "
                    + "to import in place.");
            return null;
        }
        // A legacy stack is imported into the stock mob disarmer definition; without it
        // loaded the stack is left unchanged.
        DisarmTool tool = tools.get(MOB_DISARMER_ID);
        if (tool == null) {
            warnOnce("legacy:unloaded", "Legacy Mob Disarmer held by " + player.getName()
                    + " was left unchanged: the " + MOB_DISARMER_ID + " definition (tools/mob_disarmer.yml) is not loaded.");
            return null;
        }
        DisarmParameters parameters = tool.parameters();
        // A corrupt or missing broken flag counts as false, because only Boolean.TRUE is accepted.
        DisarmerCharges imported = LegacyDisarmerImport.importCharges(
                read(container, LEGACY_CHARGES, PersistentDataType.INTEGER),
                read(container, LEGACY_RECHARGE_AT, PersistentDataType.LONG),
                Boolean.TRUE.equals(read(container, LEGACY_BROKEN, PersistentDataType.BOOLEAN)),
                read(container, LEGACY_USES, PersistentDataType.LONG),
                parameters.rules().maxCharges());
        // adoptLegacy stamps the stock definition's provider key, behaviour id and imported state;
        // if it fails the caller gets null and the legacy data is left for a later attempt.
        if (!items.adoptLegacy(held, ProviderKey.allium(tool.definition().localId()),
                MOB_DISARMER_ID, imported.toState())) {
            return null;
        }
        player.getInventory().setItemInMainHand(held);
        diagnostics.accept("Imported legacy Mob Disarmer for " + player.getName() + " with "
                + imported.charges() + " charge(s)"
                + (imported.broken() ? " (broken)" : "")
                + (imported.rechargeAt() > 0 ? ", recharging until " + imported.rechargeAt() : "")
                + ".");
        // The main hand is re-read after the write, so callers act on what the inventory now
        // holds.
        return player.getInventory().getItemInMainHand();
    }

    /**
     * Swaps a disarmer stack to the charge-count variant configured for {@code charges}
     * when that differs from where it sits now. An unresolvable variant is logged once
     * and the stack kept.
     */
    private void syncAppearance(PlayerInventory inventory, ItemStack held, ProviderKey current,
            DisarmerCharges charges, DisarmTool tool) {
        // No variant configured, or the same one as now, means no swap.
        Optional<ProviderKey> target = tool.parameters().variantFor(current, charges);
        if (target.isEmpty() || target.get().equals(current)) {
            return;
        }
        ResolutionResult swapped = items.swapOrRefreshAppearance(held, target.get());
        if (swapped.isResolved()) {
            // A resolved swap replaces the main-hand stack outright.
            inventory.setItemInMainHand(swapped.itemStack().orElseThrow());
        } else {
            warnOnce("variant:" + target.get(),
                    tool.name() + " charge variant " + target.get()
                    + " is unavailable; keeping " + current
                    + " (" + swapped.diagnosticMessage() + ")");
        }
    }

    private static DisarmTargetPolicy.TargetFacts facts(Entity entity) {
        // The NPC fact comes only from the presence of "NPC" metadata on the entity.
        return new DisarmTargetPolicy.TargetFacts(entityTypeKey(entity), entity instanceof Player,
                entity instanceof Mob, entity.hasMetadata("NPC"));
    }

    private static String entityTypeKey(Entity entity) {
        // If the registry key lookup throws, the enum name is used instead, e.g. ZOMBIE_VILLAGER
        // becomes "minecraft:zombie_villager"; Locale.ROOT keeps lowercasing independent of the
        // server locale.
        try {
            return entity.getType().getKey().toString();
        } catch (RuntimeException exception) {
            return "minecraft:" + entity.getType().name().toLowerCase(Locale.ROOT);
        }
    }

    /** Squared-distance check between a player and a mob they share a world with. */
    private static boolean withinRadius(Player player, Entity entity, double radius) {
        Location playerLocation = player.getLocation();
        Location entityLocation = entity.getLocation();
        // Comparing squared values avoids a square root, e.g. radius 4 allows distanceSquared up
        // to 16. The world check comes first because Location.distanceSquared throws for locations
        // in different worlds.
        return playerLocation.getWorld() != null
                && playerLocation.getWorld().equals(entityLocation.getWorld())
                && playerLocation.distanceSquared(entityLocation) <= radius * radius;
    }

    /** Whether the mob carries anything a disarmer could take. */
    private static boolean hasRemovable(Mob mob) {
        EntityEquipment equipment = mob.getEquipment();
        if (equipment != null) {
            // Uses the same slots and emptiness rule as takeEquipment, so a true result normally
            // means at least one removal.
            for (EquipmentSlot slot : DISARM_SLOTS) {
                if (!isEmpty(slotItem(equipment, slot))) {
                    return true;
                }
            }
        }
        return carriedBlockItem(mob) != null;
    }

    /**
     * Strips everything removable from the mob: worn and held equipment, and any block an
     * enderman is carrying, returning one entry to restore or drop per item.
     */
    private static List<Removed> takeEquipment(Mob mob) {
        List<Removed> removed = new ArrayList<>();
        // Villager items are marked guaranteed for the drop rule.
        boolean guaranteed = mob instanceof Villager;
        EntityEquipment equipment = mob.getEquipment();
        if (equipment != null) {
            for (EquipmentSlot slot : DISARM_SLOTS) {
                ItemStack item = slotItem(equipment, slot);
                if (isEmpty(item)) {
                    continue;
                }
                float dropChance = dropChance(equipment, slot);
                // A clone is kept because the slot is cleared next.
                ItemStack taken = item.clone();
                equipment.setItem(slot, null);
                // The slot is re-read so that only removals that actually took effect are
                // recorded; an item the mob kept is neither dropped nor restored.
                if (isEmpty(slotItem(equipment, slot))) {
                    // The emptied slot's drop chance is cleared; restore puts the
                    // original chance back.
                    setDropChance(equipment, slot, 0.0f);
                    removed.add(new Removed(slot, taken, dropChance, guaranteed, null));
                }
            }
        }
        if (mob instanceof Enderman enderman) {
            Material block = carriedBlockItem(mob);
            if (block != null) {
                BlockData carried = enderman.getCarriedBlock();
                enderman.setCarriedBlock(null);
                if (enderman.getCarriedBlock() == null) {
                    // The carried block is recorded with drop chance 1.0 and the guaranteed flag,
                    // together with its exact block data for restore.
                    removed.add(new Removed(null, new ItemStack(block), 1.0f, true, carried));
                }
            }
        }
        return removed;
    }

    /** Puts taken equipment back after a rejected state write. */
    private static void restore(Mob mob, List<Removed> removedItems) {
        EntityEquipment equipment = mob.getEquipment();
        for (Removed entry : removedItems) {
            // Slot entries go back to their slot with the original chance; slotless entries are
            // enderman blocks.
            if (entry.slot() != null && equipment != null) {
                equipment.setItem(entry.slot(), entry.stack());
                setDropChance(equipment, entry.slot(), entry.dropChance());
            } else if (entry.carriedBlock() != null && mob instanceof Enderman enderman) {
                enderman.setCarriedBlock(entry.carriedBlock());
            }
        }
    }

    /** The block item an enderman is carrying, or {@code null} when it carries nothing. */
    private static @Nullable Material carriedBlockItem(Mob mob) {
        if (!(mob instanceof Enderman enderman)) {
            return null;
        }
        BlockData carried = enderman.getCarriedBlock();
        if (carried == null) {
            return null;
        }
        Material material = carried.getMaterial();
        // Air and materials with no item form count as carrying nothing.
        return material.isAir() || !material.isItem() ? null : material;
    }

    /** Reads a slot, treating an unsupported slot as empty. */
    private static @Nullable ItemStack slotItem(EntityEquipment equipment, EquipmentSlot slot) {
        try {
            // Slots the entity does not support read as null instead of throwing.
            return equipment.getItem(slot);
        } catch (IllegalArgumentException | UnsupportedOperationException exception) {
            return null;
        }
    }

    private static float dropChance(EntityEquipment equipment, EquipmentSlot slot) {
        // Slots outside the six disarm slots report 0.
        return switch (slot) {
            case HAND -> equipment.getItemInMainHandDropChance();
            case OFF_HAND -> equipment.getItemInOffHandDropChance();
            case HEAD -> equipment.getHelmetDropChance();
            case CHEST -> equipment.getChestplateDropChance();
            case LEGS -> equipment.getLeggingsDropChance();
            case FEET -> equipment.getBootsDropChance();
            default -> 0.0f;
        };
    }

    private static void setDropChance(EntityEquipment equipment, EquipmentSlot slot, float chance) {
        switch (slot) {
            case HAND -> equipment.setItemInMainHandDropChance(chance);
            case OFF_HAND -> equipment.setItemInOffHandDropChance(chance);
            case HEAD -> equipment.setHelmetDropChance(chance);
            case CHEST -> equipment.setChestplateDropChance(chance);
            case LEGS -> equipment.setLeggingsDropChance(chance);
            case FEET -> equipment.setBootsDropChance(chance);
            default -> {
            }
        }
    }

    /**
     * Null, air and non-positive amounts all count as empty.
     */
    private static boolean isEmpty(@Nullable ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR || stack.getType().isAir()
                || stack.getAmount() <= 0;
    }

    /** Identity of the held tool, captured before a protection call to detect changes. */
    private record ToolFingerprint(
            int heldSlot,
            ItemRef ref,
            @Nullable String instanceUuid,
            @Nullable String signature) {

        private static ToolFingerprint of(int heldSlot, ItemStack stack, ItemRef ref) {
            // Missing meta or container leaves both string fields null, and two such fingerprints
            // compare equal on them.
            ItemMeta meta = stack.getItemMeta();
            PersistentDataContainer pdc = meta == null ? null : meta.getPersistentDataContainer();
            return new ToolFingerprint(heldSlot, ref,
                    pdc == null ? null
                            : pdc.get(ItemService.KEY_INSTANCE_UUID, PersistentDataType.STRING),
                    pdc == null ? null
                            : pdc.get(ItemService.KEY_SIGNATURE, PersistentDataType.STRING));
        }
    }

    private ToolFingerprint fingerprint(PlayerInventory inventory, ItemStack held, ItemRef ref) {
        return ToolFingerprint.of(inventory.getHeldItemSlot(), held, ref);
    }

    private void playSound(Entity entity, ToolSound sound) {
        // A tool configured with no sound, or an entity without a world, plays nothing.
        if (sound.isNone() || entity.getWorld() == null) {
            return;
        }
        try {
            entity.getWorld().playSound(entity.getLocation(), sound.sound(),
                    sound.volume(), sound.pitch());
        } catch (RuntimeException exception) {
            // A sound that fails is logged once per sound name and the disarm still completes.
            warnOnce("sound:" + sound.sound(),
                    "Tool sound '" + sound.sound() + "' could not play: "
                    + exception.getMessage());
        }
    }

    private void warnOnce(String key, String message) {
        // Set.add on the concurrent key set returns false for a key already present, so each key
        // is logged at most once even with concurrent callers.
        if (warned.add(key)) {
            diagnostics.accept(message);
        }
    }

    private static @Nullable <T> T read(PersistentDataContainer container, NamespacedKey key,
            PersistentDataType<?, T> type) {
        try {
            // container.get throws IllegalArgumentException when the stored value does not match
            // the requested type; that case is returned as null, the same as a missing key.
            return container.get(key, type);
        } catch (IllegalArgumentException corrupt) {
            return null;
        }
    }

    static String describe(Entity entity) {
        String custom = entity.getCustomName();
        if (custom != null && !custom.isBlank()) {
            return custom;
        }
        // An empty title-cased type name falls back to "Mob".
        String type = UtilitySupport.titleCase(entity.getType().name());
        return type.isEmpty() ? "Mob" : type;
    }

    /** Renders a millisecond span as whole seconds or minutes for player messages. */
    static String formatDuration(long millis) {
        // Rounds up to whole seconds and clamps negatives to zero. For example, 61001 ms gives 62
        // s, shown as "1m 2s". 120000 ms gives "2m", and -500 ms gives "0s".
        long seconds = (millis + 999L) / 1000L;
        seconds = Math.max(0L, seconds);
        if (seconds < 60L) {
            return seconds + "s";
        }
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        return remainder == 0L ? minutes + "m" : minutes + "m " + remainder + "s";
    }

    /** Sends a language message with placeholder replacements to a player. */
    @FunctionalInterface
    public interface Notifier {
        void send(Player player, LangMessage template, String... replacements);
    }

    /** How a disarm attempt resolved. */
    public enum Outcome {
        /**
         * Only DISARMED and BROKE mean equipment was taken and the new charge state written; every
         * other outcome leaves the item's charges as they were.
         */
        IGNORED, REFUSED, NOTHING_TO_REMOVE, GUARDED, DENIED, STALE, WRITE_FAILED, DISARMED, BROKE
    }

    /**
     * One piece of removed equipment, with what is needed to restore it to the mob or
     * drop it.
     */
    private record Removed(
            @Nullable EquipmentSlot slot,
            ItemStack stack,
            float dropChance,
            boolean guaranteed,
            @Nullable BlockData carriedBlock) {
    }
}
