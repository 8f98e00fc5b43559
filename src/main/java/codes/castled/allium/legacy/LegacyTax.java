/*
 * Handles the /tax command: it reads tax settings from a configuration section, lets staff impose
 * a one-off percentage of players' balances, lists past impositions and refunds them. Every
 * imposition becomes an Entry in an in-memory history. load() fills that history from the YAML
 * file and save() rewrites the whole file after each change. Imposing and refunding first record
 * the change and save it, and only then move money through the economy module between the player
 * and the tax account; if either step fails, the record is rolled back. Affected players are told
 * in chat if online and through the mail callback: always for an imposition, and only when offline
 * for a refund.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Tax imposition, history, refunds, and pay/cheque tax settings. */
final class LegacyTax {
    /**
     * File name inside the plugin data folder; load() reads it and save() replaces it.
     */
    static final String FILE = "tax-legacy.yml";
    /**
     * Number of entries history() shows per page.
     */
    private static final int PAGE_SIZE = 10;

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    private final LegacyEconomyModule economy;
    /**
     * Entries in the order they were added; history() walks the list backward to show the newest
     * first, and an entry's refunded field marks it as settled.
     */
    private final List<Entry> history = new ArrayList<Entry>();
    /**
     * Next id to hand out; load() raises it above every stored key, so ids are not reused after a
     * restart.
     */
    private long nextId = 1L;
    /**
     * Callback that takes a player id and an uncoloured message; it starts as a no-op and must be
     * replaced for any mail to be delivered.
     */
    BiConsumer<UUID, String> mail = (u, m) -> {};

    /**
     * Tax configuration read from a section when constructed; a null section yields all defaults:
     * enabled, 5 percent, account "Tax", half-up rounding, no minimum, pay taxed and cheques not
     * taxed.
     */
    static final class Settings {
        final boolean enabled;
        final boolean payTax;
        final boolean chequeTax;
        final boolean inBaltop;
        final BigDecimal percent;
        final BigDecimal minimum;
        final String account;
        final RoundingMode rounding;

        Settings(ConfigurationSection c) {
            enabled = c == null || c.getBoolean("enabled", true);
            BigDecimal parsed;
            // An unparseable percent falls back to zero, which makes active() false instead of
            // failing; the value is then clamped to 0..100, so "150" becomes 100.00.
            try { parsed = new BigDecimal(c == null ? "5" : c.getString("percent", "5")).setScale(2, RoundingMode.HALF_UP); }
            catch (NumberFormatException ignored) { parsed = BigDecimal.ZERO; }
            percent = parsed.max(BigDecimal.ZERO).min(new BigDecimal("100"));
            String configured = c == null ? "Tax" : c.getString("account-name", "Tax");
            // A blank or missing name falls back to "Tax", so accountId() always has a name to
            // hash.
            account = configured == null || configured.trim().isEmpty() ? "Tax" : configured.trim();
            inBaltop = c == null || c.getBoolean("account-in-baltop", true);
            String rounded = c == null ? "nearest" : c.getString("round-mode", "nearest").toLowerCase(Locale.ROOT);
            // Accepts "floor…" or "down" for FLOOR and "ceil…" or "up" for CEILING; any other text
            // gives HALF_UP.
            rounding = rounded.startsWith("floor") || rounded.equals("down") ? RoundingMode.FLOOR
                : rounded.startsWith("ceil") || rounded.equals("up") ? RoundingMode.CEILING : RoundingMode.HALF_UP;
            // A minimum the parser rejects (null) means no minimum.
            BigDecimal min = LegacyCompat.parseMoneyAmount(c == null ? "0" : c.getString("minimum-tax", "0"));
            minimum = min == null ? BigDecimal.ZERO : min;
            payTax = c == null || c.getBoolean("apply-to.pay", true);
            // Unlike the other switches, cheque tax stays off unless it is configured.
            chequeTax = c != null && c.getBoolean("apply-to.cheques", false);
        }

        /**
         * Tax applies only when enabled and the rate is above zero.
         */
        boolean active() { return enabled && percent.signum() > 0; }
        UUID accountId() { return accountId(account); }
        /**
         * Derives a name-based UUID from the fixed prefix and the account name, so the same name
         * always gives the same account id without any lookup.
         */
        static UUID accountId(String name) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * At 7.50 percent, a gross of 200.00 gives 15.00; with a minimum of 20 it becomes 20.00;
         * on a gross of 10.00 the cap returns 10.00. The minimum applies only to a positive
         * computed tax, so a FLOOR result of 0.00 stays 0.00.
         */
        BigDecimal tax(BigDecimal gross) {
            if (!active() || gross.signum() <= 0) return BigDecimal.ZERO.setScale(2);
            BigDecimal tax = gross.multiply(percent).divide(new BigDecimal("100"), 2, rounding);
            if (tax.signum() > 0 && minimum.signum() > 0) tax = tax.max(minimum);
            return tax.min(gross);
        }

        String rate() { return LegacyTax.format(percent); }
    }

    /**
     * One imposition: who paid, the amount, the rate, who imposed it and when, in epoch
     * milliseconds. refunded is null while the entry is pending and holds the refunded amount
     * afterwards; it is the only mutable field.
     */
    static final class Entry {
        final long id;
        final UUID player;
        final String name;
        final String imposer;
        final BigDecimal amount;
        final BigDecimal percent;
        final long at;
        BigDecimal refunded;
        Entry(long id, UUID player, String name, BigDecimal amount, BigDecimal percent,
                String imposer, long at, BigDecimal refunded) {
            this.id = id; this.player = player; this.name = name; this.amount = amount;
            this.percent = percent; this.imposer = imposer; this.at = at; this.refunded = refunded;
        }
    }

    LegacyTax(JavaPlugin plugin, LegacyMessageManager messages, LegacyEconomyModule economy) {
        this.plugin = plugin; this.messages = messages; this.economy = economy;
    }

    /**
     * Replaces the in-memory history with the file's contents; with no file, the history stays
     * empty and ids restart at 1.
     */
    void load() {
        history.clear(); nextId = 1L;
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.isFile()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        nextId = Math.max(1L, yml.getLong("next-id", 1L));
        ConfigurationSection rows = yml.getConfigurationSection("history");
        if (rows != null) for (String key : rows.getKeys(false)) {
            ConfigurationSection row = rows.getConfigurationSection(key);
            // A missing row section, a non-numeric key or a bad UUID or number throws, and only
            // that row is skipped with a warning.
            try {
                BigDecimal ref = row.isSet("refunded") ? new BigDecimal(row.getString("refunded")) : null;
                history.add(new Entry(Long.parseLong(key), UUID.fromString(row.getString("player")),
                    row.getString("name", "?"), new BigDecimal(row.getString("amount")),
                    new BigDecimal(row.getString("percent")), row.getString("imposer", "?"),
                    row.getLong("at"), ref));
                // Keeps nextId past the largest key even if the stored next-id is lower; for
                // example, keys 3 and 9 with a next-id of 5 give 10.
                nextId = Math.max(nextId, Long.parseLong(key) + 1L);
            } catch (RuntimeException ignored) {
                plugin.getLogger().warning("Skipped an unreadable tax history entry " + key + " in " + FILE);
            }
        }
    }

    /**
     * Writes the whole history as a fresh document, so the file mirrors the list. It returns false
     * instead of throwing when the write fails, and callers use that to roll back.
     */
    private boolean save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("next-id", nextId);
        for (Entry entry : history) {
            String path = "history." + entry.id;
            yml.set(path + ".player", entry.player.toString());
            yml.set(path + ".name", entry.name);
            yml.set(path + ".amount", entry.amount.toPlainString());
            yml.set(path + ".percent", entry.percent.toPlainString());
            yml.set(path + ".imposer", entry.imposer);
            yml.set(path + ".at", entry.at);
            // Only settled entries get a refunded key; load() reads its absence as pending.
            if (entry.refunded != null) yml.set(path + ".refunded", entry.refunded.toPlainString());
        }
        try { LegacyCompat.saveYamlAtomically(yml, new File(plugin.getDataFolder(), FILE)); return true; }
        catch (IOException e) { plugin.getLogger().warning("Could not save " + FILE + ": " + e.getMessage()); return false; }
    }

    /**
     * Dispatches on the first argument and passes the rest on; no argument or an unknown word
     * shows the info line. Each action checks its own permission and returns true.
     */
    boolean command(CommandSender sender, String[] args) {
        Settings tax = economy.taxSettings();
        if (args.length == 0) return info(sender, tax);
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "balance": case "bal":
                if (!permitted(sender, "allium.tax.balance")) return true;
                messages.send(sender, "economy.balance", "{prefix} &aBalance: &f{amount}",
                    "{amount}", economy.format(economy.getBalance(tax.accountId())));
                return true;
            case "impose":
                if (!permitted(sender, "allium.tax.impose")) return true;
                return impose(sender, rest, tax);
            case "history":
                if (!permitted(sender, "allium.tax.history")) return true;
                return history(sender, rest);
            case "refund":
                if (!permitted(sender, "allium.tax.refund")) return true;
                return refund(sender, rest, tax);
            default: return info(sender, tax);
        }
    }

    /**
     * Shows the rate, the status and which payments are taxed; only senders with the balance
     * permission also see the tax account name and balance.
     */
    private boolean info(CommandSender sender, Settings tax) {
        List<String> applies = new ArrayList<String>();
        if (tax.payTax) applies.add("pay"); if (tax.chequeTax) applies.add("cheques");
        String appliesText = applies.isEmpty() ? "none" : String.join(", ", applies);
        String status = tax.active() ? "enabled" : "disabled";
        if (!sender.hasPermission("allium.tax.balance")) {
            messages.send(sender, "economy.tax-info-rate",
                "{prefix} &fTax: &e{rate} &7({status}; applies to: {applies})",
                "{rate}", tax.rate(), "{status}", status, "{applies}", appliesText);
        } else {
            messages.send(sender, "economy.tax-info",
                "{prefix} &fTax: &e{rate} &7({status}; applies to: {applies}) &fAccount &e{account}&f: &a{balance}",
                "{rate}", tax.rate(), "{status}", status, "{applies}", appliesText,
                "{account}", tax.account,
                "{balance}", economy.format(economy.getBalance(tax.accountId())));
        }
        return true;
    }

    /**
     * Imposes a one-off rate on one player, on every online player (*), or on every account with a
     * positive balance (**). A single target gets its own result message; the wildcard forms
     * report a count and a total.
     */
    private boolean impose(CommandSender sender, String[] args, Settings tax) {
        if (args.length != 2) { LegacyUsageCards.invalid(sender, "/tax impose <player|*|**> <percent>"); return true; }
        // The rate must be 0.01 to 100 with at most two decimals; zero is rejected here.
        BigDecimal percent = percent(args[1], false);
        if (percent == null) return invalid(sender);
        String imposer = sender instanceof Player ? sender.getName() : "Console";
        List<UUID> targets = new ArrayList<UUID>();
        if (!"*".equals(args[0]) && !"**".equals(args[0])) {
            OfflinePlayer target = economy.resolveAccount(args[0]);
            // The tax account cannot be taxed into itself, so it is reported as not found.
            if (target == null || target.getUniqueId().equals(tax.accountId())) {
                messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.",
                    "{player}", args[0]); return true;
            }
            String name = target.getName() != null ? target.getName() : args[0];
            BigDecimal taxed = imposeOne(target.getUniqueId(), name, percent, imposer, tax);
            if (taxed == null) {
                messages.send(sender, "economy.tax-no-balance", "{prefix} &c{player} has no taxable balance.",
                    "{player}", name); return true;
            }
            messages.send(sender, "economy.tax-imposed",
                "{prefix} &aImposed &e{percent} &atax (&e{amount}&a) on &f{player}&a.",
                "{percent}", format(percent), "{amount}", economy.format(taxed), "{player}", name);
            plugin.getLogger().info("Tax " + format(percent) + " imposed by " + imposer + " on " + name + ": " + taxed);
            return true;
        }
        // The ** form needs an extra permission and works from stored balances, so it covers
        // offline accounts and skips only non-positive balances and the tax account.
        if ("**".equals(args[0])) {
            if (!permitted(sender, "allium.tax.impose.offline")) return true;
            for (Map.Entry<UUID, BigDecimal> account : economy.balances().entrySet())
                if (account.getValue().signum() > 0 && !account.getKey().equals(tax.accountId())) targets.add(account.getKey());
        } else {
            // The * form covers online players only and leaves out those with the exempt
            // permission.
            for (Player online : plugin.getServer().getOnlinePlayers())
                if (!online.hasPermission("allium.tax.exempt") && !online.getUniqueId().equals(tax.accountId()))
                    targets.add(online.getUniqueId());
        }
        // Targets with nothing to tax, or whose charge failed, return null and are left out of the
        // count and total.
        int count = 0; BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (UUID target : targets) {
            BigDecimal taxed = imposeOne(target, economy.nameOf(target), percent, imposer, tax);
            if (taxed != null) { count++; total = total.add(taxed); }
        }
        messages.send(sender, "economy.tax-imposed-multi",
            "{prefix} &aImposed &e{percent} &atax on &f{count} &aplayer(s), collecting &e{total}&a.",
            "{percent}", format(percent), "{count}", Integer.toString(count), "{total}", economy.format(total));
        plugin.getLogger().info("Tax " + format(percent) + " imposed by " + imposer + " on " + count + " account(s): " + total);
        return true;
    }

    /**
     * Charges one account at the given rate and does not use the configured rounding, minimum or
     * enabled switch: the tax is rounded half-up to cents and capped at the balance. For example,
     * 250.00 at 10 percent gives 25.00, while 0.04 at 10 percent rounds to 0.00 and returns null.
     * Returns the amount taken, or null when nothing was taken.
     */
    private BigDecimal imposeOne(UUID target, String name, BigDecimal percent, String imposer, Settings tax) {
        BigDecimal before = economy.getBalance(target);
        if (before.signum() <= 0) return null;
        BigDecimal taxed = before.multiply(percent).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP).min(before);
        if (taxed.signum() <= 0) return null;
        Entry entry = new Entry(nextId++, target, name, taxed, percent, imposer, System.currentTimeMillis(), null);
        history.add(entry);
        // The entry is saved before any money moves; if saving fails, the entry is dropped and no
        // money is touched.
        if (!save()) { history.remove(entry); return null; }
        // If the transfer fails, the entry is removed and the file is rewritten so it again
        // matches the list.
        if (!economy.move(target, name, tax.accountId(), tax.account, taxed)) {
            history.remove(entry); save(); return null;
        }
        Player online = plugin.getServer().getPlayer(target);
        String percentText = format(percent);
        if (online != null && online.isOnline()) messages.send(online, "economy.tax-imposed-notify",
            "{prefix} &eA &f{percent} &etax (&f{amount}&e) was imposed on your balance.",
            "{percent}", percentText, "{amount}", economy.format(taxed));
        // Mail is sent whether or not the player is online, with colour codes stripped.
        mail.accept(target, plain(messages.resolve("economy.tax-imposed-mail",
            "&eA &f{percent} &eserver tax (&f{amount}&e) was imposed on your balance by &f{imposer}&e.",
            "{percent}", percentText, "{amount}", economy.format(taxed), "{imposer}", imposer)));
        return taxed;
    }

    /**
     * Lists entries newest first, optionally for one player, one page at a time. A single argument
     * is read as a page if it is 1 to 6 digits and otherwise as a player name; with two arguments,
     * the second must be a page number.
     */
    private boolean history(CommandSender sender, String[] args) {
        if (args.length > 2) { LegacyUsageCards.invalid(sender, "/tax history [player] [page]"); return true; }
        String player = null; int page = 1;
        if (args.length == 1) {
            // A player whose name is all digits is read as a page number here.
            if (args[0].matches("[0-9]{1,6}")) page = Integer.parseInt(args[0]); else player = args[0];
        } else if (args.length == 2) {
            player = args[0];
            if (!args[1].matches("[0-9]{1,6}")) return invalid(sender);
            page = Integer.parseInt(args[1]);
        }
        UUID filter = null;
        if (player != null) {
            OfflinePlayer target = economy.resolveAccount(player);
            if (target == null) {
                messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.",
                    "{player}", player); return true;
            }
            filter = target.getUniqueId();
        }
        List<Entry> rows = new ArrayList<Entry>();
        // Walks backward so that newer entries come first.
        for (int i = history.size() - 1; i >= 0; i--) if (filter == null || history.get(i).player.equals(filter)) rows.add(history.get(i));
        if (rows.isEmpty()) {
            messages.send(sender, "economy.tax-history-empty", "{prefix} &7No tax history records found."); return true;
        }
        // Ceiling division: 23 rows give 3 pages, and page 3 shows rows 20 to 22. A request for
        // page 7 shows page 3, and page 0 shows page 1.
        int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        page = Math.max(1, Math.min(page, pages));
        messages.send(sender, "economy.tax-history-header",
            "{prefix} &fTax history for &e{target} &7(page {page}/{pages}):",
            "{target}", player == null ? "all players" : player,
            "{page}", Integer.toString(page), "{pages}", Integer.toString(pages));
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only players with the refund permission get a clickable refund on pending rows; the
        // console always gets plain text.
        boolean canRefund = sender instanceof Player && sender.hasPermission("allium.tax.refund");
        for (Entry row : rows.subList((page - 1) * PAGE_SIZE, Math.min(rows.size(), page * PAGE_SIZE))) {
            String status = row.refunded != null
                ? "&a[Refunded " + economy.format(row.refunded) + "]" : "&e[Pending]";
            String line = messages.resolveColored("economy.tax-history-entry",
                "&7[&e#{id}&7] &f{date} &b{player} &c-{amount} &7({percent}) &eby {imposer} {status}",
                "{id}", Long.toString(row.id), "{date}", date.format(new Date(row.at)),
                "{player}", row.name, "{amount}", economy.format(row.amount),
                "{percent}", format(row.percent), "{imposer}", row.imposer,
                "{status}", LegacyCompat.color(status));
            if (canRefund && row.refunded == null) LegacyCompat.sendInteractive(sender, line,
                "/tax refund " + row.id + " 100", true, LegacyCompat.color("&aClick to refund tax #" + row.id + " (100%)"));
            else sender.sendMessage(line);
        }
        return true;
    }

    /**
     * Refunds part or all of one entry from the tax account back to its player, in two passes.
     * Without confirm it only shows the amount and a confirm command; with confirm it moves the
     * money. The target is an entry id or a player name, and the percent defaults to 100.
     */
    private boolean refund(CommandSender sender, String[] args, Settings tax) {
        if (args.length < 1 || args.length > 3) { LegacyUsageCards.invalid(sender, "/tax refund <id|player> [percent] [confirm]"); return true; }
        BigDecimal percent = new BigDecimal("100");
        boolean confirmed = false;
        if (args.length >= 2) {
            // With two arguments, the second is either confirm or a percent; with three, they must
            // be a percent followed by confirm.
            if ("confirm".equalsIgnoreCase(args[1]) && args.length == 2) confirmed = true;
            else { percent = percent(args[1], false); if (percent == null) return invalid(sender); }
        }
        if (args.length == 3) {
            if (!"confirm".equalsIgnoreCase(args[2])) return invalid(sender);
            confirmed = true;
        }
        Entry entry = null;
        // Digits are read as an entry id and anything else as a player; for a player, the loop
        // keeps the last pending match in the list, which is the newest.
        if (args[0].matches("[0-9]{1,18}")) {
            long id = Long.parseLong(args[0]);
            for (Entry row : history) if (row.id == id) entry = row;
        } else {
            OfflinePlayer target = economy.resolveAccount(args[0]);
            if (target != null) for (Entry row : history) if (row.player.equals(target.getUniqueId()) && row.refunded == null) entry = row;
        }
        if (entry == null) {
            messages.send(sender, "economy.tax-refund-not-found",
                "{prefix} &cNo refundable tax entry found for &f{target}&c.", "{target}", args[0]); return true;
        }
        // Only reachable through an id, since the name lookup skips refunded entries.
        if (entry.refunded != null) {
            messages.send(sender, "economy.tax-already-refunded",
                "{prefix} &cTax &6#{id} &chas already been refunded.", "{id}", Long.toString(entry.id)); return true;
        }
        // A 25.00 entry refunded at 40 percent gives 10.00; a result that rounds to 0.00 is
        // rejected.
        BigDecimal amount = entry.amount.multiply(percent).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        if (amount.signum() <= 0) return invalid(sender);
        if (!confirmed) {
            String pct = format(percent);
            // format() ends with "%"; cutting it off gives a number that percent() accepts, so
            // "40%" becomes "40".
            String confirm = "/tax refund " + entry.id + " " + pct.substring(0, pct.length() - 1) + " confirm";
            String text = messages.resolveColored("economy.tax-refund-confirm",
                "{prefix} &eConfirm refund of tax &6#{id} &e(&a{amount}&e, &a{percent}&e) to &f{player}&e: run &f{command}",
                "{id}", Long.toString(entry.id), "{amount}", economy.format(amount),
                "{percent}", pct, "{player}", entry.name,
                "{command}", sender instanceof Player ? "[CLICK TO CONFIRM]" : confirm);
            LegacyCompat.sendInteractive(sender, text, confirm, true,
                LegacyCompat.color("&aClick to run: &f" + confirm));
            return true;
        }
        // The tax account must cover the refund before anything changes.
        if (economy.getBalance(tax.accountId()).compareTo(amount) < 0) {
            messages.send(sender, "economy.tax-funds",
                "{prefix} &cThe &e{account} &caccount does not have enough funds for that refund.", "{account}", tax.account);
            return true;
        }
        // Marks the entry and saves before moving money, undoing both steps on failure, in the
        // same order as imposeOne().
        entry.refunded = amount;
        if (!save()) { entry.refunded = null; return storage(sender); }
        if (!economy.move(tax.accountId(), tax.account, entry.player, entry.name, amount)) {
            entry.refunded = null; save(); return storage(sender);
        }
        String refunder = sender instanceof Player ? sender.getName() : "Console";
        messages.send(sender, "economy.tax-refunded",
            "{prefix} &aRefunded &e{amount} &afor tax &6#{id} &ato &f{player}&a.",
            "{amount}", economy.format(amount), "{id}", Long.toString(entry.id), "{player}", entry.name);
        Player online = plugin.getServer().getPlayer(entry.player);
        // The player is told in chat when online and is mailed only when not.
        if (online != null && online.isOnline()) messages.send(online, "economy.tax-refunded-notify",
            "{prefix} &aYou received a tax refund of &e{amount}&a.", "{amount}", economy.format(amount));
        else mail.accept(entry.player, plain(messages.resolve("economy.tax-refunded-mail",
            "&aYou received a server tax refund of &e{amount} &afrom &f{refunder}&a.",
            "{amount}", economy.format(amount), "{refunder}", refunder)));
        plugin.getLogger().info("Tax #" + entry.id + " refunded by " + refunder + ": " + amount);
        return true;
    }

    /**
     * Suggests the actions the sender has permission for, then online player names for the second
     * argument, plus "*" for impose. Names are lowercased before the prefix test, so a prefix
     * containing capitals matches no name.
     */
    List<String> complete(CommandSender sender, String[] args, String prefix) {
        List<String> out = new ArrayList<String>();
        if (args.length == 1) {
            for (String action : Arrays.asList("balance", "impose", "history", "refund"))
                if (action.startsWith(prefix) && sender.hasPermission("allium.tax." + action)) out.add(action);
        } else if (args.length == 2 && Arrays.asList("impose", "history", "refund")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            if ("impose".equalsIgnoreCase(args[0])) out.add("*");
            for (Player online : plugin.getServer().getOnlinePlayers())
                if (online.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(online.getName());
        }
        return out;
    }

    /**
     * Read-only view over the live list, so it reflects later changes.
     */
    List<Entry> entries() { return Collections.unmodifiableList(history); }

    /**
     * Parses a rate of up to three whole digits and two decimals and returns it at scale 2, or
     * returns null. "12.5" gives 12.50; "100.5" passes the pattern but exceeds 100; "0" is
     * accepted only with allowZero.
     */
    static BigDecimal percent(String raw, boolean allowZero) {
        if (raw == null || !raw.trim().matches("[0-9]{1,3}(\\.[0-9]{1,2})?")) return null;
        // UNNECESSARY cannot throw here, because the pattern allows at most two decimals.
        BigDecimal value = new BigDecimal(raw.trim()).setScale(2, RoundingMode.UNNECESSARY);
        return value.compareTo(new BigDecimal("100")) <= 0 && (allowZero ? value.signum() >= 0 : value.signum() > 0) ? value : null;
    }

    /**
     * Drops trailing zeros, so 12.50 gives "12.5%". 100.00 strips to 1E+2, whose negative scale is
     * reset to 0 so that it prints "100%".
     */
    static String format(BigDecimal percent) {
        BigDecimal stripped = percent.stripTrailingZeros();
        if (stripped.scale() < 0) stripped = stripped.setScale(0);
        return stripped.toPlainString() + "%";
    }

    /**
     * Translates colour codes and then strips them, leaving plain text for mail.
     */
    private static String plain(String text) { return ChatColor.stripColor(LegacyCompat.color(text)); }
    /**
     * Sends the no-permission message when returning false, so callers only need to return.
     */
    private boolean permitted(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
        return false;
    }
    /**
     * Sends the invalid-percentage message and returns true, so callers can return its result
     * directly.
     */
    private boolean invalid(CommandSender sender) {
        messages.send(sender, "economy.invalid-amount", "{prefix} &cEnter a valid percentage between 0.01 and 100.");
        return true;
    }
    /**
     * Reports a failed save or transfer; returns true like the other handlers.
     */
    private boolean storage(CommandSender sender) {
        messages.send(sender, "economy.storage-unavailable", "{prefix} &cEconomy storage is unavailable.");
        return true;
    }
}
