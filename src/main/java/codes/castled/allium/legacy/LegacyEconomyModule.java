/*
 * The legacy runtime's economy: balances, last known names and payment preferences of every
 * account live in memory and in economy-legacy.yml in the plugin's data folder, rewritten whole
 * and atomically after each change; a change whose save fails is undone in memory. It serves
 * /balance, /pay, /eco, /baltop, /paytoggle and /payconfirmtoggle itself and hands /cheque and
 * /tax to LegacyCheques and LegacyTax, which it creates and which move money only through
 * adjust and move. Players get an account with the configured starting balance when they first
 * join; the tax account is an ordinary account keyed by the tax settings' name-based id. Amounts
 * are two-decimal BigDecimals and are shown through LegacyConfigManager.formatCurrency.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Balances, payments, admin changes, the leaderboard, cheques and tax. */
final class LegacyEconomyModule implements Listener {
    /** Accounts file in the plugin's data folder. */
    static final String FILE = "economy-legacy.yml";
    /** Lines per /baltop page. */
    private static final int TOP_PAGE_SIZE = 10;
    /** How long a payment waiting for confirmation stays armed. */
    private static final long CONFIRM_WINDOW_MILLIS = 30_000L;

    /** One account; the preference flags default to accepting payments and not confirming. */
    private static final class Account {
        /**
         * Last known player name, or null when the stored row had none or the account was made for
         * an offline id; save leaves a null name out of the file, and nameOf then falls back to
         * other sources.
         */
        String name;
        /**
         * Never null for a stored account; adjust keeps it at scale 2, and load and move keep
         * whatever scale the parsed amount had.
         */
        BigDecimal balance;
        /**
         * Only a false value is written to the file, so a row without the key loads back as true.
         */
        boolean acceptsPayments = true;
        boolean confirmPayments;

        Account(String name, BigDecimal balance) {
            this.name = name;
            this.balance = balance;
        }
    }

    /** A payment shown to the payer and waiting for the same /pay again. */
    private static final class PendingPayment {
        /**
         * Payee the payer was asked to confirm; a repeat /pay to anyone else replaces the prompt.
         */
        final UUID target;
        final BigDecimal amount;
        /**
         * Wall-clock deadline in epoch milliseconds, taken from System.currentTimeMillis when the
         * prompt was shown.
         */
        final long expiresAt;

        PendingPayment(UUID target, BigDecimal amount, long expiresAt) {
            this.target = target;
            this.amount = amount;
            this.expiresAt = expiresAt;
        }
    }

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyMessageManager messages;
    private final LegacyCheques cheques;
    private final LegacyTax tax;
    /**
     * Insertion order is kept, so the file lists accounts in load-then-creation order, and the
     * stable /baltop sort leaves equal balances in that order.
     */
    private final Map<UUID, Account> accounts = new LinkedHashMap<>();
    /**
     * At most one waiting payment per payer, keyed by the payer's id; it is only in memory, so it
     * is gone after disable.
     */
    private final Map<UUID, PendingPayment> pending = new HashMap<>();
    /**
     * Placeholder until reload rebuilds it from the configuration; enable calls reload before
     * anything reads it.
     */
    private LegacyTax.Settings taxSettings = new LegacyTax.Settings(null);
    /** False while the accounts file could not be read, so it is never overwritten then. */
    private boolean writable;

    /**
     * The cheque and tax helpers get this module so they can move money through adjust and move;
     * their data is read later, in reload, not here.
     */
    LegacyEconomyModule(JavaPlugin plugin, LegacyConfigManager config, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.cheques = new LegacyCheques(plugin, messages, this);
        this.tax = new LegacyTax(plugin, messages, this);
    }

    /**
     * Until reload runs, writable is still false, so any save is refused and every account change
     * made before it would be rolled back.
     */
    void enable() {
        reload();
        // Players already online (a reload of the plug-in) get their account as on join.
        for (Player online : plugin.getServer().getOnlinePlayers()) ensureAccount(online);
    }

    /**
     * Re-reads the tax settings and all accounts on each call, dropping the in-memory map first;
     * waiting payments are not cleared here.
     */
    void reload() {
        taxSettings = new LegacyTax.Settings(taxSection());
        load();
        cheques.load();
        tax.load();
    }

    /**
     * Pending confirmations are dropped so none outlives the module; save already checks writable,
     * and the guard here only skips the call.
     */
    void disable() {
        pending.clear();
        if (writable) save();
    }

    LegacyTax tax() {
        return tax;
    }

    LegacyTax.Settings taxSettings() {
        return taxSettings;
    }

    /** economy.tax, or a top-level tax section when only that exists. */
    private ConfigurationSection taxSection() {
        // The nested economy.tax section wins; a null result from both lookups gives Settings a
        // null section.
        ConfigurationSection section = config.raw().getConfigurationSection("economy.tax");
        return section != null ? section : config.raw().getConfigurationSection("tax");
    }

    // --- storage ---------------------------------------------------------------------

    private void load() {
        // writable is set before the existence check, so a missing file counts as an empty store
        // that the first save may create.
        accounts.clear();
        writable = true;
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.isFile()) return;
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.load(file);
        } catch (Exception failed) {
            // A file that exists but cannot be parsed leaves the map empty and blocks every save,
            // so the unreadable file stays as it is until a later reload reads it.
            writable = false;
            plugin.getLogger().warning("Could not load " + FILE + ": " + failed.getMessage());
            return;
        }
        ConfigurationSection rows = yml.getConfigurationSection("accounts");
        if (rows == null) return;
        // Only direct children of accounts are visited; each key should be an account id.
        for (String key : rows.getKeys(false)) {
            ConfigurationSection row = rows.getConfigurationSection(key);
            // row is null when the key holds a plain value instead of a section, and such a row is
            // then skipped below.
            BigDecimal balance = row == null ? null : LegacyCompat.parseMoneyAmount(row.getString("balance"));
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException bad) {
                id = null;
            }
            // A skipped row is not put in the map, and save writes only the map, so the next
            // successful save no longer contains it.
            if (id == null || balance == null) {
                plugin.getLogger().warning("Skipped an unreadable account " + key + " in " + FILE);
                continue;
            }
            // A missing name key gives a null name, which is allowed.
            Account account = new Account(row.getString("name"), balance);
            // Missing flags fall back to the same defaults that save omits, so a write and a read
            // give back equal flags.
            account.acceptsPayments = row.getBoolean("accepts-payments", true);
            account.confirmPayments = row.getBoolean("confirm-payments", false);
            accounts.put(id, account);
        }
    }

    /** Writes every account; the preference flags only when they differ from the default. */
    private boolean save() {
        // Every caller treats false as a failed write and undoes its in-memory change.
        if (!writable) return false;
        // A fresh document is built each time, so an account removed from the map also disappears
        // from the file.
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            String path = "accounts." + entry.getKey();
            Account account = entry.getValue();
            if (account.name != null) yml.set(path + ".name", account.name);
            // Stored as plain text rather than a number: toPlainString writes 1E+3 as 1000, which
            // parseMoneyAmount reads back on load.
            yml.set(path + ".balance", account.balance.toPlainString());
            if (!account.acceptsPayments) yml.set(path + ".accepts-payments", false);
            if (account.confirmPayments) yml.set(path + ".confirm-payments", true);
        }
        try {
            LegacyCompat.saveYamlAtomically(yml, new File(plugin.getDataFolder(), FILE));
            return true;
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not save " + FILE + ": " + failed.getMessage());
            return false;
        }
    }

    /** Creates the account with the starting balance, or refreshes the stored name. */
    private void ensureAccount(Player player) {
        // Every branch saves right away and restores the previous state when the save fails, so
        // memory never holds an account or name that is missing from the file.
        Account account = accounts.get(player.getUniqueId());
        if (account == null) {
            accounts.put(player.getUniqueId(), new Account(player.getName(), config.startingBalance()));
            if (!save()) accounts.remove(player.getUniqueId());
        } else if (!player.getName().equals(account.name)) {
            String old = account.name;
            account.name = player.getName();
            if (!save()) account.name = old;
        }
    }

    // --- balance operations ------------------------------------------------------------

    /** The stored balance, zero for an unknown account. */
    BigDecimal getBalance(UUID id) {
        Account account = accounts.get(id);
        // Unknown ids report 0.00 at scale 2, the same scale as balances made by adjust, so
        // formatted output looks alike.
        return account == null ? BigDecimal.ZERO.setScale(2) : account.balance;
    }

    String format(BigDecimal amount) {
        return config.formatCurrency(amount);
    }

    /** Every account's balance, tax account included. */
    Map<UUID, BigDecimal> balances() {
        // A new map in account order; the BigDecimal values cannot be changed, so callers cannot
        // alter balances through it.
        Map<UUID, BigDecimal> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) out.put(entry.getKey(), entry.getValue().balance);
        return out;
    }

    /** The last known name, the server's name for the player, or the id as text. */
    String nameOf(UUID id) {
        Account account = accounts.get(id);
        if (account != null && account.name != null) return account.name;
        // The tax account may have no row yet, so its configured name is used before asking the
        // server.
        if (id.equals(taxSettings.accountId())) return taxSettings.account;
        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(id);
        return offline.getName() != null ? offline.getName() : id.toString();
    }

    /**
     * An online player by exact name, else the account whose stored name matches (any case), the
     * tax account by its name, else null.
     */
    OfflinePlayer resolveAccount(String name) {
        if (name == null || name.isEmpty()) return null;
        // An online player is preferred even when a stored account with the same name belongs to
        // someone else.
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null) return online;
        // Stored names are compared ignoring case; when two accounts share a name, the first one
        // in insertion order wins.
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            if (name.equalsIgnoreCase(entry.getValue().name)) return plugin.getServer().getOfflinePlayer(entry.getKey());
        }
        // The tax account can be found by its configured name even before it has an account row;
        // the caller may still get an id with no stored account.
        if (name.equalsIgnoreCase(taxSettings.account)) return plugin.getServer().getOfflinePlayer(taxSettings.accountId());
        return null;
    }

    /**
     * Adds delta (negative to take) and saves. Refused, with nothing changed, when the result
     * would be negative or above economy.max-money, or when the save fails.
     */
    boolean adjust(UUID id, String name, BigDecimal delta) {
        // An unknown id gets a temporary account with 0.00, not the starting balance, which is
        // removed again on any refusal.
        Account account = accounts.get(id);
        boolean created = account == null;
        if (created) {
            account = new Account(name, BigDecimal.ZERO.setScale(2));
            accounts.put(id, account);
        }
        BigDecimal before = account.balance;
        // The sum is rounded half up to cents: 10.00 plus 0.005 gives 10.005, which becomes 10.01.
        BigDecimal after = before.add(delta).setScale(2, RoundingMode.HALF_UP);
        // The cap is read from the configuration on each call, so a changed economy.max-money
        // applies at once.
        if (after.signum() < 0 || after.compareTo(maxMoney()) > 0) {
            if (created) accounts.remove(id);
            return false;
        }
        account.balance = after;
        // A given name only fills an empty one; an existing stored name is never replaced here.
        if (name != null && account.name == null) account.name = name;
        // The balance is put back and a new account is dropped, so a failed write leaves memory as
        // it was before the call.
        if (!save()) {
            account.balance = before;
            if (created) accounts.remove(id);
            return false;
        }
        return true;
    }

    /** Moves a positive amount between two accounts in one save; refused as a whole. */
    boolean move(UUID from, String fromName, UUID to, String toName, BigDecimal amount) {
        // Zero, negative, null and self-transfers are refused before anything is looked up.
        if (amount == null || amount.signum() <= 0 || from.equals(to)) return false;
        Account source = accounts.get(from);
        // The payer must already have an account, and a balance at least equal to the amount.
        if (source == null || source.balance.compareTo(amount) < 0) return false;
        Account target = accounts.get(to);
        boolean created = target == null;
        if (created) {
            // The new target is only inserted into the map after the cap check, so a refusal needs
            // no cleanup.
            target = new Account(toName, BigDecimal.ZERO.setScale(2));
        }
        // No rounding happens here; amounts keep the scale the caller passed in.
        BigDecimal newTarget = target.balance.add(amount);
        // Only the target can pass the cap; the source cannot go negative, because the check above
        // ensures the balance covers the amount.
        if (newTarget.compareTo(maxMoney()) > 0) return false;
        if (created) accounts.put(to, target);
        BigDecimal sourceBefore = source.balance;
        BigDecimal targetBefore = target.balance;
        // Both balances change before the one save, so the file gets both sides of the transfer
        // together or neither.
        source.balance = sourceBefore.subtract(amount);
        target.balance = newTarget;
        if (!save()) {
            source.balance = sourceBefore;
            target.balance = targetBefore;
            if (created) accounts.remove(to);
            return false;
        }
        return true;
    }

    private BigDecimal maxMoney() {
        // Re-read on each call; an unparseable value falls back to the same default as a missing
        // one.
        BigDecimal max = LegacyCompat.parseMoneyAmount(config.raw().getString("economy.max-money", "10000000000000.00"));
        return max == null ? new BigDecimal("10000000000000.00") : max;
    }

    private BigDecimal minimumPay() {
        // Also re-read on each call, so /pay follows config changes without a reload.
        BigDecimal min = LegacyCompat.parseMoneyAmount(config.raw().getString("economy.minimum-pay-amount", "0.01"));
        return min == null ? new BigDecimal("0.01") : min;
    }

    // --- payment preferences -----------------------------------------------------------

    boolean acceptsPayments(UUID id) {
        Account account = accounts.get(id);
        // An account that does not exist yet counts as accepting, matching the default for new
        // accounts.
        return account == null || account.acceptsPayments;
    }

    /** Saves the flag; an unchanged value reports success without writing. */
    boolean setAcceptsPayments(UUID id, boolean accepts) {
        // The false passed as confirm selects the accepts-payments flag in setPreference.
        return setPreference(id, false, accepts);
    }

    private boolean confirmsPayments(UUID id) {
        Account account = accounts.get(id);
        // Unknown accounts never ask for confirmation, matching the false default.
        return account != null && account.confirmPayments;
    }

    /**
     * confirm picks which flag value is written: true for the confirm-payments flag, false for the
     * accepts-payments flag.
     */
    private boolean setPreference(UUID id, boolean confirm, boolean value) {
        Account account = accounts.get(id);
        boolean created = account == null;
        if (created) {
            // Unlike adjust, a missing account is made with the starting balance, because it
            // stands for a real player setting a preference before joining had created an account.
            account = new Account(nameOrNull(id), config.startingBalance());
        }
        boolean before = confirm ? account.confirmPayments : account.acceptsPayments;
        // When nothing would change, the caller gets success without a write, and a newly built
        // account is thrown away because it was never inserted.
        if (before == value) return true;
        if (confirm) account.confirmPayments = value; else account.acceptsPayments = value;
        // The new account enters the map only once a write is needed, and it is taken out again if
        // that write fails.
        if (created) accounts.put(id, account);
        if (!save()) {
            if (confirm) account.confirmPayments = before; else account.acceptsPayments = before;
            if (created) accounts.remove(id);
            return false;
        }
        return true;
    }

    private String nameOrNull(UUID id) {
        // Only an online player can supply a name, so accounts made for offline ids start
        // nameless.
        Player online = plugin.getServer().getPlayer(id);
        return online != null ? online.getName() : null;
    }

    /**
     * /paytoggle and /payconfirmtoggle [on|off] [player]; the aliases payon, payoff,
     * payconfirmon and payconfirmoff set the state themselves. No state toggles.
     */
    boolean changePaymentPreference(CommandSender sender, String name, String label, String[] args) {
        // name is the command's own name; only payconfirmtoggle controls the confirmation flag,
        // and every other name controls accepting payments.
        boolean confirm = "payconfirmtoggle".equals(name);
        String lower = label.toLowerCase(Locale.ROOT);
        // A namespaced label such as allium:payon is cut to payon before its ending is checked.
        if (lower.contains(":")) lower = lower.substring(lower.indexOf(':') + 1);
        Boolean state = null;
        // A label ending in on or off fixes the state, so payon means on and payconfirmoff means
        // off; a label equal to the command's name never counts as one.
        if (lower.endsWith("on") && !lower.equals(name)) state = Boolean.TRUE;
        else if (lower.endsWith("off")) state = Boolean.FALSE;
        int index = 0;
        // An on or off argument is read only when the label did not fix the state, so /payon on
        // looks up a player called on.
        if (state == null && args.length > 0 && isState(args[0])) {
            state = "on".equalsIgnoreCase(args[0]);
            index = 1;
        }
        // At most one argument may follow the optional state, and that argument is the target
        // player.
        if (args.length > index + 1) {
            LegacyUsageCards.invalid(sender, "/" + name + " [on|off] [player]");
            return true;
        }
        Player target;
        if (args.length > index) {
            // The permission node is built from the command name, for example
            // allium.paytoggle.others.
            if (!sender.hasPermission("allium." + name + ".others")) {
                messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
                return true;
            }
            // Other players can only be changed while they are online.
            target = plugin.getServer().getPlayerExact(args[index]);
            if (target == null) {
                messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.",
                        "{player}", args[index]);
                return true;
            }
        } else if (sender instanceof Player) {
            target = (Player) sender;
        } else {
            LegacyUsageCards.invalid(sender, "/" + name + " [on|off] <player>");
            return true;
        }
        UUID id = target.getUniqueId();
        boolean current = confirm ? confirmsPayments(id) : acceptsPayments(id);
        // With no explicit state, the current value is flipped; an unknown account reads as the
        // default, so a first toggle turns accepting off or confirmation on.
        boolean value = state == null ? !current : state;
        if (!setPreference(id, confirm, value)) {
            messages.send(sender, "economy.preferences-failed",
                    "{prefix} &cYour payment setting could not be saved. Try again shortly.");
            return true;
        }
        if (confirm) {
            messages.send(target, value ? "economy.pay-confirm-on" : "economy.pay-confirm-off",
                    value ? "{prefix} &aPayment confirmation enabled." : "{prefix} &ePayment confirmation disabled.");
        } else {
            messages.send(target, value ? "economy.pay-on" : "economy.pay-off",
                    value ? "{prefix} &aYou now accept payments." : "{prefix} &eYou no longer accept payments.");
        }
        // Compared by reference, so a player changing their own setting sees only the target
        // message and not the summary as well.
        if (target != sender) {
            messages.sendPrefixed(sender, LegacyCompat.color("&aUpdated &f" + target.getName() + "&a: "
                    + (confirm ? "payment confirmation " : "accepting payments ") + (value ? "on" : "off") + "."));
        }
        return true;
    }

    List<String> completePaymentPreference(CommandSender sender, String name, String alias, String[] args, String prefix) {
        String lower = alias.toLowerCase(Locale.ROOT);
        // A label such as payon already fixes the state, which moves the player name to the first
        // argument.
        boolean labelled = !lower.equals(name) && (lower.endsWith("on") || lower.endsWith("off"));
        List<String> out = new ArrayList<>();
        if (args.length == 1 && !labelled) {
            // The typed prefix is matched against the lowercase words exactly as typed, so an
            // uppercase prefix offers nothing here.
            for (String state : Arrays.asList("on", "off")) if (state.startsWith(prefix)) out.add(state);
        }
        // Player names are offered in the slot where changePaymentPreference reads the target, and
        // only to senders who may change others.
        if ((args.length == 1 && labelled || args.length == 2 && !labelled)
                && sender.hasPermission("allium." + name + ".others")) {
            out.addAll(onlinePlayers(sender, prefix));
        }
        return out;
    }

    private static boolean isState(String raw) {
        return "on".equalsIgnoreCase(raw) || "off".equalsIgnoreCase(raw);
    }

    // --- commands -----------------------------------------------------------------------

    boolean handles(String name) {
        // Only commands that onCommand dispatches are listed; the preference commands go through
        // changePaymentPreference instead.
        switch (name) {
            case "balance":
            case "pay":
            case "eco":
            case "baltop":
            case "cheque":
            case "tax":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns false for names it does not serve; the cheque and tax branches pass on the helper's
     * own result.
     */
    boolean onCommand(CommandSender sender, String name, String[] args) {
        switch (name) {
            case "balance": return balance(sender, args);
            case "pay": return pay(sender, args);
            case "eco": return eco(sender, args);
            case "baltop": return baltop(sender, args);
            case "cheque": return cheques.command(sender, args);
            case "tax": return tax.command(sender, args);
            default: return false;
        }
    }

    List<String> onTabComplete(CommandSender sender, String name, String[] args, String prefix) {
        switch (name) {
            case "balance":
                // Other players' names are suggested only to senders who may look up other
                // balances.
                return args.length == 1 && sender.hasPermission("allium.balance.others")
                        ? onlinePlayers(sender, prefix) : Collections.<String>emptyList();
            case "pay":
                return args.length == 1 ? onlinePlayers(sender, prefix) : Collections.<String>emptyList();
            case "eco":
                if (args.length == 1) {
                    List<String> out = new ArrayList<>();
                    // Same case-sensitive prefix match as the preference states.
                    for (String action : Arrays.asList("give", "take", "set", "reset")) if (action.startsWith(prefix)) out.add(action);
                    return out;
                }
                return args.length == 2 ? onlinePlayers(sender, prefix) : Collections.<String>emptyList();
            case "cheque": return cheques.complete(sender, args, prefix);
            case "tax": return tax.complete(sender, args, prefix);
            default: return Collections.emptyList();
        }
    }

    private boolean balance(CommandSender sender, String[] args) {
        // With no argument the sender's own balance is shown, with one argument another player's;
        // more arguments are refused.
        if (args.length > 1) {
            LegacyUsageCards.invalid(sender, "/balance [player]");
            return true;
        }
        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                LegacyUsageCards.invalid(sender, "/balance <player>");
                return true;
            }
            // The sender's own balance is shown even without an account row, as 0.00 from
            // getBalance.
            messages.send(sender, "economy.balance", "{prefix} &aBalance: &f{amount}",
                    "{amount}", format(getBalance(((Player) sender).getUniqueId())));
            return true;
        }
        if (!sender.hasPermission("allium.balance.others")) {
            messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
            return true;
        }
        OfflinePlayer target = resolveAccount(args[0]);
        // A name that resolves but has no stored account, such as a tax account with no row yet,
        // is reported as missing rather than shown as 0.00.
        if (target == null || !accounts.containsKey(target.getUniqueId())) {
            messages.send(sender, "economy.missing-account", "{prefix} &cThat player has no economy account.");
            return true;
        }
        messages.send(sender, "economy.balance-other", "{prefix} &f{player}&a's balance: &f{amount}",
                "{player}", nameOf(target.getUniqueId()), "{amount}", format(getBalance(target.getUniqueId())));
        return true;
    }

    private boolean pay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messages.send(sender, "error.player-only", "{prefix} &cOnly players can use this command.");
            return true;
        }
        if (args.length != 2) {
            LegacyUsageCards.invalid(sender, "/pay <player> <amount>");
            return true;
        }
        Player payer = (Player) sender;
        // The raw text is kept in args[1] for the confirmation prompt, so the player can retype
        // exactly what they wrote.
        BigDecimal amount = LegacyCompat.parseMoneyAmount(args[1]);
        if (amount == null || amount.signum() <= 0) {
            messages.send(sender, "economy.invalid-amount", "{prefix} &cThat is not a valid amount.");
            return true;
        }
        // The minimum applies to the gross amount before any tax is taken.
        if (amount.compareTo(minimumPay()) < 0) {
            messages.send(sender, "economy.below-minimum", "{prefix} &cAmount is below the minimum payment.");
            return true;
        }
        OfflinePlayer target = plugin.getServer().getPlayerExact(args[0]);
        // A player the payer cannot see is treated as not online.
        if (target != null && !payer.canSee((Player) target)) target = null;
        // The offline lookup is used only when the setting allows it, and that setting defaults to
        // on.
        if (target == null && config.raw().getBoolean("economy.offline-pay-enabled", true)) {
            target = resolveAccount(args[0]);
            // An offline name must belong to a stored account; a player who never joined cannot be
            // paid.
            if (target != null && !accounts.containsKey(target.getUniqueId())) target = null;
        }
        // The tax account can only receive money as tax, never through a direct payment.
        if (target == null || target.getUniqueId().equals(taxSettings.accountId())) {
            messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.",
                    "{player}", args[0]);
            return true;
        }
        UUID to = target.getUniqueId();
        if (to.equals(payer.getUniqueId())) {
            messages.send(sender, "economy.pay-self", "{prefix} &cYou cannot pay yourself.");
            return true;
        }
        String targetName = nameOf(to);
        // The bypass permission lets a payer reach players who turned payments off.
        if (!acceptsPayments(to) && !payer.hasPermission("allium.paytoggle.bypass")) {
            messages.send(sender, "economy.pay-refused", "{prefix} &f{player} &cis not accepting payments.",
                    "{player}", targetName);
            return true;
        }
        // Checked against the full amount, because the payer loses net plus tax, which adds up to
        // the full amount.
        if (getBalance(payer.getUniqueId()).compareTo(amount) < 0) {
            messages.send(sender, "economy.refused-insufficient-funds", "{prefix} &cYou don't have enough money for that.");
            return true;
        }
        // A matching repeat takes the waiting entry out and continues; any mismatch, missing entry
        // or entry older than 30 seconds shows a new prompt instead. Example: /pay Alex 5, then
        // /pay Alex 5.00 within the window goes through, because compareTo ignores scale.
        if (confirmsPayments(payer.getUniqueId())) {
            // Removed before the match check, so each prompt can confirm at most one payment.
            PendingPayment waiting = pending.remove(payer.getUniqueId());
            long now = System.currentTimeMillis();
            if (waiting == null || waiting.expiresAt < now || !waiting.target.equals(to)
                    || waiting.amount.compareTo(amount) != 0) {
                pending.put(payer.getUniqueId(), new PendingPayment(to, amount, now + CONFIRM_WINDOW_MILLIS));
                messages.send(sender, "economy.pay-confirm",
                        "{prefix} &ePay &f{amount} &eto &f{player}&e? Run &f/pay {player} {raw_amount} &eagain to confirm.",
                        "{amount}", format(amount), "{player}", targetName, "{raw_amount}", args[1]);
                return true;
            }
        }
        // Tax is skipped entirely when pay tax is off or the payer holds allium.tax.exempt.
        BigDecimal taxAmount = taxSettings.payTax && !payer.hasPermission("allium.tax.exempt")
                ? taxSettings.tax(amount) : BigDecimal.ZERO;
        // The payee gets the net amount and the tax account gets the rest; a 100 payment with 5
        // tax moves 95 to the payee and 5 to the tax account.
        BigDecimal net = amount.subtract(taxAmount);
        // A tax that takes up the whole amount leaves nothing to send, which is reported like an
        // amount below the minimum.
        if (net.signum() <= 0) {
            messages.send(sender, "economy.below-minimum", "{prefix} &cAmount is below the minimum payment.");
            return true;
        }
        // The payment and the tax are two separate moves, each with its own save.
        boolean paid = move(payer.getUniqueId(), payer.getName(), to, targetName, net);
        if (paid && taxAmount.signum() > 0
                && !move(payer.getUniqueId(), payer.getName(), taxSettings.accountId(), taxSettings.account, taxAmount)) {
            // The tax could not be collected, so the payment is taken back.
            move(to, targetName, payer.getUniqueId(), payer.getName(), net);
            // Any refusal from move ends up at the storage message below.
            paid = false;
        }
        if (!paid) {
            messages.send(sender, "economy.storage-unavailable", "{prefix} &cEconomy storage is unavailable.");
            return true;
        }
        if (taxAmount.signum() > 0) {
            messages.send(sender, "economy.payment-sent-taxed", "{prefix} &aPaid &f{net} &ato &f{player} &7({tax} tax)&a.",
                    "{net}", format(net), "{player}", targetName, "{tax}", format(taxAmount));
        } else {
            // Untaxed, so amount and net are the same value here.
            messages.send(sender, "economy.payment-sent", "{prefix} &aPaid &f{amount} &ato &f{player}&a.",
                    "{amount}", format(amount), "{player}", targetName);
        }
        Player online = plugin.getServer().getPlayer(to);
        // The payee is told only when online; offline payees get no notice.
        if (online != null && online.isOnline()) {
            messages.send(online, "economy.payment-received", "{prefix} &aYou received &f{amount} &afrom &f{player}&a.",
                    "{amount}", format(net), "{player}", payer.getName());
        }
        return true;
    }

    private boolean eco(CommandSender sender, String[] args) {
        // give, take and set need an amount; reset takes only the player.
        if (args.length != 3 && !(args.length == 2 && "reset".equalsIgnoreCase(args[0]))) {
            LegacyUsageCards.invalid(sender, "/eco <give|take|set|reset> <player> [amount]");
            return true;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if (!Arrays.asList("give", "take", "set", "reset").contains(action)) {
            LegacyUsageCards.invalid(sender, "/eco <give|take|set|reset> <player> [amount]");
            return true;
        }
        // Any resolvable name is accepted, even one without an account row; adjust then creates
        // the account from 0.00.
        OfflinePlayer target = resolveAccount(args[1]);
        if (target == null) {
            messages.send(sender, "economy.missing-account", "{prefix} &cThat player has no economy account.");
            return true;
        }
        // reset means setting the balance to the configured starting balance.
        BigDecimal amount = "reset".equals(action) ? config.startingBalance() : LegacyCompat.parseMoneyAmount(args[2]);
        // Only give and take require a positive amount; set accepts zero, and a negative set is
        // refused later by adjust.
        if (amount == null || (amount.signum() <= 0 && ("give".equals(action) || "take".equals(action)))) {
            messages.send(sender, "economy.invalid-amount", "{prefix} &cThat is not a valid amount.");
            return true;
        }
        UUID id = target.getUniqueId();
        String name = nameOf(id);
        BigDecimal before = getBalance(id);
        BigDecimal delta;
        switch (action) {
            case "give": delta = amount; break;
            // Taking more than the balance takes the whole balance.
            case "take": delta = amount.min(before).negate(); break;
            // set and reset turn the target into a difference: 12.50 stored and set 100 gives a
            // change of 87.50.
            default: delta = amount.subtract(before); break;
        }
        // Every refusal from adjust, whether over the cap, below zero or a failed save, shows the
        // balance-cap message.
        if (!adjust(id, name, delta)) {
            messages.send(sender, "economy.refused-balance-cap", "{prefix} &cThat would take the balance over the maximum allowed.");
            return true;
        }
        String balance = format(getBalance(id));
        Player online = plugin.getServer().getPlayer(id);
        // An admin changing their own balance gets only the sender message, not a second notice.
        boolean notify = online != null && online.isOnline() && online != sender;
        switch (action) {
            case "give":
                messages.send(sender, "economy.admin-give", "{prefix} &aGave &f{amount} &ato &f{player}&a. New balance: &f{balance}&a.",
                        "{amount}", format(amount), "{player}", name, "{balance}", balance);
                if (notify) messages.send(online, "economy.admin-received",
                        "{prefix} &a{amount} &awas added to your balance. New balance: &f{balance}&a.",
                        "{amount}", format(amount), "{balance}", balance);
                break;
            case "take":
                messages.send(sender, "economy.admin-take", "{prefix} &aTook &f{amount} &afrom &f{player}&a. New balance: &f{balance}&a.",
                        "{amount}", format(delta.negate()), "{player}", name, "{balance}", balance);
                if (notify) messages.send(online, "economy.admin-taken",
                        "{prefix} &e{amount} &ewas taken from your balance. New balance: &f{balance}&e.",
                        "{amount}", format(delta.negate()), "{balance}", balance);
                break;
            default:
                messages.send(sender, "economy.admin-set", "{prefix} &aSet &f{player}&a's balance to &f{balance}&a.",
                        "{player}", name, "{balance}", balance);
                if (notify) messages.send(online, "economy.admin-updated",
                        "{prefix} &eYour balance was set to &f{balance}&e.", "{balance}", balance);
                break;
        }
        // The console log records the resulting balance, not the requested amount.
        plugin.getLogger().info(sender.getName() + " used /eco " + action + " on " + name + ": " + balance);
        return true;
    }

    private boolean baltop(CommandSender sender, String[] args) {
        // At most six digits, so parseInt below cannot overflow; page 0 is allowed and is raised
        // to 1.
        if (args.length > 1 || args.length == 1 && !args[0].matches("[0-9]{1,6}")) {
            LegacyUsageCards.invalid(sender, "/baltop [page]");
            return true;
        }
        List<Map.Entry<UUID, Account>> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            // The tax account is listed only when the tax settings put it on the leaderboard.
            if (entry.getKey().equals(taxSettings.accountId()) && !taxSettings.inBaltop) continue;
            // Empty accounts are never listed and do not count toward the total.
            if (entry.getValue().balance.signum() <= 0) continue;
            rows.add(entry);
            total = total.add(entry.getValue().balance);
        }
        if (rows.isEmpty()) {
            messages.send(sender, "economy.top-empty", "{prefix} &7No balances to show.");
            return true;
        }
        // Sorted by balance, highest first; the sort is stable, so ties keep account order.
        rows.sort((a, b) -> b.getValue().balance.compareTo(a.getValue().balance));
        // Rounds up: 23 listed accounts make (23 + 9) / 10 = 3 pages.
        int pages = (rows.size() + TOP_PAGE_SIZE - 1) / TOP_PAGE_SIZE;
        // Out-of-range pages are clamped, so page 7 of 3 shows page 3.
        int page = Math.max(1, Math.min(args.length == 1 ? Integer.parseInt(args[0]) : 1, pages));
        messages.send(sender, "economy.top", "{prefix} &6Richest players &7(page &f{page}&7/&f{pages}&7)",
                "{page}", Integer.toString(page), "{pages}", Integer.toString(pages));
        // Ranks count across all pages: page 3 shows indices 20 to 22 as ranks 21 to 23.
        for (int i = (page - 1) * TOP_PAGE_SIZE; i < Math.min(rows.size(), page * TOP_PAGE_SIZE); i++) {
            Map.Entry<UUID, Account> row = rows.get(i);
            sender.sendMessage(messages.resolveColored("economy.top-entry", "&7{rank}. &f{player} &8- &a{balance}",
                    "{rank}", Integer.toString(i + 1), "{player}", nameOf(row.getKey()),
                    "{balance}", format(row.getValue().balance)));
        }
        // The total covers every listed account on every page, not just the page shown.
        sender.sendMessage(messages.resolveColored("economy.top-total", "&7Server total: &a{total}", "{total}", format(total)));
        return true;
    }

    private List<String> onlinePlayers(CommandSender sender, String prefix) {
        List<String> out = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            // Players hidden from a player sender are not offered; the console is offered
            // everyone.
            if (sender instanceof Player && !((Player) sender).canSee(online)) continue;
            // The player name is lowercased but the prefix is not, so the prefix must already be
            // lowercase to match.
            if (online.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(online.getName());
        }
        Collections.sort(out);
        return out;
    }

    // --- events -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Runs at MONITOR priority, after handlers at lower priorities; a join made while the
        // store is not writable leaves no account behind.
        ensureAccount(event.getPlayer());
    }

    /** Right-clicking a money note redeems it. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Handled at HIGH priority, before MONITOR handlers, all the work is left to the cheque
        // helper.
        cheques.onInteract(event);
    }
}
