/*
 * Handles the kit commands (claim, list, create, delete, preview and cooldown reset) and keeps two
 * in-memory stores: kit definitions backed by kits-legacy.yml and per-player claim cooldowns
 * backed by kit-cooldowns.yml. The caller first asks handles() whether a command name belongs
 * here, then routes it through onCommand or onTabComplete. enable() and reload() rebuild both
 * stores from disk, and disable() writes them back. Every create, delete, claim or reset also
 * saves the affected file at once, so the disk copy stays current between restarts. Preview
 * inventories are recognised by their title prefix, and the click listener cancels clicks in them.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Kit management: create from inventory, give, cooldowns, preview.
 */
final class LegacyKitsModule implements Listener {

    /**
     * Preview inventories get this title prefix, and onInventoryClick cancels clicks in any view
     * whose title starts with it, so preview items can't be taken.
     */
    private static final String PREVIEW_PREFIX = ChatColor.DARK_PURPLE + "Kit Preview: ";

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;

    /**
     * One kit: its lowercase key, its cooldown in seconds and the item stacks it hands out, in
     * stored order.
     */
    static final class KitDef {
        final String name;
        final long cooldownSeconds;
        final List<ItemStack> items;

        KitDef(final String name, final long cooldownSeconds, final List<ItemStack> items) {
            this.name = name;
            // Negative cooldowns, for example from a hand-edited file, are clamped to 0, which
            // handleKit treats as no cooldown.
            this.cooldownSeconds = Math.max(0L, cooldownSeconds);
            // The list is kept as passed in; handleKit and handleShowKit clone each stack before
            // giving or showing it.
            this.items = items;
        }
    }

    /**
     * Keyed by lowercase kit name; the LinkedHashMap keeps load or creation order, which the /kits
     * listing follows, while tab completion sorts.
     */
    private final Map<String, KitDef> kits = new LinkedHashMap<String, KitDef>();
    // playerId -> (kitName -> nextAvailableEpochMs)
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<UUID, Map<String, Long>>();

    LegacyKitsModule(final JavaPlugin plugin, final LegacyMessageManager messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    private void send(final CommandSender recipient, final String message) {
        messages.sendPrefixed(recipient, message);
    }

    /**
     * Loads kits before cooldowns; the two are independent, and a missing file just leaves that
     * store empty.
     */
    void enable() {
        loadKits();
        loadCooldowns();
    }

    /**
     * Clears both stores and reads them again from disk, so edits made to the files while running
     * take effect.
     */
    void reload() {
        loadKits();
        loadCooldowns();
    }

    /**
     * Writes both stores out; each save builds a fresh YAML document from memory and overwrites
     * the file.
     */
    void disable() {
        saveKits();
        saveCooldowns();
    }

    int kitCount() {
        return kits.size();
    }

    @EventHandler
    public void onInventoryClick(final InventoryClickEvent event) {
        // Guards against views or titles the server may report as null before the prefix check.
        if (event.getView() == null || event.getView().getTitle() == null) {
            return;
        }
        // Only the title is checked, so any inventory whose title starts with the preview prefix
        // is locked in the same way.
        if (event.getView().getTitle().startsWith(PREVIEW_PREFIX)) {
            event.setCancelled(true);
        }
    }

    /**
     * Must list exactly the names that onCommand dispatches; anything else is left to other
     * modules.
     */
    boolean handles(final String name) {
        switch (name) {
            case "kit":
            case "kits":
            case "createkit":
            case "delkit":
            case "showkit":
            case "kitreset":
                return true;
            default:
                return false;
        }
    }

    /**
     * Every handler returns true, even after sending an error or usage message; false comes back
     * only for names not handled here.
     */
    boolean onCommand(final CommandSender sender, final String name, final String[] args) {
        switch (name) {
            case "kit": return handleKit(sender, args);
            case "kits": return handleKits(sender);
            case "createkit": return handleCreateKit(sender, args);
            case "delkit": return handleDelKit(sender, args);
            case "showkit": return handleShowKit(sender, args);
            case "kitreset": return handleKitReset(sender, args);
            default: return false;
        }
    }

    /**
     * Completes arguments by position; kit keys are lowercase and compared case-sensitively, so
     * only a lowercase prefix matches them.
     */
    List<String> onTabComplete(final CommandSender sender, final String name, final String[] args, final String prefix) {
        switch (name) {
            case "kit":
                if (args.length == 1) {
                    // Only kits the sender may claim are offered for /kit.
                    return filterKits(sender, prefix, true);
                }
                if (args.length == 2 && sender.hasPermission("allium.kit.others")) {
                    return onlinePlayers(prefix);
                }
                return Collections.emptyList();
            case "delkit":
            case "showkit":
                // Delete and preview completion lists every kit, whatever the sender's kit
                // permissions, since those commands use their own permissions.
                return args.length == 1 ? filterKits(sender, prefix, false) : Collections.<String>emptyList();
            case "kitreset":
                if (args.length == 1) {
                    return onlinePlayers(prefix);
                }
                if (args.length == 2) {
                    // filterKits returns a new mutable list, so "all" can be put first without
                    // touching shared state.
                    final List<String> opts = filterKits(sender, prefix, false);
                    if ("all".startsWith(prefix)) {
                        opts.add(0, "all");
                    }
                    return opts;
                }
                return Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    private boolean handleKits(final CommandSender sender) {
        if (!sender.hasPermission("allium.kits")) {
            send(sender, ChatColor.RED + "You do not have permission to list kits.");
            return true;
        }
        // Kits the sender lacks permission for are left out of the list, and of the count.
        final List<String> available = new ArrayList<String>();
        for (final String name : kits.keySet()) {
            if (hasKitPermission(sender, name)) {
                available.add(name);
            }
        }
        if (available.isEmpty()) {
            send(sender, ChatColor.GRAY + "No kits are available.");
            return true;
        }
        // Output follows the kits map order, for example "Kits (2): starter, pvp".
        send(sender, ChatColor.LIGHT_PURPLE + "Kits (" + available.size() + "): " + ChatColor.WHITE + join(available, ", "));
        return true;
    }

    /**
     * args[0] names the kit and the optional args[1] names the receiving player; with no arguments
     * it falls back to the kit listing.
     */
    private boolean handleKit(final CommandSender sender, final String[] args) {
        if (args.length == 0) {
            return handleKits(sender);
        }
        // Kit keys are stored lowercase, so "/kit Starter" finds "starter"; the error message
        // echoes the name as typed.
        final String key = args[0].toLowerCase(Locale.ROOT);
        final KitDef def = kits.get(key);
        if (def == null) {
            send(sender, ChatColor.RED + "Kit '" + args[0] + "' does not exist.");
            return true;
        }

        Player target;
        boolean givingOther = false;
        if (args.length >= 2) {
            if (!sender.hasPermission("allium.kit.others")) {
                send(sender, ChatColor.RED + "You do not have permission to give kits to other players.");
                return true;
            }
            // An exact name match is tried first, then the server's looser getPlayer lookup, so a
            // partial name can still find an online player.
            target = plugin.getServer().getPlayerExact(args[1]);
            if (target == null) {
                target = plugin.getServer().getPlayer(args[1]);
            }
            if (target == null) {
                send(sender, ChatColor.RED + "Player '" + args[1] + "' is not online.");
                return true;
            }
            // Naming yourself counts as a normal claim, so kit permission and cooldown still
            // apply.
            givingOther = !target.equals(sender);
        } else {
            // The console has no inventory, so it must name a target player.
            if (!(sender instanceof Player)) {
                LegacyUsageCards.invalid(sender, "/kit <name> <player>");
                return true;
            }
            target = (Player) sender;
        }

        // Giving to someone else skips the per-kit permission and the cooldown; allium.kit.others
        // alone allows it.
        if (!givingOther && !hasKitPermission(sender, key)) {
            send(sender, ChatColor.RED + "You do not have permission to claim kit '" + def.name + "'.");
            return true;
        }

        // The exemption permission is checked on the sender, but the cooldown is read from and
        // stored on the target's UUID.
        if (!givingOther && def.cooldownSeconds > 0L && !sender.hasPermission("allium.kit.exemptdelay")) {
            final long now = System.currentTimeMillis();
            final long next = getNextAvailable(target.getUniqueId(), key);
            if (next > now) {
                send(sender, ChatColor.RED + "You can claim kit '" + def.name + "' again in " + LegacyCompat.formatDuration(next - now) + ".");
                return true;
            }
            // The next claim time is stored before the items go out; a 3600-second cooldown gives
            // now + 3,600,000 ms, and setNextAvailable also saves the cooldown file.
            setNextAvailable(target.getUniqueId(), key, now + def.cooldownSeconds * 1000L);
        }

        for (final ItemStack item : def.items) {
            // Null or air entries in a kit are skipped rather than added.
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // Each stack is cloned so the stored kit is never changed; addItem returns whatever
            // did not fit.
            final Map<Integer, ItemStack> overflow = target.getInventory().addItem(item.clone());
            for (final ItemStack drop : overflow.values()) {
                // Overflow is dropped at the player's location, so a full inventory still receives
                // the whole kit.
                target.getWorld().dropItemNaturally(target.getLocation(), drop);
            }
        }

        if (givingOther) {
            send(sender, ChatColor.GREEN + "Gave kit '" + def.name + "' to " + target.getName() + ".");
            send(target, ChatColor.GREEN + "You received kit '" + def.name + "'.");
        } else {
            send(sender, ChatColor.GREEN + "Claimed kit '" + def.name + "'.");
        }
        return true;
    }

    private boolean handleCreateKit(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can create kits from their inventory.");
            return true;
        }
        if (!sender.hasPermission("allium.createkit")) {
            send(sender, ChatColor.RED + "You do not have permission to create kits.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/createkit <name> [cooldownSeconds]");
            return true;
        }
        final String key = args[0].toLowerCase(Locale.ROOT);
        // Rejects any name outside 1-32 of [a-z0-9_-], which also keeps dots out of the key that
        // saveKits uses as a YAML path segment.
        if (!key.matches("[a-z0-9_-]{1,32}")) {
            send(sender, ChatColor.RED + "Kit names may contain 1-32 letters, numbers, underscores, or hyphens.");
            return true;
        }
        long cooldown = 0L;
        if (args.length >= 2) {
            try {
                // A plain number is taken as seconds and negatives become 0; anything that isn't a
                // number falls through to LegacyCompat's duration parser.
                cooldown = Math.max(0L, Long.parseLong(args[1]));
            } catch (final NumberFormatException e) {
                final long parsed = LegacyCompat.parseDurationMillis(args[1]);
                // A negative result from the duration parser means the text was not understood.
                if (parsed < 0L) {
                    send(sender, ChatColor.RED + "Invalid cooldown '" + args[1] + "'.");
                    return true;
                }
                // Milliseconds are turned into whole seconds by dividing and truncating, so 1500
                // ms becomes 1 s.
                cooldown = parsed / 1000L;
            }
        }

        final Player player = (Player) sender;
        final List<ItemStack> items = new ArrayList<ItemStack>();
        // getStorageContents covers the main storage slots only, so armor and off-hand items are
        // not captured.
        for (final ItemStack stack : player.getInventory().getStorageContents()) {
            // Empty slots are dropped, so the kit holds stacks in slot order without gaps and slot
            // positions are not kept.
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            items.add(stack.clone());
        }
        if (items.isEmpty()) {
            send(sender, ChatColor.RED + "Your inventory is empty.");
            return true;
        }

        // An existing kit with the same key is silently replaced; any cooldowns already recorded
        // under that key stay in force.
        kits.put(key, new KitDef(key, cooldown, items));
        saveKits();
        send(sender, ChatColor.GREEN + "Created kit '" + key + "' with " + items.size() + " item stack(s) (cooldown: " + cooldown + "s).");
        return true;
    }

    private boolean handleDelKit(final CommandSender sender, final String[] args) {
        if (!sender.hasPermission("allium.delkit")) {
            send(sender, ChatColor.RED + "You do not have permission to delete kits.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/delkit <name>");
            return true;
        }
        final String key = args[0].toLowerCase(Locale.ROOT);
        // remove returns null when no such kit exists, so the lookup and the delete happen in one
        // step; cooldowns for the key are left alone.
        if (kits.remove(key) == null) {
            send(sender, ChatColor.RED + "Kit '" + args[0] + "' does not exist.");
            return true;
        }
        saveKits();
        send(sender, ChatColor.GREEN + "Deleted kit '" + key + "'.");
        return true;
    }

    private boolean handleShowKit(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, ChatColor.RED + "Only players can preview kits.");
            return true;
        }
        if (!sender.hasPermission("allium.showkit")) {
            send(sender, ChatColor.RED + "You do not have permission to preview kits.");
            return true;
        }
        if (args.length < 1) {
            LegacyUsageCards.invalid(sender, "/showkit <name>");
            return true;
        }
        final String key = args[0].toLowerCase(Locale.ROOT);
        final KitDef def = kits.get(key);
        if (def == null) {
            send(sender, ChatColor.RED + "Kit '" + args[0] + "' does not exist.");
            return true;
        }
        // Rounds the stack count up to a whole number of 9-slot rows, held between 9 and 54: 0
        // items give 9, 10 give 18, 40 give 45 and 60 are capped at 54.
        final int size = Math.min(54, Math.max(9, ((def.items.size() + 8) / 9) * 9));
        // The title carries the preview prefix so onInventoryClick blocks taking items out.
        final Inventory preview = Bukkit.createInventory(null, size, PREVIEW_PREFIX + def.name);
        // Stacks beyond the inventory size, which means past 54, are not shown.
        for (int i = 0; i < def.items.size() && i < size; i++) {
            preview.setItem(i, def.items.get(i).clone());
        }
        ((Player) sender).openInventory(preview);
        return true;
    }

    private boolean handleKitReset(final CommandSender sender, final String[] args) {
        if (!sender.hasPermission("allium.kitreset")) {
            send(sender, ChatColor.RED + "You do not have permission to reset kit cooldowns.");
            return true;
        }
        if (args.length < 2) {
            LegacyUsageCards.invalid(sender, "/kitreset <player> <kit|all>");
            return true;
        }
        // An exact online match is preferred; otherwise the name is resolved as an offline player
        // so cooldowns can be reset for absent players.
        final Player online = plugin.getServer().getPlayerExact(args[0]);
        final OfflinePlayer target = online != null ? online : plugin.getServer().getOfflinePlayer(args[0]);
        if (target == null) {
            send(sender, ChatColor.RED + "Player '" + args[0] + "' not found.");
            return true;
        }
        // The player's cooldown map is fetched before the branch, but only the single-kit path
        // uses it.
        final Map<String, Long> map = cooldowns.get(target.getUniqueId());
        // "all" is matched case-insensitively and removes the player's whole entry.
        if (args[1].equalsIgnoreCase("all")) {
            cooldowns.remove(target.getUniqueId());
            saveCooldowns();
            send(sender, ChatColor.GREEN + "Reset all kit cooldowns for " + args[0] + ".");
            return true;
        }
        final String key = args[1].toLowerCase(Locale.ROOT);
        // Without any recorded cooldown nothing is saved, yet success is still reported; the kit
        // name is not checked against existing kits.
        if (map != null) {
            map.remove(key);
            saveCooldowns();
        }
        send(sender, ChatColor.GREEN + "Reset cooldown for kit '" + key + "' on " + args[0] + ".");
        return true;
    }

    /**
     * Any one of four nodes grants a kit, a wildcard or a per-kit node, each under both the "kit"
     * and "kits" spellings.
     */
    private boolean hasKitPermission(final CommandSender sender, final String kitKey) {
        return sender.hasPermission("allium.kit.*")
                || sender.hasPermission("allium.kits.*")
                || sender.hasPermission("allium.kits." + kitKey)
                || sender.hasPermission("allium.kit." + kitKey);
    }

    // ---------- cooldown storage ----------

    private long getNextAvailable(final UUID playerId, final String kitKey) {
        // Returns 0 when nothing is recorded, which is always in the past, so a first claim is
        // never blocked.
        final Map<String, Long> map = cooldowns.get(playerId);
        if (map == null) {
            return 0L;
        }
        final Long val = map.get(kitKey);
        return val == null ? 0L : val;
    }

    /**
     * Creates the player's inner map on first use and rewrites the whole cooldown file on every
     * claim.
     */
    private void setNextAvailable(final UUID playerId, final String kitKey, final long nextMs) {
        Map<String, Long> map = cooldowns.get(playerId);
        if (map == null) {
            map = new HashMap<String, Long>();
            cooldowns.put(playerId, map);
        }
        map.put(kitKey, nextMs);
        saveCooldowns();
    }

    private void loadKits() {
        // Cleared first so kits removed from the file disappear on reload; with no file or no
        // "kits" section the store stays empty.
        kits.clear();
        final File file = new File(plugin.getDataFolder(), "kits-legacy.yml");
        if (!file.isFile()) {
            return;
        }
        final YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection section = yml.getConfigurationSection("kits");
        if (section == null) {
            return;
        }
        for (final String key : section.getKeys(false)) {
            final ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) {
                continue;
            }
            // A missing cooldown reads as 0, meaning no cooldown.
            final long cd = s.getLong("cooldown", 0L);
            final List<?> rawList = s.getList("items");
            final List<ItemStack> items = new ArrayList<ItemStack>();
            if (rawList != null) {
                for (final Object obj : rawList) {
                    // Only entries that the YAML loader turned into ItemStack objects are kept;
                    // anything else is dropped without a warning.
                    if (obj instanceof ItemStack) {
                        items.add((ItemStack) obj);
                    }
                }
            }
            // Keys are lowercased on load, so two file keys that differ only in case collapse into
            // one and the later one wins.
            kits.put(key.toLowerCase(Locale.ROOT), new KitDef(key.toLowerCase(Locale.ROOT), cd, items));
        }
    }

    /**
     * Builds a new document from the whole map so the file mirrors memory exactly; deleted kits
     * vanish from disk.
     */
    private void saveKits() {
        final File file = new File(plugin.getDataFolder(), "kits-legacy.yml");
        final YamlConfiguration yml = new YamlConfiguration();
        for (final Map.Entry<String, KitDef> e : kits.entrySet()) {
            yml.set("kits." + e.getKey() + ".cooldown", e.getValue().cooldownSeconds);
            yml.set("kits." + e.getKey() + ".items", e.getValue().items);
        }
        try {
            yml.save(file);
        } catch (final IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not save kits-legacy.yml: " + e.getMessage());
        }
    }

    /**
     * Entries already expired when loaded are dropped, and players left with no active cooldowns
     * are not stored at all.
     */
    private void loadCooldowns() {
        cooldowns.clear();
        final File file = new File(plugin.getDataFolder(), "kit-cooldowns.yml");
        if (!file.isFile()) {
            return;
        }
        final YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection root = yml.getConfigurationSection("cooldowns");
        if (root == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        for (final String uuidStr : root.getKeys(false)) {
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed key, which the
                // catch below turns into skipping that player.
                final UUID id = UUID.fromString(uuidStr);
                final ConfigurationSection sub = root.getConfigurationSection(uuidStr);
                if (sub == null) {
                    continue;
                }
                final Map<String, Long> map = new HashMap<String, Long>();
                for (final String kitKey : sub.getKeys(false)) {
                    final long until = sub.getLong(kitKey, 0L);
                    if (until > now) {
                        map.put(kitKey, until);
                    }
                }
                if (!map.isEmpty()) {
                    cooldowns.put(id, map);
                }
            } catch (final IllegalArgumentException ignored) {
                // skip malformed
            }
        }
    }

    /**
     * Only unexpired entries are written; expired ones can stay in memory but are left out of the
     * file.
     */
    private void saveCooldowns() {
        final File file = new File(plugin.getDataFolder(), "kit-cooldowns.yml");
        final YamlConfiguration yml = new YamlConfiguration();
        final long now = System.currentTimeMillis();
        for (final Map.Entry<UUID, Map<String, Long>> e : cooldowns.entrySet()) {
            for (final Map.Entry<String, Long> k : e.getValue().entrySet()) {
                if (k.getValue() > now) {
                    yml.set("cooldowns." + e.getKey() + "." + k.getKey(), k.getValue());
                }
            }
        }
        try {
            yml.save(file);
        } catch (final IOException e) {
            plugin.getLogger().warning("Could not save kit-cooldowns.yml: " + e.getMessage());
        }
    }

    /**
     * Prefix matching is case-sensitive against the lowercase keys, and results come back sorted.
     */
    private List<String> filterKits(final CommandSender sender, final String prefix, final boolean checkPerm) {
        final List<String> out = new ArrayList<String>();
        for (final String k : kits.keySet()) {
            if (!k.startsWith(prefix)) {
                continue;
            }
            if (checkPerm && !hasKitPermission(sender, k)) {
                continue;
            }
            out.add(k);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Names are lowercased only for the comparison and returned in their original case, sorted.
     */
    private List<String> onlinePlayers(final String prefix) {
        final List<String> out = new ArrayList<String>();
        for (final Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(p.getName());
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Puts sep between items, with none at either end; an empty list gives an empty string.
     */
    private static String join(final List<String> items, final String sep) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
