/*
 * Runs the beezooka and kittycannon commands, one class for both and picked by the bee flag set in
 * its factory. The flag selects the spec, the entity type and the explosive tag. The player-only
 * command spawns the animal at the eye, throws it along the look direction, and tags it for the
 * regeneration service. After the flight delay a scheduled task removes it and makes a power-zero
 * explosion where it stopped. On Folia the delay runs on the entity's own scheduler; elsewhere it
 * runs on the server scheduler.
 */
package codes.castled.allium.command.explosion;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.explosion.ExplosionSettings;
import codes.castled.allium.explosion.RegenerationService;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;

import org.bukkit.Location;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Player;

/** Beezooka and Kittycannon launch a tagged bee or kitten that is removed with a harmless explosion. */
public final class CannonCommand implements SpecCommandHandler {

    /**
     * Delay before detonation, passed to both scheduler paths.
     */
    private static final long FLIGHT_MILLIS = 1_000L;

    private final PluginStart plugin;
    private final RegenerationService regeneration;
    private final boolean bee;

    private CannonCommand(PluginStart plugin, RegenerationService regeneration, boolean bee) {
        this.plugin = plugin;
        this.regeneration = regeneration;
        this.bee = bee;
    }

    public static CannonCommand beezooka(PluginStart plugin, RegenerationService regeneration) {
        return new CannonCommand(plugin, regeneration, true);
    }

    public static CannonCommand kittycannon(PluginStart plugin, RegenerationService regeneration) {
        return new CannonCommand(plugin, regeneration, false);
    }

    @Override public CommandSpec spec() {
        return bee ? CoreCommandSpecs.BEEZOOKA : CoreCommandSpecs.KITTYCANNON;
    }

    @Override public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        // Both commands take no arguments, so any argument is a usage error.
        if (context.args().length > 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Location eye = player.getEyeLocation();
        // var takes the common supertype of Bee and Cat, which still allows setVelocity,
        // getLocation and remove.
        var projectile = bee
                ? player.getWorld().spawn(eye, Bee.class)
                : configuredKitty(player.getWorld().spawn(eye, Cat.class));
        regeneration.tag(projectile, bee ? ExplosionSettings.Explosive.BEEZOOKA
                : ExplosionSettings.Explosive.KITTYCANNON);
        // Speed is twice the unit look vector.
        projectile.setVelocity(eye.getDirection().multiply(2.0D));
        Runnable detonate = () -> {
            // The location is read before remove so the blast happens where the animal was.
            Location at = projectile.getLocation();
            projectile.remove();
            if (at.getWorld() != null) {
                // Power 0 with no fire and no block breaking gives the effect without damage.
                at.getWorld().createExplosion(at, 0.0F, false, false);
            }
        };
        if (BukkitServerThread.isFolia()) {
            BukkitServerThread.runFor(plugin, plugin.getScheduler(), projectile, detonate,
                    () -> { }, FLIGHT_MILLIS);
        } else {
            plugin.getScheduler().runOnServerLater(detonate, FLIGHT_MILLIS);
        }
        UtilitySupport.audit(plugin, player, spec().canonicalName(), "");
    }

    /**
     * Returns the same cat so it can sit inside the spawn expression; tamed and baby are set
     * before tagging and launch.
     */
    private Cat configuredKitty(Cat cat) {
        cat.setTamed(true);
        cat.setBaby();
        return cat;
    }
}
