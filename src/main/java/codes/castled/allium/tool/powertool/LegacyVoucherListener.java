/*
 * Watches right-clicks for held items tagged with a voucher id and either blocks them or swaps
 * them for a powertool stack of the same size. A voucher whose mapped tool does not exist is left
 * to act normally, with a single console warning. While adoption is not allowed, the click is
 * cancelled, the player is reminded at most once per notice interval, and the console is warned
 * once per player. When adoption is allowed, the held stack in the clicked hand is replaced and
 * the change is logged. The notice and warning state is held in concurrent collections for the
 * life of the listener.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.PluginStart;
import codes.castled.allium.importer.VoucherImport;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.Messages;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** Adopts held pre-recode vouchers only while an adoption window is open. */
public final class LegacyVoucherListener implements Listener {

  /**
   * Minimum gap between reminders to the same player: told at 0 s, silent on a click at 9 s, told
   * again at 10.5 s.
   */
  private static final long NOTICE_MILLIS = 10_000L;

  private final PowerToolBehavior powerTools;
  private final ItemService items;
  private final NamespacedKey voucherKey;
  private final PermissionGrantAction.Notifier notifier;
  private final Consumer<String> info;
  private final Consumer<String> warning;
  /**
   * Player id to the wall-clock time of that player's last reminder.
   */
  private final Map<UUID, Long> noticed = new ConcurrentHashMap<>();
  /**
   * Keys "missing:<voucherId>" and "window:<playerId>", so each console warning prints only once
   * per listener instance.
   */
  private final Set<String> warned = ConcurrentHashMap.newKeySet();

  public LegacyVoucherListener(Plugin plugin, PowerToolBehavior powerTools, ItemService items,
      PermissionGrantAction.Notifier notifier, Consumer<String> info, Consumer<String> warning) {
    this.powerTools = powerTools;
    this.items = items;
    // The key's namespace is this plugin's, so only voucher_id tags under that namespace are read.
    this.voucherKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "voucher_id");
    this.notifier = notifier;
    this.info = info;
    this.warning = warning;
  }

  /**
   * LOW priority runs ahead of NORMAL handlers, so a cancellation made here is already visible to
   * them.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onInteract(PlayerInteractEvent event) {
    if (event.getAction() != Action.RIGHT_CLICK_AIR
        && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
      return;
    }
    // A null hand fails both checks and is ignored along with any other slot.
    EquipmentSlot hand = event.getHand();
    if (hand != EquipmentSlot.HAND && hand != EquipmentSlot.OFF_HAND) {
      return;
    }
    Player player = event.getPlayer();
    ItemStack item = hand == EquipmentSlot.HAND
        ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand();
    String voucherId = legacyId(item);
    if (voucherId == null) {
      return;
    }
    String toolName = VoucherImport.toolName(voucherId);
    // The event stays uncancelled on this path, so a voucher that cannot be mapped keeps its
    // normal right-click use.
    if (toolName == null || powerTools.registryTool(toolName).isEmpty()) {
      if (warned.add("missing:" + voucherId)) {
        warning.accept("A pre-recode voucher '" + voucherId + "' held by " + player.getName()
            + " has no powertool " + (toolName == null ? "(its id cannot be a tool name)"
            : "'" + toolName + "'") + "; run /allium import vouchers to make one.");
      }
      return;
    }
    // Cancelling before the window check stops the voucher's normal use in both the blocked and
    // the converted branch.
    event.setCancelled(true);
    if (!items.isPrivilegedAdoptionAllowed()) {
      long now = System.currentTimeMillis();
      Long last = noticed.get(player.getUniqueId());
      // Throttles the chat reminder; the console warning below is separate and fires only on the
      // player's first blocked click.
      if (last == null || now - last > NOTICE_MILLIS) {
        noticed.put(player.getUniqueId(), now);
        notifier.send(player, Messages.POWERTOOL_LEGACY_VOUCHER);
      }
      if (warned.add("window:" + player.getUniqueId())) {
        warning.accept(player.getName() + " holds a pre-recode voucher '" + voucherId
            + "'; it converts to " + toolName + " while /allium adopt-window is open.");
      }
      return;
    }
    // A conversion failure leaves the held voucher untouched and logs the diagnostic on every
    // click, unlike the once-only warnings.
    ResolutionResult converted = powerTools.createToolItem(toolName, item.getAmount());
    ItemStack replacement = converted.itemStack().orElse(null);
    if (replacement == null) {
      warning.accept("Could not convert " + player.getName() + "'s pre-recode voucher '" + voucherId
          + "' to " + toolName + ": " + converted.diagnosticMessage());
      return;
    }
    // Re-applies the held amount so the replacement always matches the voucher stack, whatever
    // createToolItem returned.
    replacement.setAmount(item.getAmount());
    // Writes back to the hand that fired the event, so an off-hand voucher is never moved to the
    // main hand.
    if (hand == EquipmentSlot.HAND) {
      player.getInventory().setItemInMainHand(replacement);
    } else {
      player.getInventory().setItemInOffHand(replacement);
    }
    info.accept("ADOPTED LEGACY VOUCHER: '" + voucherId + "' x" + item.getAmount() + " held by "
        + player.getName() + " is now " + toolName + " (active adoption window).");
  }

  /**
   * Yields a voucher id only for non-air items with meta, no behavior id and a non-blank voucher
   * tag; any other case returns null.
   */
  private @Nullable String legacyId(@Nullable ItemStack item) {
    if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
      return null;
    }
    ItemMeta meta = item.getItemMeta();
    if (meta == null) {
      return null;
    }
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    if (pdc.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
      return null;
    }
    String id = pdc.get(voucherKey, PersistentDataType.STRING);
    return id == null || id.isBlank() ? null : id;
  }
}
