/*
 * Reports when a player was last seen, or how long they have been online. execute accepts one
 * name, looks up the stored profile asynchronously and continues through info.runFor. An offline
 * target, or an online one the sender may not see because of vanish, gets the stored last-seen
 * line. A visible online target is read on its own side through UtilitySupport.onTarget and
 * reported back through onOwner. Both paths end with the WhoisExtras seen lines.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoRecord;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.info.WhoisExtras;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /seen <player>} - last-seen data from the info store. */
public final class SeenCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final PlayerInfoService info;

    public SeenCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SEEN;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        String[] args = ctx.args();
        // Exactly one non-blank word is accepted; a blank name or two names show the usage.
        if (args.length != 1 || args[0].isBlank()) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }

        CommandSender sender = ctx.sender();
        String target = args[0].trim();
        info.lookupProfile(sender, target, false).whenComplete((optional, failure) -> info.runFor(sender, () -> {
            if (failure != null) {
                // The failure is logged with the target name and the cause's message, while the
                // sender sees only a generic storage message.
                plugin.logger().warning("Failed /seen lookup for " + target + ": " + failure.getMessage());
                plugin.getMessageManager().send(sender, Messages.INFO_STORAGE_FAILED);
                return;
            }
            if (optional.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", target);
                return;
            }

            PlayerInfoRecord record = optional.get().record();
            Player online = plugin.getServer().getPlayer(record.uuid());
            // First join is formatted once and shared by the offline and online messages.
            String firstJoin = info.formatTimestamp(record.firstJoin());
            WhoisExtras extras = new WhoisExtras(plugin);
            // It is defined before the online check because three paths use it: a target not found
            // online, onTarget's fallback, and a target that is gone or hidden at check time.
            Runnable showOffline = () -> {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_OFFLINE,
                        "{player}", record.lastName(),
                        "{last_seen}", info.formatDurationSince(record.lastSeen()),
                        "{last_seen_date}", info.formatTimestamp(record.lastSeen()),
                        "{first_join}", firstJoin);
                extras.sendSeen(sender, record.uuid());
            };
            if (online == null) {
                showOffline.run();
                return;
            }

            // Console, the target itself and holders of vanish.see may see a vanished target as
            // online.
            boolean mayReadVanished = !(sender instanceof org.bukkit.entity.Player)
                    || sender == online
                    || sender.hasPermission("allium.vanish.see");
            UtilitySupport.onTarget(plugin, sender, online, () -> {
                boolean vanished = PlayerNameVisibility.isVanished(online);
                // isOnline is checked again on the target's side because the player may have left
                // since the lookup; either failing condition falls back to the offline line.
                if (online.isOnline() && (!vanished || mayReadVanished)) {
                    String tags = (info.isAfk(online) ? " &7[AFK]" : "")
                            + (vanished ? " &8[Vanished]" : "");
                    // Tags, online time and name are built here on the target's side, so the
                    // onOwner callback only sends ready strings.
                    String online_for = PlayerInfoService.formatElapsed(info.onlineDurationMillis(online, record));
                    String name = online.getName();
                    UtilitySupport.onOwner(plugin, sender, () -> {
                        plugin.getMessageManager().send(sender, Messages.INFO_SEEN_ONLINE,
                                "{player}", name,
                                "{tags}", tags,
                                "{duration}", online_for,
                                "{first_join}", firstJoin);
                        extras.sendSeen(sender, record.uuid());
                    });
                    return;
                }
                UtilitySupport.onOwner(plugin, sender, showOffline);
            }, showOffline);
        }));
    }
}
