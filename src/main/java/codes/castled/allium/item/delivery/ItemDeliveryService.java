/*
 * Hands a prepared item batch to an online player. It waits for skull profile lookups, moves to
 * the thread owning the player, and fires a cancellable ItemGiveEvent. It then equips armor, fits
 * the rest with InventoryFit, and inserts, drops or reports overflow per the OverflowPolicy.
 * deliver is the async entry and funnels into the private finish, which does the work on the
 * owning thread. The mail path splits planning from applying: planMail snapshots storage and
 * computes the result, and applyMail writes it only if the inventory still matches the snapshot.
 * Both mail methods throw off the owning thread.
 */
package codes.castled.allium.item.delivery;

import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The shared delivery engine. Each delivery is a target + batch + overflow policy; the
 * engine applies skulls, fires the give event, fits, inserts and drops identically for all
 * callers.
 */
public final class ItemDeliveryService {

    /**
     * Runs work on the thread owning a specific target. Folia has no global server thread:
     * a stack must be inserted by the owning region thread. The Bukkit-coupled plumbing
     * lives in {@link #targetThread}.
     */
    public interface TargetThread {

        /** True if the caller already runs on {@code target}'s owning thread. */
        boolean owns(Player target);

        /**
         * Runs {@code task} on {@code target}'s owning thread; {@code onOffline} if the
         * target cannot be reached.
         */
        void execute(Player target, Runnable task, Runnable onOffline);
    }

    /**
     * Decides whether the caller may touch the target directly and, if not, where the insert is
     * posted.
     */
    private final TargetThread targetThread;
    /**
     * Looks a player up by UUID; null is treated as offline. The lookup is repeated on the owning
     * thread, so a player who left in between is not written to.
     */
    private final Function<UUID, Player> players;
    private final PluginManager events;
    /**
     * The policy is read anew on every finish call rather than fixed at construction.
     */
    private final Supplier<SkullFallback> skullFallback;

    public ItemDeliveryService(Executor serverThread, BooleanSupplier onServerThread,
                               Function<UUID, Player> players, PluginManager events) {
        // Defaults to delivering untextured skulls when resolution degrades.
        this(serverThread, onServerThread, players, events, () -> SkullFallback.UNTEXTURED);
    }

    public ItemDeliveryService(Executor serverThread, BooleanSupplier onServerThread,
                               Function<UUID, Player> players, PluginManager events,
                               Supplier<SkullFallback> skullFallback) {
        // Adapts a plain executor to TargetThread; every player is treated as owned by that one
        // thread.
        this(singleThread(serverThread, onServerThread), players, events, skullFallback);
    }

    public ItemDeliveryService(TargetThread targetThread, Function<UUID, Player> players,
                               PluginManager events, Supplier<SkullFallback> skullFallback) {
        this.targetThread = Objects.requireNonNull(targetThread, "targetThread");
        this.players = Objects.requireNonNull(players, "players");
        this.events = Objects.requireNonNull(events, "events");
        this.skullFallback = Objects.requireNonNull(skullFallback, "skullFallback");
    }

    /** Bukkit adapter: {@link BukkitServerThread#runFor} — owner-aware on Paper and Folia. */
    public static TargetThread targetThread(Plugin plugin, TaskScheduler scheduler) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(scheduler, "scheduler");
        return new TargetThread() {
            @Override
            public boolean owns(Player target) {
                // On Folia the check goes through BukkitServerThread.entity for this player;
                // otherwise it is the scheduler's server-thread check.
                return BukkitServerThread.isFolia()
                        ? BukkitServerThread.entity(plugin, target).isServerThread()
                        : scheduler.isServerThread();
            }

            @Override
            public void execute(Player target, Runnable task, Runnable onOffline) {
                // When runFor returns TaskHandle.NONE, onOffline is run here directly so the
                // caller's future still completes.
                if (BukkitServerThread.runFor(plugin, scheduler, target, task, onOffline, 0L)
                        == TaskHandle.NONE) {
                    onOffline.run();
                }
            }
        };
    }

    private static TargetThread singleThread(Executor serverThread, BooleanSupplier onServerThread) {
        Objects.requireNonNull(serverThread, "serverThread");
        Objects.requireNonNull(onServerThread, "onServerThread");
        return new TargetThread() {
            @Override
            public boolean owns(Player target) {
                // The target is ignored: one thread owns every player.
                return onServerThread.getAsBoolean();
            }

            @Override
            public void execute(Player target, Runnable task, Runnable onOffline) {
                // onOffline is never called on this path; an offline target is caught instead by
                // the checks inside the task and in finish.
                serverThread.execute(task);
            }
        };
    }

    /**
     * Async delivery: waits for any pending skull resolution, then inserts on the target's
     * owning thread.
     *
     * @param sender nullable; feedback is the caller's job from the outcome.
     */
    public CompletableFuture<DeliveryOutcome> deliver(CommandSender sender, Player target,
                                                      ItemLibrary.Prepared prepared, boolean equipArmor,
                                                      OverflowPolicy overflow) {
        // Only the UUID is kept across thread hops; the live Player is looked up again before
        // insertion.
        UUID uuid = target.getUniqueId();
        List<CompletableFuture<SkullProfiles.Resolved>> skulls = new ArrayList<>();
        for (ItemLibrary.PreparedItem item : prepared.items()) {
            if (item.skull() != null) {
                skulls.add(item.skull());
            }
        }

        // If every skull is already resolved and the caller owns the target thread, apply inline.
        boolean already = skulls.stream().allMatch(f -> f.isDone() && !f.isCompletedExceptionally());
        if (already && targetThread.owns(target)) {
            // Inline path: finish gets no owned player, so only the UUID lookup and online check
            // guard the target.
            return CompletableFuture.completedFuture(finish(sender, uuid, prepared, equipArmor, overflow));
        }

        CompletableFuture<DeliveryOutcome> outcome = new CompletableFuture<>();
        Runnable apply = () -> {
            try {
                // Runs on whichever thread completed the last skull future, or on the caller's
                // thread when already is true; this check only avoids scheduling for a player who
                // is already gone.
                final Player live = players.apply(uuid);
                if (live == null || !live.isOnline()) {
                    outcome.complete(DeliveryOutcome.nothing(DeliveryOutcome.Status.TARGET_OFFLINE,
                            prepared.requested(), prepared.warnings()));
                    return;
                }
                // finish receives the live player so it can detect that the UUID now maps to a
                // different Player object, e.g. after a relog between scheduling and running. If
                // the owning thread cannot be reached, the outcome still completes as
                // TARGET_OFFLINE with nothing given.
                targetThread.execute(live, () -> {
                    try {
                        outcome.complete(finish(sender, live, uuid, prepared, equipArmor, overflow));
                    } catch (Throwable t) {
                        outcome.completeExceptionally(t);
                    }
                }, () -> outcome.complete(DeliveryOutcome.nothing(DeliveryOutcome.Status.TARGET_OFFLINE,
                        prepared.requested(), prepared.warnings())));
            } catch (Throwable t) {
                outcome.completeExceptionally(t);
            }
        };
        if (already) {
            apply.run();
        } else {
            // A failed skull resolution fails the delivery instead of stranding the future.
            CompletableFuture.allOf(skulls.toArray(CompletableFuture[]::new)).whenComplete((v, t) -> {
                if (t != null) {
                    outcome.completeExceptionally(t);
                } else {
                    apply.run();
                }
            });
        }
        return outcome;
    }

    /** Synchronous entry for owning-thread callers; skulls should already be resolved. */
    DeliveryOutcome finish(CommandSender sender, UUID target, ItemLibrary.Prepared prepared,
                           boolean equipArmor, OverflowPolicy overflow) {
        // Passes no owned player, so the identity check in the private finish is skipped.
        return finish(sender, null, target, prepared, equipArmor, overflow);
    }

    private DeliveryOutcome finish(CommandSender sender, Player owned, UUID target,
                                   ItemLibrary.Prepared prepared, boolean equipArmor,
                                   OverflowPolicy overflow) {
        List<String> warnings = new ArrayList<>(prepared.warnings());
        int requested = prepared.requested();
        Player player = players.apply(target);
        // The owned comparison catches a Player object that changed between scheduling and
        // running.
        if (player == null || !player.isOnline() || (owned != null && player != owned)) {
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.TARGET_OFFLINE, requested, warnings);
        }

        // Apply resolved skulls; decide the degraded policy before the event fires.
        List<ItemStack> built = new ArrayList<>();
        boolean degraded = false;
        for (ItemLibrary.PreparedItem item : prepared.items()) {
            ItemStack stack = item.stack();
            if (item.skull() != null) {
                // On the async path allOf has already completed this future, so join returns at
                // once; a still-pending future would block the calling thread, and a failed one
                // throws, which deliver turns into an exceptional outcome.
                SkullProfiles.Resolved resolved = item.skull().join();
                degraded |= resolved.degraded();
                // The profile is set only when the meta is a SkullMeta; the degraded flag and
                // warning are recorded either way.
                if (stack.getItemMeta() instanceof SkullMeta meta) {
                    meta.setOwnerProfile(resolved.profile());
                    stack.setItemMeta(meta);
                }
                // Duplicate warnings, e.g. from several skulls failing the same way, are added
                // once.
                if (resolved.warning() != null && !warnings.contains(resolved.warning())) {
                    warnings.add(resolved.warning());
                }
            }
            built.add(stack);
        }
        // Checked before the event, so listeners never see a batch that will be refused for its
        // skulls.
        if (degraded && skullFallback.get() == SkullFallback.REFUSE) {
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.REFUSED_UNRESOLVED, requested, warnings);
        }

        ItemGiveEvent event = new ItemGiveEvent(sender, player, built, equipArmor);
        // callEvent runs the listeners before the cancelled flag is read below.
        events.callEvent(event);
        if (event.isCancelled()) {
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.CANCELLED_BY_EVENT, requested, warnings);
        }

        PlayerInventory inventory = player.getInventory();
        // Equip armor into empty armor slots only: never displace an owned piece.
        List<ItemStack> equipped = new ArrayList<>();
        List<EquipmentSlot> equippedSlots = new ArrayList<>();
        List<ItemStack> toInsert = new ArrayList<>();
        for (ItemStack stack : built) {
            // A stack goes to an armor slot only if equipping was requested, its material maps to
            // HEAD, CHEST, LEGS or FEET, no earlier stack in the batch claimed that slot, the slot
            // is empty and the stack holds exactly one item; everything else goes to storage.
            EquipmentSlot slot = equipArmor ? armorSlot(stack.getType()) : null;
            if (slot != null && !equippedSlots.contains(slot)
                    && isEmpty(inventory.getItem(slot)) && stack.getAmount() == 1) {
                equippedSlots.add(slot);
                equipped.add(stack);
            } else {
                toInsert.add(stack);
            }
        }

        // Only storage contents are fitted; equipped pieces never enter the plan. The plan is a
        // simulation, so a REFUSE below leaves both inventory and armor untouched.
        InventoryFit.Plan plan = plan(inventory.getStorageContents(), toInsert);
        OverflowPolicy.Decision decision = overflow.decide(plan);
        if (decision == OverflowPolicy.Decision.REFUSE) {
            return DeliveryOutcome.nothing(DeliveryOutcome.Status.REFUSED_FULL, requested, warnings);
        }

        // Armor is set only after the refusal check, so REFUSED_FULL has no side effects.
        int given = 0;
        for (int i = 0; i < equipped.size(); i++) {
            inventory.setItem(equippedSlots.get(i), equipped.get(i));
            given += equipped.get(i).getAmount();
        }
        int dropped = 0;
        int leftover = 0;
        if (!toInsert.isEmpty()) {
            // addItem returns what it could not place, keyed by argument index; its own placement
            // decides the real overflow, which may differ from the plan.
            int insertTotal = toInsert.stream().mapToInt(ItemStack::getAmount).sum();
            Map<Integer, ItemStack> overflowMap = inventory.addItem(
                    toInsert.toArray(new ItemStack[0]));
            int overflowTotal = overflowMap.values().stream().mapToInt(ItemStack::getAmount).sum();
            given += insertTotal - overflowTotal;
            // Overflow is dropped when the plan already overflowed under DROP, or when the plan
            // said everything fits but addItem still returned overflow and the policy is DROP. Any
            // other overflow, for example under PARTIAL or REFUSE, is reported as leftover
            // instead.
            if (decision == OverflowPolicy.Decision.INSERT_THEN_DROP
                    || (decision == OverflowPolicy.Decision.INSERT && overflowTotal > 0
                    && overflow == OverflowPolicy.DROP)) {
                Location at = player.getLocation();
                for (ItemStack stack : overflowMap.values()) {
                    player.getWorld().dropItemNaturally(at, stack);
                    dropped += stack.getAmount();
                }
            } else {
                leftover = overflowTotal;
            }
        }

        DeliveryOutcome.Status status;
        // Leftover outranks a degraded skull: a batch that is both partial and degraded reports
        // PARTIAL. Dropped items do not prevent DELIVERED or DEGRADED.
        if (leftover > 0) {
            status = DeliveryOutcome.Status.PARTIAL;
        } else if (degraded) {
            status = DeliveryOutcome.Status.DEGRADED;
        } else {
            status = DeliveryOutcome.Status.DELIVERED;
        }
        return new DeliveryOutcome(status, requested, given, dropped, leftover, warnings);
    }

    /**
     * Converts Bukkit stacks into InventoryFit stacks. Empty or air slots become null, and max
     * sizes are clamped to at least 1 so the Stack constructor accepts them. Two stacks merge
     * exactly when isSimilar says so.
     */
    static InventoryFit.Plan plan(ItemStack[] contents, Collection<ItemStack> items) {
        List<InventoryFit.Stack<ItemStack>> inventory = new ArrayList<>();
        for (ItemStack content : contents) {
            inventory.add(isEmpty(content) ? null
                    : new InventoryFit.Stack<>(content, content.getAmount(),
                    Math.max(1, content.getMaxStackSize())));
        }
        List<InventoryFit.Stack<ItemStack>> incoming = new ArrayList<>();
        for (ItemStack item : items) {
            incoming.add(new InventoryFit.Stack<>(item, item.getAmount(),
                    Math.max(1, item.getMaxStackSize())));
        }
        return InventoryFit.plan(inventory, incoming, ItemStack::isSimilar);
    }

    /** Snapshots an inventory + mail batch into a pure plan, without mutating the player. */
    public MailPlan planMail(CommandSender sender, Player target, List<ItemStack> items) {
        if (!targetThread.owns(target)) {
            throw new IllegalStateException("mail delivery requires the target's owning thread");
        }
        // The snapshot is cloned so later changes to live stacks cannot alter it; it serves both
        // as the change detector below and as the plan's before.
        ItemStack[] before = copy(target.getInventory().getStorageContents());

        // Listeners receive clones, so they cannot alter the caller's stacks.
        List<ItemStack> givenStacks = items.stream().map(ItemStack::clone).toList();
        ItemGiveEvent give = new ItemGiveEvent(sender, target, givenStacks, false);
        events.callEvent(give);
        // A cancelled event, or a listener that changed the inventory, aborts the plan.
        if (give.isCancelled() || !Arrays.equals(before, target.getInventory().getStorageContents())) {
            return null;
        }

        ItemStack[] after = copy(before);
        List<ItemStack> remaining = new ArrayList<>();
        List<Integer> delivered = new ArrayList<>();
        for (ItemStack item : givenStacks) {
            int count = item.getAmount();
            // The cap here is the smaller of the item's max stack and the inventory's max stack
            // size, applied to every slot. Example: item max 64 and inventory max 99 give 64; an
            // item max of 0 is raised to 1.
            int cap = Math.max(1, Math.min(item.getMaxStackSize(),
                    target.getInventory().getMaxStackSize()));
            for (int i = 0; i < after.length && count > 0; i++) {
                // The first pass tops up similar stacks in slot order; the second fills empty
                // slots with clones capped at cap. Example: 100 of a 64-max item, with one similar
                // slot at 50 and two empty slots, puts 14 there, then 64 and 22.
                if (isEmpty(after[i]) || !after[i].isSimilar(item)) {
                    continue;
                }
                int take = Math.min(count, Math.max(0, cap - after[i].getAmount()));
                after[i].setAmount(after[i].getAmount() + take);
                count -= take;
            }
            for (int i = 0; i < after.length && count > 0; i++) {
                if (isEmpty(after[i])) {
                    int take = Math.min(count, cap);
                    after[i] = item.clone();
                    after[i].setAmount(take);
                    count -= take;
                }
            }
            // delivered holds one entry per given stack in batch order, zeros included; remaining
            // holds only the stacks that had something left.
            delivered.add(item.getAmount() - count);
            if (count > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(count);
                remaining.add(leftover);
            }
        }
        return new MailPlan(before, after, remaining, delivered);
    }

    /**
     * Applies a mail plan, failing closed if the inventory changed between plan and apply.
     * Returns false then, or when the target is offline.
     */
    public boolean applyMail(Player target, MailPlan plan) {
        if (!targetThread.owns(target)) {
            throw new IllegalStateException("mail delivery requires the target's owning thread");
        }
        // The inventory must still equal the snapshot exactly; any change since planMail, even one
        // that would still fit, makes this return false without writing.
        if (!target.isOnline() || !Arrays.equals(plan.before(), target.getInventory().getStorageContents())) {
            return false;
        }
        // Replaces the whole storage area, so every storage slot takes its value from the plan's
        // after.
        target.getInventory().setStorageContents(plan.after());
        return true;
    }

    /**
     * Null slots stay null and every other stack is cloned, giving a new array the caller may
     * change freely.
     */
    private static ItemStack[] copy(ItemStack[] contents) {
        return Arrays.stream(contents)
                .map(stack -> stack == null ? null : stack.clone())
                .toArray(ItemStack[]::new);
    }

    /**
     * A pure plan over the storage contents only. All stacks are defensively copied;
     * {@code before} is compared against the live inventory when the plan is applied.
     */
    public record MailPlan(ItemStack[] before, ItemStack[] after,
                           List<ItemStack> remaining, List<Integer> delivered) {
        /**
         * Copies on the way in and again in each accessor, so neither the builder nor a reader can
         * change the stored arrays or stacks.
         */
        public MailPlan {
            before = copy(before);
            after = copy(after);
            remaining = remaining.stream().map(ItemStack::clone).toList();
            delivered = List.copyOf(delivered);
        }

        @Override public ItemStack[] before() { return copy(before); }
        @Override public ItemStack[] after() { return copy(after); }
        @Override public List<ItemStack> remaining() { return remaining.stream().map(ItemStack::clone).toList(); }

        /**
         * Sum of delivered over the batch; a stack that did not fully fit contributes only its
         * placed part.
         */
        public int given() {
            return delivered.stream().mapToInt(Integer::intValue).sum();
        }
    }

    private static EquipmentSlot armorSlot(Material material) {
        // Materials whose slot is a hand or any other non-armor slot give null and are never
        // equipped.
        EquipmentSlot slot = material.getEquipmentSlot();
        return switch (slot) {
            case HEAD, CHEST, LEGS, FEET -> slot;
            default -> null;
        };
    }

    private static boolean isEmpty(ItemStack stack) {
        // A stack with zero or negative amount counts as empty, as does any air type.
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }
}
