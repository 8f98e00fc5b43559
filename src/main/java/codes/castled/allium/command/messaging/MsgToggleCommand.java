/*
 * Turns a player's acceptance of private messages on or off, either for the sender or for a named
 * target. execute first needs the preferences module to be present and enabled, then reads the
 * arguments as an optional on/off state and an optional target name. It resolves the target as the
 * sender itself, or as a found and visible player when the sender holds the others permission. It
 * then reads that player's effective preferences and writes a change only when the state really
 * differs. The sender is always told the result, and a different target is told too.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class MsgToggleCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final MessagingService messaging;

    public MsgToggleCommand(PluginStart plugin, MessagingService messaging) {
        this.plugin = plugin;
        this.messaging = messaging;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MSGTOGGLE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The pattern match binds preferences for later use; a missing module, a module of another
        // type or a disabled one all stop here, before any argument is read.
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences) || !preferences.isEnabled()) {
            plugin.getMessageManager().send(sender, Messages.MSGTOGGLE_DISABLED);
            return;
        }

        // A single argument is either an on/off state or a target name.
        Boolean explicit = null;
        String targetName = null;
        // Example: "off" gives explicit false and no target, while "Steve" gives explicit null and
        // target Steve, which means toggle Steve.
        if (args.length == 1) {
            explicit = parseState(args[0]);
            if (explicit == null) {
                targetName = args[0];
            }
        } else if (args.length == 2) {
            // Two arguments must be a state and then a name, so "Steve on" is rejected because its
            // first token is not a state.
            explicit = parseState(args[0]);
            if (explicit == null) {
                // Players and console are shown different usage lines.
                context.sendInvalidArgs((sender instanceof Player) ? spec().selfUsage() : spec().consoleUsage());
                return;
            }
            targetName = args[1];
        } else if (args.length > 2) {
            context.sendInvalidArgs((sender instanceof Player) ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        Player target;
        if (targetName == null) {
            // With zero arguments both values stay null, which means toggle the sender; console
            // has no preferences of its own, so it gets usage instead.
            if (!(sender instanceof Player player)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = player;
        } else {
            // The permission check comes before the lookup, so a sender without it gets the
            // permission message whether or not the name matches anyone.
            if (!sender.hasPermission(spec().othersPermission())) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", "msgtoggle for others");
                return;
            }
            target = messaging.find(sender, targetName);
            // A player the sender cannot see gets the same not-found reply as one who is not
            // online.
            if (target == null || !messaging.visibleTo(sender, target)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(targetName));
                return;
            }
        }
        // An empty result stops here with nothing changed.
        EffectivePreferences current = preferences.effective(target.getUniqueId()).orElse(null);
        if (current == null) {
            plugin.getMessageManager().send(sender, Messages.PREFERENCES_UNAVAILABLE, "{player}", target.getName());
            return;
        }
        // An explicit state wins; otherwise the current value is inverted, so accepting true with
        // no state argument gives next false.
        boolean next = explicit != null ? explicit.booleanValue() : !current.acceptMessages();
        // The write is skipped when the value already matches, but the confirmation below is still
        // sent; the change is not awaited.
        if (next != current.acceptMessages()) {
            preferences.sessions().change(target.getUniqueId(), PreferenceChange.set(PreferenceKey.ACCEPT_MESSAGES, next));
        }
        // This also holds when a sender names themselves as the target.
        if (target.equals(sender)) {
            plugin.getMessageManager().send(sender, next ? Messages.MSGTOGGLE_ON : Messages.MSGTOGGLE_OFF);
        } else {
            plugin.getMessageManager().send(sender, next ? Messages.MSGTOGGLE_OTHER_ON : Messages.MSGTOGGLE_OTHER_OFF, "{player}", target.getName());
            UtilitySupport.send(plugin, target, next ? Messages.MSGTOGGLE_ON : Messages.MSGTOGGLE_OFF);
        }
    }

    /**
     * Matches "on" and "off" in any case, lowercasing with Locale.ROOT so the default locale's
     * casing rules play no part; any other word gives null, which callers take as "not a state".
     */
    private static @Nullable Boolean parseState(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on" -> Boolean.TRUE;
            case "off" -> Boolean.FALSE;
            default -> null;
        };
    }
}
