/*
 * Defines the host side an addon talks to. It requires accessors for the plugin, items, commands,
 * scheduler and text, and supplies defaults so that a small implementation still works. Every
 * ownership and scheduling default goes through scheduler() and treats the server thread as the
 * single owner of each entity, region and sender, so supplying scheduler() alone gives consistent
 * behaviour. Optional features either fail closed (false, the unavailable economy, no legacy
 * sources) or throw, as powerTools() does.
 */
package codes.castled.allium.api;

import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public interface AddonConnection {

    Plugin plugin();

    /**
     * Whether this player's opened inventory can be modified from the server. The default denies.
     */
    default boolean canEditInventory(Player player) {
        return false;
    }

    /**
     * Whether {@code target} is hidden from {@code viewer}. It understands both Bukkit {@link Player#canSee} hides and
     * an explicit {@code vanished} metadata flag, while preserving a player's own view of themselves.
     */
    default boolean hiddenFrom(Player viewer, Player target) {
        // A null argument on either side, or a player checking themselves, always counts as not
        // hidden, so a vanished player still sees themselves.
        if (viewer == null || target == null || viewer.equals(target)) {
            return false;
        }
        // The Bukkit hide is checked first, and the metadata scan runs only when canSee passes.
        if (!viewer.canSee(target)) {
            return true;
        }
        // Any single metadata value that reads true hides the target, whichever plugin set it; no
        // values, or only false ones, leave the target visible.
        for (MetadataValue value : target.getMetadata("vanished")) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared modification authority for addons whose policy is protection-shaped. The default fails closed.
     */
    default boolean mayModify(Player player, Block block, String action, @Nullable Event cause) {
        return false;
    }

    AddonItems items();

    AddonCommands commands();

    TaskScheduler scheduler();

    /**
     * Allium's powertool API for addons. The default throws because the API is unavailable.
     */
    default AddonPowerTools powerTools() {
        throw new UnsupportedOperationException("Allium's powertool API is unavailable");
    }

    AddonText text();

    /**
     * The linked server's economy. The default is fail-closed.
     */
    default AddonEconomy economy() { return AddonEconomy.UNAVAILABLE; }

    /**
     * Legacy config source files an addon supplies for migration. The default supplies none.
     */
    default List<Path> legacyConfigSources() { return List.of(); }

    /**
     * Whether Allium is running addon callbacks on Folia's schedulers.
     */
    default boolean isFolia() { return false; }

    /**
     * Thread-ownership queries. The defaults collapse to one server thread.
     */
    default boolean ownsEntity(Entity entity) { return scheduler().isServerThread(); }
    /**
     * Both defaults ignore the entity, world and chunk arguments, so ownership is true for
     * everything on the server thread and false on any other thread.
     */
    default boolean ownsRegion(World world, int chunkX, int chunkZ) { return scheduler().isServerThread(); }

    /**
     * Region- and entity-owned scheduling. The defaults collapse to one server thread.
     */
    default TaskHandle runForEntity(Entity entity, Runnable task, @Nullable Runnable retired, long delayMillis) {
        // Any positive delay goes to runOnServerLater, and zero or a negative delay goes to
        // runOnServer; the entity and the retired callback are not used.
        return delayMillis > 0L ? scheduler().runOnServerLater(task, delayMillis) : scheduler().runOnServer(task);
    }
    default TaskHandle repeatForEntity(Entity entity, BooleanSupplier step, long delayMillis, long periodMillis) {
        // The entity is ignored, and step, delay and period are handed to repeatOnServer
        // unchanged.
        return scheduler().repeatOnServer(step, delayMillis, periodMillis);
    }
    default TaskHandle runForRegion(World world, int chunkX, int chunkZ, Runnable task, long delayMillis) {
        return delayMillis > 0L ? scheduler().runOnServerLater(task, delayMillis) : scheduler().runOnServer(task);
    }
    /** Runs a region-owned task only when the calling thread already owns that region, otherwise schedules it. */
    default void onRegion(World world, int chunkX, int chunkZ, Runnable task) {
        // With the default ownsRegion, a call from the server thread runs the task inline and
        // synchronously; from any other thread it is queued with zero delay, and no handle is
        // returned to cancel it.
        if (ownsRegion(world, chunkX, chunkZ)) task.run(); else runForRegion(world, chunkX, chunkZ, task, 0L);
    }

    /** Runs work owned by a command sender. */
    default TaskHandle runForSender(CommandSender sender, Runnable task, @Nullable Runnable retired, long delayMillis) {
        // Uses the same delay split as runForEntity; the sender and the retired callback are
        // ignored.
        return delayMillis > 0L ? scheduler().runOnServerLater(task, delayMillis) : scheduler().runOnServer(task);
    }
    /** Runs a sender operation now when on the server thread; otherwise schedules it. */
    default void onOwner(CommandSender sender, Runnable task) {
        // Unlike onRegion, this checks isServerThread directly, so an override of ownsRegion or
        // ownsEntity does not change its choice.
        if (scheduler().isServerThread()) task.run(); else scheduler().runOnServer(task);
    }

    /** Teleports an entity; the default teleports synchronously and returns a completed future. */
    default CompletableFuture<Boolean> teleport(Entity entity, Location destination, PlayerTeleportEvent.TeleportCause cause) {
        // The teleport runs on the calling thread before the future is built, so the returned
        // future is already complete and holds teleport's own boolean.
        return CompletableFuture.completedFuture(entity.teleport(destination, cause));
    }
}
