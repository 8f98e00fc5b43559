/*
 * Plays a lightning effect either at the block the sending player is looking at or on a named
 * visible online player. With no argument the sender must be a player; a ray trace picks the
 * point, and under Folia the strike runs on the region thread that owns it. With a name, the
 * effect plays on the target's thread. Both paths send messages and record an audit entry.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * Implements the {@code /smite} command.
 */
public final class SmiteCommand implements SpecCommandHandler {
    /**
     * Maximum ray trace distance, in blocks, for the no-argument form.
     */
    private static final double MAX_RANGE = 128.0;
    private final PluginStart plugin;

    public SmiteCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SMITE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        if (args.length == 0) {
            if (!(context.sender() instanceof Player player)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            // Fluids are not counted as hits, so looking across water or lava reaches the block
            // beyond.
            RayTraceResult hit = player.rayTraceBlocks(MAX_RANGE, FluidCollisionMode.NEVER);
            if (hit == null || hit.getHitBlock() == null) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_SMITE_NO_TARGET);
                return;
            }
            // Uses the exact hit point when available; otherwise it uses the centre of the hit
            // block's top face, so a block at 10,64,-3 gives 10.5,65,-2.5.
            final Location hitLocation = hit.getHitPosition() != null
                    ? hit.getHitPosition().toLocation(player.getWorld())
                    : hit.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
            Runnable strike = () -> {
                player.getWorld().strikeLightningEffect(hitLocation);
                UtilitySupport.send(plugin, player, Messages.UTILITY_SMITE_HERE,
                        "{x}", Integer.toString(hitLocation.getBlockX()),
                        "{y}", Integer.toString(hitLocation.getBlockY()),
                        "{z}", Integer.toString(hitLocation.getBlockZ()));
                UtilitySupport.audit(plugin, player, "smite",
                        "location=" + hitLocation.getBlockX() + ","
                                + hitLocation.getBlockY() + "," + hitLocation.getBlockZ());
            };
            if (BukkitServerThread.isFolia() && plugin.getScheduler() != null) {
                // Shifting block coordinates right by 4 gives chunk coordinates, so x=37 becomes
                // chunk 2 and x=-1 becomes chunk -1; these select the region thread that owns the
                // strike point.
                ServerThread strikeThread = BukkitServerThread.region(plugin, player.getWorld(),
                        hitLocation.getBlockX() >> 4, hitLocation.getBlockZ() >> 4);
                // Runs inline when already on that region's thread, otherwise schedules the strike
                // with no delay and a no-op fallback.
                if (strikeThread.isServerThread()) {
                    strike.run();
                } else {
                    plugin.getScheduler().runOn(strikeThread, strike, () -> {}, 0L);
                }
            } else {
                strike.run();
            }
            return;
        }
        // A null result ends the command here without any further message.
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, context.sender(), args[0]);
        if (target == null) return;
        UtilitySupport.onTarget(plugin, context.sender(), target, () -> {
            target.getWorld().strikeLightningEffect(target.getLocation());
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SMITE, "{player}", target.getName());
            // Reference check, so a player who smites themselves is not sent the second message.
            if (target != context.sender()) {
                UtilitySupport.send(plugin, target, Messages.UTILITY_SMITED);
            }
            UtilitySupport.audit(plugin, context.sender(), "smite", "target=" + target.getName());
        });
    }
}
