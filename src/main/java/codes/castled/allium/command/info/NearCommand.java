/*
 * Lists players within a block radius of the sending player. execute checks the optional radius
 * against the configured default and cap, then asks the info service for nearby entries, which
 * come back to report through a callback. report adds rounded distances and tags to the names.
 * formatRadius renders the radius once, so the empty message and the list message show the same
 * text.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/** {@code /near [radius]} - players within a block radius, with a configured default and cap. */
public final class NearCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final PlayerInfoService info;

    public NearCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.NEAR;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        if (!(ctx.sender() instanceof Player player)) {
            plugin.getMessageManager().send(ctx.sender(), Messages.INFO_PLAYER_ONLY, "{cmd}", "near");
            return;
        }

        String[] args = ctx.args();
        // At most one argument, the radius, is accepted; more words show the usage.
        if (args.length > 1) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }

        PlayerInfoService.InfoSettings settings = info.settings();
        // Without an argument the configured default is used and none of the checks below run, so
        // the default is never compared against the cap.
        double radius = settings.nearDefaultRadius();
        if (args.length == 1) {
            try {
                radius = Double.parseDouble(args[0]);
            } catch (NumberFormatException e) {
                plugin.getMessageManager().send(player, Messages.INFO_NEAR_INVALID_RADIUS);
                return;
            }
            // parseDouble accepts "NaN" and "Infinity", so those values, zero and negatives are
            // all rejected here with the same invalid-radius message.
            if (!Double.isFinite(radius) || radius <= 0) {
                plugin.getMessageManager().send(player, Messages.INFO_NEAR_INVALID_RADIUS);
                return;
            }
            // A radius above the cap is refused unless the player holds the bypass permission; a
            // radius exactly equal to the cap passes.
            if (radius > settings.nearMaxRadius() && !player.hasPermission("allium.near.bypass-max")) {
                plugin.getMessageManager().send(player, Messages.INFO_NEAR_TOO_FAR,
                        "{max}", Integer.toString(settings.nearMaxRadius()));
                return;
            }
        }

        String radiusText = formatRadius(radius);
        info.findNearbyPlayers(player, radius, entries -> report(player, radiusText, entries));
    }

    private void report(Player player, String radiusText, List<PlayerInfoService.NearbyEntry> nearby) {
        if (nearby.isEmpty()) {
            plugin.getMessageManager().send(player, Messages.INFO_NEAR_EMPTY, "{radius}", radiusText);
            return;
        }

        String names = nearby.stream()
                .map(entry -> entry.name()
                        + " (" + Math.round(entry.distance()) + "m)"
                        + (entry.afk() ? " &7[AFK]&f" : "")
                        + (entry.vanished() ? " &8[Vanished]&f" : ""))
                .collect(Collectors.joining(", "));
        plugin.getMessageManager().send(player, Messages.INFO_NEAR_LIST,
                "{radius}", radiusText, "{count}", Integer.toString(nearby.size()), "{players}", names);
    }

    private static String formatRadius(double radius) {
        // A value within a millionth of a whole number prints without a decimal part, so 10.0
        // shows as "10" while 7.5 stays "7.5".
        if (Math.abs(radius - Math.rint(radius)) < 1.0e-6) {
            return Long.toString(Math.round(radius));
        }
        return Double.toString(radius);
    }
}
