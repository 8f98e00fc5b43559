/*
 * Tells a player which way they are facing. It turns their yaw into a 0–359 compass bearing, then
 * into one of eight named directions, and sends both in a single message.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.entity.Player;

public final class CompassCommand implements SpecCommandHandler {

    /**
     * Ordered clockwise from north in 45-degree steps, so the index from direction selects the
     * matching name.
     */
    private static final Messages[] DIRECTIONS = {
            Messages.UTILITY_COMPASS_NORTH, Messages.UTILITY_COMPASS_NORTH_EAST,
            Messages.UTILITY_COMPASS_EAST, Messages.UTILITY_COMPASS_SOUTH_EAST,
            Messages.UTILITY_COMPASS_SOUTH, Messages.UTILITY_COMPASS_SOUTH_WEST,
            Messages.UTILITY_COMPASS_WEST, Messages.UTILITY_COMPASS_NORTH_WEST
    };

    private final PluginStart plugin;

    public CompassCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.COMPASS;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        if (context.args().length > 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        int degrees = bearing(player.getLocation().getYaw());
        String direction = plugin.getMessageManager().resolve(DIRECTIONS[direction(degrees)]);
        UtilitySupport.send(
                plugin,
                player,
                Messages.UTILITY_COMPASS,
                "{direction}",
                direction,
                "{degrees}",
                Integer.toString(degrees)
        );
    }

    // Minecraft yaw 0 faces south, so shift by 180 to get a north-based bearing
    static int bearing(float yaw) {
        // Rounding happens before the shift, and floorMod keeps negative yaws in range. For
        // example, yaw -90 gives 90 (east), and yaw 0 gives 180 (south).
        return Math.floorMod(Math.round(yaw) + 180, 360);
    }

    static int direction(int bearing) {
        // Each direction covers 22.5 degrees on either side. For example, 337 / 45 ≈ 7.49 rounds
        // to 7 (north-west), while 338 rounds to 8, which wraps to 0 (north).
        return Math.floorMod(Math.round(bearing / 45.0f), 8);
    }
}
