/*
 * Runs a command that turns experience into a tagged bottle item, and a right-click listener that
 * turns such a bottle back into experience. enable() must run first: it resolves the bottle
 * material and the metadata store, and while either is null the command reports the feature
 * unavailable and the listener ignores clicks. With one argument, execute() withdraws from the
 * sender's own experience. With a second argument and the mint permission, it creates a bottle for
 * another player without charging anyone. The amount travels inside the item through
 * LegacyXpBottleData, which onInteract reads back before adding the points and consuming one item
 * from the hand.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.xp.Experience;
import codes.castled.allium.xp.XpBottles;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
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
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * XP bottles that store an experience amount in item metadata and grant it
 * back when right-clicked.
 */
final class LegacyXpBottle implements Listener {

    /**
     * Base permission for both the command and its tab completion; canMint appends a suffix to it.
     */
    private static final String USE = "allium.xpbottle";

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    /**
     * Decides whether a sender may target a player; players failing it are reported as not found
     * and left out of completions.
     */
    private final BiPredicate<CommandSender, Player> canSee;

    private Material bottleType;
    private LegacyXpBottleData data;
    /**
     * Set after the first failed metadata read, so the warning is logged once rather than on every
     * click.
     */
    private boolean metadataReadFailed;

    LegacyXpBottle(JavaPlugin plugin, LegacyMessageManager messages, BiPredicate<CommandSender, Player> canSee) {
        this.plugin = plugin;
        this.messages = messages;
        this.canSee = canSee;
    }

    void enable() {
        // The material is looked up by name, with a second name tried if the first does not match;
        // if neither matches, bottleType stays null and the command reports the feature
        // unavailable.
        bottleType = LegacyCompat.matchMaterial("EXPERIENCE_BOTTLE");
        if (bottleType == null) bottleType = LegacyCompat.matchMaterial("EXP_BOTTLE");
        try {
            // LinkageError is caught alongside reflection failures, so any failure to link the
            // metadata classes leaves data null instead of aborting enable.
            data = LegacyXpBottleData.create(plugin.getServer());
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            plugin.getLogger().warning("XP bottle metadata is unavailable: " + unavailable);
        }
    }

    boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission(USE)) return refuse(sender);
        // One argument withdraws from the sender; two arguments mint for the named player.
        if (args.length < 1 || args.length > 2) return false;

        boolean minting = args.length == 2;
        if (minting && !canMint(sender)) return refuse(sender);
        // A withdrawal needs a player to take experience from, so a non-player sender can only
        // mint.
        if (!minting && !(sender instanceof Player)) return false;
        if (bottleType == null || data == null) return unavailable(sender);

        Player target = minting ? plugin.getServer().getPlayerExact(args[1]) : (Player) sender;
        if (target == null || !canSee.test(sender, target)) {
            messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.", "{player}", args[1]);
            return true;
        }

        // before is null exactly when minting; the later balance check and deduction rely on that
        // null to skip themselves.
        Experience.State before = minting ? null : LegacyExperienceCommand.state(target);
        int amount;
        boolean withdrawAll = !minting && "all".equalsIgnoreCase(args[0]);
        if (withdrawAll) {
            // "all" withdraws the whole current total, narrowed to int.
            amount = (int) before.total();
        } else {
            // The supplier picks uniformly from min to max inclusive. nextLong's upper bound is
            // exclusive, so max + 1L is passed, computed as a long so it cannot overflow at
            // Integer.MAX_VALUE.
            OptionalInt parsed = XpBottles.parseAmount(args[0], minting,
                    (min, max) -> (int) ThreadLocalRandom.current().nextLong(min, max + 1L));
            if (!parsed.isPresent()) {
                messages.send(sender, "utility.xp-invalid", "{prefix} &f{input} &cis not an amount: use points like &f100 &cor levels like &f5L &c(up to level &f{max}&c).",
                        "{input}", args[0], "{max}", Integer.toString(Experience.MAX_LEVEL));
                return true;
            }
            amount = parsed.getAsInt();
        }

        // A withdrawal must fit the player's current experience.
        if (before != null && (amount <= 0 || amount > before.total())) {
            // Math.max keeps the shown requirement at 1 or more; for example, "all" with 0 XP
            // gives amount 0, and the message asks for 1 XP against 0.
            messages.send(sender, "utility.xpbottle-not-enough", "{prefix} &cYou need &f{points} XP &cbut only have &f{current} XP&c.",
                    "{points}", Integer.toString(Math.max(1, amount)), "{current}", Long.toString(before.total()));
            return true;
        }

        // This name is stored in the bottle and shown in its lore and in the recipient's message.
        String signer = sender instanceof Player ? sender.getName() : "Console";
        ItemStack bottle;
        try {
            // A failure here happens before any inventory or experience change, so the command
            // ends with nothing altered.
            bottle = createBottle(amount, signer);
        } catch (ReflectiveOperationException unavailable) {
            plugin.getLogger().warning("Could not write XP bottle metadata: " + unavailable);
            return unavailable(sender);
        }
        // The bottle is placed before experience is taken. addItem returns what it could not
        // place, so a non-empty result ends the command with the player's experience untouched.
        if (!target.getInventory().addItem(bottle).isEmpty()) {
            messages.send(sender, "utility.xpbottle-inventory-full", "{prefix} &c{player}'s inventory is full.", "{player}", target.getName());
            return true;
        }
        // Only withdrawals deduct. For example, 350 points minus a 100-point bottle applies
        // fromTotal(250), which rebuilds level and progress from the new total.
        if (before != null) LegacyExperienceCommand.apply(target, Experience.fromTotal(before.total() - amount));

        String points = Integer.toString(amount);
        // Minting to oneself also counts as target == sender, so that case gets the single
        // "created" message.
        if (target == sender) {
            messages.send(sender, "utility.xpbottle-created", "{prefix} &aCreated an XP bottle for &f{points} XP&a.", "{points}", points);
        } else {
            messages.send(sender, "utility.xpbottle-given", "{prefix} &aGave an XP bottle for &f{points} XP &ato &f{player}&a.",
                    "{points}", points, "{player}", target.getName());
            messages.send(target, "utility.xpbottle-received", "{prefix} &aYou received an XP bottle for &f{points} XP &afrom &f{signer}&a.",
                    "{points}", points, "{signer}", signer);
        }
        return true;
    }

    private ItemStack createBottle(int amount, String signer) throws ReflectiveOperationException {
        ItemStack bottle = new ItemStack(bottleType);
        ItemMeta meta = bottle.getItemMeta();
        // A missing meta is raised as ReflectiveOperationException, so execute's one catch reports
        // it like any metadata write failure.
        if (meta == null) throw new ReflectiveOperationException("The server returned no item metadata");
        data.write(meta, amount, signer);
        meta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + "XP Bottle " + ChatColor.GRAY + "(Right Click)");
        meta.setLore(Arrays.asList(
                ChatColor.WHITE + "Experience: " + ChatColor.GREEN + amount + " XP",
                ChatColor.WHITE + "Signer: " + ChatColor.YELLOW + signer));
        // An enchantment with its listing hidden gives the bottle a glint; if the enchantment name
        // is unknown, the bottle is made without it.
        Enchantment glow = LegacyCompat.matchEnchantment("unbreaking");
        if (glow != null) {
            meta.addEnchant(glow, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        // If the server rejects the meta, the bottle would carry no amount, so this is treated as
        // a write failure.
        if (!bottle.setItemMeta(meta)) throw new ReflectiveOperationException("The server refused the XP bottle metadata");
        return bottle;
    }

    /**
     * LOWEST priority makes this handler one of the first to see the click, so it can cancel the
     * event before later listeners act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        // Without a metadata store, no bottle can be recognised.
        if (data == null) return;
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        EquipmentSlot hand = event.getHand();
        // Only main-hand and off-hand interactions are handled.
        if (hand != EquipmentSlot.HAND && hand != EquipmentSlot.OFF_HAND) return;

        Player player = event.getPlayer();
        PlayerInventory inventory = player.getInventory();
        boolean offHand = hand == EquipmentSlot.OFF_HAND;
        ItemStack held = offHand ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
        // Any item that is not the bottle material or has no meta is left to normal handling,
        // including ordinary bottles.
        if (held == null || held.getType() != bottleType || held.getAmount() <= 0 || !held.hasItemMeta()) return;

        ItemMeta meta = held.getItemMeta();
        if (meta == null) return;
        int amount;
        try {
            // A bottle without the stored amount reads as 0 and is ignored below.
            amount = data.amount(meta);
        } catch (ReflectiveOperationException invalid) {
            if (!metadataReadFailed) {
                plugin.getLogger().warning("Could not read XP bottle metadata: " + invalid);
                metadataReadFailed = true;
            }
            return;
        }
        if (amount <= 0) return;

        // Cancelling before the capacity checks stops a tagged bottle from being thrown as a plain
        // one, even when redemption is refused.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);
        Experience.State before = LegacyExperienceCommand.state(player);
        if (before.total() >= Experience.MAX_POINTS) {
            messages.send(player, "utility.xpbottle-max-xp", "{prefix} &cYour experience is already at the maximum limit.");
            return;
        }
        // The sum is taken as a long. For example, 1000 points plus a 500-point bottle gives 1500,
        // which is refused only if it exceeds MAX_POINTS.
        long after = before.total() + amount;
        if (after > Experience.MAX_POINTS) {
            messages.send(player, "utility.xpbottle-capacity", "{prefix} &cYou don't have room for all the experience in this bottle.");
            return;
        }

        ItemStack remainder = null;
        // A stack of 3 becomes a clone of 2; a stack of 1 leaves remainder null, which empties the
        // hand.
        if (held.getAmount() > 1) {
            remainder = held.clone();
            remainder.setAmount(held.getAmount() - 1);
        }
        // One bottle is consumed from the same hand that was used, before the experience is
        // granted.
        if (offHand) inventory.setItemInOffHand(remainder);
        else inventory.setItemInMainHand(remainder);
        LegacyExperienceCommand.apply(player, Experience.fromTotal(after));
        messages.send(player, "utility.xpbottle-redeemed", "{prefix} &aRedeemed &f{points} XP&a.", "{points}", Integer.toString(amount));
    }

    /**
     * Suggests sample amounts for the first argument, and visible online player names for the
     * second.
     */
    List<String> complete(CommandSender sender, String[] args, String prefix) {
        if (!sender.hasPermission(USE)) return Collections.emptyList();
        if (args.length == 1) {
            return Arrays.asList("all", "100", "5L").stream()
                    .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .collect(Collectors.toList());
        }
        // Player names are offered only to senders who may mint.
        if (args.length == 2 && canMint(sender)) {
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(candidate -> canSee.test(sender, candidate))
                    .map(OfflinePlayer::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private static boolean canMint(CommandSender sender) {
        // Both spellings of the permission are accepted.
        return sender.hasPermission(USE + ".other")
                || sender.hasPermission(USE + ".others");
    }

    /**
     * Returns true so execute can return its result directly as a handled command.
     */
    private boolean unavailable(CommandSender sender) {
        messages.send(sender, "utility.xpbottle-unavailable", "{prefix} &cXP bottle metadata is unavailable on this server.");
        return true;
    }

    /**
     * Returns true so execute can return its result directly as a handled command.
     */
    private boolean refuse(CommandSender sender) {
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return true;
    }
}
