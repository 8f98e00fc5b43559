/*
 * Lets a player view and change the volume of message sounds stored in their preferences session.
 * The command needs a player sender, an enabled module registered as "preferences", and a loaded
 * session view with both stored and effective values. No arguments shows the status; toggle,
 * volume and reset each build a PreferenceChange through MessageSoundRules, apply it through
 * change, and then report. format renders volumes for messages, and shown cleans typed input
 * before it is echoed.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.MessageSoundRules;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceDefaults;
import codes.castled.allium.preference.PreferenceSessions;
import codes.castled.allium.preference.StoredPreferences;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.OptionalDouble;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageSoundsCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public MessageSoundsCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MESSAGESOUNDS;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
            return;
        }
        // A missing module, a module of another type, and a disabled module all give
        // SOUNDS_DISABLED.
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module)
                || !module.isEnabled()) {
            plugin.getMessageManager().send(sender, Messages.SOUNDS_DISABLED);
            return;
        }
        PreferenceSessions.View view = module.sessions().view(player.getUniqueId()).orElse(null);
        StoredPreferences current = view == null ? null : view.stored();
        // Both the stored and the effective preferences must be present; either being null means
        // the session is not ready.
        if (current == null || view.effective() == null) {
            plugin.getMessageManager().send(sender, Messages.PREFERENCES_UNAVAILABLE,
                    "{player}", player.getName());
            return;
        }
        PreferenceDefaults defaults = module.defaults();
        String[] args = context.args();
        // The empty string stands for no arguments, so a blank first argument also shows the
        // status.
        switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
            case "" -> status(player, current, view.effective().messageSoundVolume(), defaults);
            case "toggle" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs("/mfx toggle");
                    return;
                }
                // The toggle result carries the change, an outcome and a volume. The change is
                // applied before the reply, and outcomes not listed send no message.
                var toggle = MessageSoundRules.toggle(current, defaults);
                change(player, toggle.change());
                switch (toggle.outcome()) {
                    case MUTED -> plugin.getMessageManager().send(sender, Messages.SOUNDS_MUTED);
                    case RESTORED -> plugin.getMessageManager().send(sender, Messages.SOUNDS_RESTORED,
                            "{volume}", format(toggle.volume()));
                    case FALLBACK -> plugin.getMessageManager().send(sender, Messages.SOUNDS_FALLBACK,
                            "{volume}", format(toggle.volume()));
                    case FALLBACK_SILENT -> plugin.getMessageManager().send(sender,
                            Messages.SOUNDS_FALLBACK_SILENT);
                    default -> {
                    }
                }
            }
            case "volume" -> {
                if (args.length != 2) {
                    context.sendInvalidArgs("/mfx volume <0-1>");
                    return;
                }
                // When the input does not parse as a volume, the reply echoes it through shown.
                OptionalDouble volume = MessageSoundRules.parseVolume(args[1]);
                if (volume.isEmpty()) {
                    plugin.getMessageManager().send(sender, Messages.SOUNDS_VOLUME_INVALID,
                            "{input}", shown(args[1]));
                    return;
                }
                change(player, MessageSoundRules.setVolume(current, volume.getAsDouble()));
                // Setting exactly 0 is reported as muted, not as a volume of 0.
                if (volume.getAsDouble() == 0) {
                    plugin.getMessageManager().send(sender, Messages.SOUNDS_MUTED);
                } else {
                    plugin.getMessageManager().send(sender, Messages.SOUNDS_VOLUME_SET,
                            "{volume}", format(volume.getAsDouble()));
                }
            }
            case "reset" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs("/mfx reset");
                    return;
                }
                // After a reset the reply shows the default volume from the module defaults.
                change(player, MessageSoundRules.reset());
                plugin.getMessageManager().send(sender, Messages.SOUNDS_RESET,
                        "{volume}", format(defaults.messageSoundVolume()));
            }
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    /**
     * Three cases. With an effective volume of 0 or below and a stored volume, the player is shown
     * as muted, with the volume a restore would bring back: the stored restore value if it is
     * positive, otherwise the default. For example a stored 0 with restore 0.6 shows 0.6, and with
     * no restore shows the default. Any other stored volume is an override, and no stored volume
     * means the default is in effect. The usage line always follows.
     */
    private void status(Player player, StoredPreferences stored, double effective, PreferenceDefaults defaults) {
        Double volume = stored.messageSoundVolume();
        Double restore = stored.messageSoundRestore();
        if (effective <= 0 && volume != null) {
            double restored = restore != null && restore > 0
                    ? restore : defaults.messageSoundVolume();
            plugin.getMessageManager().send(player, Messages.SOUNDS_STATUS_MUTED,
                    "{volume}", format(restored));
        } else if (volume != null) {
            plugin.getMessageManager().send(player, Messages.SOUNDS_STATUS_OVERRIDE,
                    "{volume}", format(effective));
        } else {
            plugin.getMessageManager().send(player, Messages.SOUNDS_STATUS_DEFAULT,
                    "{volume}", format(effective));
        }
        plugin.getMessageManager().send(player, Messages.SOUNDS_USAGE);
    }

    /**
     * Looks the module up again; if it is no longer a PreferencesModule the change is dropped
     * without a message.
     */
    private void change(Player player, PreferenceChange change) {
        if (plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module) {
            module.sessions().change(player.getUniqueId(), change);
        }
    }

    /**
     * Rounds half-up to three places, strips trailing zeros and avoids exponent form: 0.12345
     * gives "0.123", 0.0005 gives "0.001", 0.5 gives "0.5" and 1.0 gives "1".
     */
    static String format(double volume) {
        return BigDecimal.valueOf(volume).setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /** The typed token, stripped to a safe character set and shortened for display. */
    static String shown(String raw) {
        // Only letters, digits, dot, plus and minus are kept, so "0.5abc!!" becomes "0.5abc";
        // anything longer than 16 kept characters is cut to 16 with an ellipsis added.
        String kept = raw.replaceAll("[^A-Za-z0-9.+\\-]", "");
        return kept.length() > 16 ? kept.substring(0, 16) + "…" : kept;
    }
}
