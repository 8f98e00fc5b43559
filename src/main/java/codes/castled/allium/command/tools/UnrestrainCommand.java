/*
 * Releases restrained players through the Rides service. With one name argument it frees that
 * player if they are carried, and with no argument it frees everyone Rides reports as restrained.
 * Each release messages the freed player and their carrier, then the sender gets a count and a log
 * line is written. Tab completion offers only carried, visible, online players whose names match
 * the typed prefix.
 */
package codes.castled.allium.command.tools;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.ride.Rides;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Frees one restrained player, or every restrained player when no target is given. */
public final class UnrestrainCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public UnrestrainCommand(final PluginStart plugin) {
        this.plugin = plugin;
    }

    /** {@inheritDoc} */
    @Override public CommandSpec spec() { return CoreCommandSpecs.UNRESTRAIN; }

    /** {@inheritDoc} */
    @Override
    public void execute(final BukkitCommandContext context) {
        final CommandSender sender = context.sender();
        final String[] args = context.args();

        // More than one argument is a usage error. Zero arguments means release everyone, and one
        // means release a named player.
        if (args.length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        // A null Rides is treated as the ride module being disabled, so nothing else runs.
        final Rides rides = Rides.current();
        if (rides == null) {
            UtilitySupport.send(plugin, sender, Messages.MODULE_DISABLED);
            return;
        }

        // An explicit target must resolve to somebody visible; bare /unrestrain uses the restrained set.
        final List<UUID> targets;
        if (args.length == 1) {
            final Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, args[0]);
            // A null result stops the command with no further message from this method.
            if (target == null) {
                return;
            }
            // A visible target who is not carried gets a specific reply instead of a release count
            // of zero.
            if (!rides.isCarried(target.getUniqueId())) {
                UtilitySupport.send(plugin, sender, Messages.UNRESTRAIN_NOT_RESTRAINED,
                        "{player}", target.getName());
                return;
            }
            targets = List.of(target.getUniqueId());
        } else {
            targets = rides.restrained();
            // An empty restrained set gets its own reply rather than a "freed 0" summary.
            if (targets.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UNRESTRAIN_NONE);
                return;
            }
        }

        int released = 0;
        for (final UUID targetId : targets) {
            // The carrier is looked up before let is called, so the lookup sees the state from
            // before this release.
            final UUID carrierId = rides.carrierOf(targetId);
            final Entity target = rides.let(targetId);
            // Targets for which let returns null are skipped and not counted, so released can end
            // up lower than targets.size().
            if (target == null) {
                continue;
            }
            released++;
            // The freed entity is messaged only when it is an online player.
            if (target instanceof Player targetPlayer && targetPlayer.isOnline()) {
                UtilitySupport.send(plugin, targetPlayer, Messages.RIDE_RELEASED_TARGET,
                        "{player}", sender.getName());
            }
            final Player carrier = carrierId == null ? null : plugin.getServer().getPlayer(carrierId);
            // This is a reference comparison: a carrier who is also the sender is not told here,
            // since the sender gets the summary below.
            if (carrier != null && carrier != sender) {
                UtilitySupport.send(plugin, carrier, Messages.RIDE_RELEASED,
                        "{target}", target.getName());
            }
        }

        plugin.logger().info(sender.getName() + " used /unrestrain and freed " + released + " player(s).");
        UtilitySupport.send(plugin, sender, Messages.UNRESTRAIN_RELEASED,
                "{count}", Integer.toString(released));
    }

    /**
     * Suggestions are made only for the first argument, and only when Rides is active and the
     * sender holds the base permission. Names are matched on a case-insensitive prefix and
     * returned in case-insensitive order.
     */
    public List<String> complete(final CommandSender sender, final String[] args) {
        final Rides rides = Rides.current();
        if (args.length != 1 || rides == null || !sender.hasPermission(spec().basePermission())) {
            return List.of();
        }
        final String prefix = args[0].toLowerCase(Locale.ROOT);
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> rides.isCarried(player.getUniqueId()))
                .filter(player -> PlayerNameVisibility.canSeeTarget(sender, player))
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
