/*
 * Stores per-player on/off preferences and a few other per-player values in a YAML file, and
 * serves the chat commands that list and change them. reload must succeed before any write: it
 * swaps in the loaded file and sets writable, which saveValue checks. The PAY setting is handed to
 * the economy module for both reading and writing; the others live under players.<uuid>.<key>.
 * Every write goes through saveValue, which saves the whole file atomically and restores the
 * earlier in-memory value if that save fails.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Small, permission-scoped player-controlled settings.
 *
 * <p>Settings are stored in a standalone YAML file and listed in chat with clickable
 * entries that run {@code /allium:toggle}; each setting can also be changed through its
 * own command.
 */
final class LegacyPlayerSettings {
    /**
     * Each constant carries its YAML key, a command name that also serves as a permission suffix
     * and disable check, the title shown in chat, and the value assumed when nothing is stored.
     */
    enum Setting {
        TPA("tpa", "tptoggle", "Teleport requests", true),
        MSG("msg", "msgtoggle", "Private messages", true),
        PAY("pay", "paytoggle", "Payments", true),
        /**
         * allowed always rejects TP_AUTO, so it is absent from the listing, the toggle command and
         * completion; direct checks only the allium.tpauto permission for it.
         */
        TP_AUTO("tp-auto", "tpauto", "Auto-accepting teleport requests", false);

        private final String key;
        private final String command;
        private final String title;
        private final boolean defaultValue;

        Setting(String key, String command, String title, boolean defaultValue) {
            this.key = key;
            this.command = command;
            this.title = title;
            this.defaultValue = defaultValue;
        }
    }

    private final JavaPlugin plugin;
    private final File file;
    private final LegacyCommandManager commands;
    private final LegacyEconomyModule economy;
    private final LegacyMessageManager messages;
    private YamlConfiguration data = new YamlConfiguration();
    /**
     * False until reload succeeds; while false, saveValue refuses every write, so a file that
     * failed to load is never overwritten.
     */
    private boolean writable;

    LegacyPlayerSettings(JavaPlugin plugin, LegacyCommandManager commands,
            LegacyEconomyModule economy, LegacyMessageManager messages) {
        this.plugin = plugin;
        this.commands = commands;
        this.economy = economy;
        this.messages = messages;
        this.file = new File(plugin.getDataFolder(), "player-settings-legacy.yml");
    }

    /**
     * A failed load keeps the previous data in memory; a missing file yields an empty
     * configuration.
     */
    void reload() {
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            if (file.exists()) {
                loaded.load(file);
            }
            data = loaded;
            writable = true;
        } catch (IOException | InvalidConfigurationException error) {
            writable = false;
            plugin.getLogger().warning("Could not load " + file.getName()
                    + ": " + error.getMessage());
        }
    }

    /**
     * Non-PAY settings read the stored boolean and fall back to the constant's default. Since save
     * removes values equal to the default, an absent path is the normal state.
     */
    boolean enabled(UUID player, Setting setting) {
        if (setting == Setting.PAY) {
            return economy.acceptsPayments(player);
        }
        return data.getBoolean(path(player, setting), setting.defaultValue);
    }

    /**
     * Handles a setting's own command, such as tptoggle with an optional on or off. Unlike execute
     * it never consults allowed and checks only allium.<command>. Returns false for extra
     * arguments or a word other than on or off, so usage is shown.
     */
    boolean direct(CommandSender sender, Setting setting, String[] args) {
        if (!(sender instanceof Player)) {
            messages.sendPrefixed(sender, ChatColor.RED + "Only players can change these settings.");
            return true;
        }
        if (!sender.hasPermission("allium." + setting.command)) {
            messages.sendPrefixed(sender, ChatColor.RED + "You cannot change that setting.");
            return true;
        }
        if (args.length > 1 || args.length == 1 && !isState(args[0])) {
            return false;
        }
        return change((Player) sender, setting, args.length == 0 ? null : args[0]);
    }

    /**
     * With change false this lists the settings; with change true it expects a key and an optional
     * on or off. False, meaning show usage, is returned for a bad argument count, an unknown key,
     * or a state other than on or off.
     */
    boolean execute(CommandSender sender, boolean change, String[] args) {
        if (!(sender instanceof Player)) {
            messages.sendPrefixed(sender, ChatColor.RED + "Only players can use these settings.");
            return true;
        }
        Player player = (Player) sender;
        if (!change) {
            if (args.length != 0) {
                return false;
            }
            player.sendMessage(ChatColor.LIGHT_PURPLE + "Player settings");
            for (Setting setting : Setting.values()) {
                if (!allowed(player, setting)) {
                    continue;
                }
                boolean on = enabled(player.getUniqueId(), setting);
                String text = setting.title + (on ? ChatColor.GREEN + " [On]" : ChatColor.RED + " [Off]");
                // The click command sets the opposite of the shown state outright: a setting shown
                // [On] runs /allium:toggle tpa off, so clicking an old menu line sets a definite
                // value instead of toggling again.
                LegacyCompat.sendInteractive(player, text, "/allium:toggle "
                        + setting.key + (on ? " off" : " on"), true,
                        ChatColor.GRAY + "Click to change this setting.");
            }
            return true;
        }
        // Precedence groups the last test as args.length == 2 && !isState(args[1]), so the state
        // is checked only when present.
        if (args.length < 1 || args.length > 2 || args.length == 2 && !isState(args[1])) {
            return false;
        }
        Setting setting = find(args[0]);
        if (setting == null) {
            return false;
        }
        if (!allowed(player, setting)) {
            messages.sendPrefixed(player, ChatColor.RED + "You cannot change that setting.");
            return true;
        }
        return change(player, setting, args.length == 2 ? args[1] : null);
    }

    /**
     * Completes setting keys for the first argument and on or off for the second, offering only
     * settings allowed for this player.
     */
    List<String> complete(CommandSender sender, String[] args) {
        if (!(sender instanceof Player) || !sender.hasPermission("allium.toggles")) {
            return Collections.emptyList();
        }
        Player player = (Player) sender;
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            for (Setting setting : Setting.values()) {
                if (allowed(player, setting) && setting.key.startsWith(prefix)) {
                    values.add(setting.key);
                }
            }
        } else if (args.length == 2) {
            Setting setting = find(args[0]);
            if (setting != null && allowed(player, setting)) {
                String prefix = args[1].toLowerCase(Locale.ROOT);
                if ("on".startsWith(prefix)) {
                    values.add("on");
                }
                if ("off".startsWith(prefix)) {
                    values.add("off");
                }
            }
        }
        return values;
    }

    /**
     * A null state toggles the current value; otherwise any word but on, in any case, means off,
     * so callers check isState first. Always returns true, and a failed save is reported in chat.
     */
    private boolean change(Player player, Setting setting, String state) {
        UUID id = player.getUniqueId();
        boolean on = state == null ? !enabled(id, setting) : "on".equalsIgnoreCase(state);
        // PAY is written through the economy module and never touches this file.
        boolean saved = setting == Setting.PAY ? economy.setAcceptsPayments(id, on) : save(id, setting, on);
        if (!saved) {
            messages.sendPrefixed(player, ChatColor.RED + "Your setting could not be saved.");
        } else {
            messages.sendPrefixed(player, (on ? ChatColor.GREEN : ChatColor.GRAY)
                    + setting.title + (on ? " enabled." : " disabled."));
        }
        return true;
    }

    /**
     * An unchanged value reports success without writing.
     */
    private boolean save(UUID player, Setting setting, boolean on) {
        if (enabled(player, setting) == on) {
            return true;
        }
        // Values equal to the default are removed to keep the file compact.
        return saveValue(path(player, setting), on == setting.defaultValue ? null : on);
    }

    /**
     * Returns empty when nothing, or a non-boolean, is stored, leaving the caller to apply its own
     * default.
     */
    Optional<Boolean> replyToLastRecipient(UUID player) {
        String path = "players." + player + ".reply-to-last-recipient";
        return data.isBoolean(path) ? Optional.of(data.getBoolean(path)) : Optional.empty();
    }

    boolean setReplyToLastRecipient(UUID player, boolean lastRecipient) {
        return saveValue("players." + player + ".reply-to-last-recipient", lastRecipient);
    }

    /**
     * Stored inverted: an absent key means confirmation is on, and only true, meaning disabled, is
     * ever written.
     */
    boolean confirmsInventoryClear(UUID player) {
        return !data.getBoolean("players." + player + ".inventory-clear-confirmation-disabled");
    }

    /**
     * Short-circuits to true when nothing would change; otherwise writes true to disable or
     * removes the key to enable.
     */
    boolean setConfirmsInventoryClear(UUID player, boolean enabled) {
        return confirmsInventoryClear(player) == enabled
                || saveValue("players." + player + ".inventory-clear-confirmation-disabled",
                enabled ? null : true);
    }

    /**
     * Uses the same inverted scheme under slow-fall-disabled: absent means protection is on.
     */
    boolean flightProtectionEnabled(UUID player) {
        return !data.getBoolean("players." + player + ".slow-fall-disabled");
    }

    boolean setFlightProtectionEnabled(UUID player, boolean enabled) {
        return flightProtectionEnabled(player) == enabled
                || saveValue("players." + player + ".slow-fall-disabled", enabled ? null : true);
    }

    /**
     * Returns a new sorted set, so callers can change it without touching data; an absent list
     * gives an empty set.
     */
    Set<String> unlimitedBlocks(UUID player) {
        return new TreeSet<>(data.getStringList("players." + player + ".unlimited-blocks"));
    }

    boolean setUnlimitedBlocks(UUID player, Set<String> blocks) {
        // An empty set removes the key instead of storing an empty list.
        return saveValue("players." + player + ".unlimited-blocks", blocks.isEmpty() ? null : new ArrayList<>(blocks));
    }

    /**
     * Returns false without changing anything when the file could not be loaded, and setting null
     * removes the path. If the save fails, the earlier value, possibly null, is put back, so
     * memory keeps matching the file.
     */
    private boolean saveValue(String path, Object value) {
        if (!writable) {
            return false;
        }
        Object previous = data.get(path);
        data.set(path, value);
        try {
            LegacyCompat.saveYamlAtomically(data, file);
            return true;
        } catch (IOException error) {
            data.set(path, previous);
            plugin.getLogger().warning("Could not save " + file.getName() + ": " + error.getMessage());
            return false;
        }
    }

    /**
     * Requires both allium.toggle.<key> and allium.<command>, and that the command manager reports
     * neither isDisabled nor isModuleDisabled for the command name.
     */
    private boolean allowed(Player player, Setting setting) {
        return setting != Setting.TP_AUTO
                && player.hasPermission("allium.toggle." + setting.key)
                && player.hasPermission("allium." + setting.command)
                && !commands.isDisabled(setting.command)
                && !commands.isModuleDisabled(setting.command);
    }

    /**
     * Matches the YAML key case-insensitively, not the command name: TP-AUTO finds TP_AUTO but
     * tpauto finds nothing. Returns null when nothing matches.
     */
    private static Setting find(String key) {
        for (Setting setting : Setting.values()) {
            if (key.equalsIgnoreCase(setting.key)) {
                return setting;
            }
        }
        return null;
    }

    private static String path(UUID player, Setting setting) {
        return "players." + player + "." + setting.key;
    }

    /**
     * Accepts on or off in any case; any other word, or null, fails.
     */
    private static boolean isState(String state) {
        return "on".equalsIgnoreCase(state) || "off".equalsIgnoreCase(state);
    }
}
