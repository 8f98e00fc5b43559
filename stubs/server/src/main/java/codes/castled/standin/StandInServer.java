// Stand-in for the Paper server: the Server itself, its main thread, its output and its in-process entry for tests.
package codes.castled.standin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs a Paper-like server inside one process. A daemon main thread runs queued jobs between ticks
 * 50 ms apart, and each tick advances the worlds and then the scheduler. Other threads hand work
 * to that thread through call and wait up to 60 seconds for it. Log records pass through one root
 * handler into print, which stores each line, optionally echoes it and feeds the watchers.
 * Stopping quits the players, disables the plug-ins, ends the loop and runs any jobs still queued
 * before awaitStop returns.
 */
public final class StandInServer {
    static final Logger LOG = Logger.getLogger("Minecraft");

    /** Methods a real Paper server has that the code reaches by reflection (getCommandMap, syncCommands, getHandle). */
    public interface Extras { Object getCommandMap(); void syncCommands(); Object getHandle(); }

    /** The server's player list as the code finds it by reflection: one player storage, which knows the player-data directory. */
    public static final class PlayerList { private final PlayerStorage playerIo; PlayerList(PlayerStorage io) { playerIo = io; } }
    public static final class PlayerStorage {
        private final File dir;
        PlayerStorage(File dir) { this.dir = dir; }
        public File getPlayerDir() { return dir; }
    }
    public Object getHandle() { File d = folder.resolve("world").resolve("playerdata").toFile(); d.mkdirs(); return new PlayerList(new PlayerStorage(d)); }

    final Server api;
    final Path folder;
    final String bukkitVersion;
    final Scheduler scheduler;
    final Plugins plugins;
    final Commands commands;
    final Services services = new Services();
    final Map<org.bukkit.BanList.Type, ServerParts.Bans> bans = new java.util.EnumMap<>(org.bukkit.BanList.Type.class);
    final ServerParts.Recipes recipes = new ServerParts.Recipes();
    private final org.bukkit.plugin.messaging.Messenger messenger = Proxies.make(org.bukkit.plugin.messaging.Messenger.class, new ServerParts.Messages());
    private final ItemFactory items = Proxies.make(ItemFactory.class, new ServerParts.Items());
    final Map<String, ServerWorld> worlds = new LinkedHashMap<>();
    final Map<UUID, ServerPlayer> online = new ConcurrentHashMap<>();
    final Map<UUID, ServerPlayer> known = new ConcurrentHashMap<>();
    final Map<UUID, ServerEntity> entities = new ConcurrentHashMap<>();
    final Map<UUID, UUID> vehicles = new ConcurrentHashMap<>();
    final PermGroups groups = new PermGroups(this);
    final ConsoleSender console;
    final java.util.Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> watchers = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final boolean echo;
    private final Thread main;
    private volatile long tick;
    private volatile boolean running = true;
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();

    private StandInServer(Path folder, String version, boolean echo) {
        this.folder = folder.toAbsolutePath();
        this.bukkitVersion = version;
        this.echo = echo;
        this.api = Proxies.make(Server.class, this, Extras.class);
        installLogging();
        this.scheduler = new Scheduler(this);
        this.commands = new Commands(this);
        this.plugins = new Plugins(this);
        this.console = new ConsoleSender(this);
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new ServerWorld(this, name));
        this.main = new Thread(this::loop, "Server thread");
        this.main.setDaemon(true);
        Facade.install(api);
    }

    /**
     * Starts a server in folder: loads the jars (and class-path directories) in folder/plugins plus the given extra
     * plug-in locations, with the Bukkit version and the named stand-in plug-ins (e.g. "Vault,PlaceholderAPI").
     */
    public static StandInServer start(Path folder, String version, String standins, boolean echo, Path... extraPlugins) {
        StandInServer s = new StandInServer(folder, version == null ? "1.21.4-R0.1-SNAPSHOT" : version, echo);
        s.main.start();
        s.call(() -> {
            LOG.info("Starting minecraft server version " + s.minecraft());
            LOG.info("This server is running " + s.getName() + " version " + s.getVersion() + " (Implementing API version " + s.bukkitVersion + ")");
            s.plugins.loadAll(standins, extraPlugins);
            s.commands.vanilla();
            LOG.info("Done (0.1s)! For help, type \"help\"");
        });
        return s;
    }

    /** Starts with -Dstandin.version and -Dstandin.plugins, echoing output to standard output. */
    public static StandInServer start(Path folder, Path... extraPlugins) {
        return start(folder, System.getProperty("standin.version"), System.getProperty("standin.plugins", ""), true, extraPlugins);
    }

    // ---- the in-process entry ----

    /** Runs one console line (a command, or an @ action) and returns once it is done. */
    public void console(String line) { Console.run(this, line); }
    /** Every output line so far (log lines and [NAME] messages). */
    public List<String> output() { return List.copyOf(output); }
    /** Output lines added after index from. */
    public List<String> outputSince(int from) { List<String> o = output(); return o.subList(Math.min(from, o.size()), o.size()); }
    public void watch(Consumer<String> watcher) { watchers.add(watcher); }
    public boolean isRunning() { return running; }
    public long tick() { return tick; }
    public Server server() { return api; }
    public ServerPlayer player(String name) { return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    public void stop() {
        if (!running) return;
        if (Thread.currentThread() == main) { shutdownNow(); return; }
        call(this::shutdownNow);
        stopped.join();
    }
    public void awaitStop() { stopped.join(); }

    private void shutdownNow() {
        if (!running) return;
        LOG.info("Stopping server");
        for (ServerPlayer p : List.copyOf(online.values())) p.quit("Server closed");
        plugins.disableAll();
        running = false;
        scheduler.pool.shutdownNow();
        Facade.uninstall(api);
    }

    void print(String line) {
        output.add(line);
        if (echo) System.out.println(line);
        for (Consumer<String> w : watchers) w.accept(line);
    }

    /** Runs work on the main thread and waits for it (inline when already there). */
    void call(Runnable work) {
        if (Thread.currentThread() == main || !main.isAlive() && !running) { work.run(); return; }
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> { try { work.run(); done.complete(null); } catch (Throwable e) { done.completeExceptionally(e); } });
        try { done.get(60, TimeUnit.SECONDS); }
        catch (java.util.concurrent.ExecutionException e) { LOG.log(Level.SEVERE, "Error on the main thread", e.getCause()); }
        catch (Exception e) { LOG.log(Level.SEVERE, "Main thread did not answer", e); }
    }

    /** Waits (off the main thread) until ticks more ticks have passed. */
    void waitTicks(long ticks) {
        long until = tick + ticks;
        while (running && tick < until) { try { Thread.sleep(5); } catch (InterruptedException e) { return; } }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                Runnable job;
                while (running && (job = jobs.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) job.run();
                if (!running) break;
                next += 50_000_000L;
                tick++;
                Worlds.tick(this);
                scheduler.tick(tick);
            } catch (InterruptedException e) { break; }
            catch (Throwable e) { LOG.log(Level.SEVERE, "Exception on the main thread", e); }
        }
        Runnable job;
        while ((job = jobs.poll()) != null) job.run();
        stopped.complete(null);
    }

    private void installLogging() {
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        Handler h = new ConsoleHandler() {
            @Override public synchronized void publish(LogRecord r) {
                String name = r.getLoggerName() == null ? "" : r.getLoggerName();
                String msg = r.getMessage() == null ? "" : r.getMessage();
                if (r.getParameters() != null && r.getParameters().length > 0) try { msg = java.text.MessageFormat.format(msg, r.getParameters()); } catch (IllegalArgumentException ignored) { }
                String prefix = plugins != null && plugins.byName(name) != null && !msg.startsWith("[" + name + "]") ? "[" + name + "] " : "";
                print("[" + time.format(new Date(r.getMillis())) + " " + r.getLevel().getName() + "]: " + prefix + Text.plain(msg));
                if (r.getThrown() != null) {
                    java.io.StringWriter w = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(w));
                    for (String l : w.toString().split("\\R")) print(l);
                }
            }
        };
        h.setLevel(Level.ALL);
        root.addHandler(h);
        root.setLevel(Level.INFO);
    }

    String minecraft() { int dash = bukkitVersion.indexOf('-'); return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash); }

    // ---- Server ----
    public String getName() { return "Paper"; }
    public String getVersion() { return "git-Paper-standin (MC: " + minecraft() + ")"; }
    public String getBukkitVersion() { return bukkitVersion; }
    /** The main thread ticks on a fixed 50 ms schedule. */
    public double[] getTPS() { return new double[] { 20.0, 20.0, 20.0 }; }
    public String getMinecraftVersion() { return minecraft(); }
    public Logger getLogger() { return LOG; }
    public Collection<? extends Player> getOnlinePlayers() { return online.values().stream().sorted((a, b) -> Long.compare(a.joinOrder, b.joinOrder)).map(p -> p.api).toList(); }
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase();
        return online.values().stream().filter(p -> p.getName().toLowerCase().startsWith(lower)).sorted((a, b) -> a.getName().length() - b.getName().length()).map(p -> p.api).findFirst().orElse(null);
    }
    public Player getPlayerExact(String name) { ServerPlayer p = player(name); return p == null ? null : p.api; }
    public Player getPlayer(UUID id) { ServerPlayer p = online.get(id); return p == null ? null : p.api; }
    public Entity getEntity(UUID id) { return entity(id); }
    /** A player online or an entity in a world, by id. */
    Entity entity(UUID id) { ServerPlayer p = online.get(id); if (p != null) return p.api; ServerEntity e = entities.get(id); return e == null || e.removed ? null : e.api; }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        ServerPlayer p = known.get(id);
        return p != null ? p.api : Proxies.make(OfflinePlayer.class, new ServerPlayer.Offline(this, id, null));
    }
    @SuppressWarnings("deprecation")
    public OfflinePlayer getOfflinePlayer(String name) {
        for (ServerPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p.api;
        // This never looks up the profile, so an unknown name always gets the offline-mode id
        // derived from the name, even though getOnlineMode reports true. Paper in online mode asks
        // the profile service first.
        return Proxies.make(OfflinePlayer.class, new ServerPlayer.Offline(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
    }
    public OfflinePlayer getOfflinePlayerIfCached(String name) { for (ServerPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p.api; return null; }
    public OfflinePlayer[] getOfflinePlayers() { return known.values().stream().map(p -> p.api).toArray(OfflinePlayer[]::new); }
    /**
     * The maximum player count, port, address, spawn radius and online mode are fixed here. A real
     * server reads them from its server.properties.
     */
    public int getMaxPlayers() { return 20; }
    public int getPort() { return 25565; }
    public String getIp() { return ""; }
    public int getSpawnRadius() { return 16; }
    public boolean getOnlineMode() { return true; }
    public boolean isPrimaryThread() { return Thread.currentThread() == main; }
    public List<World> getWorlds() { return worlds.values().stream().map(w -> w.api).toList(); }
    public World getWorld(String name) { ServerWorld w = worlds.get(name); return w == null ? null : w.api; }
    public World getWorld(UUID id) { return worlds.values().stream().filter(w -> w.id.equals(id)).map(w -> w.api).findFirst().orElse(null); }
    public PluginManager getPluginManager() { return plugins.api; }
    public BukkitScheduler getScheduler() { return scheduler.api; }
    public ServicesManager getServicesManager() { return services.api; }
    public ConsoleCommandSender getConsoleSender() { return console.api; }
    public Object getCommandMap() { return commands.map(); }
    /**
     * The body is empty, so nothing is resent to players. Paper rebuilds the command tree and
     * sends it to every online player.
     */
    public void syncCommands() { }
    public PluginCommand getPluginCommand(String name) { return commands.pluginCommand(name); }
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (!isPrimaryThread()) throw new IllegalStateException("Dispatching command async: " + line);
        return commands.dispatch(sender, line);
    }
    public int broadcastMessage(String message) {
        console.sendMessage(message);
        for (ServerPlayer p : online.values()) p.sendMessage(message);
        return online.size() + 1;
    }
    public int broadcast(String message, String permission) {
        int n = 0;
        for (ServerPlayer p : online.values()) if (p.hasPermission(permission)) { p.sendMessage(message); n++; }
        console.sendMessage(message);
        return n;
    }
    public Inventory createInventory(InventoryHolder holder, int size) { return new ServerInventory(this, InventoryType.CHEST, size, holder, "Chest").api; }
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new ServerInventory(this, InventoryType.CHEST, size, holder, title).api; }
    public Inventory createInventory(InventoryHolder holder, InventoryType type) { return new ServerInventory(this, type, ServerInventory.defaultSize(type), holder, null).api; }
    public Inventory createInventory(InventoryHolder holder, InventoryType type, String title) { return new ServerInventory(this, type, ServerInventory.defaultSize(type), holder, title).api; }
    public void shutdown() { Thread t = new Thread(this::stop, "Shutdown"); t.start(); }
    public Collection<String> getCommandAliases() { return Collections.emptyList(); }
    public File getWorldContainer() { return folder.toFile(); }
    public File getPluginsFolder() { return folder.resolve("plugins").toFile(); }
    /**
     * This always answers false, while a real server reports the whitelist setting it was
     * configured with.
     */
    public boolean hasWhitelist() { return false; }
    public org.bukkit.BanList getBanList(org.bukkit.BanList.Type type) { return bans.computeIfAbsent(type, t -> new ServerParts.Bans()).api; }
    public org.bukkit.plugin.messaging.Messenger getMessenger() { return messenger; }
    public ItemFactory getItemFactory() { return items; }
    public org.bukkit.UnsafeValues getUnsafe() { return Proxies.make(org.bukkit.UnsafeValues.class, new ServerParts.Unsafe(minecraft())); }
    public String getResourcePack() { return ""; }
    public <T extends org.bukkit.Keyed> org.bukkit.Registry<T> getRegistry(Class<T> type) { return ServerParts.registry(type); }
    public boolean addRecipe(org.bukkit.inventory.Recipe r) { return recipes.add(r); }
    public boolean removeRecipe(org.bukkit.NamespacedKey key) { return recipes.remove(key); }
    public List<org.bukkit.inventory.Recipe> getRecipesFor(org.bukkit.inventory.ItemStack item) { return recipes.forResult(item); }
    public java.util.Iterator<org.bukkit.inventory.Recipe> recipeIterator() { return recipes.all.iterator(); }
    /** Selectors @a, @p, @r, @s (no arguments) and player names. */
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> all = new ArrayList<>(getOnlinePlayers());
        switch (selector) {
            case "@a" -> { return all; }
            case "@e" -> { List<Entity> l = new ArrayList<>(); for (ServerWorld w : worlds.values()) l.addAll(w.getEntities()); return l; }
            case "@s" -> { return sender instanceof Entity e ? List.of(e) : List.of(); }
            case "@r" -> { Collections.shuffle(all); return all.isEmpty() ? all : List.of(all.get(0)); }
            case "@p" -> {
                if (!(sender instanceof Entity e)) return all.isEmpty() ? all : List.of(all.get(0));
                return all.stream().filter(o -> o.getWorld() == e.getWorld()).min((a, b) -> Double.compare(a.getLocation().distanceSquared(e.getLocation()), b.getLocation().distanceSquared(e.getLocation()))).map(List::of).orElse(List.of());
            }
            default -> {
                if (selector.startsWith("@")) throw new IllegalArgumentException("Could not parse selector: " + selector);
                Player p = getPlayerExact(selector);
                return p == null ? List.of() : List.of(p);
            }
        }
    }
    void setOp(String name, boolean op) {
        ServerPlayer p = known.values().stream().filter(k -> k.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        UUID id = p != null ? p.getUniqueId() : getOfflinePlayer(name).getUniqueId();
        if (op) ops.add(id); else ops.remove(id);
        if (p != null) p.setOp(op);
    }
    /**
     * Both id and name may be null here. Bukkit throws IllegalArgumentException when the id is
     * null and the name is null or blank.
     */
    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id, String name) { return Proxies.make(org.bukkit.profile.PlayerProfile.class, new Profile(id, name, new Textures())); }
    public org.bukkit.profile.PlayerProfile createPlayerProfile(String name) { return createPlayerProfile(null, name); }
    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id) { return createPlayerProfile(id, null); }
    public org.bukkit.block.data.BlockData createBlockData(org.bukkit.Material m) { return Blocks.Data.of(m); }
    public org.bukkit.block.data.BlockData createBlockData(String s) {
        // Any bracketed block state is cut off and only the material reaches Blocks.Data.of, so
        // "oak_stairs[facing=east]" gives the same data as "oak_stairs". Bukkit applies the listed
        // states.
        org.bukkit.Material m = org.bukkit.Material.matchMaterial(s.replaceFirst("\\[.*$", ""));
        if (m == null) throw new IllegalArgumentException("Could not parse data: " + s);
        return Blocks.Data.of(m);
    }
    /** A profile's skin and cape: none until set (no network to fetch them). */
    public static final class Textures implements Proxies.Bag {
        private final Map<String, Object> props = new ConcurrentHashMap<>();
        public Map<String, Object> props() { return props; }
        public boolean isEmpty() { return props.isEmpty(); }
        public void clear() { props.clear(); }
    }
    /** A player profile: id, name and textures. */
    public record Profile(UUID getUniqueId, String getName, Textures textures) {
        public org.bukkit.profile.PlayerTextures getTextures() { return Proxies.make(org.bukkit.profile.PlayerTextures.class, textures); }
        public void setTextures(org.bukkit.profile.PlayerTextures t) { textures.props.clear(); if (t != null && Proxies.target(t) instanceof Textures o) textures.props.putAll(o.props); }
        public boolean isComplete() { return getUniqueId != null && getName != null; }
        public UUID getId() { return getUniqueId; }
        /**
         * This completes at once with this same profile. Bukkit completes later, after looking the
         * profile up over the network.
         */
        public java.util.concurrent.CompletableFuture<org.bukkit.profile.PlayerProfile> update() { return java.util.concurrent.CompletableFuture.completedFuture(Proxies.make(org.bukkit.profile.PlayerProfile.class, this)); }
    }
    @Override public String toString() { return "StandInServer{" + getVersion() + "}"; }

    static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }
    static void mkdirs(Path p) { try { Files.createDirectories(p); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); } }
}
