/*
 * Reports a player's world, block coordinates, yaw and pitch to the sender, for either the sender
 * or the named target. The message is sent from inside the callback given to
 * UtilitySupport.onTarget.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class CoordsCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public CoordsCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.COORDS;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        // At most one argument, the optional target name, is accepted.
        if (ctx.args().length > 1) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // A null target ends the command here with nothing further sent by this method.
        Player target = ctx.resolveSelfOrTarget(0);
        if (target == null) {
            return;
        }
        UtilitySupport.onTarget(plugin, ctx.sender(), target, () -> {
            Location location = target.getLocation();
            // The self message is chosen by identity between target and sender; a missing world is
            // shown as "?".
            UtilitySupport.send(plugin, ctx.sender(), target == ctx.sender() ? Messages.UTILITY_COORDS_SELF : Messages.UTILITY_COORDS_OTHER,
                    "{player}", target.getName(), "{world}", location.getWorld() == null ? "?" : location.getWorld().getName(),
                    "{x}", Integer.toString(location.getBlockX()), "{y}", Integer.toString(location.getBlockY()),
                    "{z}", Integer.toString(location.getBlockZ()), "{yaw}", Long.toString(Math.round(yaw(location.getYaw()))),
                    "{pitch}", Long.toString(Math.round(location.getPitch())));
        });
    }

    /**
     * Java's % keeps the sign, so negative yaws are shifted up into 0 to 360: -90 gives 270, and
     * 450 gives 90.
     */
    static double yaw(float rawYaw) {
        double yaw = rawYaw % 360;
        return yaw < 0 ? yaw + 360 : yaw;
    }
}
