/*
 * Turns a Messages constant or an explicitly keyed LangMessage into delivered output. Text from
 * LanguageManager goes through formatResolved for {prefix}, {version} and caller tokens, is parsed
 * by TextFormatter and sent as a chat line, an action-bar line or both, followed by the message's
 * sound for players. Sound playback reads defaults from config.yml on each play, scales by the
 * player's preference level when the preferences module is enabled, and logs each distinct bad
 * sound id or setting once. The inner Builder collects placeholder pairs and hands them to send or
 * broadcast.
 */
package codes.castled.allium.message;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.sound.SoundLevels;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * High-level message sending API. Resolves keys through {@link LanguageManager}
 * (which walks the active-locale → en_US → enum-default fallback chain),
 * substitutes the {@code {prefix}} placeholder, interpolates arguments and sends
 * {@code &}-coded output via {@link TextSender}.
 */
public final class MessageManager {

    private final PluginStart plugin;
    private final LanguageManager langManager;
    /**
     * A concurrent set is used because broadcast deliveries can run on per-player scheduler
     * threads. Its keys carry a "level:" or "config:" prefix or are bare sound ids, so each
     * distinct warning is logged only once per manager.
     */
    private final Set<String> warnedSoundIds = ConcurrentHashMap.newKeySet();

    public MessageManager(PluginStart plugin, LanguageManager langManager) {
        this.plugin = plugin;
        this.langManager = langManager;
    }

    // ========================================
    // Per-player send
    // ========================================

    /**
     * Sends a message to a {@link CommandSender} with optional placeholder
     * replacements. Placeholders are passed as alternating old/new token pairs.
     */
    public void send(CommandSender sender, Messages message, String... placeholders) {
        // Chat line, action bar and sound are independent. An entry with empty text but an
        // action-bar variant sends only the action bar, and the sound still plays for a player
        // even when both are empty.
        String formatted = resolve(message, placeholders);
        if (!formatted.isEmpty()) {
            TextSender.send(sender, TextFormatter.parse(formatted));
        }

        String actionBar = resolveActionBar(message, placeholders);
        if (!actionBar.isEmpty()) {
            TextSender.sendActionBar(sender, TextFormatter.parse(actionBar));
        }

        if (sender instanceof Player player) {
            playSoundIfPresent(player, message);
        }
    }

    /** Renders a configured action-bar variant without emitting a chat line. */
    public boolean sendActionBarUpdate(Player player, Messages message, String... placeholders) {
        // Returns false without sending anything when the message has no variant, so the caller
        // can tell whether anything was shown.
        String actionBar = resolveActionBar(message, placeholders);
        if (actionBar.isEmpty()) return false;
        TextSender.sendActionBar(player, TextFormatter.parse(actionBar));
        return true;
    }

    /** Clears only an action-bar slot owned by a message that declares one. */
    public void clearActionBarIfPresent(Player player, Messages message) {
        // Only the unformatted variant is checked. A message without an action-bar variant never
        // clears an action bar that something else put there.
        String actionBar = langManager.getActionBar(message);
        if (actionBar != null && !actionBar.isEmpty()) {
            TextSender.clearActionBar(player);
        }
    }

    /**
     * Sends an explicitly-keyed message ({@link LangMessage}). When the key matches the
     * enum constant it delegates to the {@link Messages} overload; otherwise it resolves
     * the key directly and falls back to the supplied fallback constant.
     */
    public void send(CommandSender sender, LangMessage entry, String... placeholders) {
        // Equal keys go through the Messages path so both overloads behave the same. A differing
        // key is looked up under its own name, with the constant's default text as the last tier.
        if (entry.key().equals(entry.fallback().getKey())) {
            send(sender, entry.fallback(), placeholders);
            return;
        }
        String formatted = resolve(entry, placeholders);
        if (!formatted.isEmpty()) {
            TextSender.send(sender, TextFormatter.parse(formatted));
        }

        String actionBar = resolveActionBar(entry, placeholders);
        if (!actionBar.isEmpty()) {
            TextSender.sendActionBar(sender, TextFormatter.parse(actionBar));
        }

        if (sender instanceof Player player) {
            // The sound comes only from the explicit key; the fallback constant's own sound is not
            // consulted.
            MessageSoundSpec sound = langManager.getSound(entry.key());
            if (sound != null) playMessageSound(player, sound);
        }
    }

    /** Looks up a message by its raw string key. Silently ignored when unknown. */
    public void sendByKey(CommandSender sender, String key, String... placeholders) {
        // An unknown key makes fromKey return null, so nothing is sent and nothing is logged.
        Messages msg = Messages.fromKey(key);
        if (msg != null) {
            send(sender, msg, placeholders);
        }
    }

    // ========================================
    // Broadcast
    // ========================================

    /** Broadcasts a message to every online player. */
    public void broadcast(Messages message, String... placeholders) {
        String formatted = resolve(message, placeholders);
        // The text is parsed once before the loop and shared by every recipient, so placeholders
        // cannot vary per player.
        FormattedText text = formatted.isEmpty() ? FormattedText.EMPTY
                : TextFormatter.parse(formatted);
        String actionBarSource = resolveActionBar(message, placeholders);
        FormattedText actionBar = actionBarSource.isEmpty() ? FormattedText.EMPTY
                : TextFormatter.parse(actionBarSource);

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Runnable delivery = () -> {
                if (!text.isEmpty()) TextSender.send(player, text);
                if (!actionBar.isEmpty()) TextSender.sendActionBar(player, actionBar);
                playSoundIfPresent(player, message);
            };
            // Under Folia, each delivery is scheduled on the player's own scheduler and rechecks
            // isOnline, because the player may leave before it runs. Otherwise delivery runs
            // inline on the calling thread.
            if (BukkitServerThread.isFolia()) {
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
                    if (player.isOnline()) delivery.run();
                }, () -> {}, 0L);
            } else {
                delivery.run();
            }
        }

        // The console receives the plain chat text, or the action-bar text only when there is no
        // chat text. It never gets a sound.
        if (!text.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(text.toPlainText());
        } else if (!actionBar.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(actionBar.toPlainText());
        }
    }

    /** Sends a message to an explicit player reference. */
    public void sendToPlayer(Player player, Messages message, String... placeholders) {
        send(player, message, placeholders);
    }

    // ========================================
    // Resolution
    // ========================================

    /**
     * Resolves a message to its raw formatted string (prefix substituted,
     * placeholders interpolated) without sending it.
     */
    public String resolve(Messages message, String... placeholders) {
        // The prefix itself is resolved separately, through the same fallback chain, inside
        // formatResolved.
        return formatResolved(langManager.get(message), placeholders);
    }

    /** Resolves an explicitly-keyed message ({@link LangMessage}) to its raw text. */
    public String resolve(LangMessage entry, String... placeholders) {
        if (entry.key().equals(entry.fallback().getKey())) {
            return resolve(entry.fallback(), placeholders);
        }
        // Example: LangMessage("custom.key", X) uses custom.key from the active locale, then from
        // en_US, then X's default text.
        return formatResolved(langManager.get(entry.key(), entry.fallback().getDefault()),
                placeholders);
    }

    /** Resolves a message's optional action-bar variant to a formatted string ("" when none). */
    public String resolveActionBar(Messages message, String... placeholders) {
        // The Messages default is used as the last tier. An enum default written as an [actionbar]
        // line therefore yields a variant even when no locale file has the key.
        String variant = langManager.getActionBar(message);
        return variant == null ? "" : formatResolved(variant, placeholders);
    }

    /** Resolves an explicitly-keyed message's optional action-bar variant ("" when none). */
    public String resolveActionBar(LangMessage entry, String... placeholders) {
        if (entry.key().equals(entry.fallback().getKey())) {
            return resolveActionBar(entry.fallback(), placeholders);
        }
        String variant = langManager.getActionBar(entry.key(), entry.fallback().getDefault());
        return variant == null ? "" : formatResolved(variant, placeholders);
    }

    /**
     * Substitutes the prefix, the {@code {version}} token and the caller placeholder
     * pairs into a resolved template. Shared by every {@code resolve} overload.
     */
    private String formatResolved(String raw, String... placeholders) {
        // The order of steps matters. {prefix} is substituted first, so any {version} or caller
        // token inside the prefix text is replaced as well. The caller pairs then run in argument
        // order, each replacing every occurrence.
        if (raw == null) return "";
        String result = raw;

        String prefix = langManager.get(Messages.PREFIX);
        if (prefix != null) {
            result = result.replace("{prefix}", prefix);
        }

        if (plugin.getDescription() != null && plugin.getDescription().getVersion() != null) {
            result = result.replace("{version}", plugin.getDescription().getVersion());
        }

        // An odd number of placeholder arguments is ignored entirely.
        if (placeholders.length % 2 == 0) {
            // Example: the pairs ("{player}", "p1", "{amount}", "3") turn "{player} got {amount}"
            // into "p1 got 3". A later pair also sees text inserted by an earlier one.
            for (int i = 0; i < placeholders.length; i += 2) {
                result = result.replace(placeholders[i], placeholders[i + 1]);
            }
        }

        return result;
    }

    /** Converts {@code &}-coloured text to section-sign form for legacy surfaces. */
    public static String colorize(String text) {
        // Delegates entirely to TextFormatter.toLegacy; no message lookup or placeholder work
        // happens here.
        return TextFormatter.toLegacy(text);
    }

    /**
     * Plays the sound declared for {@code message}, if any, via
     * {@link #playMessageSound}. Does nothing when the message has no sound or
     * {@code player} is {@code null}.
     */
    public void playSoundIfPresent(Player player, Messages message) {
        // getSound is called with no enum default, so only sounds written in locale files ever
        // play.
        MessageSoundSpec spec = langManager.getSound(message);
        if (spec != null) playMessageSound(player, spec);
    }

    /**
     * Plays the message sound for {@code spec}, scaled by the player's
     * {@code message_sound} preference level when {@link PreferencesModule} is enabled,
     * otherwise by the configured fallback volume. A level of {@code 0.0} or less plays
     * nothing. A {@code null} {@code player} or {@code spec} is a no-op.
     */
    public void playMessageSound(Player player, MessageSoundSpec spec) {
        // Defaults are read first, so a bad volume or pitch is warned about even when the player's
        // level then mutes the sound. A level of 0 returns before SoundLevels is asked for
        // settings.
        if (player == null || spec == null) return;
        SoundLevels.Defaults defaults = soundDefaults(spec);
        double level = playerMessageSoundVolume(player, defaults);
        if (level <= 0.0) return;

        SoundLevels.notification(level, spec.volume(), spec.pitch(), defaults)
                .ifPresent(settings -> play(player, spec, settings));
    }

    /**
     * Resolves the effective {@code message_sound} level for {@code player} when
     * {@link PreferencesModule} is present and enabled. With the module absent or
     * disabled, the configured fallback volume is used. A missing UUID or missing
     * effective preferences yields {@code 0.0}.
     */
    private double playerMessageSoundVolume(Player player, SoundLevels.Defaults defaults) {
        // The module is looked up on every play, so enabling or disabling preferences takes effect
        // without rebuilding this manager.
        if (plugin.getModuleManager() == null
                || !(plugin.getModuleManager().getModule("preferences")
                instanceof PreferencesModule prefs) || !prefs.isEnabled()) {
            return defaults.messageFallbackVolume();
        }
        UUID uuid = player.getUniqueId();
        // A player without effective preferences hears nothing, rather than the fallback volume.
        if (uuid == null) return 0.0;
        return prefs.effective(uuid)
                .map(EffectivePreferences::messageSoundVolume)
                .orElse(0.0);
    }

    /**
     * Plays {@code spec} directly with its own volume and pitch at the player's location.
     * No-op when either argument is {@code null}.
     */
    public void playSound(Player player, MessageSoundSpec spec) {
        // The player's preference level is ignored here; only the spec and the config defaults go
        // into SoundLevels.message.
        if (player == null || spec == null) return;
        SoundLevels.message(spec.volume(), spec.pitch(), soundDefaults(spec))
                .ifPresent(settings -> play(player, spec, settings));
    }

    /**
     * The caller supplies the preference level instead of having it looked up. Unlike
     * playMessageSound, there is no zero-level check, so a zero level is passed on to
     * SoundLevels.notification.
     */
    public void playNotificationSound(Player player, MessageSoundSpec spec,
                                      double preferenceVolume) {
        if (player == null || spec == null) return;
        SoundLevels.notification(preferenceVolume, spec.volume(), spec.pitch(),
                        soundDefaults(spec))
                .ifPresent(settings -> play(player, spec, settings));
    }

    private SoundLevels.Defaults soundDefaults(MessageSoundSpec spec) {
        // The warning key combines the sound id with the problem text, so each distinct bad
        // combination is logged only once.
        String invalidSound = SoundLevels.problem(spec.volume(), spec.pitch());
        if (invalidSound != null
                && warnedSoundIds.add("level:" + spec.soundId() + ":" + invalidSound)) {
            plugin.logger().warning("Message sound '" + spec.soundId() + "': "
                    + invalidSound + "; the configured default is used instead.");
        }
        // The plugin config is read on every play, so changed sound defaults apply as soon as that
        // config is reloaded. Config warnings are de-duplicated by their full message text.
        return SoundSettings.read(plugin.getConfig(), message -> {
            if (warnedSoundIds.add("config:" + message)) plugin.logger().warning(message);
        });
    }

    private void play(Player player, MessageSoundSpec spec, SoundLevels.Level level) {
        float finalVolume = level.volume();
        float finalPitch = level.pitch();
        Location location = player.getLocation();
        if (location == null) return;

        String soundId = spec.soundId();
        try {
            // An id containing ':' or '.' uses the string overload with a lowercased id. Otherwise
            // the uppercased id must name a Sound constant, and an unknown name raises
            // IllegalArgumentException from valueOf. Example: "minecraft:block.note_block.pling"
            // plays by id, while "ui_button_click" becomes Sound.UI_BUTTON_CLICK.
            if (soundId.contains(":") || soundId.contains(".")) {
                player.playSound(location, soundId.toLowerCase(Locale.ROOT),
                        finalVolume, finalPitch);
            } else {
                Sound sound = Sound.valueOf(soundId.toUpperCase(Locale.ROOT));
                player.playSound(location, sound, finalVolume, finalPitch);
            }
        } catch (IllegalArgumentException ex) {
            // Bare sound ids are used as keys here, distinct from the prefixed level and config
            // keys, so each bad id is logged once.
            if (warnedSoundIds.add(soundId)) {
                plugin.logger()
                        .warning("Invalid message sound ID '" + soundId + "': " + ex.getMessage());
            }
        }
    }

    // ========================================
    // Builder API
    // ========================================

    public Builder builder(Messages message) {
        return new Builder(message);
    }

    /**
     * Placeholders live in a HashMap, so a repeated key keeps its last value. Pairs reach
     * formatResolved in the map's iteration order, not the order of the calls.
     */
    public final class Builder {
        private final Messages message;
        private final Map<String, String> placeholders = new HashMap<>();

        Builder(Messages message) {
            this.message = message;
        }

        public Builder replace(String key, String value) {
            placeholders.put(key, value);
            return this;
        }

        public Builder player(Player player) {
            // The player's name is captured now, not when the message is sent.
            placeholders.put("{player}", player.getName());
            return this;
        }

        public Builder state(boolean enabled) {
            // The state text carries its own & colour code, which TextFormatter parses later.
            placeholders.put("{state}", enabled ? "&aenabled" : "&cdisabled");
            return this;
        }

        public void send(CommandSender sender) {
            // The map is flattened into the alternating key/value array that the varargs methods
            // expect. Its length is always even, so formatResolved never ignores it.
            String[] args = new String[placeholders.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                args[i++] = entry.getKey();
                args[i++] = entry.getValue();
            }
            MessageManager.this.send(sender, message, args);
        }

        public void broadcast() {
            String[] args = new String[placeholders.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                args[i++] = entry.getKey();
                args[i++] = entry.getValue();
            }
            MessageManager.this.broadcast(message, args);
        }
    }
}
