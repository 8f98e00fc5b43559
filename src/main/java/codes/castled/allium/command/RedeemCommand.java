/*
 * Lets a player claim a rank reward that is stored for their UUID in config.yml, and reminds them
 * of it when they join. execute checks the sender and the arguments, then passes through
 * UtilitySupport.onOwner and the scheduler's runOnServer before redeem runs. redeem reads the file
 * from disk, removes the pending entry and saves it before it runs the rank's console commands.
 * onJoin reads the plugin's loaded config instead, so it sees the state from the last
 * reloadConfig, which redeem calls after saving.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;
import codes.castled.allium.redeem.RedeemConfiguration;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Executes a pending rank reward.
 * Redemption is written before dispatch so a partial command failure cannot
 * retry rewards that may already have been applied; a console warning names
 * the subject for reconciliation.
 */
public final class RedeemCommand implements SpecCommandHandler, Listener {

    private final PluginStart plugin;

    public RedeemCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.REDEEM;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Console and command-block senders get PLAYER_ONLY; the pattern binding supplies the
        // Player for the rest of the method.
        if (!(context.sender() instanceof Player player)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        // /redeem takes no arguments, so any argument gets the usage message.
        if (context.args().length != 0) {
            context.sendInvalidArgs("/redeem");
            return;
        }
        UtilitySupport.onOwner(plugin, player, () -> {
            // Online state and permission are checked again inside the callback because either can
            // change before the callback runs.
            if (!player.isOnline() || !player.hasPermission("allium.redeem")) return;
            // The UUID and name captured here are what redeem uses for the lookup and for
            // placeholder expansion.
            UUID uuid = player.getUniqueId();
            String name = player.getName();
            plugin.getScheduler().runOnServer(() -> {
                // Identity comparison: the redemption goes ahead only if the server still returns
                // this exact Player object for the UUID. If the player has left, or has logged in
                // again as a new object, nothing is redeemed.
                if (plugin.getServer().getPlayer(uuid) == player) {
                    redeem(player, uuid, name);
                }
            });
        });
    }

    /** Runs on the server thread. */
    private void redeem(Player player, UUID uuid, String commandName) {
        // A fresh YamlConfiguration is loaded from disk rather than using plugin.getConfig(), so
        // the pending check reflects the file as it is now.
        Path file = plugin.getDataFolder().toPath().resolve("config.yml");
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file.toFile());
            var pending = RedeemConfiguration.pending(yaml, uuid);
            if (pending.isEmpty()) {
                send(player, Messages.REDEEM_UNAVAILABLE);
                return;
            }
            String rank = pending.get();
            List<String> commands = RedeemConfiguration.commands(yaml, rank);
            // When a rank has no commands, the pending entry is left in place and nothing is
            // written. The player is told the redemption failed.
            if (commands.isEmpty()) {
                plugin.logger().warning("No commands configured for redemption rank " + rank);
                send(player, Messages.REDEEM_FAILED);
                return;
            }

            // The entry is consumed in memory, written with YamlFiles.normalize, and then
            // reloadConfig is called so that onJoin and other getConfig readers stop seeing the
            // rank. If the write throws, the loop below never starts.
            RedeemConfiguration.consume(yaml, uuid, rank);
            YamlFiles.normalize(file, yaml);
            plugin.reloadConfig();

            // Commands run as the console, in the configured order. The first one that returns
            // false or throws ends the loop, so the commands after it never run.
            for (int commandIndex = 0; commandIndex < commands.size(); commandIndex++) {
                String expanded = RedeemConfiguration.expand(commands.get(commandIndex), uuid, commandName);
                boolean dispatched;
                try {
                    dispatched = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), expanded);
                } catch (RuntimeException failure) {
                    dispatched = false;
                    plugin.logger().warning("Redemption dispatch threw " + failure.getClass().getSimpleName()
                            + " for " + uuid);
                }
                if (!dispatched) {
                    // The command number is 1-based: a failure at index 0 is logged as "command
                    // #1".
                    plugin.logger().warning("Redemption recorded for " + uuid + " (" + rank
                            + "), but command #" + (commandIndex + 1)
                            + " did not complete. Review before issuing any remaining rewards.");
                    send(player, Messages.REDEEM_FAILED);
                    return;
                }
            }
            send(player, Messages.REDEEM_SUCCESS, "{rank}", rank);
        } catch (IOException | InvalidConfigurationException failure) {
            plugin.logger().warning("Could not persist redemption for " + uuid + ": " + failure.getClass().getSimpleName());
            send(player, Messages.REDEEM_FAILED);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Players without the permission get no reminder. The lookup uses the cached getConfig(),
        // not the file.
        if (!player.hasPermission("allium.redeem")) return;
        RedeemConfiguration.pending(plugin.getConfig(), player.getUniqueId()).ifPresent(rank ->
                send(player, Messages.REDEEM_JOIN, "{rank}", rank, "{name}", player.getName()));
    }

    /**
     * Placeholders pass through as key/value pairs, for example "{rank}", rank.
     */
    private void send(Player player, Messages message, String... placeholders) {
        UtilitySupport.send(plugin, player, message, placeholders);
    }
}
