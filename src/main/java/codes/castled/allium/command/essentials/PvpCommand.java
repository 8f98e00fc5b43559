/*
 * Handles the pvp command, which turns a player's PvP preference on, off or toggles it for the
 * sender or for another visible player. execute first requires an enabled preferences module, then
 * reads the arguments as an optional state word and an optional target name, and resolves the
 * target. It then reads the target's effective preferences and records a change only when the new
 * value differs. It reports the result to the sender and, when the target is someone else, to the
 * target as well.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class PvpCommand implements SpecCommandHandler {
    private static final String OTHERS_PERMISSION_ALIAS = "allium.pvp.others";

    private final PluginStart plugin;

    public PvpCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PVP;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The negated pattern match followed by return leaves preferences bound for the rest of
        // the method.
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences) || !preferences.isEnabled()) {
            plugin.getMessageManager().send(sender, Messages.PVP_DISABLED);
            return;
        }

        Boolean explicit = null;
        String targetName = null;
        // With one argument, a state word wins over a player name, so "/pvp off" always sets the
        // sender's own state and never looks for a player called "off".
        if (args.length == 1) {
            explicit = parseState(args[0]);
            if (explicit == null) {
                targetName = args[0];
            }
        } else if (args.length == 2) {
            // With two arguments the order is fixed as state then player, so "/pvp Steve on" is
            // rejected with the usage line.
            explicit = parseState(args[0]);
            if (explicit == null) {
                context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
                return;
            }
            targetName = args[1];
        } else if (args.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        Player target;
        // With no name given the target is the sender, which only works for a player; console must
        // always name a target.
        if (targetName == null) {
            if (!(sender instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
        } else {
            if (!canTargetOthers(sender)) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", "pvp on others");
                return;
            }
            target = findVisiblePlayer(sender, targetName);
            if (target == null) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", targetName);
                return;
            }
        }
        EffectivePreferences current = preferences.effective(target.getUniqueId()).orElse(null);
        if (current == null) {
            plugin.getMessageManager().send(sender, Messages.PREFERENCES_UNAVAILABLE, "{player}", target.getName());
            return;
        }
        // No state word means toggle: a stored true becomes false. An explicit word that matches
        // the current value is not recorded, but the confirmation below is still sent.
        boolean enabled = explicit != null ? explicit : !current.pvpEnabled();
        if (enabled != current.pvpEnabled()) {
            preferences.sessions().change(target.getUniqueId(), PreferenceChange.set(PreferenceKey.PVP_ENABLED, enabled));
        }
        // Only a player targeting someone else gets the separate "other" message, and the target
        // is told its new state too.
        if (target.equals(sender)) {
            plugin.getMessageManager().send(sender, enabled ? Messages.PVP_ON : Messages.PVP_OFF);
        } else {
            plugin.getMessageManager().send(sender, enabled ? Messages.PVP_OTHER_ON : Messages.PVP_OTHER_OFF, "{player}", target.getName());
            UtilitySupport.send(plugin, target, enabled ? Messages.PVP_ON : Messages.PVP_OFF);
        }
    }

    /**
     * Either the permission from the spec or the fixed alias is enough to target other players.
     */
    private boolean canTargetOthers(CommandSender sender) {
        return sender.hasPermission(spec().othersPermission())
                || sender.hasPermission(OTHERS_PERMISSION_ALIAS);
    }

    @Nullable
    private Player findVisiblePlayer(CommandSender sender, String name) {
        Player exact = plugin.getServer().getPlayerExact(name);
        if (exact != null && PlayerNameVisibility.canSee(sender, exact)) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player partial = null;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!PlayerNameVisibility.canSee(sender, player)) {
                continue;
            }
            String candidate = player.getName().toLowerCase(Locale.ROOT);
            if (candidate.equals(lower)) {
                return player;
            }
            if (partial == null && candidate.startsWith(lower)) {
                partial = player;
            }
        }
        return partial;
    }

    @Nullable
    private static Boolean parseState(String value) {
        // Returns null for anything that is not a recognised state word, which callers treat as a
        // player name or a usage error.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "enable", "true" -> true;
            case "off", "disable", "false" -> false;
            default -> null;
        };
    }
}
