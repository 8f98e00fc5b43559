/*
 * Writes paper money notes whose last lore line holds a 32-digit hex id; the id keys an entry in a
 * ledger stored as YAML in the plugin's data folder. With one argument, a player writes a cheque
 * paid from their own balance, taxed when configured; with two arguments, staff or the console
 * issue an unfunded cheque to an online player, with an amount that may be a random range. Every
 * change is saved to the ledger before money moves, and it is rolled back if the save or the
 * balance change fails. Right-clicking a note looks up its id, marks the entry redeemed, saves,
 * credits the holder and uses up one item.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** Player cheques: paper money notes backed by a saved ledger. */
final class LegacyCheques {
    /**
     * Ledger file name in the plugin's data folder, read by load and written by save.
     */
    static final String FILE = "cheques-legacy.yml";
    /**
     * idOf matches a note by this exact display name, so any change here stops existing notes from
     * being recognised.
     */
    private static final String NAME = "§a§lMoney Note §7(Right Click)";

    /**
     * Ledger row: the credited amount, the signer's display name, the time of issue in epoch
     * milliseconds, and whether the note has been redeemed.
     */
    static final class Entry { final BigDecimal amount; final String signer; final long issuedAt; boolean redeemed;
        Entry(BigDecimal amount, String signer, long issuedAt, boolean redeemed) { this.amount = amount; this.signer = signer; this.issuedAt = issuedAt; this.redeemed = redeemed; } }
    /**
     * Making and reading notes sits behind this interface, and the notes field can be given
     * another implementation; create receives the amount already formatted.
     */
    interface Notes { ItemStack create(String id, String amount, String signer); String idOf(ItemStack item); }
    static final class PaperNotes implements Notes {
        @Override @SuppressWarnings("deprecation")
        public ItemStack create(String id, String amount, String signer) {
            ItemStack item = new ItemStack(Material.PAPER, 1); ItemMeta meta = item.getItemMeta();
            // The hidden id must stay the last lore line, because idOf reads only that line.
            meta.setDisplayName(NAME); meta.setLore(Arrays.asList("§fValue: §a" + amount, "§fSigner: §e" + signer, hidden(id)));
            meta.addEnchant(Enchantment.DURABILITY, 1, true); meta.addItemFlags(ItemFlag.HIDE_ENCHANTS); item.setItemMeta(meta); return item;
        }
        @Override public String idOf(ItemStack item) { return LegacyCheques.idOf(item); }
    }

    private final JavaPlugin plugin; private final LegacyMessageManager messages; private final LegacyEconomyModule economy;
    private final Map<String, Entry> ledger = new LinkedHashMap<>();
    Notes notes = new PaperNotes();

    LegacyCheques(JavaPlugin plugin, LegacyMessageManager messages, LegacyEconomyModule economy) {
        this.plugin = plugin; this.messages = messages; this.economy = economy;
    }

    /**
     * Rows whose amount is missing or does not parse are skipped; a missing signer becomes "?",
     * and a missing time or redeemed flag reads as 0 or false.
     */
    void load() {
        ledger.clear(); File file = new File(plugin.getDataFolder(), FILE); if (!file.isFile()) return;
        ConfigurationSection cheques = YamlConfiguration.loadConfiguration(file).getConfigurationSection("cheques"); if (cheques == null) return;
        for (String id : cheques.getKeys(false)) {
            ConfigurationSection row = cheques.getConfigurationSection(id); BigDecimal amount = row == null ? null : LegacyCompat.parseMoneyAmount(row.getString("amount"));
            if (amount == null) continue;
            ledger.put(id, new Entry(amount, row.getString("signer", "?"), row.getLong("issued-at"), row.getBoolean("redeemed")));
        }
    }
    /**
     * Rewrites the whole ledger each time and writes redeemed only when true, which load reads
     * back as false. Returns false after logging a warning if the write fails.
     */
    private boolean save() {
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<String, Entry> row : ledger.entrySet()) {
            String path = "cheques." + row.getKey(); yml.set(path + ".amount", row.getValue().amount.toPlainString()); yml.set(path + ".signer", row.getValue().signer);
            yml.set(path + ".issued-at", row.getValue().issuedAt); if (row.getValue().redeemed) yml.set(path + ".redeemed", true);
        }
        try { LegacyCompat.saveYamlAtomically(yml, new File(plugin.getDataFolder(), FILE)); return true; }
        catch (IOException failed) { plugin.getLogger().warning("Could not save " + FILE + ": " + failed.getMessage()); return false; }
    }

    boolean command(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.cheque")) { messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that."); return true; }
        if (args.length == 1) {
            // The console cannot write a self-funded cheque because it has no balance or
            // inventory.
            if (!(sender instanceof Player)) { LegacyUsageCards.invalid(sender, "/cheque <amount> <player>"); return true; }
            BigDecimal amount = positive(args[0]); if (amount == null) return invalidAmount(sender);
            return playerCheque((Player) sender, amount);
        }
        if (args.length != 2) return false;
        // The console always passes this check, and players need the others permission for issued
        // cheques.
        if (sender instanceof Player && !sender.hasPermission("allium.cheque.others")) { messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that."); return true; }
        BigDecimal amount = rolled(args[0]); String targetName = args[1];
        // The amount and the player name are accepted in either order: if the first argument is
        // not an amount, the second is tried.
        if (amount == null) { amount = rolled(args[1]); targetName = args[0]; }
        if (amount == null) return invalidAmount(sender);
        Player target = plugin.getServer().getPlayerExact(targetName);
        if (target == null || (sender instanceof Player && !((Player) sender).canSee(target))) { messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.", "{player}", targetName); return true; }
        // The free slot is checked before issuing, so the note is not lost when the inventory is
        // full.
        if (target.getInventory().firstEmpty() < 0) { messages.send(sender, "economy.cheque-full", "{prefix} &c{player}'s inventory is full.", "{player}", target.getName()); return true; }
        // Issued cheques debit nobody; the signer is the sender's name, or "Server" for the
        // console.
        String signer = sender instanceof Player ? sender.getName() : "Server"; String id = issue(amount, signer); if (id == null) return storageUnavailable(sender); target.getInventory().addItem(note(id, amount, signer));
        String formatted = economy.format(amount);
        messages.send(sender, "economy.cheque-given", "{prefix} &aGave an admin cheque for &e{amount} &ato &f{player}&a.", "{amount}", formatted, "{player}", target.getName());
        if (target != sender) messages.send(target, "economy.cheque-received", "{prefix} &aYou received a cheque for &e{amount} &afrom &f{signer}&a.", "{amount}", formatted, "{signer}", signer);
        return true;
    }

    private boolean playerCheque(Player player, BigDecimal amount) {
        if (player.getInventory().firstEmpty() < 0) { messages.send(player, "economy.cheque-full", "{prefix} &c{player}'s inventory is full.", "{player}", player.getName()); return true; }
        // The balance must cover the full amount, tax included.
        if (economy.getBalance(player.getUniqueId()).compareTo(amount) < 0) { messages.send(player, "economy.cheque-funds", "{prefix} &cYou need &e{amount} &cto write this cheque.", "{amount}", economy.format(amount)); return true; }
        LegacyTax.Settings tax = economy.taxSettings();
        BigDecimal taxAmount = tax.chequeTax && !player.hasPermission("allium.tax.exempt") ? tax.tax(amount) : BigDecimal.ZERO;
        // Tax comes out of the face value; for example, 100 with a tax of 5 gives a note worth 95,
        // and a tax equal to or above the amount is refused.
        BigDecimal face = amount.subtract(taxAmount); if (face.signum() <= 0) { messages.send(player, "economy.below-minimum", "{prefix} &cAmount is below the minimum payment."); return true; }
        String id = UUID.randomUUID().toString().replace("-", "");
        // The ledger entry is saved before any debit, so a failure leaves no funded note without a
        // record.
        ledger.put(id, new Entry(face, player.getName(), System.currentTimeMillis(), false));
        if (!save()) { ledger.remove(id); return storageUnavailable(player); }
        // With tax, the face is debited and the tax moved to the tax account, 95 plus 5 in the
        // example; without tax, the whole amount is debited.
        boolean taxed = taxAmount.signum() > 0;
        boolean debited = economy.adjust(player.getUniqueId(), player.getName(), (taxed ? face : amount).negate());
        boolean paid = debited && (!taxed || economy.move(player.getUniqueId(), player.getName(), tax.accountId(), tax.account, taxAmount));
        // A failed payment returns any debited face value, removes the entry and saves again, so
        // the id cannot be redeemed.
        if (!paid) { if (debited) economy.adjust(player.getUniqueId(), player.getName(), face); ledger.remove(id); save(); return storageUnavailable(player); }
        player.getInventory().addItem(note(id, face, player.getName()));
        if (taxAmount.signum() > 0) messages.send(player, "economy.cheque-created-taxed", "{prefix} &aCreated a cheque for &e{amount} &7({tax} tax)&a.", "{amount}", economy.format(face), "{tax}", economy.format(taxAmount));
        else messages.send(player, "economy.cheque-created", "{prefix} &aCreated a cheque for &e{amount}&a.", "{amount}", economy.format(amount));
        return true;
    }

    void onInteract(PlayerInteractEvent event) {
        // Only right clicks count. Items that are not notes return early, before the event is
        // cancelled, so normal paper use is left alone.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return; ItemStack item = event.getItem();
        String id = item == null ? null : notes.idOf(item); if (id == null) return; event.setCancelled(true);
        Player player = event.getPlayer(); Entry entry = ledger.get(id);
        if (entry == null) { messages.send(player, "economy.cheque-invalid", "{prefix} &cThis cheque is not valid."); return; }
        if (entry.redeemed) { messages.send(player, "economy.cheque-spent", "{prefix} &cThis cheque has already been redeemed or voided."); return; }
        // The entry is marked redeemed and saved before crediting; if saving fails the flag is
        // reset and no money moves.
        entry.redeemed = true; if (!save()) { entry.redeemed = false; storageUnavailable(player); return; }
        if (!economy.adjust(player.getUniqueId(), player.getName(), entry.amount)) { entry.redeemed = false; save(); storageUnavailable(player); return; }
        // One note is used up from a stack; a single note is cleared from the first inventory slot
        // that holds it.
        if (item.getAmount() > 1) item.setAmount(item.getAmount() - 1); else removeHeld(player, item);
        messages.send(player, "economy.cheque-redeemed", "{prefix} &aRedeemed a cheque for &e{amount} &7(signed by {signer})&a.", "{amount}", economy.format(entry.amount), "{signer}", entry.signer);
    }
    private static void removeHeld(Player player, ItemStack item) {
        ItemStack[] contents = player.getInventory().getContents();
        // A slot matches by identity or by equals, so any slot with an equal note can be cleared
        // instead of the clicked one.
        for (int slot = 0; slot < contents.length; slot++) if (contents[slot] == item || item.equals(contents[slot])) { player.getInventory().setItem(slot, null); return; }
    }

    /**
     * Same save-or-remove step as playerCheque but with no debit; it returns null when the ledger
     * could not be saved.
     */
    private String issue(BigDecimal amount, String signer) { String id = UUID.randomUUID().toString().replace("-", ""); ledger.put(id, new Entry(amount, signer, System.currentTimeMillis(), false)); if (save()) return id; ledger.remove(id); return null; }
    ItemStack note(String id, BigDecimal amount, String signer) { return notes.create(id, economy.format(amount), signer); }
    static String idOf(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) return null; ItemMeta meta = item.getItemMeta();
        if (!NAME.equals(meta.getDisplayName()) || !meta.hasLore()) return null; List<String> lore = meta.getLore();
        // A note needs at least three lore lines, and only the last one is read for the id.
        return lore.size() < 3 ? null : revealed(lore.get(lore.size() - 1));
    }
    static String hidden(String id) { return "§8#" + id; }
    /**
     * Accepts only the 3-character prefix plus 32 hex digits, 35 characters in all, which is the
     * length of a dash-free random UUID.
     */
    static String revealed(String line) { if (line == null || line.length() != 35 || !line.startsWith("§8#")) return null; String id = line.substring(3); for (char c : id.toCharArray()) if (Character.digit(c, 16) < 0) return null; return id; }
    /**
     * Rounds to cents, half up, so "2.345" becomes 2.35; zero, negative and unparsable input give
     * null.
     */
    private static BigDecimal positive(String raw) { BigDecimal amount = LegacyCompat.parseMoneyAmount(raw); return amount == null || amount.compareTo(BigDecimal.ZERO) <= 0 ? null : amount.setScale(2, RoundingMode.HALF_UP); }
    static BigDecimal rolled(String raw) {
        // The search for a dash starts at index 1, so a leading minus sign is not read as a range
        // separator.
        int dash = raw.indexOf('-', 1); if (dash < 0) return positive(raw); BigDecimal low = positive(raw.substring(0, dash)); BigDecimal high = positive(raw.substring(dash + 1));
        // For example "100-150" gives low 100.00 and high 150.00, a 5000-cent span, and a random
        // 0..5000 cents added to low, so 100.00 to 150.00 inclusive; a reversed range is rejected.
        if (low == null || high == null || high.compareTo(low) < 0) return null; long cents = high.subtract(low).movePointRight(2).longValueExact();
        return low.add(BigDecimal.valueOf(ThreadLocalRandom.current().nextLong(cents + 1L), 2));
    }
    private boolean invalidAmount(CommandSender sender) { messages.send(sender, "economy.invalid-amount", "{prefix} &cEnter a positive amount (e.g. 100, 2.5k)."); return true; }
    private boolean storageUnavailable(CommandSender sender) { messages.send(sender, "economy.storage-unavailable", "{prefix} &cEconomy storage is unavailable."); return true; }
    List<String> complete(CommandSender sender, String[] args, String prefix) {
        // Suggests names only for the player argument, and only to senders who may issue cheques
        // for others.
        List<String> out = new ArrayList<>(); if (args.length != 2 || !sender.hasPermission("allium.cheque.others")) return out;
        // Names are lowercased before the startsWith test and the prefix is not, so only a
        // lowercase prefix can match; players the sender cannot see are left out.
        for (Player online : plugin.getServer().getOnlinePlayers()) if (online.getName().toLowerCase(Locale.ROOT).startsWith(prefix) && (!(sender instanceof Player) || ((Player) sender).canSee(online))) out.add(online.getName());
        return out;
    }
}
