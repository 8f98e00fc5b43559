/*
 * Listens for joins and, once the config, permission and command-family gates pass, sends the
 * index of the supplied TextFileCommand to the joining player. The send happens either at once or
 * after a clamped delay, and is rechecked just before it runs.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.BukkitServerThread;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Sends the {@code motd} index summary to players when they join, after the configured
 * {@code motd.join-delay-ticks} (default 10). Skipped when {@code motd.show-on-join} is off, the player
 * lacks {@code allium.motd}, or the {@code motd} command family is disabled.
 */
public final class MotdOnJoin implements Listener {

    /** Upper bound for the join delay, in ticks (10 seconds). */
    public static final long MAX_DELAY_TICKS = 200L;

    private final PluginStart plugin;
    private final TextFileCommand motd;

    public MotdOnJoin(PluginStart plugin, TextFileCommand motd) {
        this.plugin = plugin;
        this.motd = motd;
    }

    /**
     * MONITOR priority makes this handler run after the other handlers of the join event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("motd.show-on-join", true)) return;
        if (!player.hasPermission("allium.motd")) return;

        // A missing command manager does not block the message; only an explicit disable of the
        // motd family stops it.
        if (plugin.getCommandManager() != null
                && plugin.getCommandManager().getFamilyPolicy().isDisabled("motd")) {
            return;
        }

        // The configured delay is clamped to 0..MAX_DELAY_TICKS, so 500 becomes 200 and -5 becomes
        // 0.
        long delayTicks = Math.max(0L, Math.min(MAX_DELAY_TICKS, cfg.getLong("motd.join-delay-ticks", 10L)));
        Runnable send = () -> {
            if (!player.isOnline()) return;
            // The send is skipped unless the server's current player for this UUID is the very
            // instance captured at this join.
            if (plugin.getServer().getPlayer(player.getUniqueId()) != player) return;
            motd.sendIndex(player);
        };
        // A zero delay sends inside the join handler itself instead of going through the
        // scheduler.
        if (delayTicks == 0L) {
            send.run();
        } else {
            // Delay is passed in milliseconds (50 ms per tick).
            BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, send, () -> {
            }, delayTicks * 50L);
        }
    }
}
