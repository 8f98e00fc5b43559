/*
 * Sets or toggles the calling player's social-spy preference. Validation comes first: only
 * players, and at most one argument, which must be on or off. Then it checks the preferences
 * module and reads the player's effective preferences. A differing value is written through the
 * session store, and the confirmation is sent at once without waiting for the write. If the save
 * later fails, a second message is sent to the player through the scheduler.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.preference.PreferenceChange;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.scheduler.BukkitServerThread;

import org.bukkit.entity.Player;

public final class SocialSpyCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public SocialSpyCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SOCIALSPY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // Console always gets usage, as do two or more arguments or any single word other than on
        // or off in any case.
        if (!(context.sender() instanceof Player player) || args.length > 1 || (args.length == 1 && !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off"))) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences) || !preferences.isEnabled()) {
            plugin.getMessageManager().send(player, Messages.SOCIALSPY_DISABLED);
            return;
        }
        EffectivePreferences current = preferences.effective(player.getUniqueId()).orElse(null);
        if (current == null) {
            plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
            return;
        }
        // Example: no arguments with socialSpy true gives false; "ON" gives true whatever the
        // current value.
        boolean next = args.length == 0 ? !current.socialSpy() : args[0].equalsIgnoreCase("on");
        if (next != current.socialSpy()) {
            preferences.sessions().change(player.getUniqueId(), PreferenceChange.set(PreferenceKey.SOCIAL_SPY, next))
                    .whenComplete((result, failure) -> {
                        if (failure != null) {
                            BukkitServerThread.runFor(plugin, plugin.getScheduler(), player,
                                    () -> {
                                        // The player may have left between the command and the
                                        // failed save, so an offline player gets nothing.
                                        if (player.isOnline()) {
                                            plugin.getMessageManager().send(player, Messages.SOCIALSPY_SAVE_FAILED);
                                        }
                                    },
                                    () -> {}, 0L);
                        }
                    });
        }
        // This goes out before the save finishes, so a failed save follows an already sent ON/OFF
        // message.
        plugin.getMessageManager().send(player, next ? Messages.SOCIALSPY_ON : Messages.SOCIALSPY_OFF);
    }
}
