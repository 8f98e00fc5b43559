/*
 * Spawns primed TNT for a player at the spot they are looking at. target ray-traces blocks and
 * picks the free block beside the face that was hit. The TNT is spawned on the region that owns
 * that chunk and tagged as the antioch explosive. It also records the player as its source. If
 * settings allow, a server broadcast is sent first, and an audit entry records the block
 * coordinates.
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

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.Nullable;

/** Spawns tagged primed TNT next to the block the player is aiming at. */
public final class AntiochCommand implements SpecCommandHandler {

    /**
     * The ray trace reach, in blocks.
     */
    static final double MAX_RANGE = 128.0;

    private final PluginStart plugin;
    private final RegenerationService regeneration;

    public AntiochCommand(PluginStart plugin, RegenerationService regeneration) {
        this.plugin = plugin;
        this.regeneration = regeneration;
    }

    @Override public CommandSpec spec() { return CoreCommandSpecs.ANTIOCH; }

    @Override public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        Location target = target(player);
        if (target == null) {
            UtilitySupport.send(plugin, player, Messages.EXPLOSIVE_NO_TARGET);
            return;
        }
        if (regeneration.settings().antiochAnnounce()) {
            plugin.getMessageManager().broadcast(Messages.ANTIOCH_BROADCAST, "{player}", player.getName());
        }
        if (target.getWorld() != null) {
            // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives,
            // so x = -1 gives chunk -1, not 0.
            UtilitySupport.onRegion(plugin, target.getWorld(), target.getBlockX() >> 4,
                    target.getBlockZ() >> 4, () -> {
                TNTPrimed primed = target.getWorld().spawn(target, TNTPrimed.class);
                // The tag is what lets the regeneration service recognise this explosion.
                regeneration.tag(primed, ExplosionSettings.Explosive.ANTIOCH);
                primed.setSource(player);
            });
        }
        UtilitySupport.audit(plugin, player, "antioch", "location=" + target.getBlockX()
                + "," + target.getBlockY() + "," + target.getBlockZ());
    }

    @Nullable
    static Location target(Player player) {
        RayTraceResult result = player.rayTraceBlocks(MAX_RANGE, FluidCollisionMode.NEVER);
        if (result == null || result.getHitBlock() == null) return null;
        // If the hit face is unknown, the spot above the block is used.
        BlockFace face = result.getHitBlockFace() == null ? BlockFace.UP : result.getHitBlockFace();
        // Example: block (10, 64, 20) hit on its top face gives (10.5, 65.5, 20.5), the centre of
        // the air block above it.
        return result.getHitBlock().getLocation().add(0.5D, 0.5D, 0.5D)
                .add(face.getModX(), face.getModY(), face.getModZ());
    }
}
