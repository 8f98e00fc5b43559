/*
 * Sends language-defined messages: a key is resolved through LegacyLanguageManager, {prefix} and
 * the caller's token/value pairs are substituted, the result is colour-coded through LegacyCompat
 * and sent line by line, then the key's action-bar line is shown and its sound played. Per-player
 * message-sound volumes live in an in-memory map that is filled from preferences-legacy.yml on
 * enable and reload, written after every change made through /messagesounds, and written again on
 * disable. playSoundSpec multiplies a sound's volume by that per-player value only when the caller
 * asks for scaling, which sendPrivateMessageEntry decides for incoming versus outgoing messages.
 */
package codes.castled.allium.legacy;

import codes.castled.allium.ServerVersion;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The legacy chat + UI facade: sends a language-defined line (with the
 * prefix), optionally echoes it to the action bar, plays its declared sound, and exposes the
 * message-sound preference state and its {@code /messagesounds} command.
 *
 * <p>Incoming private messages scale their sound by the recipient's message-sound volume; the
 * sender's sent-message sound is scaled only when the configuration asks for it.
 */
final class LegacyMessageManager {

    /**
     * A player with no entry follows the configured fallback volume; override is clamped to [0,1]
     * when read, and restore is the positive volume that toggle and the muted status message
     * return to.
     */
    private static final class SoundPref {
        Double override; // null = follow the default
        Double restore;  // last non-zero volume, for toggle-on
    }

    private final JavaPlugin plugin;
    private final LegacyConfigManager config;
    private final LegacyLanguageManager lang;
    /**
     * Passed through to LegacyCompat.playSound; a null version counts as 1.13 or later.
     */
    private final boolean pre113;

    /**
     * A plain HashMap keyed by player UUID; it is cleared and refilled on every load and is the
     * only source savePrefs writes from.
     */
    private final Map<UUID, SoundPref> soundPrefs = new HashMap<>();

    LegacyMessageManager(JavaPlugin plugin, LegacyConfigManager config,
                         LegacyLanguageManager lang, ServerVersion version) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.pre113 = version != null && !version.isAtLeast(1, 13, 0);
    }

    // -- lifecycle --

    void enable() {
        loadPrefs();
    }

    void reload() {
        loadPrefs();
    }

    /** Persist the preferences on disable. */
    void disable() {
        savePrefs();
    }

    // -- message look --

    void send(CommandSender sender, String key, String defaultText, String... replacements) {
        // Plain sends never scale the sound by the player's message-sound preference.
        sendInternal(sender, key, defaultText, /*scaleSound*/ false, replacements);
    }

    /**
     * The colored master prefix; never null.
     */
    String prefix() {
        return LegacyCompat.color(lang.getPrefix());
    }

    /**
     * Send an already-colored message body with the master prefix prepended, but only when the
     * body does not already carry it (so the tag is not doubled).
     */
    void sendPrefixed(CommandSender sender, String coloredBody) {
        if (sender == null || coloredBody == null || coloredBody.isEmpty()) return;
        String p = prefix();
        // The prefix is skipped when it is empty or the body already begins with the coloured
        // prefix; otherwise it is joined with a single space.
        if (p.isEmpty() || coloredBody.startsWith(p)) {
            sender.sendMessage(coloredBody);
        } else {
            sender.sendMessage(p + " " + coloredBody);
        }
    }

    /**
     * Send a private-message line. The incoming ("received") sound is scaled by the recipient's
     * message-sound volume; the outgoing ("sent") sound only when the configuration says so.
     */
    void sendPrivateMessageEntry(CommandSender sender, String key, String defaultText,
                                 boolean outgoing, String... replacements) {
        // Incoming messages are always scaled; outgoing ones are scaled only when the config's
        // scaleSentSound is set.
        boolean scale = !outgoing || config.scaleSentSound();
        sendInternal(sender, key, defaultText, scale, replacements);
    }

    /** Show the action-bar form of a key; false when the key declares none. */
    boolean sendActionBarUpdate(Player player, String key, String... replacements) {
        String bar = resolveActionBar(key, replacements);
        // Nothing is sent when the key declares no action bar, and the false result lets callers
        // tell that case apart.
        if (bar.isEmpty()) return false;
        LegacyCompat.sendActionBar(player, LegacyCompat.color(bar));
        return true;
    }

    /**
     * Show a raw (already-composed, possibly colour-coded) string on the action bar.
     */
    void sendRawActionBar(Player player, String text) {
        if (player == null || text == null || text.isEmpty()) return;
        LegacyCompat.sendActionBar(player, LegacyCompat.color(text));
    }

    /**
     * Clear the player's action bar.
     */
    void clearActionBar(Player player) {
        LegacyCompat.clearActionBar(player);
    }

    // -- public lookups --

    /**
     * Resolve a plugin-text line, substituting the {@code {prefix}} token and the replacements.
     */
    String resolve(String key, String defaultText, String... replacements) {
        // The raw text keeps its & codes here; colouring is left to resolveColored and
        // sendInternal.
        return formatResolved(lang.getText(key, defaultText), replacements);
    }

    /**
     * Resolve a plugin-text line and return it colour-coded.
     */
    String resolveColored(String key, String defaultText, String... replacements) {
        return LegacyCompat.color(resolve(key, defaultText, replacements));
    }

    /**
     * Resolve the action-bar message declared for a key, or empty if it declared none.
     * Replacements use the same {@code {token}} substitution as chat lines.
     */
    String resolveActionBar(String key, String... replacements) {
        String raw = lang.getActionBar(key);
        if (raw == null || raw.isEmpty()) return "";
        return formatResolved(raw, replacements);
    }

    /**
     * Play this key's declared sound, unscaled.
     */
    void playSound(Player player, String key) {
        LegacyLanguageManager.SoundSpec sound = lang.getSound(key);
        if (sound != null) {
            playSoundSpec(player, sound, /*scaleByMessagePref*/ false);
        }
    }

    /** Play a resolved sound spec, optionally scaled by the recipient's message-sound state. */
    void playSoundSpec(Player player, LegacyLanguageManager.SoundSpec sound, boolean scaleByMessagePref) {
        if (player == null || sound == null) return;
        // Values left null by the language entry fall back to the configured default volume and
        // pitch.
        double base = sound.volume != null ? sound.volume : config.soundDefaultVolume();
        double pitch = sound.pitch != null ? sound.pitch : config.soundDefaultPitch();
        double volume = base;
        if (scaleByMessagePref) {
            // For example, a base of 1.0 with an effective preference of 0.5 plays at 0.5; a
            // preference of 0 yields 0 and the sound is skipped below.
            volume = base * effectiveMessageSoundVolume(player.getUniqueId());
        }
        if (volume <= 0.0) return; // muted -> silence
        LegacyCompat.playSound(player, sound.soundId, (float) volume, (float) pitch, pre113);
    }

    /**
     * The player's effective message-sound volume: the preference override (clamped to [0,1])
     * when set, otherwise the configured fallback volume.
     */
    double effectiveMessageSoundVolume(UUID playerId) {
        SoundPref p = soundPrefs.get(playerId);
        if (p != null && p.override != null) {
            // The clamp covers values edited by hand in the preferences file, e.g. a stored 1.5
            // plays as 1.0 and -0.2 as 0.
            return Math.max(0.0, Math.min(1.0, p.override));
        }
        return config.messageSoundFallbackVolume();
    }

    // -- public surface: /messagesounds --

    /**
     * True if this manager owns the named command route.
     */
    boolean handles(String name) {
        return "messagesounds".equals(name);
    }

    /**
     * Dispatch a handled command and return whether it was consumed.
     */
    boolean onCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, "player-only", "{prefix} &cThis command can only be run by a player.");
            return true;
        }
        Player player = (Player) sender;
        // Accept either the dedicated node or the messaging node.
        if (!player.hasPermission("allium.messagesounds")
                && !player.hasPermission("allium.msg")) {
            send(sender, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.",
                    "{cmd}", "messagesounds");
            return true;
        }
        // Checked after the player and permission checks, so console senders and players without
        // permission get those messages first.
        if (!config.isModuleEnabled("preferences")) {
            send(sender, "messaging.sounds.disabled",
                    "{prefix} &cMessage sound preferences are disabled on this server.");
            return true;
        }

        UUID id = player.getUniqueId();
        SoundPref pref = soundPrefs.get(id);
        double fallback = config.messageSoundFallbackVolume();
        // With no arguments the action is empty and the status branch runs; the action word is
        // matched in any case.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        if (action.isEmpty()) {
            double effective = effectiveMessageSoundVolume(id);
            // A player who muted through an override is shown the volume toggle would restore: the
            // saved restore value when positive, otherwise the server fallback, matching the
            // toggle branch below.
            if (effective <= 0.0 && pref != null && pref.override != null) {
                double back = (pref.restore != null && pref.restore > 0.0) ? pref.restore : fallback;
                send(player, "messaging.sounds.status-muted",
                        "{prefix} &7Message sounds are &cmuted&7. &f/mfx toggle &7turns them back on at &f{volume}&7.",
                        "{volume}", formatVolume(back));
            } else if (pref != null && pref.override != null) {
                send(player, "messaging.sounds.status-override",
                        "{prefix} &7Message sound volume: &f{volume} &7(your setting).",
                        "{volume}", formatVolume(effective));
            } else {
                send(player, "messaging.sounds.status-default",
                        "{prefix} &7Message sound volume: &f{volume} &7(the server default).",
                        "{volume}", formatVolume(effective));
            }
            send(player, "messaging.sounds.usage",
                    "{prefix} &7Use &f/mfx volume <0-1>&7, &f/mfx toggle &7or &f/mfx reset&7.");
            return true;
        }

        if ("volume".equals(action)) {
            // volume needs exactly one value; missing or extra arguments show the usage line.
            if (args.length != 2) {
                send(player, "messaging.sounds.usage",
                        "{prefix} &7Use &f/mfx volume <0-1>&7, &f/mfx toggle &7or &f/mfx reset&7.");
                return true;
            }
            Double parsed = parseVolume(args[1]);
            if (parsed == null) {
                send(player, "messaging.sounds.volume-invalid",
                        "{prefix} &c'{input}' is not a volume from 0 to 1; nothing changed.",
                        "{input}", args[1]);
                return true;
            }
            SoundPref p = getOrCreatePref(id);
            // restore keeps the last positive volume: setting 0.6 and then 0 leaves override 0 and
            // restore 0.6, so a later toggle returns to 0.6.
            if (parsed > 0.0) p.restore = parsed;
            else if (p.override != null && p.override > 0.0) p.restore = p.override;
            p.override = parsed;
            // Written to disk at once, so a change survives a crash before disable.
            savePrefs();
            if (parsed == 0.0) {
                send(player, "messaging.sounds.muted", "{prefix} &cMessage sounds muted. &7/mfx toggle turns them back on.");
            } else {
                send(player, "messaging.sounds.volume-set", "{prefix} &aMessage sound volume set to &f{volume}&a.",
                        "{volume}", formatVolume(parsed));
            }
            return true;
        }

        if ("toggle".equals(action)) {
            SoundPref p = getOrCreatePref(id);
            double current = effectiveMessageSoundVolume(id);
            // A player who was following the default is muted with restore set to that default,
            // e.g. fallback 0.8 gives restore 0.8 and override 0.
            if (current > 0.0) {
                p.restore = current;
                p.override = 0.0;
                savePrefs();
                send(player, "messaging.sounds.muted", "{prefix} &cMessage sounds muted. &7/mfx toggle turns them back on.");
            } else if (p.restore != null && p.restore > 0.0) {
                p.override = p.restore;
                savePrefs();
                send(player, "messaging.sounds.restored", "{prefix} &aMessage sounds are back on at &f{volume}&a.",
                        "{volume}", formatVolume(p.override));
            } else if (fallback > 0.0) {
                p.override = null;
                savePrefs();
                send(player, "messaging.sounds.fallback", "{prefix} &aMessage sounds are back on at the server default, &f{volume}&a.",
                        "{volume}", formatVolume(fallback));
            } else {
                // Nothing is saved here; the empty pref created above stays in memory and produces
                // no keys when the file is written.
                send(player, "messaging.sounds.fallback-silent",
                        "{prefix} &cThe server default volume is 0, so message sounds stay muted. &7Use &f/mfx volume <0-1>&7.");
            }
            return true;
        }

        if ("reset".equals(action)) {
            // Removing the entry, not just clearing its fields, makes the player follow the server
            // default and drops any saved restore volume.
            soundPrefs.remove(id);
            savePrefs();
            send(player, "messaging.sounds.reset", "{prefix} &aYou now follow the server's message sound volume, &f{volume}&a.",
                    "{volume}", formatVolume(fallback));
            return true;
        }

        send(player, "messaging.sounds.usage",
                "{prefix} &7Use &f/mfx volume <0-1>&7, &f/mfx toggle &7or &f/mfx reset&7.");
        return true;
    }

    /**
     * Tab-complete {@code /messagesounds}.
     */
    List<String> onTabComplete(String[] args, String prefix) {
        // Matching is case-sensitive against the typed prefix, so "T" suggests nothing.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (String s : Arrays.asList("toggle", "volume", "reset")) {
                if (s.startsWith(prefix)) out.add(s);
            }
            return out;
        }
        // Preset volumes are offered only for the second argument after "volume", matched in any
        // case.
        if (args.length == 2 && "volume".equalsIgnoreCase(args[0])) {
            List<String> out = new ArrayList<>();
            for (String s : Arrays.asList("0", "0.25", "0.5", "0.75", "1")) {
                if (s.startsWith(prefix)) out.add(s);
            }
            return out;
        }
        return Collections.emptyList();
    }

    // -- internal: formatting and delivery --

    private void sendInternal(CommandSender sender, String key, String defaultText,
                              boolean scaleSound, String... replacements) {
        sendInternal(sender, key, defaultText, scaleSound, null, replacements);
    }

    /**
     * Send the keyed message with the literal {@code {message}} token replaced by {@code body}
     * after the placeholders and colours are resolved, so the body is not colour-translated.
     */
    void sendWithLiteralBody(CommandSender sender, String key, String defaultText,
                             String body, String... replacements) {
        sendInternal(sender, key, defaultText, false, body, replacements);
    }

    /**
     * Runs in a fixed order: chat lines, then the action bar for players, then the key's sound,
     * which is played even when the text and action bar are empty.
     */
    private void sendInternal(CommandSender sender, String key, String defaultText,
                              boolean scaleSound, String bodyLiteral, String... replacements) {
        if (sender == null) return;

        String text = resolve(key, defaultText, replacements);
        if (!text.isEmpty()) {
            String colored = LegacyCompat.color(text);
            // The limit of -1 keeps trailing empty strings, so blank lines in a list entry are
            // still sent as empty messages.
            for (String line : colored.split("\n", -1)) {
                // The body is put in after colouring, so & codes typed by a player in the body are
                // not turned into colours.
                sender.sendMessage(bodyLiteral == null ? line : line.replace("{message}", bodyLiteral));
            }
        }

        String bar = resolveActionBar(key, replacements);
        // Console and other non-player senders receive only the chat lines.
        if (!bar.isEmpty() && sender instanceof Player) {
            String colored = LegacyCompat.color(bar);
            LegacyCompat.sendActionBar((Player) sender,
                    bodyLiteral == null ? colored : colored.replace("{message}", bodyLiteral));
        }

        if (sender instanceof Player) {
            LegacyLanguageManager.SoundSpec sound = lang.getSound(key);
            if (sound != null) {
                playSoundSpec((Player) sender, sound, scaleSound);
            }
        }
    }

    /** Apply the {@code {prefix}} token and then the {token}->value replacements. */
    private String formatResolved(String template, String... replacements) {
        if (template == null || template.isEmpty()) return "";
        // {prefix} is expanded first and uncoloured, so a replacement value containing the literal
        // {prefix} stays as typed; colouring happens later in the callers.
        String out = template.replace("{prefix}", lang.getPrefix());
        if (replacements != null) {
            // Replacements are read as token/value pairs, e.g. ("{cmd}", "messagesounds"); an odd
            // trailing element is ignored, a null token is skipped and a null value becomes "".
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                String k = replacements[i];
                String v = replacements[i + 1];
                if (k == null) continue;
                out = out.replace(k, v == null ? "" : v);
            }
        }
        return out;
    }

    // -- message-sound preferences --

    private SoundPref getOrCreatePref(UUID id) {
        SoundPref p = soundPrefs.get(id);
        if (p == null) {
            p = new SoundPref();
            soundPrefs.put(id, p);
        }
        return p;
    }

    /**
     * Accepts a fraction or a percentage, e.g. "0.25" gives 0.25 and "50%" gives 0.5; values
     * outside [0,1], NaN, infinities and text all return null so nothing changes.
     */
    private static Double parseVolume(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        boolean pct = s.endsWith("%");
        if (pct) s = s.substring(0, s.length() - 1).trim();
        try {
            double v = Double.parseDouble(s);
            if (!Double.isFinite(v)) return null;
            if (pct) v /= 100.0;
            if (v < 0.0 || v > 1.0) return null;
            return v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rounds half up to two decimals and drops trailing zeros, e.g. 0.125 gives "0.13", 0.5 gives
     * "0.5" and 1.0 gives "1".
     */
    private static String formatVolume(double v) {
        BigDecimal bd = BigDecimal.valueOf(v)
                .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return bd.toPlainString();
    }

    // -- persistence: preferences-legacy.yml --

    private void loadPrefs() {
        // Cleared first so a reload drops in-memory prefs that are absent from the file; a missing
        // file leaves the map empty.
        soundPrefs.clear();
        File file = new File(plugin.getDataFolder(), "preferences-legacy.yml");
        if (!file.isFile()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection sec = yml.getConfigurationSection("message-sounds");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                try {
                    // UUID.fromString throws IllegalArgumentException for keys that are not UUIDs,
                    // and the catch below skips those entries.
                    UUID id = UUID.fromString(key);
                    ConfigurationSection s = sec.getConfigurationSection(key);
                    if (s == null) continue;
                    SoundPref p = new SoundPref();
                    if (s.contains("override")) {
                        p.override = s.getDouble("override");
                    }
                    if (s.contains("restore")) {
                        p.restore = s.getDouble("restore");
                    }
                    soundPrefs.put(id, p);
                } catch (IllegalArgumentException ignored) {
                    // skip an entry whose key is not a UUID
                }
            }
        }

    }

    /**
     * Rebuilds the whole file from the map, so players removed by reset vanish from it; a pref
     * with both fields null writes no keys, and a failed save is logged while the in-memory map
     * stays unchanged.
     */
    private void savePrefs() {
        File file = new File(plugin.getDataFolder(), "preferences-legacy.yml");
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<UUID, SoundPref> e : soundPrefs.entrySet()) {
            String path = "message-sounds." + e.getKey();
            if (e.getValue().override != null) {
                yml.set(path + ".override", e.getValue().override);
            }
            if (e.getValue().restore != null) {
                yml.set(path + ".restore", e.getValue().restore);
            }
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save preferences-legacy.yml: " + e.getMessage());
        }
    }
}
