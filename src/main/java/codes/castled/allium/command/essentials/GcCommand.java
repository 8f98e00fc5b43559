/*
 * Builds a server status report for the sender: JVM memory, uptime, TPS, disk space, visible
 * player count and per-world chunk, entity and pause details. execute gathers all the figures
 * first and then sends fixed message keys in order: runtime, memory, players, then one line per
 * world. The TPS reading and the duration formatting are static, so other code can reuse them. Any
 * figure that cannot be read degrades to zero, an empty list, an empty string or an N/A label
 * instead of failing the command.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class GcCommand implements SpecCommandHandler 
{

    private final PluginStart plugin;
    private final TimePauseCoordinator pauseCoordinator;

    public GcCommand(PluginStart plugin, TimePauseCoordinator pauseCoordinator) 
    {
        this.plugin = plugin;
        this.pauseCoordinator = pauseCoordinator;
    }

    @Override
    public CommandSpec spec() 
    {
        return CoreCommandSpecs.GC;
    }

    @Override
    public void execute(BukkitCommandContext context) 
    {
        // The command takes no arguments, and any argument only produces the usage message.
        if (context.args().length != 0) 
        {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        Runtime runtime = Runtime.getRuntime();
        // Dividing by 1,048,576 turns bytes into MiB, so 2,147,483,648 bytes reads as 2048; used
        // memory is the allocated total minus its free part.
        long max = runtime.maxMemory() / 1_048_576L;
        long allocated = runtime.totalMemory() / 1_048_576L;
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L;
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        String tps = readTps();
        String disk = readDiskUsage();

        Server server = plugin.getServer();
        // The defaults stand in when no server is available, so the report still prints zero
        // players and no worlds.
        long online = 0;
        int maxPlayers = 0;
        List<World> worlds = List.of();
        if (server != null) 
        {
            maxPlayers = server.getMaxPlayers();
            // Console counts every online player, while a player viewer counts only the players
            // they can see, using the Folia-specific visibility check when running on Folia.
            online = server.getOnlinePlayers().stream().filter(player -> !(context.sender() instanceof Player viewer)
                    || (BukkitServerThread.isFolia()
                    ? PlayerNameVisibility.canSeeTarget(viewer, player)
                    : PlayerNameVisibility.canSee(viewer, player))).count();
            if (server.getWorlds() != null) worlds = server.getWorlds();
        }

        MessageManager messages = plugin.getMessageManager();
        messages.send(context.sender(), Messages.GC_RUNTIME,
                "{uptime}", formatDuration(uptime), "{tps}", tps);
        // An empty disk reading drops the whole disk segment from the memory line instead of
        // printing an empty value.
        String diskPart = disk.isEmpty() ? "" : messages.resolve(Messages.GC_DISK, "{disk}", disk);
        messages.send(context.sender(), Messages.GC_MEMORY,
                "{used}", Long.toString(used), "{allocated}", Long.toString(allocated),
                "{max}", Long.toString(max), "{disk}", diskPart);
        messages.send(context.sender(), Messages.GC_PLAYERS,
                "{online}", Long.toString(online), "{max}", Integer.toString(maxPlayers),
                "{worlds}", Integer.toString(worlds.size()));

        for (World world : worlds) 
        {
            // Null results from the world queries count as zero rather than aborting the loop.
            int chunks = world.getLoadedChunks() == null ? 0 : world.getLoadedChunks().length;
            int entities = world.getEntities() == null ? 0 : world.getEntities().size();
            // A world is shown as paused only when a pause coordinator was supplied and it reports
            // that world as paused.
            boolean paused = pauseCoordinator != null && pauseCoordinator.isPaused(world);
            messages.send(context.sender(), Messages.GC_WORLD,
                    "{world}", world.getName(), "{chunks}", Integer.toString(chunks),
                    "{entities}", Integer.toString(entities),
                    "{paused}", paused ? messages.resolve(Messages.GC_PAUSED) : "");
        }
    }

    /**
     * Reads usable and total space of the file store that holds the plugin data folder, or the
     * working directory when that folder is missing. Dividing by 1,073,741,824 gives GiB, so
     * 53,687,091,200 usable bytes prints as 50.0. Any failure returns an empty string, which
     * execute treats as "omit disk".
     */
    private String readDiskUsage() 
    {
        try {
            Path path = plugin.getDataFolder() != null ? plugin.getDataFolder().toPath() : Path.of(".");
            if (!Files.exists(path)) path = Path.of(".");
            var store = Files.getFileStore(path);
            double free = store.getUsableSpace() / 1_073_741_824D;
            double total = store.getTotalSpace() / 1_073_741_824D;
            return String.format(Locale.ROOT, "%.1f/%.1f GB", free, total);
        } catch (Exception ignored) 
        {
            return "";
        }
    }

    /**
     * Keeps only the first reading, for example "19.98, 20.00, 20.00" becomes "19.98", and
     * collapses any N/A label to plain "N/A".
     */
    public static String tps() 
    {
        String value = readTps();
        if (value.startsWith("N/A")) return "N/A";
        int comma = value.indexOf(',');
        return comma < 0 ? value : value.substring(0, comma);
    }

    static String readTps() 
    {
        try 
        {
            if (Bukkit.getServer() == null) return "N/A";
            // getTPS is not available on every server implementation, so it is looked up reflectively
            Method method = Bukkit.class.getMethod("getTPS");
            Object value = method.invoke(null);
            // At most three averages are printed, each capped at 20.0 and shown to two decimals,
            // so 20.03 prints as "20.00".
            if (value instanceof double[] values && values.length > 0) 
            {
                StringBuilder out = new StringBuilder();
                for (int index = 0, limit = Math.min(3, values.length); index < limit; index++) 
                {
                    if (index > 0) out.append(", ");
                    out.append(String.format(Locale.ROOT, "%.2f",
                            Math.min(20.0, values[index])));
                }
                return out.toString();
            }
        } catch (InvocationTargetException exception) 
        {
            // On Folia the global TPS call fails with UnsupportedOperationException, which is
            // reported as a regional label.
            if (exception.getCause() instanceof UnsupportedOperationException
                    && BukkitServerThread.isFolia()) return "N/A (Folia regional)";
        } catch (ReflectiveOperationException | LinkageError | UnsupportedOperationException ignored) 
        {
        }
        // Lookup failures, an empty array or a non-array result all end at this platform-specific
        // N/A label.
        return BukkitServerThread.isFolia() ? "N/A (Folia regional)" : "N/A (Spigot)";
    }

    /**
     * Negative input is clamped to zero and only leading zero units are dropped; 93,784,000 ms
     * gives "1d 2h 3m 4s", and 3,605,000 ms gives "1h 0m 5s".
     */
    public static String formatDuration(long millis) 
    {
        long seconds = Math.max(0L, millis / 1_000L);
        long days = seconds / 86_400L;
        long hours = seconds % 86_400L / 3_600L;
        long minutes = seconds % 3_600L / 60L;
        seconds %= 60L;
        if (days > 0L) return days + "d " + hours + "h " + minutes + "m " + seconds + "s";
        if (hours > 0L) return hours + "h " + minutes + "m " + seconds + "s";
        if (minutes > 0L) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }
}
