/*
 * Runs a grant action: parses the action value into permission choices, checks that the permission
 * backend can write, selects which choices to grant, and issues one asynchronous write per chosen
 * node. Each write's completion is moved back onto a server thread, or onto the player's own
 * thread on Folia, and handled by settle. On success settle logs and tells the player; on failure
 * it logs, and the first failing write refunds the tool item through the refund function. All
 * writes from one execute call share a single refunded flag, so a player is refunded at most once
 * per use.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.creative.manage.CreativeHolder;
import codes.castled.allium.creative.manage.PermissionBackend;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class PermissionGrantAction implements PowerToolActionHandler {

  /** Delivers a PowerTool message to the wielder. */
  @FunctionalInterface
  public interface Notifier {
    /**
     * Callers here pass placeholders as a name followed by its value, such as "{permission}" then
     * the node.
     */
    void send(CommandSender viewer, Messages message, String... placeholders);
  }

  /**
   * Null when built through the shorter constructor; settle then always goes through
   * scheduler.runOnServer, even on Folia.
   */
  private final @Nullable Plugin plugin;
  private final Supplier<PermissionBackend> permissions;
  private final TaskScheduler scheduler;
  private final Notifier notifier;
  private final Consumer<String> info;
  private final Consumer<String> warning;
  private final RandomGenerator random;
  /**
   * Maps a tool id to a fresh item to hand back after a failed grant; a null result means no
   * refund is given.
   */
  private final Function<String, ItemStack> refund;
  /**
   * Once-only warning keys: "empty:<toolId>" per tool and a single "backend" key for all tools.
   */
  private final Set<String> warned = ConcurrentHashMap.newKeySet();

  public PermissionGrantAction(Supplier<PermissionBackend> permissions, TaskScheduler scheduler,
      Notifier notifier, Consumer<String> info, Consumer<String> warning, RandomGenerator random,
      Function<String, ItemStack> refund) {
    this(null, permissions, scheduler, notifier, info, warning, random, refund);
  }

  public PermissionGrantAction(@Nullable Plugin plugin, Supplier<PermissionBackend> permissions,
      TaskScheduler scheduler, Notifier notifier, Consumer<String> info,
      Consumer<String> warning, RandomGenerator random, Function<String, ItemStack> refund) {
    this.plugin = plugin;
    this.permissions = permissions;
    this.scheduler = scheduler;
    this.notifier = notifier;
    this.info = info;
    this.warning = warning;
    this.random = random;
    this.refund = refund;
  }

  @Override
  public boolean execute(PowerToolContext context, PowerToolAction action) {
    Player player = context.player();
    List<PowerToolGrants.Choice> choices = PowerToolGrants.parse(action.value());
    // No usable node: the console is warned once per tool, the player gets no message, and the
    // action reports failure.
    if (choices.isEmpty()) {
      warnOnce("empty:" + context.toolId(), "PowerTool '" + context.toolId()
          + "' has a grant action with no valid permission node.");
      return false;
    }
    PermissionBackend backend = permissions.get();
    // The player is told on every use, but the console warning is keyed globally and prints only
    // for the first tool that hits it.
    if (backend == null || !backend.canWrite()) {
      notifier.send(player, Messages.POWERTOOL_GRANT_UNAVAILABLE);
      warnOnce("backend", "PowerTool '" + context.toolId() + "' could not grant a permission: it"
          + " needs LuckPerms, or Vault with a permissions plugin.");
      return false;
    }

    CreativeHolder holder = CreativeHolder.player(player.getUniqueId(), player.getName());
    List<PowerToolGrants.Choice> chosen = PowerToolGrants.select(choices,
        node -> {
          // The backend's answer wins; null means it could not tell, and the player then counts as
          // holding the node only if it is explicitly set and granted, so defaults the player
          // merely inherits do not count.
          Boolean own = backend.holds(holder, node);
          if (own != null) {
            return own;
          }
          return player.isPermissionSet(node) && player.hasPermission(node);
        },
        PowerToolGrants.pickAll(action.params()), random);
    // Nothing left to grant: the player is told, and nothing is written.
    if (chosen.isEmpty()) {
      notifier.send(player, Messages.POWERTOOL_GRANT_NOTHING);
      return false;
    }
    PermissionBackend.Actor actor =
        new PermissionBackend.Actor(null, "Allium powertool " + context.toolId());
    // Shared by every write started below, so if two nodes both fail only the first settle to
    // claim it gives the tool back.
    AtomicBoolean refunded = new AtomicBoolean();
    for (PowerToolGrants.Choice choice : chosen) {
      CompletableFuture<Void> grant;
      try {
        // Writes are issued back to back, so their completions, and therefore the settle calls,
        // can arrive in any order.
        grant = backend.writeNode(holder, choice.node(), true, actor);
      } catch (RuntimeException failure) {
        // A synchronous throw is treated like a failed write.
        grant = CompletableFuture.failedFuture(failure);
      }
      // The completion can run on whatever thread finished the write, so settle, which touches the
      // player and the inventory, is handed to the scheduler.
      grant.whenComplete((ignored, failure) -> {
        Runnable settle = () -> settle(context, player, choice.node(), failure, refunded);
        // On Folia the task is bound to the player so it runs on the thread that owns them; the
        // empty runnable is the retired callback and the delay is 0.
        if (BukkitServerThread.isFolia() && plugin != null) {
          BukkitServerThread.runFor(plugin, scheduler, player, settle, () -> {
          }, 0L);
        } else {
          scheduler.runOnServer(settle);
        }
      });
    }
    // True means the writes were issued, not that they succeeded; each outcome reaches the player
    // later through settle.
    return true;
  }

  /** Confirms a success, and only touches the inventory to repair a failure. */
  private void settle(PowerToolContext context, Player player, String node,
      @Nullable Throwable failure, AtomicBoolean refunded) {
    if (failure == null) {
      info.accept("PowerTool '" + context.toolId() + "' granted " + node
          + " to " + player.getName() + ".");
      if (player.isOnline()) {
        notifier.send(player, Messages.POWERTOOL_GRANTED, "{permission}", node);
      }
      return;
    }
    // Unwraps the completion wrapper so the log shows the backend's own exception.
    Throwable cause = failure instanceof CompletionException && failure.getCause() != null
        ? failure.getCause() : failure;
    warning.accept("PowerTool '" + context.toolId() + "' could not grant " + node
        + " to " + player.getName() + ": " + cause);
    // Checking the flag first skips building a refund item once another failure has already
    // refunded; compareAndSet then makes sure only one settle actually gives it. A null refund or
    // an offline player falls through to the failure message, which is itself skipped for an
    // offline player.
    if (!refunded.get()) {
      ItemStack returned = refund.apply(context.toolId());
      if (returned != null && player.isOnline() && refunded.compareAndSet(false, true)) {
        // addItem returns the stacks that did not fit; each is dropped at the player's feet so a
        // full inventory still receives the refund.
        player.getInventory().addItem(returned).values().forEach(overflow -> player.getWorld()
            .dropItemNaturally(player.getLocation(), overflow));
        info.accept("Gave " + player.getName() + " back their " + context.toolId()
            + " after the failed grant.");
        notifier.send(player, Messages.POWERTOOL_GRANT_REFUNDED, "{permission}", node);
        return;
      }
    }
    if (player.isOnline()) {
      notifier.send(player, Messages.POWERTOOL_GRANT_FAILED, "{permission}", node);
    }
  }

  private void warnOnce(String key, String message) {
    if (warned.add(key)) {
      warning.accept(message);
    }
  }
}
