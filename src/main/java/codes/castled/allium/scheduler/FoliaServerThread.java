/*
 * Drives Folia's global, region and entity schedulers through reflection, so Folia's interfaces
 * are needed only at run time. Each factory records the scheduler interface, a supplier fetching
 * the scheduler object, an ownership check, and the leading parameter types and values of the
 * scheduling methods, with null placeholders for callbacks. schedule copies those arrays, fills
 * the callback slots, appends delay and period arguments, and calls run, runDelayed or
 * runAtFixedRate by name. Every call passes through invoke, which rethrows unchecked failures
 * unchanged and wraps other reflective failures in IllegalStateException.
 */
package codes.castled.allium.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/** A Folia entity, region or global-region scheduler reached through reflection. */
final class FoliaServerThread implements ServerThread {
    /**
     * Resolved when the class initializes; if any interface is absent, api throws and class
     * initialization fails.
     */
    private static final Class<?> GLOBAL = api("GlobalRegionScheduler");
    private static final Class<?> ENTITY = api("EntityScheduler");
    private static final Class<?> REGION = api("RegionScheduler");
    private static final Class<?> TASK = api("ScheduledTask");
    private static final Class<?>[] NO_PARAMETERS = new Class<?>[0];

    private final Class<?> schedulerApi;
    /**
     * Called on every schedule, so the scheduler object is looked up anew each time.
     */
    private final Supplier<Object> scheduler;
    private final BooleanSupplier ownsThread;
    /**
     * The trailing null entries of arguments are callback slots that schedule fills per call.
     */
    private final Class<?>[] argumentTypes;
    private final Object[] arguments;

    private FoliaServerThread(Class<?> schedulerApi, Supplier<Object> scheduler,
                              BooleanSupplier ownsThread, Class<?>[] argumentTypes,
                              Object... arguments) {
        this.schedulerApi = schedulerApi;
        this.scheduler = scheduler;
        this.ownsThread = ownsThread;
        this.argumentTypes = argumentTypes;
        this.arguments = arguments;
    }

    static ServerThread global(Plugin plugin) {
        // The global signature is just plugin then task consumer, so one slot is left null.
        return new FoliaServerThread(GLOBAL,
                () -> invoke(Bukkit.class, null, "getGlobalRegionScheduler", NO_PARAMETERS),
                () -> (Boolean) invoke(Bukkit.class, null, "isGlobalTickThread", NO_PARAMETERS),
                new Class<?>[]{Plugin.class, Consumer.class},
                plugin, null);
    }

    static ServerThread entity(Plugin plugin, Entity entity) {
        // The entity signature takes a task consumer and a retired Runnable after the plugin, so
        // two slots are left null.
        return new FoliaServerThread(ENTITY,
                () -> invoke(Entity.class, entity, "getScheduler", NO_PARAMETERS),
                () -> (Boolean) invoke(Bukkit.class, null, "isOwnedByCurrentRegion",
                        new Class<?>[]{Entity.class}, entity),
                new Class<?>[]{Plugin.class, Consumer.class, Runnable.class},
                plugin, null, null);
    }

    static ServerThread region(Plugin plugin, World world, int chunkX, int chunkZ) {
        // Region tasks are placed by world and chunk coordinates; the int values are boxed here
        // and unboxed by reflection.
        return new FoliaServerThread(REGION,
                () -> invoke(Bukkit.class, null, "getRegionScheduler", NO_PARAMETERS),
                () -> (Boolean) invoke(Bukkit.class, null, "isOwnedByCurrentRegion",
                        new Class<?>[]{World.class, int.class, int.class}, world, chunkX, chunkZ),
                new Class<?>[]{Plugin.class, World.class, int.class, int.class, Consumer.class},
                plugin, world, chunkX, chunkZ, null);
    }

    static CompletableFuture<Chunk> loadChunk(World world, int chunkX, int chunkZ, boolean generate) {
        return invoke(World.class, world, "getChunkAtAsync",
                new Class<?>[]{int.class, int.class, boolean.class}, chunkX, chunkZ, generate);
    }

    static CompletableFuture<Boolean> teleport(Entity entity, Location location,
                                               PlayerTeleportEvent.TeleportCause cause) {
        return invoke(Entity.class, entity, "teleportAsync",
                new Class<?>[]{Location.class, PlayerTeleportEvent.TeleportCause.class},
                location, cause);
    }

    @Override
    public boolean isServerThread() {
        return ownsThread.getAsBoolean();
    }

    @Override
    public TaskHandle schedule(Runnable task, long delayTicks, long periodTicks) {
        return schedule(task, () -> {}, delayTicks, periodTicks);
    }

    @Override
    public TaskHandle schedule(Runnable task, Runnable retired, long delayTicks, long periodTicks) {
        int fixedArguments = arguments.length;
        // Mode 0 runs now, 1 adds a delay argument, 2 adds delay and period; copyOf lengthens both
        // arrays by that many slots.
        int mode = periodTicks > 0 ? 2 : delayTicks > 0 ? 1 : 0;
        var parameters = Arrays.copyOf(argumentTypes, fixedArguments + mode);
        var values = Arrays.copyOf(arguments, fixedArguments + mode);
        // The ScheduledTask object Folia passes to the consumer is ignored.
        Consumer<Object> consumer = scheduledTask -> task.run();
        if (schedulerApi == ENTITY) {
            // For entities the last two slots are consumer then retired; for the other schedulers
            // the consumer is the last fixed argument.
            values[fixedArguments - 2] = consumer;
            values[fixedArguments - 1] = retired;
        } else {
            values[fixedArguments - 1] = consumer;
        }
        if (mode > 0) {
            parameters[fixedArguments] = long.class;
            // Whenever a delay is passed it is at least one tick: periodTicks 20 with delayTicks 0
            // calls runAtFixedRate with 1 and 20.
            values[fixedArguments] = Math.max(1, delayTicks);
        }
        if (mode == 2) {
            parameters[fixedArguments + 1] = long.class;
            values[fixedArguments + 1] = periodTicks;
        }
        // A region task with delayTicks 5 and periodTicks 0 becomes runDelayed(plugin, world,
        // chunkX, chunkZ, consumer, 5L).
        String method = switch (mode) {
            case 0 -> "run";
            case 1 -> "runDelayed";
            default -> "runAtFixedRate";
        };
        Object handle = invoke(schedulerApi, scheduler.get(), method, parameters, values);
        // When the scheduling call returns null, retired runs at once on the calling thread and
        // TaskHandle.NONE is returned.
        if (handle == null) {
            retired.run();
            return TaskHandle.NONE;
        }
        return new TaskHandle() {
            @Override
            public void cancel() {
                // Both methods call ScheduledTask reflectively on the object the scheduler
                // returned.
                invoke(TASK, handle, "cancel", NO_PARAMETERS);
            }

            @Override
            public boolean isCancelled() {
                return (Boolean) invoke(TASK, handle, "isCancelled", NO_PARAMETERS);
            }
        };
    }

    private static Class<?> api(String name) {
        try {
            return Class.forName("io.papermc.paper.threadedregions.scheduler." + name,
                    false, Bukkit.class.getClassLoader());
        } catch (ClassNotFoundException missingInterface) {
            throw new IllegalStateException("Missing Folia interface " + name, missingInterface);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(Class<?> type, Object target, String method,
                                Class<?>[] parameters, Object... arguments) {
        try {
            // getMethod matches only public methods with exactly these parameter types, primitives
            // included; target is null for static Bukkit methods. The cast is unchecked, so a
            // wrong T fails only where the caller uses the result.
            return (T) type.getMethod(method, parameters).invoke(target, arguments);
        } catch (InvocationTargetException failed) {
            // Unchecked failures thrown by the called method surface unchanged; checked ones are
            // wrapped with the method name.
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Folia call failed: " + method, failed.getCause());
        } catch (ReflectiveOperationException unsupported) {
            // A missing method or an access failure means the running server lacks the expected
            // signature.
            throw new IllegalStateException("Unsupported Folia interface: "
                    + type.getSimpleName() + "." + method, unsupported);
        }
    }
}
