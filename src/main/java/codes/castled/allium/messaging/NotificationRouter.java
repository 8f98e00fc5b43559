/*
 * Delivers one Notification to a sender. send moves player deliveries onto the player's owning
 * thread under Folia. deliver then resolves the localized text with its placeholders, sends it,
 * and plays a sound scaled by the player's preference or the configured fallback.
 */
package codes.castled.allium.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.MessageSoundSpec;
import codes.castled.allium.message.SoundSettings;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Routes localized notifications to their sender, on the player's owning thread under Folia. */
public final class NotificationRouter implements NotificationService {
    private final PluginStart plugin;

    /** Creates a router over the plugin's services. */
    public NotificationRouter(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public void send(CommandSender sender, Notification notification) {
        // Only player deliveries under Folia that are off their owning thread are rescheduled;
        // everything else runs inline on the calling thread.
        if (BukkitServerThread.isFolia() && sender instanceof Player player) {
            ServerThread owner = BukkitServerThread.entity(plugin, player);
            if (!owner.isServerThread()) {
                plugin.getScheduler().runOn(owner, () -> {
                    // The player may leave before the task runs, so delivery is skipped if they
                    // are offline.
                    if (player.isOnline()) deliver(player, notification);
                }, () -> {}, 0L);
                return;
            }
        }
        deliver(sender, notification);
    }

    private void deliver(CommandSender sender, Notification notification) {
        // Flattens the map into alternating key and value entries for resolve, following the map's
        // iteration order; for example, {"{sender}"→"Alex"} becomes ["{sender}", "Alex"].
        List<String> placeholders = new ArrayList<>();
        notification.placeholders().forEach((key, value) -> {
            placeholders.add(key);
            placeholders.add(value);
        });
        String text = plugin.getMessageManager().resolve(notification.message(),
                placeholders.toArray(String[]::new));
        // Empty resolved text sends nothing, but the sound step still runs. A body is inserted
        // into the template as untrusted text rather than parsed together with it.
        if (!text.isEmpty()) TextSender.sendLiteral(sender, notification.body() == null
                ? TextFormatter.parse(text) : UntrustedText.insert(text, notification.body()));
        if (!(sender instanceof Player player) || notification.sound() == Sound.NONE) return;
        MessageSoundSpec sound = plugin.getLanguageManager().getSound(notification.message());
        if (sound == null) return;
        // When scaling of the sent sound is turned off in the config, the SENT sound plays
        // unscaled through playSound.
        if (notification.sound() == Sound.SENT
                && !plugin.getConfig().getBoolean("sounds.messages.scale-sent-sound", true)) {
            plugin.getMessageManager().playSound(player, sound);
            return;
        }
        // With an enabled preferences module, the player's own volume is used, or 0.0 if they have
        // none; otherwise the config fallback is used and read problems are ignored. A volume of
        // zero or less plays no sound.
        double volume = plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module
                && module.isEnabled() ? module.effective(player.getUniqueId())
                .map(EffectivePreferences::messageSoundVolume).orElse(0.0)
                : SoundSettings.read(plugin.getConfig(), problem -> {}).messageFallbackVolume();
        if (volume > 0.0) plugin.getMessageManager().playNotificationSound(player, sound, volume);
    }
}
