/*
 * Chooses once, at class load, between plain Bukkit scheduling and Folia's owner-based schedulers,
 * and hands out ServerThread targets to match. Outside Folia every target is an instance of this
 * class and runs on the main thread through the Bukkit scheduler, ignoring any entity or region.
 * On Folia the factories delegate to FoliaServerThread. The command-sender helpers send work to
 * the thread owning an entity or command-block sender and fall back to the global target for other
 * senders.
 */
package codes.castled.allium.scheduler;

import codes.castled.allium.PluginStart;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/** A Bukkit or Folia execution target, chosen at runtime from Paper's Folia marker class. */
public final class BukkitServerThread implements ServerThread {
    /**
     * Class.forName with initialize set to false only checks that the class exists, without
     * running its static code.
     */
    private static final boolean FOLIA = detectFolia();
    private final Plugin plugin;

    public BukkitServerThread(Plugin plugin) {
        this.plugin = unwrap(plugin);
    }

    private static Plugin unwrap(Plugin plugin) {
        return PluginStart.bukkitPlugin(plugin);
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static ServerThread global(Plugin plugin) {
        plugin = unwrap(plugin);
        return FOLIA ? FoliaServerThread.global(plugin) : new BukkitServerThread(plugin);
    }

    public static ServerThread entity(Plugin plugin, Entity entity) {
        plugin = unwrap(plugin);
        // Outside Folia the entity, like the region in region, is ignored and the target is the
        // main thread.
        return FOLIA ? FoliaServerThread.entity(plugin, entity) : new BukkitServerThread(plugin);
    }

    public static ServerThread region(Plugin plugin, World world, int chunkX, int chunkZ) {
        plugin = unwrap(plugin);
        return FOLIA ? FoliaServerThread.region(plugin, world, chunkX, chunkZ)
                : new BukkitServerThread(plugin);
    }

    /**
     * Always goes through FoliaServerThread's reflective call, whichever platform was detected.
     */
    public static CompletableFuture<Chunk> loadRegionalChunk(World world, int chunkX, int chunkZ, boolean generate) {
        return FoliaServerThread.loadChunk(world, chunkX, chunkZ, generate);
    }

    public static CompletableFuture<Boolean> teleportRegional(Entity entity, Location location,
                                                              PlayerTeleportEvent.TeleportCause cause) {
        return FoliaServerThread.teleport(entity, location, cause);
    }

    /** Runs work owned by the command sender on Bukkit and on Folia. */
    public static TaskHandle runFor(Plugin plugin, TaskScheduler scheduler, CommandSender sender,
                                    Runnable task, Runnable retired, long delayMillis) {
        if (isFolia()) {
            if (sender instanceof Entity entity)
                return scheduler.runOn(entity(plugin, entity), task, retired, delayMillis);
            if (sender instanceof BlockCommandSender blockSender) {
                var block = blockSender.getBlock();
                // Shifting a block coordinate right by 4 gives its chunk coordinate, rounding
                // toward negative infinity: x 37 gives 2 and x -1 gives -1.
                return scheduler.runOn(
                        region(plugin, block.getWorld(), block.getX() >> 4, block.getZ() >> 4),
                        task, retired, delayMillis);
            }
        }
        // Console and other senders, and every sender outside Folia, go to the global target,
        // where the retired callback is never used.
        return delayMillis > 0 ? scheduler.runOnServerLater(task, delayMillis)
                : scheduler.runOnServer(task);
    }

    /** Runs immediately if the sender's owner is current; otherwise forwards to its Folia owner. */
    public static void onOwner(Plugin plugin, TaskScheduler scheduler, CommandSender sender, Runnable task) {
        // Outside Folia the task runs inline on the main thread; other threads forward it there.
        if (!isFolia()) {
            if (scheduler.isServerThread()) task.run();
            else scheduler.runOnServer(task);
            return;
        }
        if (sender instanceof Entity entity) {
            var target = entity(plugin, entity);
            // Runs inline only when the current thread already owns the entity; otherwise it is
            // queued for that owner with no retired callback and no delay.
            if (target.isServerThread()) task.run();
            else scheduler.runOn(target, task, () -> {}, 0);
            return;
        }
        if (sender instanceof BlockCommandSender blockSender) {
            var block = blockSender.getBlock();
            var target = region(plugin, block.getWorld(), block.getX() >> 4, block.getZ() >> 4);
            if (target.isServerThread()) task.run();
            else scheduler.runOn(target, task, () -> {}, 0);
            return;
        }
        // Other senders fall back to the global target the scheduler itself wraps.
        if (scheduler.isServerThread()) task.run();
        else scheduler.runOnServer(task);
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer",
                    false, Bukkit.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    @Override
    public boolean isServerThread() {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public TaskHandle schedule(Runnable task, long delayTicks, long periodTicks) {
        // A positive period picks a repeating Bukkit task; otherwise it runs once after
        // delayTicks.
        var scheduled = periodTicks > 0
                ? plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)
                : plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        return new TaskHandle() {
            @Override public void cancel() { scheduled.cancel(); }
            @Override public boolean isCancelled() { return scheduled.isCancelled(); }
        };
    }
}
