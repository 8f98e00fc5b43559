/*
 * Carries out one main-hand use of an obliterate tool. The held stack is first imported from
 * legacy data if needed and identified through ItemService. It is then checked against
 * permissions, stack size and its settled charge state, and the nearby whitelisted living entities
 * that protection permits are killed. Charge state lives in the item's own data, so handleUse
 * writes the spent state to the main-hand stack before any damage, and writes the pre-use settled
 * state back if no target dies. Rate limits, click guards and per-player state belong to each
 * ObliterateTool, while the tool map and the set of logged warning keys are shared by every call.
 */
package codes.castled.allium.tool.obliterator;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.tool.BukkitParticles;
import codes.castled.allium.tool.definition.ToolSound;
import codes.castled.allium.tool.disarmer.DisarmerCharges;
import codes.castled.allium.tool.disarmer.DisarmerRules;
import codes.castled.allium.tool.disarmer.LegacyDisarmerImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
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
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * The shared behaviour of every obliterate tool: a main-hand use kills the nearby
 * whitelisted entities that protection allows, spending a charge from the held item.
 * Tools differ only in their parameters, messages, particles and sounds.
 * <p>
 * The charge is written to the item before any target is damaged, and refunded when
 * every target survives. Legacy Phantom Obliterator items are imported on first use.
 */
public final class ObliterateBehavior {

    /** Identity of the bundled Phantom Obliterator tool; legacy items are imported into it. */
    public static final String PHANTOM_OBLITERATOR_ID = "allium:phantom_obliterator";

    // Persistent keys written by the legacy Phantom Obliterator.
    static final NamespacedKey LEGACY_ITEM_ID = new NamespacedKey("allium", "custom_item_id");
    /**
     * Reused from ItemService; importLegacyIfPresent imports only when this value equals the
     * custom_item_id variant.
     */
    static final NamespacedKey LEGACY_NEXO_ID = ItemService.KEY_LEGACY_NEXO_ID;
    /**
     * These four keys feed LegacyDisarmerImport.importCharges, each read through read(), so a
     * missing or differently typed value arrives as null.
     */
    static final NamespacedKey LEGACY_CHARGES = new NamespacedKey("allium", "phantom_obliterator_charges");
    static final NamespacedKey LEGACY_RECHARGE_AT = new NamespacedKey("allium", "phantom_obliterator_recharge_at");
    static final NamespacedKey LEGACY_BROKEN = new NamespacedKey("allium", "phantom_obliterator_broken");
    static final NamespacedKey LEGACY_USES = new NamespacedKey("allium", "phantom_obliterator_uses");

    /** The recognised legacy {@code allium:custom_item_id} values, read literally. */
    static final List<String> LEGACY_VARIANTS = List.of(
        "phantom_obliterator_0-3", "phantom_obliterator_1-3", "phantom_obliterator_2-3", "phantom_obliterator");

    /**
     * Identifies stacks, writes charge state into them, adopts legacy items and swaps appearances;
     * every state write in handleUse goes through it, and its boolean result decides whether the
     * use continues.
     */
    private final ItemService items;
    private final ProtectionService protection;
    private final Notifier notifier;
    /**
     * Receives log lines; warnOnce routes through here, while the import summary and the
     * failed-refund line are sent on every occurrence.
     */
    private final Consumer<String> diagnostics;
    /**
     * Read once per use in handleUse; that value reaches settle, availability, consume and the
     * status rate limit.
     */
    private final LongSupplier clock;
    /**
     * Supplies the single nextDouble that consume receives on a charged use; bypass uses never
     * draw from it.
     */
    private final RandomGenerator random;

    /** Every obliterate tool this plugin knows, keyed by identity. */
    private final Map<String, ObliterateTool> tools;

    /** Keys of the warnings already logged, so each is logged once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * Two tools with the same id would make the second silently replace the first in the map, so
     * put returning a previous value throws instead.
     */
    public ObliterateBehavior(ItemService items, ProtectionService protection, Notifier notifier,
            Consumer<String> diagnostics, LongSupplier clock, RandomGenerator random,
            Collection<ObliterateTool> tools) {
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
        Map<String, ObliterateTool> byId = new LinkedHashMap<>();
        for (ObliterateTool tool : tools) {
            if (byId.put(tool.id(), tool) != null) {
                throw new IllegalArgumentException("two obliterate tools share the identity " + tool.id());
            }
        }
        // Map.copyOf yields an unmodifiable map and throws on a null id or tool; its iteration
        // order is unspecified, so the LinkedHashMap order is not kept.
        this.tools = Map.copyOf(byId);
    }

    /** Every tool this plugin knows how to obliterate with. */
    public Collection<ObliterateTool> tools() {
        // A values view of the unmodifiable map, so callers cannot add or remove tools through it.
        return tools.values();
    }

    /** The obliterate tool named by the ref's behaviour id, or {@code null}. */
    @Nullable
    private ObliterateTool toolFor(@Nullable ItemRef ref) {
        // A missing ref, a ref without a behaviour id and a behaviour id that names no obliterate
        // tool all yield null, which is how handleUse ignores other items.
        return ref == null ? null : ref.behaviorId().map(tools::get).orElse(null);
    }

    /** Send one of the tool's messages with the given placeholder pairs. */
    private void send(Player player, ObliterateTool tool, String path, String... pairs) {
        // pairs alternate placeholder and replacement, e.g. "{count}", "3".
        notifier.send(player, tool.message(path), pairs);
    }

    /** Send a status message unless the tool's status rate limit suppresses it. */
    private void status(Player player, ObliterateTool tool, long now, String path, String... pairs) {
        // Only status messages are rate limited; results of an actual use, such as obliterated or
        // update-failed, go through send and always reach the player.
        if (tool.admitStatus(player.getUniqueId(), now)) {
            send(player, tool, path, pairs);
        }
    }

    /**
     * Handle one use of the item in the given hand. Only the main hand counts; the held
     * item is recognised by its behaviour id after any legacy import.
     */
    public Outcome handleUse(Player player, EquipmentSlot hand) {
        // Any other slot returns IGNORED before the inventory is touched, so off-hand uses never
        // spend a charge or show a message.
        if (hand != EquipmentSlot.HAND) {
            return Outcome.IGNORED;
        }

        PlayerInventory inventory = player.getInventory();
        // The import may replace the main-hand stack, so the returned stack is used from here on;
        // null covers empty hands, air, and legacy items that could not or may not be imported.
        ItemStack held = importLegacyIfPresent(player, inventory.getItemInMainHand());
        if (held == null) {
            return Outcome.IGNORED;
        }

        Optional<ItemRef> identified = items.identify(held);
        ItemRef ref = identified.orElse(null);
        ObliterateTool tool = toolFor(ref);
        if (tool == null) {
            return Outcome.IGNORED;
        }
        ObliterateParameters parameters = tool.parameters();
        // One clock read for the whole use, so every check agrees on "now".
        long now = clock.getAsLong();

        // Each refusal goes through status, so repeated clicks are throttled by the tool's rate
        // limit.
        if (!player.hasPermission(tool.usePermission())) {
            status(player, tool, now, "no-permission");
            return Outcome.REFUSED;
        }
        if (held.getAmount() != 1) {
            // Charges live on the stack, so only a single item may be used.
            status(player, tool, now, "single-item");
            return Outcome.REFUSED;
        }

        DisarmerRules rules = parameters.rules();
        int max = rules.maxCharges();
        // The stored state is decoded against the current maximum and settle brings it up to now;
        // stored is kept so the empty-target path can tell whether settling changed anything.
        DisarmerCharges stored = DisarmerCharges.fromState(ref.stateData(), max);
        DisarmerCharges settled = stored.settle(now, max);
        boolean bypass = player.hasPermission(tool.bypassPermission());

        // A broken tool is refused even with the bypass permission.
        DisarmerCharges.Availability availability = settled.availability(now);
        if (availability.kind() == DisarmerCharges.Availability.Kind.BROKEN) {
            status(player, tool, now, "broken");
            return Outcome.REFUSED;
        }

        // Recharging is checked before the click guard; the bypass permission skips it.
        if (!bypass && availability.kind() == DisarmerCharges.Availability.Kind.RECHARGING) {
            // The message and the sound share one rate-limit admission, so the sound never plays
            // without the message; {time} is the remaining wait rounded up by formatDuration.
            if (tool.admitStatus(player.getUniqueId(), now)) {
                send(player, tool, "recharging", "{time}", formatDuration(availability.remainingMillis()));
                playSound(player, tool.sound("recharging"));
            }
            return Outcome.REFUSED;
        }

        // The guard is reached only after the cheap refusals, so refused clicks never acquire it;
        // a denied guard returns GUARDED without a message.
        if (!tool.clickGuard().tryAcquire(player.getUniqueId())) {
            return Outcome.GUARDED;
        }

        List<LivingEntity> targets = scan(player, parameters);
        // Counted before protection filtering; it picks the protected or nothing-in-range message
        // below.
        int found = targets.size();
        // Drop the targets that protection forbids this player to touch.
        targets.removeIf(entity -> !protection.checkEntityInteraction(
                player, entity, tool.id(), null).allowed());
        if (targets.isEmpty()) {
            // Nothing to hit: persist only the settled recharge state, spending nothing.
            if (!settled.equals(stored) && items.updateState(held, settled.toState())) {
                inventory.setItemInMainHand(held);
            }
            // 3 found and 3 forbidden gives protected; 0 found gives nothing-in-range. The shown
            // charges are the settled ones, since nothing was spent.
            status(player, tool, now, found > 0 ? "protected" : "nothing-in-range",
                "{radius}", formatRadius(parameters.radius()), "{charges}", Integer.toString(settled.charges()),
                "{max}", Integer.toString(max));
            return Outcome.NOTHING_IN_RANGE;
        }

        /*
         * The main-hand item must still be the same instance (same UUID and signature,
         * same tool, same slot) before its state is written.
         */
        String instanceAtUse = pdcString(held, ItemService.KEY_INSTANCE_UUID);
        String signatureAtUse = pdcString(held, ItemService.KEY_SIGNATURE);
        int heldSlotAtUse = inventory.getHeldItemSlot();
        ItemStack mainHandAtUse = inventory.getItemInMainHand();
        // Any mismatch returns STALE before a charge is spent or a target damaged; a stack lacking
        // a UUID or signature matches only another stack lacking it, because Objects.equals treats
        // two nulls as equal.
        if (!player.isOnline() || player.isDead()
            || inventory.getHeldItemSlot() != heldSlotAtUse
            || mainHandAtUse == null
            || !Objects.equals(instanceAtUse, pdcString(mainHandAtUse, ItemService.KEY_INSTANCE_UUID))
            || !Objects.equals(signatureAtUse, pdcString(mainHandAtUse, ItemService.KEY_SIGNATURE))
            || toolFor(items.identify(mainHandAtUse).orElse(null)) != tool) {
            return Outcome.STALE;
        }

        DisarmerCharges next;
        boolean brokeThisUse = false;
        if (bypass) {
            // A free use: settled and counted, consuming no charge.
            next = settled.recordBypassUse();
        } else {
            // consume takes the settled state, the rules and one random roll and returns both the
            // next state and whether this use broke the tool; brokeThisUse stays false on the
            // bypass path.
            DisarmerCharges.Consumption consumption = settled.consume(now, rules, random.nextDouble());
            next = consumption.next();
            brokeThisUse = consumption.broke();
        }

        // The spent state is written before any damage, so a rejected write ends the use with no
        // entity touched; the update-failed message is sent every time, the log line once per
        // tool.
        if (!items.updateState(mainHandAtUse, next.toState())) {
            warnOnce("state-write:" + tool.id(), tool.name() + " state write was rejected for "
                + player.getName() + "; nothing was obliterated and nothing was spent.");
            send(player, tool, "update-failed");
            return Outcome.WRITE_FAILED;
        }
        // Putting the updated stack back makes the inventory hold the written state.
        inventory.setItemInMainHand(mainHandAtUse);

        List<LivingEntity> killed = new ArrayList<>();
        for (LivingEntity entity : targets) {
            // Targets can die or become invalid between the scan and this loop, so they are
            // skipped rather than counted.
            if (!entity.isValid() || entity.isDead()) {
                continue;
            }
            if (parameters.attributedKill()) {
                // Damage attributed to the player, so the kill is credited to them.
                entity.damage(entity.getHealth() + 1000.0D, player);
            } else {
                // Without attribution health is set straight to zero and no damager is passed.
                entity.setHealth(0.0D);
            }
            // An entity that keeps health above zero is not counted, so killed can be empty even
            // when targets remained.
            if (entity.isDead() || entity.getHealth() <= 0.0D) {
                killed.add(entity);
            }
        }

        if (killed.isEmpty()) {
            // Every target survived: refund the charge if the same item is still held in the same slot.
            ItemStack current = inventory.getItemInMainHand();
            // The refund writes settled, the state before this use's consume, so the spent charge
            // and any break are undone; if the item moved, nothing is credited and REFUNDED is
            // still returned.
            String instanceAtRefund = pdcString(current, ItemService.KEY_INSTANCE_UUID);
            if (instanceAtUse != null && instanceAtUse.equals(instanceAtRefund)
                && inventory.getHeldItemSlot() == heldSlotAtUse) {
                // A rejected refund write is only logged; the stack is still put back and REFUNDED
                // returned.
                if (!items.updateState(current, settled.toState())) {
                    warnOnce("refund:" + tool.id(), tool.name() + " could not refund "
                        + player.getName() + "'s charge after every target was spared.");
                }
                inventory.setItemInMainHand(current);
                status(player, tool, now, "protected");
                return Outcome.REFUNDED;
            }
            diagnostics.accept(tool.name() + " refund failed: item with UUID " + instanceAtUse
                + " has moved or is gone from " + player.getName() + "'s main hand; crediting nothing.");
            status(player, tool, now, "protected");
            return Outcome.REFUNDED;
        }

        // Appearance follows the spent state only when at least one target died; refunded and
        // failed uses keep the current variant.
        syncAppearance(inventory, mainHandAtUse, next, tool);
        for (LivingEntity entity : killed) {
            // Centred at half the entity's height with vertical spread 0.3 of it, e.g. a 2.0-tall
            // entity gets particles 1.0 above its feet, spread 0.6.
            particles(entity.getWorld(), entity.getLocation().add(0, entity.getHeight() * 0.5, 0),
                tool.particles("target"), 24, 0.5, entity.getHeight() * 0.3, 0.02, tool);
        }
        // The user effect sits 1.0 above the player's feet with wider spread and more particles
        // than each target effect.
        particles(player.getWorld(), player.getLocation().add(0, 1.0, 0), tool.particles("user"),
            80, 1.0, 0.8, 0.8, tool);
        playSound(player, tool.sound("obliterate"));

        String killedCount = Integer.toString(killed.size());
        // Bypass uses report only the kill count, since no charge was spent.
        if (bypass) {
            send(player, tool, "obliterated-bypass", "{count}", killedCount);
        } else {
            send(player, tool, "obliterated", "{count}", killedCount,
                "{charges}", Integer.toString(next.charges()), "{max}", Integer.toString(max));
            // A break takes precedence over the last-charge notice, which shows the full recharge
            // time from the rules rather than a remaining time.
            if (brokeThisUse) {
                send(player, tool, "broke");
            } else if (next.charges() == 0) {
                send(player, tool, "last-charge", "{time}", formatDuration(rules.rechargeMillis()));
            }
        }
        return brokeThisUse ? Outcome.BROKE : Outcome.OBLITERATED;
    }

    /**
     * The living, non-player entities of the configured types within the spherical
     * radius, nearest first and capped at the tool's maximum target count.
     */
    List<LivingEntity> scan(Player player, ObliterateParameters parameters) {
        Location origin = player.getLocation();
        World world = origin.getWorld();
        // Callers run removeIf on the result, so even the empty case returns a mutable list.
        if (world == null) {
            return new ArrayList<>();
        }

        double radius = parameters.radius();
        double radiusSquared = radius * radius;
        List<LivingEntity> candidates = new ArrayList<>();
        // The search box has half-widths of radius, so its corners are dropped by the
        // squared-distance check below; with radius 8, an entity offset (8, 8, 0) is in the box
        // but at 128 > 64 is skipped.
        for (Entity entity : world.getNearbyEntities(origin, radius, radius, radius)) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            if (entity instanceof Player || !entity.isValid() || entity.isDead()) {
                continue;
            }
            // typeKey yields namespaced strings such as minecraft:zombie, so entityTypes must hold
            // keys in that form.
            if (!parameters.entityTypes().contains(typeKey(entity))) {
                continue;
            }
            if (parameters.requireUnnamed() && entity.getCustomName() != null) {
                // Named entities are spared.
                continue;
            }
            if (parameters.excludeNpcs() && entity.hasMetadata("NPC")) {
                // Citizens marks its NPCs with this metadata.
                continue;
            }
            if (entity.getLocation().distanceSquared(origin) > radiusSquared) {
                continue;
            }
            candidates.add(living);
        }

        // Nearest first, so the cap below keeps the closest entities.
        candidates.sort(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(origin)));
        // A copy of the first maxTargets entries is returned instead of the subList view, so
        // removeIf in handleUse works on an independent list; 12 candidates with maxTargets 5 keep
        // the 5 nearest.
        return candidates.size() > parameters.maxTargets()
            ? new ArrayList<>(candidates.subList(0, parameters.maxTargets()))
            : candidates;
    }

    /**
     * Import a legacy Phantom Obliterator held in the main hand into the current tool.
     *
     * @return the unchanged stack, the imported main-hand stack, or {@code null} when there is nothing to use.
     */
    @Nullable
    @SuppressWarnings("argument")
    ItemStack importLegacyIfPresent(Player player, @Nullable ItemStack held) {
        // Null here makes handleUse return IGNORED.
        if (held == null || held.getType().isAir()) {
            return null;
        }

        ItemMeta meta = held.getItemMeta();
        PersistentDataContainer data = meta == null ? null : meta.getPersistentDataContainer();
        if (data == null || data.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            // Already stamped with a behaviour id, or no data to read.
            return held;
        }

        String legacyItem = read(data, LEGACY_ITEM_ID, PersistentDataType.STRING);
        String legacyNexo = read(data, LEGACY_NEXO_ID, PersistentDataType.STRING);
        // Any other or missing id leaves the stack untouched for normal identification.
        if (legacyItem == null || !LEGACY_VARIANTS.contains(legacyItem)) {
            return held;
        }

        ObliterateTool tool = tools.get(PHANTOM_OBLITERATOR_ID);
        // Returning null blocks use of a recognised legacy item when the tool is not loaded or
        // import is off; the warning key names no player, so it is logged once in all.
        if (tool == null || !tool.parameters().importLegacy()) {
            warnOnce("legacy:off", "Legacy Phantom Obliterator held by " + player.getName()
                + " was left unchanged: " + (tool == null
                ? "the " + PHANTOM_OBLITERATOR_ID + " definition is not loaded."
                : "legacy.import is off."));
            return null;
        }
        // Import needs a single netherite sword whose two legacy ids agree; the warning is keyed
        // by player name, so each player's mismatch is logged once.
        if (held.getType() != Material.NETHERITE_SWORD || !legacyItem.equals(legacyNexo) || held.getAmount() != 1) {
            warnOnce("legacy:mismatch:" + player.getName(), "Legacy Phantom Obliterator held by "
                + player.getName() + " was not imported: it needs to be a single netherite sword whose "
                + "allium:custom_item_id and nexo:id name the same variant.");
            return null;
        }

        // Absent or differently typed legacy values arrive as null, only an explicit true marks
        // the item broken, and the current maximum charges bounds the import.
        DisarmerCharges imported = LegacyDisarmerImport.importCharges(
            read(data, LEGACY_CHARGES, PersistentDataType.INTEGER),
            read(data, LEGACY_RECHARGE_AT, PersistentDataType.LONG),
            Boolean.TRUE.equals(read(data, LEGACY_BROKEN, PersistentDataType.BOOLEAN)),
            read(data, LEGACY_USES, PersistentDataType.LONG),
            tool.parameters().rules().maxCharges());

        // adoptLegacy stamps the stack with the tool's provider key, behaviour id and imported
        // state; a refusal returns null, so this click is not used.
        if (!items.adoptLegacy(held, ProviderKey.allium(tool.definition().localId()),
            PHANTOM_OBLITERATOR_ID, imported.toState())) {
            return null;
        }

        // The adopted stack is written back and the main hand re-read, so handleUse identifies
        // whatever the inventory now holds.
        player.getInventory().setItemInMainHand(held);
        diagnostics.accept("Imported legacy Phantom Obliterator for " + player.getName() + " with "
            + imported.charges() + " charge(s)" + (imported.broken() ? " (broken)" : "")
            + (imported.rechargeAt() > 0 ? ", recharging until " + imported.rechargeAt() : "")
            + ", uses " + imported.uses() + ".");
        return player.getInventory().getItemInMainHand();
    }

    /**
     * Swap the held item to the appearance variant the tool defines for its new charge
     * state, warning once when that variant cannot be resolved.
     */
    private void syncAppearance(PlayerInventory inventory, ItemStack item, DisarmerCharges next,
            ObliterateTool tool) {
        // Items with no identified appearance are left unchanged.
        ProviderKey current = items.identify(item).map(ItemRef::appearance).orElse(null);
        if (current == null) {
            return;
        }
        Optional<ProviderKey> target = tool.parameters().variantFor(current, next);
        // No swap when variantFor yields nothing or the key already in use.
        if (target.isEmpty() || target.get().equals(current)) {
            return;
        }
        ResolutionResult result = items.swapOrRefreshAppearance(item, target.get());
        if (result.isResolved()) {
            // A resolved result is expected to carry a stack; orElseThrow throws if it does not.
            inventory.setItemInMainHand(result.itemStack().orElseThrow());
        } else {
            // Keyed by the target variant, so one missing variant is reported once across all
            // players.
            warnOnce("variant:" + target.get(), tool.name() + " charge variant " + target.get()
                + " is unavailable; keeping " + current + " (" + result.diagnosticMessage() + ")");
        }
    }

    /** Forget every tool's per-player state for a departed player. */
    public void forget(UUID player) {
        // Delegates to each tool, which holds its own per-player state such as rate limits and
        // click guards.
        tools.values().forEach(tool -> tool.forget(player));
    }

    private void particles(World world, Location at, List<String> names, int count,
            double spreadX, double spreadY, double speed, ObliterateTool tool) {
        // A null world shows nothing and skips every name.
        if (world == null) {
            return;
        }
        for (String name : names) {
            Optional<Particle> particle = BukkitParticles.resolve(name);
            if (particle.isEmpty()) {
                // A particle this server lacks is warned about once and skipped.
                warnOnce("particle:" + name, tool.name() + " particle '" + name
                    + "' is not available on this server.");
                continue;
            }
            try {
                // The same spread is used on x and z, so the cloud is symmetric around the
                // vertical axis.
                world.spawnParticle(particle.get(), at, count, spreadX, spreadY, spreadX, speed);
            } catch (RuntimeException exception) {
                // A failed effect must not interrupt the rest of the use.
                warnOnce("particle:" + name, tool.name() + " particle '" + name
                    + "' could not be shown: " + exception.getMessage());
            }
        }
    }

    private void playSound(Player player, ToolSound sound) {
        // A sound marked none is silently skipped.
        if (sound.isNone()) {
            return;
        }
        try {
            player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
        } catch (RuntimeException exception) {
            // A sound that cannot play is warned about once and otherwise ignored.
            warnOnce("sound:" + sound.sound(), "Tool sound '" + sound.sound()
                + "' could not play: " + exception.getMessage());
        }
    }

    private void warnOnce(String key, String message) {
        // The concurrent set's add returns true for only one caller per key, so each message is
        // logged once even when calls race.
        if (warned.add(key)) {
            diagnostics.accept(message);
        }
    }

    /**
     * Returns the namespaced key, e.g. minecraft:zombie; if getKey throws, the lower-cased enum
     * name is prefixed instead, so ZOMBIE still becomes minecraft:zombie.
     */
    @SuppressWarnings("deprecation")
    private static String typeKey(Entity entity) {
        try {
            return entity.getType().getKey().toString();
        } catch (RuntimeException exception) {
            return "minecraft:" + entity.getType().name().toLowerCase(Locale.ROOT);
        }
    }

    /** A string value from the stack's persistent data, or {@code null}. */
    @Nullable
    private static String pdcString(@Nullable ItemStack item, NamespacedKey key) {
        // A null item or a stack without meta yields null, as does a missing key.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /** Tolerate data written by another type instead of turning a click into an exception. */
    @Nullable
    private static <T> T read(PersistentDataContainer data, NamespacedKey key, PersistentDataType<?, T> type) {
        try {
            // e.g. a value stored as a string but read as an integer yields null here instead of
            // an exception.
            return data.get(key, type);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /** A whole number without its ".0"; a genuinely fractional radius keeps it. */
    static String formatRadius(double radius) {
        // rint equality detects whole numbers: 8.0 prints 8, while 7.5 prints 7.5.
        return radius == Math.rint(radius) ? Long.toString((long) radius) : Double.toString(radius);
    }

    /** Render a duration as seconds, or as minutes and seconds. */
    static String formatDuration(long millis) {
        // Round up: the shown wait is never shorter than the one being enforced.
        long total = Math.max(0L, (millis + 999L) / 1000L);
        // 1 ms rounds up to 1s; 59999 ms becomes 60 and takes the minutes branch as 1m; 125000 ms
        // becomes 125, giving 2m 5s; negative input clamps to 0s.
        if (total < 60L) {
            return total + "s";
        }
        long minutes = total / 60L;
        long seconds = total % 60L;
        return seconds == 0L ? minutes + "m" : minutes + "m " + seconds + "s";
    }

    /** The result of one use. */
    public enum Outcome {
        /**
         * Not a main-hand obliterate tool use, or nothing usable held; no message is sent.
         */
        IGNORED,
        /**
         * Refused for permission, stack size, a broken tool or recharging.
         */
        REFUSED,
        /**
         * Also returned when every found target was forbidden by protection.
         */
        NOTHING_IN_RANGE,
        /**
         * The click guard denied this use.
         */
        GUARDED,
        /**
         * The main-hand stack changed before the state write, so nothing was spent.
         */
        STALE,
        /**
         * The spent state could not be written; no entity was damaged.
         */
        WRITE_FAILED,
        /**
         * Every target survived; returned whether or not the charge was actually credited back.
         */
        REFUNDED,
        OBLITERATED,
        /** Obliterated, and this use broke the tool. */
        BROKE
    }

    /** Delivers a tool message to a player with placeholder pairs. */
    @FunctionalInterface
    public interface Notifier {
        /**
         * substitutions alternate placeholder and replacement, as built by send.
         */
        void send(Player player, LangMessage message, String... substitutions);
    }
}
