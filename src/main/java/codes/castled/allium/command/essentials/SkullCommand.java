/*
 * Gives a player head carrying a resolved owner profile to the sender or to a named player.
 * execute works out the owner and target from the arguments, checks that the target's inventory is
 * not busy, and asks the current SkullProfiles to resolve the owner. A future that is already
 * complete is delivered straight away through scheduleDelivery. Otherwise the sender is told the
 * lookup is pending, and delivery is scheduled when the future finishes. deliverOnTarget rechecks
 * online state, inventory and resolution because time can pass before delivery, and deliver builds
 * the item, hands it over and reports.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Implements the {@code /skull} command.
 */
public final class SkullCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    /**
     * Read on every execution, so the command uses whatever profile service is current and handles
     * it being null.
     */
    private final Supplier<SkullProfiles> skullsSupplier;
    /**
     * Builds the head item; the public constructor supplies a plain player head, while the
     * package-private one accepts any factory.
     */
    private final Supplier<ItemStack> headFactory;

    public SkullCommand(PluginStart plugin, Supplier<SkullProfiles> skullsSupplier) {
        this(plugin, skullsSupplier, () -> new ItemStack(Material.PLAYER_HEAD));
    }

    SkullCommand(PluginStart plugin, Supplier<SkullProfiles> skullsSupplier,
                 Supplier<ItemStack> headFactory) {
        this.plugin = plugin;
        this.skullsSupplier = skullsSupplier;
        this.headFactory = headFactory;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SKULL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Player target;
        String owner;
        // With zero arguments the sender receives their own head, and with one the named owner's
        // head. With two, the arguments are owner then target, the only form a console can use.
        if (args.length == 0) {
            if (!(context.sender() instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
            owner = self.getName();
        } else if (args.length == 1) {
            if (!(context.sender() instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
            owner = args[0];
        } else {
            owner = args[0];
            target = context.resolveSelfOrTarget(1);
            if (target == null) return;
        }
        // Checked before resolving so a busy inventory is refused without starting a lookup;
        // deliverOnTarget checks again because the state can change while waiting.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, context.sender(), target)) return;
        SkullProfiles skulls = skullsSupplier.get();
        if (skulls == null) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_INVALID, "{owner}", owner);
            return;
        }
        final CompletableFuture<SkullProfiles.Resolved> future;
        try {
            future = skulls.resolve(owner);
        } catch (ItemBuildException ignored) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_INVALID, "{owner}", owner);
            return;
        }
        if (future.isDone()) {
            // The future is already done, so join returns at once and delivery does not wait.
            scheduleDelivery(context, target, owner,
                    future.isCompletedExceptionally() ? null : future.join());
            return;
        }
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_PENDING, "{owner}", owner);
        // The callback may run off the server thread, and a future that failed passes a null
        // resolution, which deliverOnTarget reports as an invalid owner. Under Folia delivery goes
        // to the target's thread; otherwise it goes to the server thread through the scheduler, or
        // runs inline when there is no scheduler.
        future.whenComplete((resolution, throwable) -> {
            if (BukkitServerThread.isFolia()) {
                scheduleDelivery(context, target, owner, resolution);
                return;
            }
            Runnable delivery = () -> deliverOnTarget(context, target, owner, resolution);
            if (plugin.getScheduler() != null) {
                plugin.getScheduler().runOnServer(delivery);
            } else {
                delivery.run();
            }
        });
    }

    private void scheduleDelivery(BukkitCommandContext context, Player target, String owner,
                                  SkullProfiles.Resolved resolution) {
        // The name is captured now so the not-found message can still name the player if the
        // target cannot be reached later.
        String displayName = target.getName();
        // Runs delivery on the target's thread, or sends the not-found message when onTarget takes
        // its fallback.
        UtilitySupport.onTarget(plugin, context.sender(), target,
                () -> deliverOnTarget(context, target, owner, resolution),
                () -> UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_NOT_FOUND,
                        "{player}", displayName));
    }

    private void deliverOnTarget(BukkitCommandContext context, Player target, String owner,
                                 SkullProfiles.Resolved resolution) {
        if (!target.isOnline()) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_NOT_FOUND,
                    "{player}", target.getName());
            return;
        }
        if (!UtilitySupport.guardInventoryNotBusy(plugin, context.sender(), target)) return;
        if (resolution == null) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_INVALID, "{owner}", owner);
            return;
        }
        deliver(context, target, owner, resolution);
    }

    private void deliver(BukkitCommandContext context, Player target, String owner,
                         SkullProfiles.Resolved resolution) {
        ItemStack head = headFactory.get();
        // If the factory's item has no skull meta, the head is handed over without a profile.
        if (head.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwnerProfile(resolution.profile());
            head.setItemMeta(meta);
        }
        // addItem returns whatever did not fit; those items are dropped at the player's location,
        // air stacks are skipped, and nothing is dropped when the world is null.
        Map<Integer, ItemStack> leftover = target.getInventory().addItem(head);
        if (leftover != null && !leftover.isEmpty() && target.getWorld() != null) {
            for (ItemStack item : leftover.values()) {
                if (!UtilitySupport.isAir(item)) target.getWorld().dropItemNaturally(target.getLocation(), item);
            }
        }
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_GIVEN,
                "{owner}", owner, "{player}", target.getName());
        // Reference comparison, so a sender who is also the target gets one message and no audit
        // entry.
        if (target != context.sender()) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_SKULL_GIVEN,
                    "{owner}", owner, "{player}", target.getName());
            UtilitySupport.audit(plugin, context.sender(), "skull",
                    "owner=" + owner + " target=" + target.getName()
                            + " degraded=" + resolution.degraded());
        }
        // A degraded resolution still delivers the head, and the sender also learns the reason
        // when one was supplied.
        if (resolution.degraded() && resolution.warning() != null) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_DEGRADED,
                    "{owner}", owner, "{reason}", resolution.warning());
        }
    }
}
