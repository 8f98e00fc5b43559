/*
 * Shows a player's total play time and first-join date. With no argument, or when the sender names
 * themselves, the sender's own line is sent at once. Any other target needs a permission and goes
 * through an asynchronous profile lookup. An online target the sender may see is read on its own
 * side through UtilitySupport.onTarget. An offline target, or a vanished one the sender may not
 * see, goes to tellOffline, which reads the stored playtime asynchronously and then reports
 * through info.runFor.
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
import codes.castled.allium.info.Playtime;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.placeholder.PlaceholderFormats;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /playtime [player]} - total play time and first join. Self-view everywhere; viewing
 * another player needs {@code allium.playtime.others} and works offline too (playtime read from
 * the world folder, off the main thread). Running {@code /playtime <yourself>} shows your own line.
 */
public final class PlaytimeCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final PlayerInfoService info;

    public PlaytimeCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PLAYTIME;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        CommandSender sender = ctx.sender();
        String[] args = ctx.args();
        // Console must name a target, and nobody may give more than one word; the usage shown
        // depends on whether the sender is a player.
        if (args.length > 1 || (args.length == 0 && !(sender instanceof Player))) {
            ctx.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        // No target - or naming yourself - shows your own line.
        if (args.length == 0 || (sender instanceof Player self && args[0].equalsIgnoreCase(self.getName()))) {
            // The cast holds: with no arguments the check above has already ruled out non-players,
            // and otherwise the pattern match proved the sender is a player.
            Player self = (Player) sender;
            plugin.getMessageManager().send(self, Messages.INFO_PLAYTIME_SELF,
                    "{playtime}", PlaceholderFormats.duration(Playtime.seconds(self)),
                    "{first_join}", Playtime.date(plugin, Playtime.firstJoin(plugin, self)));
            return;
        }

        if (!sender.hasPermission("allium.playtime.others")) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
            return;
        }

        String name = args[0].trim();
        info.lookupProfile(sender, name, false).whenComplete((optional, failure) -> info.runFor(sender, () -> {
            // A failed lookup and an unknown name each end with a single message; only a found
            // record goes on to the online check.
            if (failure != null) {
                plugin.getMessageManager().send(sender, Messages.INFO_STORAGE_FAILED);
                return;
            }
            if (optional.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
                return;
            }

            PlayerInfoRecord record = optional.get().record();
            Player online = plugin.getServer().getPlayer(record.uuid());
            if (online == null) {
                tellOffline(sender, record);
                return;
            }
            // Console, the target itself and holders of vanish.see may read a vanished target's
            // live playtime; anyone else gets the offline reading, so a hidden target reads as
            // offline.
            boolean mayReadVanished = !(sender instanceof Player)
                    || sender == online
                    || sender.hasPermission("allium.vanish.see");
            // One fallback serves both cases: onTarget running it as its second argument, and the
            // target turning out to be vanished.
            Runnable fallback = () -> tellOffline(sender, record);
            UtilitySupport.onTarget(plugin, sender, online, () -> {
                if (!mayReadVanished && PlayerNameVisibility.isVanished(online)) {
                    UtilitySupport.onOwner(plugin, sender, fallback);
                    return;
                }
                tell(sender, online.getName(), Playtime.seconds(online), Playtime.firstJoin(plugin, online));
            }, fallback);
        }));
    }

    /** Playtime of an offline player, read from the world folder off the main thread. */
    private void tellOffline(CommandSender sender, PlayerInfoRecord record) {
        // The folder of the first loaded world is resolved before the async task starts; get(0)
        // throws here if no worlds are loaded.
        Path worldContainer = plugin.getServer().getWorlds().get(0).getWorldFolder().toPath();
        plugin.getScheduler().runAsyncLater(() -> {
            OptionalLong stored;
            try {
                stored = Playtime.offlineSeconds(worldContainer, record.uuid());
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not read stored playtime for " + record.uuid(), e);
                info.runFor(sender, () -> plugin.getMessageManager().send(sender, Messages.INFO_STORAGE_FAILED));
                return;
            }
            long seconds = stored.orElse(0L);
            info.runFor(sender, () -> {
                // A stored first join of zero or less counts as unknown and is replaced by the
                // server's first-played time for that UUID.
                long firstJoin = record.firstJoin() > 0L ? record.firstJoin()
                        : plugin.getServer().getOfflinePlayer(record.uuid()).getFirstPlayed();
                tell(sender, record.lastName(), seconds, firstJoin);
            });
        }, 0L);
    }

    private void tell(CommandSender sender, String name, long seconds, long firstJoinMillis) {
        UtilitySupport.send(plugin, sender, Messages.INFO_PLAYTIME_OTHER,
                "{player}", name,
                "{playtime}", PlaceholderFormats.duration(seconds),
                "{first_join}", Playtime.date(plugin, firstJoinMillis));
    }
}
