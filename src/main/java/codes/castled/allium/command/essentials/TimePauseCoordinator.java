/*
 * Freezes time in selected worlds by turning off the daylight-cycle game rule and by repeatedly
 * setting each paused world back to its recorded tick. pausedWorlds maps world UIDs to the pinned
 * tick and the rule value to restore later. The first pause starts the repeating task, and the
 * last unpause or close cancels it. Public methods are synchronized, and the private task helpers
 * are reached only from them or from the scheduled task.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameRule;
import org.bukkit.World;

public final class TimePauseCoordinator implements AutoCloseable {
    private final PluginStart plugin;
    private final Map<UUID, PausedWorld> pausedWorlds = new ConcurrentHashMap<>();
    /**
     * NONE means no repeating task is scheduled. ensureTaskRunning starts one only from this
     * state.
     */
    private TaskHandle tickTask = TaskHandle.NONE;

    public TimePauseCoordinator(PluginStart plugin) {
        this.plugin = plugin;
    }

    public synchronized boolean isPaused(World world) {
        return world != null && pausedWorlds.containsKey(world.getUID());
    }

    public synchronized boolean toggle(World world) {
        if (isPaused(world)) {
            unpause(world);
            return false;
        }

        pause(world);
        return true;
    }

    public synchronized void pause(World world) {
        if (world == null) {
            return;
        }

        UUID uid = world.getUID();
        PausedWorld pausedWorld = pausedWorlds.get(uid);
        // Pausing a world that is already paused keeps the rule value recorded the first time, so
        // it does not save the false this class set itself.
        Boolean originalDaylightRule = pausedWorld != null
                ? pausedWorld.previousDaylightRule()
                : world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE);
        long normalizedTime = normalize(world.getTime());
        pausedWorlds.put(uid, new PausedWorld(world.getName(), normalizedTime, originalDaylightRule));
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        ensureTaskRunning();
    }

    public synchronized void unpause(World world) {
        if (world == null) {
            return;
        }

        PausedWorld pausedWorld = pausedWorlds.remove(world.getUID());
        // A world with no record, or with no recorded rule, gets the daylight cycle turned back
        // on.
        boolean originalDaylightRule = pausedWorld == null || pausedWorld.previousDaylightRule() == null
                || pausedWorld.previousDaylightRule();
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, originalDaylightRule);
        if (pausedWorlds.isEmpty()) {
            stopTask();
        }
    }

    /**
     * Has no effect on worlds that are not paused, so setting or adding time elsewhere never
     * pauses a world.
     */
    public synchronized void updatePinnedTime(World world, long ticks) {
        if (world == null) {
            return;
        }

        PausedWorld pausedWorld = pausedWorlds.get(world.getUID());
        if (pausedWorld != null) {
            pausedWorlds.put(world.getUID(), new PausedWorld(pausedWorld.worldName(), normalize(ticks), pausedWorld.previousDaylightRule()));
        }
    }

    private void ensureTaskRunning() {
        // Returns early when a task is already tracked or when the scheduler or server is not
        // available, in which case paused worlds depend on the game rule alone.
        if (tickTask != TaskHandle.NONE || plugin.getScheduler() == null || plugin.getServer() == null) {
            return;
        }

        TaskHandle handle = plugin.getScheduler().repeatOnServer(this::reassertPausedWorlds, 250L, 250L);
        tickTask = handle != null ? handle : TaskHandle.NONE;
    }

    private synchronized boolean reassertPausedWorlds() {
        // Clearing the handle here lets the next pause schedule a fresh task.
        if (plugin.getServer() == null || pausedWorlds.isEmpty()) {
            tickTask = TaskHandle.NONE;
            return false;
        }
        for (Map.Entry<UUID, PausedWorld> entry : pausedWorlds.entrySet()) {
            World world = plugin.getServer().getWorld(entry.getKey());
            // Worlds that are not loaded keep their entry and are checked again on the next run.
            if (world == null) {
                continue;
            }
            long fixedTick = entry.getValue().fixedTick();
            // Time is compared after normalising, so only real drift triggers a setTime.
            if (normalize(world.getTime()) != fixedTick) {
                world.setTime(fixedTick);
            }
        }
        return true;
    }

    private void stopTask() {
        if (tickTask != TaskHandle.NONE) {
            tickTask.cancel();
            tickTask = TaskHandle.NONE;
        }
    }

    private static long normalize(long ticks) {
        // Wraps any tick count into the range 0 to 23999, negative values included. For example
        // -1000 gives ((-1000 % 24000) + 24000) % 24000 = 23000, and 25000 gives 1000.
        return ((ticks % 24000L) + 24000L) % 24000L;
    }

    @Override
    public synchronized void close() {
        // Restores each loaded world's recorded daylight rule, defaulting to true, but does not
        // change world time. The map is then cleared whether or not a server is present.
        stopTask();
        if (plugin.getServer() != null) {
            for (Map.Entry<UUID, PausedWorld> entry : pausedWorlds.entrySet()) {
                World world = plugin.getServer().getWorld(entry.getKey());
                if (world != null) {
                    boolean originalDaylightRule = entry.getValue().previousDaylightRule() == null
                            || entry.getValue().previousDaylightRule();
                    world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, originalDaylightRule);
                }
            }
        }
        pausedWorlds.clear();
    }

    private record PausedWorld(String worldName, long fixedTick, Boolean previousDaylightRule) {
    }
}
