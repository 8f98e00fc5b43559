/*
 * Parses /enchant arguments into an enchantment token, a level and an optional target name, then
 * resolves the target: either the sender, or a visible online player when the sender has the
 * others permission. It then edits the target's main-hand item inside UtilitySupport.onTarget.
 * Level 0 removes the enchantment; any other level goes to EnchantmentAdapter.apply with the
 * unsafe flag. Audit entries are written when the command acts on another player or when unsafe
 * levels are allowed.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.EnchantArgParser;
import codes.castled.allium.item.library.EnchantFeedback;
import codes.castled.allium.item.library.EnchantmentAdapter;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Optional;
import java.util.function.Function;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** /enchant — applies an enchant to the held item, or removes it at level 0. */
public final class EnchantCommand implements SpecCommandHandler {

  private final PluginStart plugin;
  /**
   * Used twice: by the parser, to tell an enchantment token apart from other tokens, and again to
   * resolve the final Enchantment.
   */
  private final Function<String, Optional<Enchantment>> enchantFinder;

  public EnchantCommand(PluginStart plugin) {
    this(plugin, EnchantmentAdapter::find);
  }

  /** Lets callers supply the name-to-enchantment lookup. */
  EnchantCommand(PluginStart plugin, Function<String, Optional<Enchantment>> enchantFinder) {
    this.plugin = plugin;
    this.enchantFinder = enchantFinder;
  }

  @Override
  public CommandSpec spec() {
    return CoreCommandSpecs.ENCHANT;
  }

  @Override
  public void execute(BukkitCommandContext context) {
    // The parser gets two predicates, one for whether a token names an enchantment and one for
    // whether a name is an online player the sender can see; with a null server the second is
    // false, and isVisiblePlayer is never reached.
    var parsed = EnchantArgParser.parse(
        context.args(),
        token -> enchantFinder.apply(token).isPresent(),
        name -> plugin.getServer() != null && isVisiblePlayer(context, name));
    if (parsed.isEmpty()) {
      // Console senders are shown the console usage, which requires a target; players are shown
      // the self usage.
      context.sendInvalidArgs(
          context.sender() instanceof Player ? spec().selfUsage() : spec().consoleUsage());
      return;
    }
    EnchantArgParser.ParsedEnchant enchant = parsed.get();

    final Player target;
    if (enchant.targetName() != null) {
      if (!context.sender().hasPermission("allium.enchant.others")) {
        UtilitySupport.send(plugin, context.sender(), Messages.NO_PERMISSION, "{cmd}", "enchant for others");
        return;
      }
      target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, context.sender(), enchant.targetName());
      if (target == null) return;
    } else if (context.sender() instanceof Player player) {
      target = player;
    } else {
      // The console has no hand of its own, so it must name a target.
      context.sendInvalidArgs(spec().consoleUsage());
      return;
    }

    var lookup = enchantFinder.apply(enchant.enchantmentToken());
    if (lookup.isEmpty()) {
      UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_UNKNOWN,
          "{enchant}", enchant.enchantmentToken());
      return;
    }
    Enchantment enchantment = lookup.get();
    // Unsafe levels need both the config option and the permission.
    boolean allowUnsafe = plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
        && context.sender().hasPermission("allium.enchant.unsafe");
    UtilitySupport.onTarget(plugin, context.sender(), target, () -> {
      if (!UtilitySupport.guardInventoryNotBusy(plugin, context.sender(), target)) return;
      ItemStack hand = target.getInventory().getItemInMainHand();
      if (UtilitySupport.isAir(hand) || hand.getItemMeta() == null) {
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_HOLD_ITEM);
        return;
      }
      ItemMeta meta = hand.getItemMeta();
      String enchantName = UtilitySupport.enchantName(enchantment.getKey());
      String itemName = UtilitySupport.itemName(hand);
      if (enchant.level() == 0) {
        // Items with EnchantmentStorageMeta hold stored enchantments, so removal goes there rather
        // than to the item's own enchantments.
        if (meta instanceof EnchantmentStorageMeta storage) storage.removeStoredEnchant(enchantment);
        else meta.removeEnchant(enchantment);
        hand.setItemMeta(meta);
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_REMOVED,
            "{enchant}", enchantName, "{player}", target.getName(), "{item}", itemName);
        if (target != context.sender()) {
          UtilitySupport.audit(plugin, context.sender(), "enchant_remove",
              "target=" + target.getName() + " enchant=" + enchantName + " item=" + itemName);
        }
        return;
      }
      final String outcome;
      try {
        // The level is passed as text. A non-null result goes to EnchantFeedback. An
        // ItemBuildException's message goes to EnchantFeedback as well, and when that returns
        // false the unknown-enchant message is sent instead.
        outcome = EnchantmentAdapter.apply(hand, meta, enchantment, "" + enchant.level(), allowUnsafe);
        if (outcome != null) {
          EnchantFeedback.send(plugin, context.sender(), outcome);
        }
      } catch (ItemBuildException ex) {
        if (!EnchantFeedback.send(plugin, context.sender(), ex.getMessage())) {
          UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_UNKNOWN,
              "{enchant}", enchant.enchantmentToken());
        }
        return;
      }
      // Reported level: exact when unsafe is allowed, otherwise capped at the enchantment's maximum.
      int shownLevel = allowUnsafe ? enchant.level() : Math.min(enchant.level(), enchantment.getMaxLevel());
      // Changes to an ItemMeta reach the item only once the meta is set back on the stack.
      hand.setItemMeta(meta);
      UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_ENCHANT_APPLIED,
          "{enchant}", enchantName, "{level}", Integer.toString(shownLevel),
          "{player}", target.getName(), "{item}", itemName);
      // Self-use within safe levels is not audited; any use with unsafe levels allowed, or on
      // another player's item, is audited.
      if (allowUnsafe || target != context.sender()) {
        UtilitySupport.audit(plugin, context.sender(), "enchant",
            "target=" + target.getName() + " enchant=" + enchantName + " level=" + enchant.level()
                + " unsafe=" + allowUnsafe + " item=" + itemName);
      }
    });
  }

  private boolean isVisiblePlayer(BukkitCommandContext context, String name) {
    Player exact = plugin.getServer().getPlayer(name);
    return exact != null && PlayerNameVisibility.canSeeTarget(context.sender(), exact);
  }
}
