/*
 * Turns a player's experience into a tagged experience-bottle item and redeems such items on
 * right-click. The amount and signer are stored in the item's persistent data under plugin-scoped
 * keys. Self-use takes the points out of the player's total experience, but only after the bottle
 * fits in the inventory. Giving to another player mints the bottle without deducting anything. The
 * interact listener recognises the stored amount, cancels the vanilla throw, consumes one item and
 * adds the points up to Experience.MAX_POINTS.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.xp.Experience;
import codes.castled.allium.xp.XpBottles;

import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.IntBinaryOperator;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Converts exact Experience state into redeemable experience vouchers without touching vanilla orbs. */
public final class XpBottleCommand implements SpecCommandHandler, Listener {
    /**
     * Holding either of the two "other" nodes is enough to give bottles to others.
     */
    public static final String PERMISSION_USE = "allium.xpbottle";
    public static final String PERMISSION_OTHER = "allium.xpbottle.other";
    public static final String PERMISSION_OTHERS_ALIAS = "allium.xpbottle.others";
    public static final String KEY_AMOUNT = "xp_voucher_amount";
    public static final String KEY_SIGNER = "xp_voucher_signer";

    private final PluginStart plugin;
    private final NamespacedKey amountKey;
    private final NamespacedKey signerKey;
    /**
     * Builds the bottle from the point count and signer name. It defaults to createBottle, and the
     * package-private constructor can substitute a different factory.
     */
    private final BiFunction<Integer, String, ItemStack> bottleFactory;

    public XpBottleCommand(PluginStart plugin) {
        this(plugin, null);
    }

    XpBottleCommand(PluginStart plugin, BiFunction<Integer, String, ItemStack> factory) {
        this.plugin = plugin;
        this.amountKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), KEY_AMOUNT);
        this.signerKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), KEY_SIGNER);
        this.bottleFactory = factory == null ? this::createBottle : factory;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.XPBOTTLE;
    }

    public NamespacedKey amountKey() {
        return amountKey;
    }

    public NamespacedKey signerKey() {
        return signerKey;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // One argument creates a bottle for the sender from their own experience. Two arguments
        // give a bottle to the named player.
        if (args.length < 1 || args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        boolean giveOthers = args.length == 2;
        if (!giveOthers) {
            if (!(sender instanceof Player player)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            boolean all = args[0].equalsIgnoreCase("all");
            // For self-use the randomizer always returns the lower bound, so a range never draws a
            // random amount from the player's own experience.
            OptionalInt parsed = all ? OptionalInt.empty() : parseAmount(args[0], false, (min, max) -> min);
            if (!all && parsed.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_XP_INVALID,
                        "{input}", args[0],
                        "{max}", Integer.toString(Experience.MAX_LEVEL));
                return;
            }
            UtilitySupport.onOwner(plugin, player, () -> {
                if (!player.isOnline() || !UtilitySupport.guardInventoryNotBusy(plugin, player, player)) return;
                long total = XpCommand.state(player).total();
                // "all" is capped at Integer.MAX_VALUE so that the later int cast cannot overflow.
                long amount = all ? Math.min(Integer.MAX_VALUE, total) : parsed.getAsInt();
                // Zero experience with "all" gives an amount of 0, and the message then shows at
                // least 1 point as the requirement.
                if (amount <= 0 || total < amount) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_XPBOTTLE_NOT_ENOUGH,
                            "{points}", Long.toString(Math.max(1L, amount)),
                            "{current}", Long.toString(total));
                    return;
                }
                int points = (int) amount;
                ItemStack item = bottleFactory.apply(points, player.getName());
                // addItem returns whatever did not fit. Any leftover aborts before experience is
                // deducted, so a full inventory costs nothing.
                if (!player.getInventory().addItem(item).isEmpty()) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_XPBOTTLE_INVENTORY_FULL, "{player}", player.getName());
                    return;
                }
                // The total is rebuilt from the remainder. For example, 500 total minus a
                // 200-point bottle leaves 300.
                XpCommand.apply(player, Experience.fromTotal(total - points));
                UtilitySupport.send(plugin, player, Messages.UTILITY_XPBOTTLE_CREATED, "{points}", Integer.toString(points));
            });
            return;
        }
        if (!canGiveOthers(sender)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION);
            return;
        }
        // Givers may use a range. Equal bounds return that value, and otherwise a value is drawn
        // uniformly with both bounds included.
        OptionalInt parsed = parseAmount(args[0], true, (min, max) -> min == max ? min : ThreadLocalRandom.current().nextInt(min, max + 1));
        if (parsed.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.UTILITY_XP_INVALID,
                    "{input}", args[0],
                    "{max}", Integer.toString(Experience.MAX_LEVEL));
            return;
        }
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[1]);
        if (target == null) return;
        int points = parsed.getAsInt();
        // Non-player senders sign as "Console".
        String signer = sender instanceof Player senderPlayer ? senderPlayer.getName() : "Console";
        // Runs on the target's thread. Re-checking online status and busy state there keeps the
        // inventory from being changed while another module holds it.
        UtilitySupport.onOwner(plugin, target, () -> {
            if (!target.isOnline() || !UtilitySupport.guardInventoryNotBusy(plugin, sender, target)) return;
            ItemStack item = bottleFactory.apply(points, signer);
            if (!target.getInventory().addItem(item).isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_XPBOTTLE_INVENTORY_FULL, "{player}", target.getName());
                return;
            }
            String pointText = Integer.toString(points);
            if (target.equals(sender)) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_XPBOTTLE_CREATED, "{points}", pointText);
            } else {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_XPBOTTLE_GIVEN, "{points}", pointText, "{player}", target.getName());
                UtilitySupport.send(plugin, target, Messages.UTILITY_XPBOTTLE_RECEIVED, "{points}", pointText, "{signer}", signer);
            }
        });
    }

    /**
     * Runs at lowest priority and even for already-cancelled events, so tagged bottles are
     * intercepted before other listeners.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        EquipmentSlot hand = event.getHand();
        if (hand != EquipmentSlot.HAND && hand != EquipmentSlot.OFF_HAND) return;
        Player player = event.getPlayer();
        ItemStack item = hand == EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        if (item == null || item.getType() != Material.EXPERIENCE_BOTTLE || item.getAmount() <= 0) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Only bottles carrying a positive stored amount are handled. Plain experience bottles
        // fall through to vanilla behaviour.
        Integer points = meta.getPersistentDataContainer().get(amountKey, PersistentDataType.INTEGER);
        if (points == null || points <= 0) return;
        // Cancelling and denying item use stops the vanilla throw, so no orbs spawn and the item
        // is consumed only below.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);
        var state = XpCommand.state(player);
        // A player already at the cap keeps the bottle.
        if (state.total() >= Experience.MAX_POINTS) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_XPBOTTLE_MAX_XP);
            return;
        }
        // Consumes exactly one bottle from the hand that was used. Clearing the slot covers a
        // stack of one.
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else if (hand == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(null);
        } else {
            player.getInventory().setItemInMainHand(null);
        }
        // Points beyond Experience.MAX_POINTS are lost, for example when a bottle is redeemed
        // close to the cap.
        long newTotal = Math.min(Experience.MAX_POINTS, state.total() + points);
        XpCommand.apply(player, Experience.fromTotal(newTotal));
        if (player.getLocation() != null) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0F, 1.15F);
        }
        UtilitySupport.send(plugin, player, Messages.UTILITY_XPBOTTLE_REDEEMED, "{points}", Integer.toString(points));
    }

    /**
     * Rejects non-positive amounts. A null or blank signer becomes "Console".
     */
    public ItemStack createBottle(int points, String signer) {
        if (points <= 0) throw new IllegalArgumentException("xpAmount must be positive");
        String safeSigner = signer == null || signer.isBlank() ? "Console" : signer;
        ItemStack bottle = new ItemStack(Material.EXPERIENCE_BOTTLE, 1);
        ItemMeta meta = bottle.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, points);
            meta.getPersistentDataContainer().set(signerKey, PersistentDataType.STRING, safeSigner);
            // The display name and lore use section-sign color codes. The lore repeats the stored
            // amount and signer for players to read.
            meta.setDisplayName("§b§lXP Bottle §7(Right Click)");
            meta.setLore(List.of(
                    "§fExperience: §a" + points + " XP",
                    "§fSigner: §e" + safeSigner));
            // Adds an enchantment and hides it, which gives the bottle a glint without listing the
            // enchantment. This is skipped if the enchantment cannot be found.
            var unbreaking = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
            if (unbreaking != null) {
                meta.addEnchant(unbreaking, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            bottle.setItemMeta(meta);
        }
        return bottle;
    }

    public static OptionalInt parseAmount(String token, boolean randomRange, IntBinaryOperator randomizer) {
        return XpBottles.parseAmount(token, randomRange, randomizer);
    }

    /**
     * Non-player senders such as the console may always give to others.
     */
    private static boolean canGiveOthers(CommandSender sender) {
        return !(sender instanceof Player) || sender.hasPermission(PERMISSION_OTHER) || sender.hasPermission(PERMISSION_OTHERS_ALIAS);
    }
}
