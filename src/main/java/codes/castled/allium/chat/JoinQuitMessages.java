/*
 * Rewrites the server's join and quit lines from join-and-quit-messages.join and .quit: a section
 * that is absent or disabled leaves the vanilla line alone, an empty format removes it, and a
 * vanished player's line is always removed. Placeholders name the player (%player%, {player}), the
 * display name (%name%, {displayname}, {display_name}) and the permission prefix and suffix. With
 * broadcast-scope "world" the vanilla line is removed and the text goes only to the players in the
 * subject's world who can see them. The first-join announcement belongs to OnboardingService.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.messaging.VanishSource;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.text.PlayerMeta;
import codes.castled.allium.text.TextFormatter;

import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class JoinQuitMessages implements Listener {

    private final PluginStart plugin;

    public JoinQuitMessages(PluginStart plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        handle(event.getPlayer(), "join", event.getJoinMessage() != null, event::setJoinMessage);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onQuit(PlayerQuitEvent event) {
        handle(event.getPlayer(), "quit", event.getQuitMessage() != null, event::setQuitMessage);
    }

    /**
     * Acts only when a vanilla line exists, so a line another plugin already removed stays
     * removed.
     */
    private void handle(Player player, String kind, boolean hasVanillaMessage, Consumer<String> setter) {
        if (!hasVanillaMessage || plugin.getConfig() == null) return;
        if (isVanished(player)) {
            setter.accept(null);
            return;
        }
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("join-and-quit-messages." + kind);
        if (section == null || !section.getBoolean("enabled", true)) return;
        String fallback = "&e%name% &7has " + ("join".equals(kind) ? "joined" : "left") + " the server";
        String template = section.getString("format", fallback);
        if (template == null || template.isBlank()) {
            setter.accept(null);
            return;
        }
        String formatted = format(player, template);
        if (worldScoped()) {
            setter.accept(null);
            for (Player viewer : player.getWorld().getPlayers()) {
                if (viewer.canSee(player)) viewer.sendMessage(formatted);
            }
        } else {
            setter.accept(formatted);
        }
    }

    /** Colour codes are translated after substitution, so codes inside names and prefixes count. */
    private String format(Player player, String template) {
        PlayerMeta.Value meta = PlayerMeta.of(plugin, player);
        String display = player.getDisplayName() == null ? player.getName() : player.getDisplayName();
        String expanded = template
                .replace("%player%", player.getName())
                .replace("{player}", player.getName())
                .replace("%name%", display)
                .replace("{displayname}", display)
                .replace("{display_name}", display)
                .replace("<display_name>", display)
                .replace("%prefix%", meta.prefix())
                .replace("<prefix>", meta.prefix())
                .replace("%suffix%", meta.suffix())
                .replace("<suffix>", meta.suffix());
        return TextFormatter.parse(expanded).toLegacy();
    }

    private boolean worldScoped() {
        String scope = plugin.getConfig().getString("join-and-quit-messages.broadcast-scope", "server");
        return scope != null && "world".equalsIgnoreCase(scope.trim());
    }

    private boolean isVanished(Player player) {
        if (VanishSource.METADATA.isVanished(player)) return true;
        ModuleManager manager = plugin.getModuleManager();
        return manager != null
                && manager.getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled()
                && moderation.moderation() != null
                && moderation.moderation().isVanished(player);
    }
}
