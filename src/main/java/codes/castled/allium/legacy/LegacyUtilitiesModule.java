/*
 * Provides a set of player and item utility commands for a Bukkit server, plus one damage
 * listener. Callers ask handles() whether a command name belongs here, then route it through
 * onCommand() to a private handler and use onTabComplete() for suggestions. /recipe, /firework and
 * /potion go to helper objects built in the constructor. Handlers check sender type and permission
 * first, reply through the runtime's send method, and return true after reporting their own
 * errors. The only state kept between calls is the set of UUIDs with PvP off, which /pvp toggles,
 * onPvpDamage reads and disable() clears.
 */
package codes.castled.allium.legacy;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.TreeType;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Implements Listener so that, once registered, onPvpDamage receives damage events; every other
 * entry point is called directly by the owning code.
 */
final class LegacyUtilitiesModule implements Listener {

    private final JavaPlugin plugin;
    /**
     * Supplies the config and message managers handed to the helpers, and the send routine that
     * nearly every reply in this class goes through.
     */
    private final LegacyBukkitRuntime runtime;
    /**
     * These helper objects own argument handling and completion for /recipe, /firework and
     * /potion. onTabComplete adds a permission check before asking them for suggestions.
     */
    private final LegacyRecipeCommand recipes;
    private final LegacyFireworkCommand fireworks;
    private final LegacyPotionCommand potions;
    /**
     * Holds the UUIDs of players who have switched PvP off, and lives only in memory here. Keying
     * by UUID rather than name means an entry still matches the player if they change their name.
     */
    private final Set<UUID> pvpDisabled = new HashSet<>();

    /**
     * The helpers are created once and reused for every call. The firework helper also reads
     * settings from the config manager, and it shares the runtime's message manager with the
     * potion helper.
     */
    LegacyUtilitiesModule(JavaPlugin plugin, LegacyBukkitRuntime runtime) {
        this.plugin = plugin;
        this.runtime = runtime;
        this.recipes = new LegacyRecipeCommand(plugin.getServer());
        this.fireworks = new LegacyFireworkCommand(runtime.configManager(), runtime.messageManager());
        this.potions = new LegacyPotionCommand(runtime.messageManager());
    }

    /**
     * Every reply goes through here except the /help text and the world broadcast itself, which
     * call sendMessage directly.
     */
    private void send(CommandSender recipient, String message) {
        runtime.send(recipient, message);
    }

    /**
     * Empties the PvP opt-out set, which is the only state this class holds between calls.
     */
    void disable() {
        pvpDisabled.clear();
    }

    /**
     * HIGH priority runs after lower-priority listeners, and ignoreCancelled skips events they
     * already cancelled. Only player victims count. The attacker is either the damaging player or
     * the player who shot the projectile, so projectiles from mobs or blocks leave attacker null
     * and pass untouched.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvpDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player victim = (Player) event.getEntity();
        Player attacker = null;
        Entity damager = event.getDamager();
        if (damager instanceof Player) {
            attacker = (Player) damager;
        } else if (damager instanceof Projectile) {
            Projectile proj = (Projectile) damager;
            // A shooter may be a mob or a block source; only a Player shooter is treated as an
            // attacker.
            if (proj.getShooter() instanceof Player) {
                attacker = (Player) proj.getShooter();
            }
        }
        // Hits a player deals to themselves, such as their own arrow, are never blocked.
        if (attacker == null || attacker.equals(victim)) return;
        // One opt-out is enough: the hit is cancelled if either the victim or the attacker is in
        // the set. The attacker gets the red notice on every blocked hit, not just the first.
        if (pvpDisabled.contains(victim.getUniqueId()) || pvpDisabled.contains(attacker.getUniqueId())) {
            event.setCancelled(true);
            send(attacker, ChatColor.RED + "PvP is disabled for one of you.");
        }
    }

    // ---------------------------------------------------------------- dispatch

    boolean handles(String name) {
        // Names must arrive already lower-cased, because a string switch matches exactly; "Repair"
        // returns false and a null name throws NullPointerException. Every name listed here has a
        // case in onCommand, so a new command needs an entry in both switches.
        switch (name) {
            case "repair":
            case "recipe":
            case "firework":
            case "potion":
            case "disposal":
            case "anvil":
            case "grindstone":
            case "cartographytable":
            case "stonecutter":
            case "loom":
            case "smithing":
            case "rename":
            case "lore":
            case "enchant":
            case "itemflag":
            case "more":
            case "itemdb":
            case "condense":
            case "book":
            case "skull":
            case "give":
            case "i":
            case "ext":
            case "burn":
            case "smite":
            case "nv":
            case "glow":
            case "pvp":
            case "rest":
            case "compass":
            case "ptime":
            case "pweather":
            case "break":
            case "spawner":
            case "tree":
            case "bigtree":
            case "remove":
            case "spawnmob":
            case "gc":
            case "broadcastworld":
            case "fireball":
            case "antioch":
            case "explode":
                return true;
            default:
                return false;
        }
    }

    /**
     * Routes a command name to its handler and returns that handler's result. The private handlers
     * always return true after reporting errors themselves, so false comes only from an unknown
     * name or a delegated helper. Pairs such as give/i and tree/bigtree share one handler through
     * a flag. The six workstation commands share handleWorkstation, each passing its own
     * permission node, inventory type name, method name and display text.
     */
    boolean onCommand(CommandSender sender, String name, String[] args) {
        switch (name) {
            case "repair": return handleRepair(sender, args);
            case "recipe": return recipes.execute(sender, args);
            case "firework": return fireworks.execute(sender, args);
            case "potion": return potions.execute(sender, args);
            case "disposal": return handleDisposal(sender);
            case "anvil": return handleWorkstation(sender, "allium.anvil", "ANVIL", "openAnvil", "Anvil");
            case "grindstone": return handleWorkstation(sender, "allium.grindstone", "GRINDSTONE", "openGrindstone", "Grindstone");
            case "cartographytable": return handleWorkstation(sender, "allium.cartographytable", "CARTOGRAPHY", "openCartographyTable", "Cartography Table");
            case "stonecutter": return handleWorkstation(sender, "allium.stonecutter", "STONECUTTER", "openStonecutter", "Stonecutter");
            case "loom": return handleWorkstation(sender, "allium.loom", "LOOM", "openLoom", "Loom");
            case "smithing": return handleWorkstation(sender, "allium.smithing", "SMITHING", "openSmithingTable", "Smithing Table");
            case "rename": return handleRename(sender, args);
            case "lore": return handleLore(sender, args);
            case "enchant": return handleEnchant(sender, args);
            case "itemflag": return handleItemFlag(sender, args);
            case "more": return handleMore(sender);
            case "itemdb": return handleItemDb(sender, args);
            case "condense": return handleCondense(sender);
            case "book": return handleBook(sender);
            case "skull": return handleSkull(sender, args);
            case "give": return handleGive(sender, args, false);
            case "i": return handleGive(sender, args, true);
            case "ext": return handleExt(sender, args);
            case "burn": return handleBurn(sender, args);
            case "smite": return handleSmite(sender, args);
            case "nv": return handleNightVision(sender, args);
            case "glow": return handleGlow(sender, args);
            case "pvp": return handlePvp(sender, args);
            case "rest": return handleRest(sender, args);
            case "compass": return handleCompass(sender);
            case "ptime": return handlePlayerTime(sender, args);
            case "pweather": return handlePlayerWeather(sender, args);
            case "break": return handleBreak(sender);
            case "spawner": return handleSpawner(sender, args);
            case "tree": return handleTree(sender, args, false);
            case "bigtree": return handleTree(sender, args, true);
            case "remove": return handleRemove(sender, args);
            case "spawnmob": return handleSpawnMob(sender, args);
            case "gc": return handleGc(sender);
            case "broadcastworld": return handleBroadcastWorld(sender, args);
            case "help": return handleHelp(sender, args);
            case "fireball": return handleFireball(sender);
            case "antioch": return handleAntioch(sender);
            case "explode": return handleExplode(sender, args);
            default: return false;
        }
    }

    /**
     * Suggests values for the argument being typed: args.length 1 means the first argument, 2 the
     * second. Candidates are lower-cased and matched with startsWith against prefix, so prefix
     * must already be lower case for anything to match. Commands without a case here get an empty
     * list.
     */
    List<String> onTabComplete(CommandSender sender, String name, String[] args, String prefix) {
        switch (name) {
            case "recipe":
                // Recipe names are offered only for the first argument and only with
                // allium.recipe. Firework and potion pass the whole argument array on, so their
                // helpers decide which position is being typed.
                return args.length == 1 && sender.hasPermission("allium.recipe")
                        ? recipes.complete(prefix) : Collections.emptyList();
            case "firework":
                return sender.hasPermission("allium.firework")
                        ? fireworks.complete(sender, args, prefix) : Collections.emptyList();
            case "potion":
                return sender.hasPermission("allium.potion")
                        ? potions.complete(sender, args, prefix) : Collections.emptyList();
            case "repair":
                return args.length == 1 ? filter(Arrays.asList("hand", "all"), prefix) : Collections.emptyList();
            case "lore":
                return args.length == 1 ? filter(Arrays.asList("add", "set", "remove", "clear"), prefix) : Collections.emptyList();
            case "itemflag":
                if (args.length == 1) {
                    List<String> flags = new ArrayList<>();
                    // Flag names come from the running server's ItemFlag enum, lower-cased, so
                    // suggestions follow whatever flags that version defines. handleItemFlag
                    // upper-cases them back.
                    for (ItemFlag f : ItemFlag.values()) flags.add(f.name().toLowerCase(Locale.ROOT));
                    return filter(flags, prefix);
                }
                return Collections.emptyList();
            case "give":
                if (args.length == 1) return onlinePlayers(prefix);
                return Collections.emptyList();
            case "ext": case "burn": case "smite": case "nv": case "glow": case "pvp":
            case "rest": case "skull": case "explode":
                // Each of these takes a player name first, so only that position is completed.
                // Later arguments, such as burn seconds or explode power, get no suggestions.
                return args.length == 1 ? onlinePlayers(prefix) : Collections.emptyList();
            case "ptime":
                // For ptime and pweather the mode comes first and the optional player second,
                // matching how the handlers read args[0] and args[1]. Raw tick numbers are
                // accepted by /ptime but are not suggested.
                if (args.length == 1) return filter(Arrays.asList("day", "noon", "night", "midnight", "reset"), prefix);
                if (args.length == 2) return onlinePlayers(prefix);
                return Collections.emptyList();
            case "pweather":
                if (args.length == 1) return filter(Arrays.asList("clear", "rain", "reset"), prefix);
                if (args.length == 2) return onlinePlayers(prefix);
                return Collections.emptyList();
            case "remove":
                // "items" is an alias for "drops" in handleRemove, so both are offered.
                return args.length == 1 ? filter(Arrays.asList("drops", "items", "mobs", "monsters", "all"), prefix) : Collections.emptyList();
            case "broadcastworld":
                if (args.length == 1) {
                    List<String> worlds = new ArrayList<>();
                    // World names keep their real case in the result; filter lower-cases them only
                    // for the comparison.
                    for (World w : plugin.getServer().getWorlds()) worlds.add(w.getName());
                    return filter(worlds, prefix);
                }
                return Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    // ---------------------------------------------------------------- repair

    private boolean handleRepair(CommandSender sender, String[] args) {
        // Without an argument, or with any argument other than "all", only the main-hand item is
        // repaired. "all" also needs allium.repair.all.
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can repair items."); return true; }
        if (!sender.hasPermission("allium.repair")) { send(sender, ChatColor.RED + "You do not have permission to use /repair."); return true; }
        Player player = (Player) sender;
        // equalsIgnoreCase means "/repair ALL" also selects the whole inventory, while "/repair
        // foo" falls back to the held item.
        boolean all = args.length > 0 && args[0].equalsIgnoreCase("all");
        if (all && !sender.hasPermission("allium.repair.all")) { send(sender, ChatColor.RED + "You do not have permission to repair all items."); return true; }
        if (!all) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            // A false result covers both items that cannot be repaired and items with no damage,
            // so one message serves both cases.
            if (!LegacyCompat.repairItem(hand)) { send(sender, ChatColor.RED + "Held item cannot be repaired or is already at full durability."); return true; }
            send(sender, ChatColor.GREEN + "Repaired held item.");
            return true;
        }
        int repaired = 0;
        // Main contents are walked first, then armor. Each successful repairItem call adds one, so
        // the total counts repaired stacks, not durability points. Empty slots arrive as null
        // entries and are passed to repairItem as they are.
        for (ItemStack item : player.getInventory().getContents()) if (LegacyCompat.repairItem(item)) repaired++;
        for (ItemStack armor : player.getInventory().getArmorContents()) if (LegacyCompat.repairItem(armor)) repaired++;
        if (repaired == 0) send(sender, ChatColor.YELLOW + "No damaged items found to repair.");
        else send(sender, ChatColor.GREEN + "Repaired " + repaired + " item(s).");
        return true;
    }

    // ---------------------------------------------------------------- disposal / workstations

    private boolean handleDisposal(CommandSender sender) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can open disposal."); return true; }
        if (!sender.hasPermission("allium.disposal")) { send(sender, ChatColor.RED + "You do not have permission to use /disposal."); return true; }
        // Each call opens a new 36-slot inventory owned by the player. This class keeps no
        // reference to it, so nothing placed inside is read back here.
        Inventory inv = Bukkit.createInventory((Player) sender, 36, ChatColor.DARK_RED + "Disposal");
        ((Player) sender).openInventory(inv);
        return true;
    }

    private boolean handleWorkstation(CommandSender sender, String perm, String invType, String paperMethod, String display) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can open a " + display + "."); return true; }
        if (!sender.hasPermission(perm)) { send(sender, ChatColor.RED + "You do not have permission to open a " + display + "."); return true; }
        // LegacyCompat gets both an inventory-type name and a method name. A false result means
        // the station could not be opened, and the player gets only a yellow notice.
        if (!LegacyCompat.openWorkstation((Player) sender, invType, paperMethod)) {
            send(sender, ChatColor.YELLOW + display + " is not available on this Minecraft version.");
        }
        return true;
    }

    // ---------------------------------------------------------------- rename / lore / enchant / itemflag

    private boolean handleRename(CommandSender sender, String[] args) {
        // All arguments are joined with single spaces into the new name, so "/rename &6Old Sword"
        // passes "&6Old Sword" to LegacyCompat.color before it is applied.
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can rename items."); return true; }
        if (!sender.hasPermission("allium.rename")) { send(sender, ChatColor.RED + "You do not have permission to use /rename."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/rename <name>"); return true; }
        Player p = (Player) sender;
        ItemStack hand = p.getInventory().getItemInMainHand();
        // A null stack and an AIR stack are both treated as an empty hand.
        if (hand == null || hand.getType() == Material.AIR) { send(sender, ChatColor.RED + "Hold an item to rename."); return true; }
        ItemMeta meta = hand.getItemMeta();
        // Without meta the item cannot carry a name, and the command ends with no message.
        if (meta == null) return true;
        String colored = LegacyCompat.color(joinArgs(args, 0));
        meta.setDisplayName(colored);
        hand.setItemMeta(meta);
        // GREEN is applied again after the coloured name so the closing full stop is green instead
        // of taking the name's last colour.
        send(sender, ChatColor.GREEN + "Renamed item to " + colored + ChatColor.GREEN + ".");
        return true;
    }

    /**
     * The subcommand is case-insensitive, and each branch also needs enough arguments. Any
     * mismatch, such as "add" with no text, falls through to the usage card at the end.
     */
    private boolean handleLore(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can edit item lore."); return true; }
        if (!sender.hasPermission("allium.lore")) { send(sender, ChatColor.RED + "You do not have permission to use /lore."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/lore <add <text>|set <line> <text>|remove <line>|clear>"); return true; }
        Player p = (Player) sender;
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) { send(sender, ChatColor.RED + "Hold an item to edit its lore."); return true; }
        ItemMeta meta = hand.getItemMeta();
        if (meta == null) return true;
        // Edits a new mutable list filled from the current lore, or an empty one. Changes reach
        // the item only through setLore followed by setItemMeta.
        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("clear")) {
            // Passing null removes the lore entirely instead of storing an empty list.
            meta.setLore(null);
            hand.setItemMeta(meta);
            send(sender, ChatColor.GREEN + "Cleared item lore.");
            return true;
        }
        if (sub.equals("add") && args.length >= 2) {
            lore.add(LegacyCompat.color(joinArgs(args, 1)));
            meta.setLore(lore);
            hand.setItemMeta(meta);
            // The number reported is the new list size, which is the 1-based position of the
            // appended line.
            send(sender, ChatColor.GREEN + "Added lore line #" + lore.size() + ".");
            return true;
        }
        if (sub.equals("set") && args.length >= 3) {
            int idx;
            // Players count lines from 1. Input that is not a number becomes -1 and fails the
            // range check that follows.
            try { idx = Integer.parseInt(args[1]) - 1; } catch (NumberFormatException e) { idx = -1; }
            if (idx < 0 || idx > 32) { send(sender, ChatColor.RED + "Invalid line number."); return true; }
            while (lore.size() <= idx) lore.add("");
            lore.set(idx, LegacyCompat.color(joinArgs(args, 2)));
            meta.setLore(lore);
            hand.setItemMeta(meta);
            send(sender, ChatColor.GREEN + "Updated lore line #" + (idx + 1) + ".");
            return true;
        }
        if (sub.equals("remove") && args.length >= 2) {
            int idx;
            try { idx = Integer.parseInt(args[1]) - 1; } catch (NumberFormatException e) { idx = -1; }
            // Unlike set, remove accepts only lines that already exist. The message echoes the raw
            // argument, so "x" reads "Line #x does not exist."
            if (idx < 0 || idx >= lore.size()) { send(sender, ChatColor.RED + "Line #" + args[1] + " does not exist."); return true; }
            lore.remove(idx);
            // Removing the last remaining line stores null, leaving the item in the same state as
            // the clear subcommand.
            meta.setLore(lore.isEmpty() ? null : lore);
            hand.setItemMeta(meta);
            send(sender, ChatColor.GREEN + "Removed lore line #" + (idx + 1) + ".");
            return true;
        }
        LegacyUsageCards.invalid(sender, "/lore <add <text>|set <line> <text>|remove <line>|clear>");
        return true;
    }

    /**
     * The level defaults to 1. Zero or a negative level removes the enchantment instead of adding
     * it, and anything above 255 is capped at 255.
     */
    private boolean handleEnchant(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can enchant items."); return true; }
        if (!sender.hasPermission("allium.enchant")) { send(sender, ChatColor.RED + "You do not have permission to use /enchant."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/enchant <enchantment> [level]"); return true; }
        Player p = (Player) sender;
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) { send(sender, ChatColor.RED + "Hold an item to enchant."); return true; }
        // Resolving the name is left to LegacyCompat.matchEnchantment; a null result means no
        // match.
        Enchantment ench = LegacyCompat.matchEnchantment(args[0]);
        if (ench == null) { send(sender, ChatColor.RED + "Unknown enchantment '" + args[0] + "'."); return true; }
        int level = 1;
        if (args.length >= 2) {
            try { level = Integer.parseInt(args[1]); } catch (NumberFormatException e) { send(sender, ChatColor.RED + "Level must be an integer."); return true; }
        }
        if (level <= 0) {
            // removeEnchantment runs whether or not the item has the enchantment, and the message
            // reports removal either way.
            hand.removeEnchantment(ench);
            send(sender, ChatColor.GREEN + "Removed enchantment " + ench.getName() + ".");
            return true;
        }
        // addUnsafeEnchantment skips Bukkit's level and item-type checks, so enchantments land
        // even on unsuitable items. A requested level of 300 is applied, and reported, as 255.
        hand.addUnsafeEnchantment(ench, Math.min(255, level));
        send(sender, ChatColor.GREEN + "Applied " + ench.getName() + " " + Math.min(255, level) + ".");
        return true;
    }

    /**
     * Each call toggles one flag on the held item: a flag that is present is removed, and one that
     * is absent is added.
     */
    private boolean handleItemFlag(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can edit item flags."); return true; }
        if (!sender.hasPermission("allium.itemflag")) { send(sender, ChatColor.RED + "You do not have permission to use /itemflag."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/itemflag <flag>"); return true; }
        Player p = (Player) sender;
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) { send(sender, ChatColor.RED + "Hold an item to toggle an item flag."); return true; }
        ItemFlag flag;
        // Input is upper-cased and hyphens become underscores, so "hide-enchants" resolves to
        // HIDE_ENCHANTS. An unknown name makes valueOf throw IllegalArgumentException, which
        // becomes the error reply.
        try { flag = ItemFlag.valueOf(args[0].toUpperCase(Locale.ROOT).replace('-', '_')); }
        catch (IllegalArgumentException e) { send(sender, ChatColor.RED + "Unknown item flag '" + args[0] + "'."); return true; }
        ItemMeta meta = hand.getItemMeta();
        if (meta == null) return true;
        if (meta.hasItemFlag(flag)) {
            meta.removeItemFlags(flag);
            hand.setItemMeta(meta);
            send(sender, ChatColor.GRAY + "Removed flag " + flag.name() + ".");
        } else {
            meta.addItemFlags(flag);
            hand.setItemMeta(meta);
            send(sender, ChatColor.GREEN + "Added flag " + flag.name() + ".");
        }
        return true;
    }

    /**
     * Sets the held stack to its maximum size. Math.max(1, …) keeps the amount positive even if
     * the reported maximum is zero or less.
     */
    private boolean handleMore(CommandSender sender) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /more."); return true; }
        if (!sender.hasPermission("allium.more")) { send(sender, ChatColor.RED + "You do not have permission to use /more."); return true; }
        Player p = (Player) sender;
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) { send(sender, ChatColor.RED + "Hold an item to fill its stack."); return true; }
        hand.setAmount(Math.max(1, hand.getMaxStackSize()));
        send(sender, ChatColor.GREEN + "Filled stack to " + hand.getAmount() + ".");
        return true;
    }

    /**
     * Checks permission first, then takes one of two modes. With an argument it describes a
     * material by name, which also works from the console. Without one it needs a player and
     * describes the held stack.
     */
    private boolean handleItemDb(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.itemdb")) { send(sender, ChatColor.RED + "You do not have permission to use /itemdb."); return true; }
        if (args.length > 0) {
            Material m = LegacyCompat.matchMaterial(args[0]);
            if (m == null) { send(sender, ChatColor.RED + "Unknown material '" + args[0] + "'."); return true; }
            send(sender, ChatColor.LIGHT_PURPLE + "Item: " + ChatColor.WHITE + m.name()
                    + ChatColor.GRAY + " (maxStack=" + m.getMaxStackSize() + ", maxDurability=" + m.getMaxDurability() + ")");
            return true;
        }
        // A console with no argument has no hand to inspect, so it gets the usage card.
        if (!(sender instanceof Player)) { LegacyUsageCards.invalid(sender, "/itemdb <material>"); return true; }
        ItemStack hand = ((Player) sender).getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) { send(sender, ChatColor.RED + "Hold an item or pass a material name."); return true; }
        send(sender, ChatColor.LIGHT_PURPLE + "Item: " + ChatColor.WHITE + hand.getType().name()
                + ChatColor.GRAY + " x" + hand.getAmount() + " (data=" + hand.getDurability() + ", maxStack=" + hand.getMaxStackSize() + ")");
        return true;
    }

    // ---------------------------------------------------------------- condense / book / skull

    private boolean handleCondense(CommandSender sender) {
        // For each source-to-result pair, counts the matching plain items in the main storage
        // slots, converts whole groups of nine, removes exactly that many sources, and adds the
        // results. Items carrying any ItemMeta are skipped in both counting and removal, so named
        // or enchanted items are never consumed.
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can condense items."); return true; }
        if (!sender.hasPermission("allium.condense")) { send(sender, ChatColor.RED + "You do not have permission to use /condense."); return true; }
        Player p = (Player) sender;
        // Material names are resolved at run time, and pairs whose names do not exist on this
        // server are skipped at the null check. A HashMap's iteration order is unspecified, so
        // ingots made from nuggets may or may not be condensed again into blocks within the same
        // run.
        Map<String, String> recipes = new HashMap<>();
        recipes.put("COAL", "COAL_BLOCK");
        recipes.put("IRON_INGOT", "IRON_BLOCK");
        recipes.put("GOLD_INGOT", "GOLD_BLOCK");
        recipes.put("DIAMOND", "DIAMOND_BLOCK");
        recipes.put("EMERALD", "EMERALD_BLOCK");
        recipes.put("REDSTONE", "REDSTONE_BLOCK");
        recipes.put("WHEAT", "HAY_BLOCK");
        recipes.put("SLIME_BALL", "SLIME_BLOCK");
        recipes.put("GOLD_NUGGET", "GOLD_INGOT");
        recipes.put("IRON_NUGGET", "IRON_INGOT");
        int totalBlocks = 0;
        for (Map.Entry<String, String> entry : recipes.entrySet()) {
            Material src = LegacyCompat.matchMaterial(entry.getKey());
            Material dst = LegacyCompat.matchMaterial(entry.getValue());
            if (src == null || dst == null) continue;
            int count = 0;
            for (ItemStack item : p.getInventory().getStorageContents()) {
                if (item == null || item.getType() != src) continue;
                if (item.hasItemMeta()) continue;
                count += item.getAmount();
            }
            // Only whole groups are converted: 20 diamonds gives count 20, blocks 2 and toConsume
            // 18, leaving 2 diamonds in the inventory.
            int blocks = count / 9;
            if (blocks <= 0) continue;
            int toConsume = blocks * 9;
            // The storage array is fetched again, edited slot by slot, and written back with
            // setStorageContents so the removals reach the inventory.
            ItemStack[] contents = p.getInventory().getStorageContents();
            // Slots are drained in order until toConsume reaches zero. Whole stacks are taken
            // first; emptied slots become null and the last stack touched may only be reduced.
            for (int i = 0; i < contents.length && toConsume > 0; i++) {
                ItemStack item = contents[i];
                if (item == null || item.getType() != src || item.hasItemMeta()) continue;
                int take = Math.min(toConsume, item.getAmount());
                toConsume -= take;
                if (item.getAmount() == take) contents[i] = null;
                else item.setAmount(item.getAmount() - take);
            }
            p.getInventory().setStorageContents(contents);
            // Results are added after the sources are removed, so the freed slots can hold them.
            // Whatever addItem cannot fit comes back in the map and is dropped at the player's
            // feet.
            Map<Integer, ItemStack> overflow = p.getInventory().addItem(new ItemStack(dst, blocks));
            for (ItemStack drop : overflow.values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), drop);
            }
            // totalBlocks counts results of every kind, ingots from nuggets included, which is why
            // the message says block(s)/ingot(s).
            totalBlocks += blocks;
        }
        if (totalBlocks == 0) send(sender, ChatColor.YELLOW + "No condensable stacks found.");
        else send(sender, ChatColor.GREEN + "Condensed items into " + totalBlocks + " block(s)/ingot(s).");
        return true;
    }

    /**
     * Swaps a held written book for a writable book carrying the same pages.
     */
    private boolean handleBook(CommandSender sender) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can unsign books."); return true; }
        if (!sender.hasPermission("allium.book")) { send(sender, ChatColor.RED + "You do not have permission to use /book."); return true; }
        Player p = (Player) sender;
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.WRITTEN_BOOK) {
            send(sender, ChatColor.RED + "Hold a written book to unlock it for editing.");
            return true;
        }
        // Tries the WRITABLE_BOOK name first, then BOOK_AND_QUILL. If neither resolves, the
        // command ends without a message.
        Material writable = LegacyCompat.matchMaterial("WRITABLE_BOOK");
        if (writable == null) writable = LegacyCompat.matchMaterial("BOOK_AND_QUILL");
        if (writable == null) return true;
        // A new stack of one is built, and setItemInMainHand replaces the whole held stack with
        // it. Only the pages are copied across, so the title and author are not carried over.
        ItemStack unlocked = new ItemStack(writable, 1);
        // Pages are copied only when both metas are BookMeta; otherwise the player receives an
        // empty writable book.
        if (hand.getItemMeta() instanceof BookMeta && unlocked.getItemMeta() instanceof BookMeta) {
            BookMeta src = (BookMeta) hand.getItemMeta();
            BookMeta dst = (BookMeta) unlocked.getItemMeta();
            dst.setPages(src.getPages());
            unlocked.setItemMeta(dst);
        }
        p.getInventory().setItemInMainHand(unlocked);
        send(sender, ChatColor.GREEN + "Unlocked book for editing.");
        return true;
    }

    /**
     * Defaults to the sender's own name. The name and its getOfflinePlayer result are both passed
     * to LegacyCompat.createPlayerHead, and a head that does not fit is dropped at the player's
     * feet.
     */
    private boolean handleSkull(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /skull."); return true; }
        if (!sender.hasPermission("allium.skull")) { send(sender, ChatColor.RED + "You do not have permission to use /skull."); return true; }
        Player p = (Player) sender;
        String ownerName = args.length >= 1 ? args[0] : p.getName();
        OfflinePlayer op = plugin.getServer().getOfflinePlayer(ownerName);
        ItemStack head = LegacyCompat.createPlayerHead(ownerName, op);
        Map<Integer, ItemStack> overflow = p.getInventory().addItem(head);
        for (ItemStack drop : overflow.values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), drop);
        }
        send(sender, ChatColor.GREEN + "Gave you the head of " + ownerName + ".");
        return true;
    }

    // ---------------------------------------------------------------- give / i / ext / burn / smite

    private boolean handleGive(CommandSender sender, String[] args, boolean selfOnly) {
        // Serves /give, which targets any online player and needs allium.give, and /i, which
        // targets only the sender and needs allium.i. selfOnly decides where the material and
        // amount sit in args.
        String perm = selfOnly ? "allium.i" : "allium.give";
        if (!sender.hasPermission(perm)) { send(sender, ChatColor.RED + "You do not have permission to use this command."); return true; }
        Player target;
        String matRaw;
        int amount = 1;
        if (selfOnly) {
            if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /i."); return true; }
            if (args.length < 1) { LegacyUsageCards.invalid(sender, "/i <material> [amount]"); return true; }
            target = (Player) sender;
            matRaw = args[0];
            if (args.length >= 2) {
                // The amount is clamped to 1..2304. An unparsable amount is ignored, leaving the
                // default of 1.
                try { amount = Math.max(1, Math.min(2304, Integer.parseInt(args[1]))); } catch (NumberFormatException ignored) {}
            }
        } else {
            if (args.length < 2) { LegacyUsageCards.invalid(sender, "/give <player> <material> [amount]"); return true; }
            target = findOnline(args[0]);
            if (target == null) { send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online."); return true; }
            matRaw = args[1];
            if (args.length >= 3) {
                try { amount = Math.max(1, Math.min(2304, Integer.parseInt(args[2]))); } catch (NumberFormatException ignored) {}
            }
        }
        Material mat = LegacyCompat.matchMaterial(matRaw);
        // AIR is rejected along with unknown names, so no empty stack is ever handed out.
        if (mat == null || mat == Material.AIR) { send(sender, ChatColor.RED + "Unknown item '" + matRaw + "'."); return true; }
        int remaining = amount;
        // Items go in batches no larger than the material's max stack: 150 of a 64-stack item are
        // added as 64, 64 and 22, and an unstackable item one at a time. Each batch's overflow is
        // dropped at the target's location.
        int maxStack = Math.max(1, mat.getMaxStackSize());
        while (remaining > 0) {
            int batch = Math.min(remaining, maxStack);
            remaining -= batch;
            Map<Integer, ItemStack> overflow = target.getInventory().addItem(new ItemStack(mat, batch));
            for (ItemStack drop : overflow.values()) {
                target.getWorld().dropItemNaturally(target.getLocation(), drop);
            }
        }
        // The message reports the requested amount even when part of it was dropped instead of
        // stored.
        send(sender, ChatColor.GREEN + "Gave " + amount + "x " + mat.name() + " to " + target.getName() + ".");
        return true;
    }

    /**
     * The base permission is checked first. resolveSelfOrOther then handles the optional player
     * argument and its .others permission, and returns null only after it has already told the
     * sender why.
     */
    private boolean handleExt(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.ext")) { send(sender, ChatColor.RED + "You do not have permission to use /ext."); return true; }
        Player target = resolveSelfOrOther(sender, args, "allium.ext.others", "/ext <player>");
        if (target == null) return true;
        // Setting fire ticks to zero stops burning at once.
        target.setFireTicks(0);
        // target.equals(sender) is true when no player was named or the sender named themselves,
        // which picks the "yourself" wording.
        send(sender, ChatColor.GREEN + "Extinguished " + (target.equals(sender) ? "yourself." : target.getName() + "."));
        return true;
    }

    /**
     * Seconds default to 10 and are clamped to 1..300; unparsable input keeps 10. Fire ticks use
     * 20 ticks per second, so 15 seconds becomes 300 ticks.
     */
    private boolean handleBurn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.burn")) { send(sender, ChatColor.RED + "You do not have permission to use /burn."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/burn <player> [seconds]"); return true; }
        Player target = findOnline(args[0]);
        if (target == null) { send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online."); return true; }
        int seconds = 10;
        if (args.length >= 2) {
            try { seconds = Math.max(1, Math.min(300, Integer.parseInt(args[1]))); } catch (NumberFormatException ignored) {}
        }
        target.setFireTicks(seconds * 20);
        send(sender, ChatColor.GREEN + "Set " + target.getName() + " on fire for " + seconds + "s.");
        return true;
    }

    /**
     * With a name, any sender, the console included, can strike that player. Without one, a player
     * strikes the block they are looking at.
     */
    private boolean handleSmite(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.smite")) { send(sender, ChatColor.RED + "You do not have permission to use /smite."); return true; }
        if (args.length >= 1) {
            Player target = findOnline(args[0]);
            if (target == null) { send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online."); return true; }
            target.getWorld().strikeLightning(target.getLocation());
            send(sender, ChatColor.GREEN + "Smote " + target.getName() + ".");
            return true;
        }
        if (!(sender instanceof Player)) { LegacyUsageCards.invalid(sender, "/smite <player>"); return true; }
        Player p = (Player) sender;
        // A null transparent set means only air is see-through; the search reaches up to 120
        // blocks.
        Block b = p.getTargetBlock((Set<Material>) null, 120);
        if (b != null) p.getWorld().strikeLightning(b.getLocation());
        return true;
    }

    // ---------------------------------------------------------------- nv / glow / pvp / rest

    private boolean handleNightVision(CommandSender sender, String[] args) {
        // Toggles the effect: existing night vision of any length is removed, and otherwise a new
        // effect is applied.
        if (!sender.hasPermission("allium.nv")) { send(sender, ChatColor.RED + "You do not have permission to use /nv."); return true; }
        Player target = resolveSelfOrOther(sender, args, "allium.nv.others", "/nv <player>");
        if (target == null) return true;
        if (target.hasPotionEffect(PotionEffectType.NIGHT_VISION)) {
            target.removePotionEffect(PotionEffectType.NIGHT_VISION);
            send(target, ChatColor.GRAY + "Night vision disabled.");
        } else {
            // The duration is 20 × 60 × 60 × 24 = 1,728,000 ticks, which is 24 hours at 20 ticks
            // per second. Amplifier 0 is the base level, and the two false flags make the effect
            // non-ambient and hide its particles.
            target.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 20 * 60 * 60 * 24, 0, false, false));
            send(target, ChatColor.GREEN + "Night vision enabled.");
        }
        // The target always hears about the change. The sender gets a separate confirmation only
        // when they toggled someone else.
        if (!target.equals(sender)) {
            send(sender, ChatColor.GREEN + "Toggled night vision for " + target.getName() + ".");
        }
        return true;
    }

    private boolean handleGlow(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.glow")) { send(sender, ChatColor.RED + "You do not have permission to use /glow."); return true; }
        Player target = resolveSelfOrOther(sender, args, "allium.glow.others", "/glow <player>");
        if (target == null) return true;
        // The glow state is read from the player and flipped, so this class keeps no record of it.
        boolean next = !target.isGlowing();
        target.setGlowing(next);
        send(target, ChatColor.GREEN + "Glow " + (next ? "enabled." : "disabled."));
        if (!target.equals(sender)) {
            send(sender, ChatColor.GREEN + "Glow " + (next ? "enabled" : "disabled") + " for " + target.getName() + ".");
        }
        return true;
    }

    private boolean handlePvp(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.pvp")) { send(sender, ChatColor.RED + "You do not have permission to use /pvp."); return true; }
        Player target = resolveSelfOrOther(sender, args, "allium.pvp.others", "/pvp <player>");
        if (target == null) return true;
        // Set.remove returns true only when the UUID was present, so one call both tests the state
        // and turns PvP back on. Otherwise the UUID is added and PvP is off; onPvpDamage applies
        // the change from the next hit.
        if (pvpDisabled.remove(target.getUniqueId())) {
            send(target, ChatColor.GREEN + "PvP enabled.");
        } else {
            pvpDisabled.add(target.getUniqueId());
            send(target, ChatColor.GRAY + "PvP disabled.");
        }
        if (!target.equals(sender)) {
            send(sender, ChatColor.GREEN + "Toggled PvP for " + target.getName() + ".");
        }
        return true;
    }

    /**
     * A false result from LegacyCompat.resetRestStatistic means nothing was reset. Then only the
     * sender is told, and the target gets no message.
     */
    private boolean handleRest(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.rest")) { send(sender, ChatColor.RED + "You do not have permission to use /rest."); return true; }
        Player target = resolveSelfOrOther(sender, args, "allium.rest.others", "/rest <player>");
        if (target == null) return true;
        if (LegacyCompat.resetRestStatistic(target)) {
            send(target, ChatColor.GREEN + "You feel rested.");
            if (!target.equals(sender)) {
                send(sender, ChatColor.GREEN + "Reset rest timer for " + target.getName() + ".");
            }
        } else {
            send(sender, ChatColor.YELLOW + "Phantom insomnia tracking was introduced in Minecraft 1.13.");
        }
        return true;
    }

    // ---------------------------------------------------------------- compass / ptime / pweather / break / spawner / tree / bigtree

    private boolean handleCompass(CommandSender sender) {
        // Yaw is first normalised into 0..360, because getYaw can be negative or beyond 360.
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /compass."); return true; }
        if (!sender.hasPermission("allium.compass")) { send(sender, ChatColor.RED + "You do not have permission to use /compass."); return true; }
        float yaw = ((((Player) sender).getLocation().getYaw() % 360) + 360) % 360;
        // Bukkit yaw puts south at 0 and west at 90, so the array starts at South and steps 45
        // degrees per entry in that direction.
        String[] dirs = new String[]{"South", "Southwest", "West", "Northwest", "North", "Northeast", "East", "Southeast"};
        // Rounding picks the nearest sector, and % 8 folds 360 back to South. Yaw -100 becomes
        // 260, and 260 / 45 ≈ 5.78 rounds to 6, giving East. Yaw 350 gives 7.78, which rounds to 8
        // and folds to 0, giving South.
        String dir = dirs[Math.round(yaw / 45f) % 8];
        send(sender, ChatColor.LIGHT_PURPLE + "Facing: " + ChatColor.WHITE + dir + ChatColor.GRAY + " (" + Math.round(yaw) + " deg)");
        return true;
    }

    /**
     * The time word comes first and the optional player second. Without a player name the sender
     * is the target, and a console without one gets "Player not found".
     */
    private boolean handlePlayerTime(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.ptime")) { send(sender, ChatColor.RED + "You do not have permission to use /ptime."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/ptime <day|noon|night|midnight|ticks|reset> [player]"); return true; }
        Player target = args.length >= 2 ? findOnline(args[1]) : (sender instanceof Player ? (Player) sender : null);
        if (target == null) { send(sender, ChatColor.RED + "Player not found."); return true; }
        String raw = args[0].toLowerCase(Locale.ROOT);
        if (raw.equals("reset")) {
            target.resetPlayerTime();
            send(sender, ChatColor.GREEN + "Reset player time for " + target.getName() + ".");
            return true;
        }
        long ticks;
        switch (raw) {
            // Named times map to fixed tick values. Anything else is parsed as a raw tick count,
            // so "/ptime 23000" is accepted and "dusk" gets the invalid-time message.
            case "day": ticks = 1000L; break;
            case "noon": ticks = 6000L; break;
            case "night": ticks = 13000L; break;
            case "midnight": ticks = 18000L; break;
            default:
                try { ticks = Long.parseLong(raw); } catch (NumberFormatException e) {
                    send(sender, ChatColor.RED + "Invalid time '" + args[0] + "'."); return true;
                }
        }
        // Passing false makes the value an absolute time instead of an offset from the world
        // clock.
        target.setPlayerTime(ticks, false);
        // The message echoes the lower-cased word or number the player typed, not the tick value
        // it produced.
        send(sender, ChatColor.GREEN + "Set " + target.getName() + "'s personal time to " + raw + ".");
        return true;
    }

    /**
     * Uses the same target rules as /ptime. "sun", "storm" and "downfall" are accepted as aliases,
     * although tab completion offers only clear, rain and reset.
     */
    private boolean handlePlayerWeather(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.pweather")) { send(sender, ChatColor.RED + "You do not have permission to use /pweather."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/pweather <clear|rain|reset> [player]"); return true; }
        Player target = args.length >= 2 ? findOnline(args[1]) : (sender instanceof Player ? (Player) sender : null);
        if (target == null) { send(sender, ChatColor.RED + "Player not found."); return true; }
        String raw = args[0].toLowerCase(Locale.ROOT);
        if (raw.equals("reset")) {
            target.resetPlayerWeather();
            send(sender, ChatColor.GREEN + "Reset player weather for " + target.getName() + ".");
            return true;
        }
        if ("clear".equals(raw) || "sun".equals(raw)) {
            target.setPlayerWeather(WeatherType.CLEAR);
        } else if ("rain".equals(raw) || "storm".equals(raw) || "downfall".equals(raw)) {
            target.setPlayerWeather(WeatherType.DOWNFALL);
        } else {
            LegacyUsageCards.invalid(sender, "/pweather <clear|rain|reset> [player]"); return true;
        }
        send(sender, ChatColor.GREEN + "Set " + target.getName() + "'s personal weather to " + raw + ".");
        return true;
    }

    /**
     * Looks up to 20 blocks ahead. When nothing solid is in range the returned block is air, which
     * the AIR check turns into the hint message.
     */
    private boolean handleBreak(CommandSender sender) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /break."); return true; }
        if (!sender.hasPermission("allium.break")) { send(sender, ChatColor.RED + "You do not have permission to use /break."); return true; }
        Block b = ((Player) sender).getTargetBlock((Set<Material>) null, 20);
        if (b == null || b.getType() == Material.AIR) { send(sender, ChatColor.RED + "Look at a block within 20 blocks."); return true; }
        // Bedrock needs the extra allium.break.bedrock node; every other block type needs only
        // allium.break.
        if (b.getType() == Material.BEDROCK && !sender.hasPermission("allium.break.bedrock")) {
            send(sender, ChatColor.RED + "You cannot break bedrock.");
            return true;
        }
        // setType replaces the block directly, so it produces no drops and fires no break event.
        b.setType(Material.AIR);
        send(sender, ChatColor.GREEN + "Broke target block.");
        return true;
    }

    /**
     * The mob type is parsed before the block is checked, so a misspelled type is reported even
     * when the player is not looking at a spawner.
     */
    private boolean handleSpawner(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /spawner."); return true; }
        if (!sender.hasPermission("allium.spawner")) { send(sender, ChatColor.RED + "You do not have permission to use /spawner."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/spawner <mobType>"); return true; }
        EntityType type;
        try { type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT).replace('-', '_')); }
        catch (IllegalArgumentException e) { send(sender, ChatColor.RED + "Unknown entity type '" + args[0] + "'."); return true; }
        Block b = ((Player) sender).getTargetBlock((Set<Material>) null, 20);
        if (b == null || !(b.getState() instanceof CreatureSpawner)) {
            send(sender, ChatColor.RED + "Look at a mob spawner.");
            return true;
        }
        // getState returns a snapshot, and setSpawnedType changes only that snapshot. update()
        // writes it back to the world; without it the spawner would keep its old mob.
        CreatureSpawner spawner = (CreatureSpawner) b.getState();
        spawner.setSpawnedType(type);
        spawner.update();
        send(sender, ChatColor.GREEN + "Changed spawner to " + type.name() + ".");
        return true;
    }

    /**
     * /tree accepts an optional TreeType name, which is only upper-cased, so hyphens are not
     * converted as they are for spawner types. /bigtree ignores arguments and always uses
     * BIG_TREE.
     */
    private boolean handleTree(CommandSender sender, String[] args, boolean big) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can grow trees."); return true; }
        if (!sender.hasPermission(big ? "allium.bigtree" : "allium.tree")) {
            send(sender, ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        TreeType type = big ? TreeType.BIG_TREE : TreeType.TREE;
        if (!big && args.length >= 1) {
            try { type = TreeType.valueOf(args[0].toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { send(sender, ChatColor.RED + "Unknown tree type '" + args[0] + "'."); return true; }
        }
        Block b = ((Player) sender).getTargetBlock((Set<Material>) null, 30);
        if (b == null || b.getType() == Material.AIR) { send(sender, ChatColor.RED + "Look at a ground block."); return true; }
        // The tree is placed one block above the targeted block. generateTree returns false when
        // it cannot grow there, which becomes the red message.
        boolean grew = b.getWorld().generateTree(b.getLocation().add(0, 1, 0), type);
        send(sender, grew ? ChatColor.GREEN + "Grew " + type.name() + "." : ChatColor.RED + "Could not generate a tree there.");
        return true;
    }

    // ---------------------------------------------------------------- remove / spawnmob / gc / broadcastworld / help

    private boolean handleRemove(CommandSender sender, String[] args) {
        // The radius defaults to 50 and is clamped to 1..500; unparsable input keeps 50.
        // getNearbyEntities takes half-extents, so the area is a box reaching radius blocks each
        // way from the player, not a sphere.
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /remove."); return true; }
        if (!sender.hasPermission("allium.remove")) { send(sender, ChatColor.RED + "You do not have permission to use /remove."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/remove <drops|mobs|monsters|all> [radius]"); return true; }
        Player p = (Player) sender;
        String mode = args[0].toLowerCase(Locale.ROOT);
        double radius = 50.0;
        if (args.length >= 2) {
            try { radius = Math.max(1, Math.min(500, Double.parseDouble(args[1]))); } catch (NumberFormatException ignored) {}
        }
        int removed = 0;
        for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
            // Players are never removed, even in "all" mode.
            if (e instanceof Player) continue;
            boolean match = false;
            // "monsters" matches only Monster, while "mobs" matches any LivingEntity, passive
            // animals included. An unknown mode matches nothing and reports 0 removed.
            if (mode.equals("drops") || mode.equals("items")) match = e instanceof Item;
            else if (mode.equals("monsters")) match = e instanceof Monster;
            else if (mode.equals("mobs")) match = e instanceof LivingEntity;
            else if (mode.equals("all")) match = true;
            if (match) {
                e.remove();
                removed++;
            }
        }
        send(sender, ChatColor.GREEN + "Removed " + removed + " entity/entities within " + Math.round(radius) + "m.");
        return true;
    }

    /**
     * Type names follow the same rule as /spawner: upper-cased, with hyphens turned into
     * underscores. The amount defaults to 1 and is clamped to 1..50.
     */
    private boolean handleSpawnMob(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can spawn mobs."); return true; }
        if (!sender.hasPermission("allium.spawnmob")) { send(sender, ChatColor.RED + "You do not have permission to use /spawnmob."); return true; }
        if (args.length < 1) { LegacyUsageCards.invalid(sender, "/spawnmob <mob> [amount]"); return true; }
        EntityType type;
        try { type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT).replace('-', '_')); }
        catch (IllegalArgumentException e) { send(sender, ChatColor.RED + "Unknown mob '" + args[0] + "'."); return true; }
        int amount = 1;
        if (args.length >= 2) {
            try { amount = Math.max(1, Math.min(50, Integer.parseInt(args[1]))); } catch (NumberFormatException ignored) {}
        }
        Player p = (Player) sender;
        Block target = p.getTargetBlock((Set<Material>) null, 50);
        // Mobs appear centred on top of the looked-at block, offset by +0.5, +1 and +0.5. With no
        // solid block within 50, they appear at the player's own location.
        Location spawnAt = target != null && target.getType() != Material.AIR
                ? target.getLocation().add(0.5, 1, 0.5)
                : p.getLocation();
        for (int i = 0; i < amount; i++) {
            // Every mob spawns at the same point, one spawnEntity call each.
            spawnAt.getWorld().spawnEntity(spawnAt, type);
        }
        send(sender, ChatColor.GREEN + "Spawned " + amount + "x " + type.name() + ".");
        return true;
    }

    /**
     * Only reads and reports figures; it does not request a garbage collection.
     */
    private boolean handleGc(CommandSender sender) {
        if (!sender.hasPermission("allium.gc")) { send(sender, ChatColor.RED + "You do not have permission to use /gc."); return true; }
        Runtime rt = Runtime.getRuntime();
        // Byte counts are integer-divided by 1024², so 1,610,612,736 bytes shows as 1536 MB and
        // any fraction is dropped. Used is total minus free, alloc is the current heap size, and
        // max is the heap ceiling.
        long maxMb = rt.maxMemory() / (1024L * 1024L);
        long allocMb = rt.totalMemory() / (1024L * 1024L);
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
        long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
        double[] tps = LegacyCompat.recentTps(plugin.getServer());
        // Only the first TPS value is shown, capped at 20.0 and formatted with Locale.US so the
        // decimal separator is always a dot. A null or empty array from LegacyCompat shows N/A.
        String tpsText = tps != null && tps.length > 0
                ? String.format(Locale.US, "%.2f", Math.min(20.0, tps[0]))
                : "N/A";
        send(sender, ChatColor.LIGHT_PURPLE + "Server Status: " + ChatColor.GRAY + "Uptime "
                + ChatColor.WHITE + LegacyCompat.formatDuration(uptimeMs)
                + ChatColor.GRAY + ", TPS: " + ChatColor.GREEN + tpsText);
        send(sender, ChatColor.GRAY + "Memory: " + ChatColor.WHITE + usedMb + " MB used / "
                + allocMb + " MB alloc / " + maxMb + " MB max");
        int totalChunks = 0;
        int totalEntities = 0;
        // Chunk and entity totals are summed over every loaded world.
        for (World w : plugin.getServer().getWorlds()) {
            totalChunks += w.getLoadedChunks().length;
            totalEntities += w.getEntities().size();
        }
        send(sender, ChatColor.GRAY + "Players: " + ChatColor.WHITE + plugin.getServer().getOnlinePlayers().size()
                + "/" + plugin.getServer().getMaxPlayers()
                + ChatColor.GRAY + " | Worlds: " + ChatColor.WHITE + plugin.getServer().getWorlds().size()
                + ChatColor.GRAY + " | Chunks: " + ChatColor.WHITE + totalChunks
                + ChatColor.GRAY + " | Entities: " + ChatColor.WHITE + totalEntities);
        return true;
    }

    /**
     * Every argument after the world name becomes the message. Only players in that world at this
     * moment receive it, each through a direct sendMessage call.
     */
    private boolean handleBroadcastWorld(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.broadcastworld")) { send(sender, ChatColor.RED + "You do not have permission to use /broadcastworld."); return true; }
        if (args.length < 2) { LegacyUsageCards.invalid(sender, "/broadcastworld <world> <message>"); return true; }
        World w = plugin.getServer().getWorld(args[0]);
        if (w == null) { send(sender, ChatColor.RED + "Unknown world '" + args[0] + "'."); return true; }
        String formatted = ChatColor.LIGHT_PURPLE + "[Broadcast] " + ChatColor.WHITE + LegacyCompat.color(joinArgs(args, 1));
        for (Player p : w.getPlayers()) p.sendMessage(formatted);
        send(sender, ChatColor.GREEN + "Broadcast sent to world '" + w.getName() + "'.");
        return true;
    }

    /**
     * Prints a fixed list of command groups. It reads neither permissions nor args, so every
     * sender sees the same text, and the list must be edited by hand when commands change.
     */
    private boolean handleHelp(CommandSender sender, String[] args) {
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "Allium Legacy Compatibility Commands:");
        sender.sendMessage(ChatColor.GRAY + "Travel: " + ChatColor.WHITE + "/sethome /home /delhome /renamehome /homes /bed /warp /warps /spawn /back /tpa /tpahere /tpaccept /tpdeny /tptoggle /tpauto /tp /tphere /tpo /tpall /tppos /top /bottom /jump /world /rtp");
        sender.sendMessage(ChatColor.GRAY + "Economy & Kits: " + ChatColor.WHITE + "/balance /pay /paytoggle /eco /baltop /worth /setworth /sell /kit /kits /createkit /delkit /showkit /kitreset");
        sender.sendMessage(ChatColor.GRAY + "Moderation: " + ChatColor.WHITE + "/vanish /mute /unmute /mutes /kick /kickall /ban /tempban /unban /banlist /ipban /freeze /jail /unjail /jails /warn /notes /invsee /helpop /report /socialspy /commandspy /clearchat");
        sender.sendMessage(ChatColor.GRAY + "Player & Utility: " + ChatColor.WHITE + "/msg /reply /ignore /mail /nick /realname /list /seen /whois /near /playtime /afk /heal /feed /fly /god /gm /speed /repair /disposal /workbench /anvil /enderchest /rename /lore /enchant /give /xp /nv /glow /pvp /gc /time /weather");
        return true;
    }

    // ---------------------------------------------------------------- fireball / antioch / explode

    private boolean handleFireball(CommandSender sender) {
        // launchProjectile fires the fireball from the player in the direction they face.
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can launch fireballs."); return true; }
        if (!sender.hasPermission("allium.fireball")) { send(sender, ChatColor.RED + "You do not have permission to use /fireball."); return true; }
        Player p = (Player) sender;
        p.launchProjectile(Fireball.class);
        return true;
    }

    /**
     * Spawns one primed TNT on top of the looked-at block within 50 blocks, or at the player's
     * feet when nothing solid is in range, using the same placement as /spawnmob.
     */
    private boolean handleAntioch(CommandSender sender) {
        if (!(sender instanceof Player)) { send(sender, ChatColor.RED + "Only players can use /antioch."); return true; }
        if (!sender.hasPermission("allium.antioch")) { send(sender, ChatColor.RED + "You do not have permission to use /antioch."); return true; }
        Player p = (Player) sender;
        Block b = p.getTargetBlock((Set<Material>) null, 50);
        Location at = b != null && b.getType() != Material.AIR
                ? b.getLocation().add(0.5, 1, 0.5)
                : p.getLocation();
        at.getWorld().spawn(at, TNTPrimed.class);
        return true;
    }

    /**
     * With no name the sender is the target. A console without a name, or a name that is not
     * online, gets the usage card. Power defaults to 4.0 and is clamped to 0.5..12; unparsable
     * input keeps 4.0.
     */
    private boolean handleExplode(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.explode")) { send(sender, ChatColor.RED + "You do not have permission to use /explode."); return true; }
        Player target = args.length >= 1 ? findOnline(args[0]) : (sender instanceof Player ? (Player) sender : null);
        if (target == null) { LegacyUsageCards.invalid(sender, "/explode <player> [power]"); return true; }
        float power = 4.0f;
        if (args.length >= 2) {
            try { power = Math.max(0.5f, Math.min(12f, Float.parseFloat(args[1]))); } catch (NumberFormatException ignored) {}
        }
        // The false argument means the explosion sets no fires.
        target.getWorld().createExplosion(target.getLocation(), power, false);
        return true;
    }

    // ---------------------------------------------------------------- helpers

    private Player resolveSelfOrOther(CommandSender sender, String[] args, String otherPerm, String usage) {
        // With an argument, the .others permission is required even if the name is the sender's
        // own. Without one the sender is the target, which requires a player. Each failure sends
        // its own message and returns null, so callers only need to return.
        if (args.length >= 1) {
            if (!sender.hasPermission(otherPerm)) {
                send(sender, ChatColor.RED + "You do not have permission to target other players.");
                return null;
            }
            Player target = findOnline(args[0]);
            if (target == null) {
                send(sender, ChatColor.RED + "Player '" + args[0] + "' is not online.");
                return null;
            }
            return target;
        }
        if (!(sender instanceof Player)) {
            LegacyUsageCards.invalid(sender, usage);
            return null;
        }
        return (Player) sender;
    }

    /**
     * Tries an exact name first and then Server.getPlayer, which also accepts a partial name. This
     * way a full name always picks that player even when another online name shares the same
     * prefix.
     */
    private Player findOnline(String name) {
        Player p = plugin.getServer().getPlayerExact(name);
        if (p != null) return p;
        return plugin.getServer().getPlayer(name);
    }

    /**
     * Only the player names are lower-cased for matching, so prefix must already be lower case.
     * Results keep the real capitalisation and are sorted alphabetically.
     */
    private List<String> onlinePlayers(String prefix) {
        List<String> out = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(p.getName());
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Uses the same lower-case prefix match as onlinePlayers, but keeps the candidates in their
     * given order instead of sorting.
     */
    private static List<String> filter(List<String> candidates, String prefix) {
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            if (c.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(c);
        }
        return out;
    }

    /**
     * Joins args from start onward with single spaces; ["a","b","c"] from 1 gives "b c". A start
     * at or past the end yields an empty string.
     */
    private static String joinArgs(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

}
