// Stand-in for the Paper server's worlds: in memory, flat terrain of real blocks (bedrock, dirt, grass), time and weather.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Holds one world as a flat layered terrain of bedrock, dirt and grass, plus a map of changed
 * blocks keyed by packed coordinates; block data, tile data, game rules, chunk tickets, time,
 * weather and the border are kept in concurrent maps and volatile fields. Proxies.make wraps this
 * class and its inner classes as Bukkit World, Chunk, WorldBorder and Block objects. Spawning,
 * drops, lightning and explosions are handed on to Worlds.
 */
public final class ServerWorld {
    // Worlds before 1.18 span y 0-255 (superflat grass at 3); from 1.18 on, -64 to 319.
    final int MIN, MAX, GRASS;
    final World api;
    final String name;
    final UUID id;
    final World.Environment env;
    private final StandInServer server;
    private final Map<Long, Material> changed = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> props = new ConcurrentHashMap<>();
    private final Map<Long, Blocks.Tile> tiles = new ConcurrentHashMap<>();
    private final Border border = new Border();
    private volatile int weatherDuration, thunderDuration, clearDuration;
    private final Map<String, Object> rules = new ConcurrentHashMap<>();
    private static final Map<String, Object> RULE_DEFAULTS = Map.of("doDaylightCycle", true, "doWeatherCycle", true, "keepInventory", false, "doMobSpawning", true,
            "doFireTick", true, "mobGriefing", true, "announceAdvancements", true, "showDeathMessages", true, "randomTickSpeed", 3, "playersSleepingPercentage", 100);
    private final Map<Long, List<Plugin>> tickets = new ConcurrentHashMap<>();
    private final Map<Long, org.bukkit.persistence.PersistentDataContainer> chunkData = new ConcurrentHashMap<>();
    volatile long time = 1000, full = 1000;
    private volatile boolean storm, thunder;
    private volatile Location spawn;

    ServerWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        boolean low = server.minecraft().matches("1\\.(\\d|1[0-7])(\\..*)?");
        this.MIN = low ? 0 : -64; this.MAX = low ? 256 : 320; this.GRASS = low ? 3 : -61;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.env = name.endsWith("_nether") ? World.Environment.NETHER : name.endsWith("_the_end") ? World.Environment.THE_END : World.Environment.NORMAL;
        this.api = Proxies.make(World.class, this);
        this.spawn = new Location(api, 0.5, GRASS + 1, 0.5);
    }

    private long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y - MIN) & 0xFFF; }

    Material type(int x, int y, int z) {
        Material m = changed.get(key(x, y, z));
        if (m != null) return m;
        return y == MIN ? Material.BEDROCK : y > MIN && y < GRASS ? Material.DIRT : y == GRASS ? Material.GRASS_BLOCK : Material.AIR;
    }
    void set(int x, int y, int z, Material m) {
        if (y < MIN || y >= MAX) return;
        long k = key(x, y, z);
        if (type(x, y, z) != m) { props.remove(k); tiles.remove(k); }
        changed.put(k, m);
    }
    void setData(int x, int y, int z, Material m, Map<String, Object> p) { set(x, y, z, m); if (y >= MIN && y < MAX) { if (p.isEmpty()) props.remove(key(x, y, z)); else props.put(key(x, y, z), new ConcurrentHashMap<>(p)); } }
    Map<String, Object> data(int x, int y, int z) { return props.getOrDefault(key(x, y, z), Map.of()); }
    Blocks.Tile tile(int x, int y, int z, boolean create) { return create ? tiles.computeIfAbsent(key(x, y, z), k -> new Blocks.Tile()) : tiles.get(key(x, y, z)); }
    StandInServer server() { return server; }

    // ---- World ----
    public String getName() { return name; }
    public UUID getUID() { return id; }
    public World.Environment getEnvironment() { return env; }
    public int getMinHeight() { return MIN; }
    public int getMaxHeight() { return MAX; }
    public int getLogicalHeight() { return MAX - MIN; }
    public int getSeaLevel() { return 63; }
    public boolean hasCeiling() { return env == World.Environment.NETHER; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(api, x + 0.5, y, z + 0.5); return true; }
    public boolean setSpawnLocation(Location l) { spawn = l.clone(); return true; }
    public WorldBorder getWorldBorder() { return Proxies.make(WorldBorder.class, border); }
    public Block getBlockAt(int x, int y, int z) { return new ServerBlock(this, x, y, z).api; }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public int getHighestBlockYAt(int x, int z) { for (int y = MAX - 1; y > MIN; y--) if (!type(x, y, z).isAir()) return y; return MIN; }
    /**
     * The height map argument is ignored here and every type gets the highest non-air block,
     * whereas Bukkit picks the block by the given height map (for example, skipping leaves or
     * fluids).
     */
    public int getHighestBlockYAt(int x, int z, HeightMap map) { return getHighestBlockYAt(x, z); }
    public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }
    public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    public Block getHighestBlockAt(Location l) { return getHighestBlockAt(l.getBlockX(), l.getBlockZ()); }
    /**
     * The tree type and Random are ignored, so every call plants the same small oak, whereas
     * Bukkit grows the requested kind of tree.
     */
    public boolean generateTree(Location l, org.bukkit.TreeType type) { return plantTree(l, null); }
    public boolean generateTree(Location l, Random r, org.bukkit.TreeType type, Predicate<? super BlockState> p) { return plantTree(l, p); }
    /** A small oak; with a predicate, each block goes by as a state and is placed only when the predicate accepts it. */
    private boolean plantTree(Location l, Predicate<? super BlockState> p) {
        int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
        for (int i = 0; i < 5; i++) treeBlock(x, y + i, z, Material.OAK_LOG, p);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 3; dy <= 5; dy++)
            if ((dx != 0 || dz != 0 || dy == 5) && type(x + dx, y + dy, z + dz).isAir()) treeBlock(x + dx, y + dy, z + dz, Material.OAK_LEAVES, p);
        return true;
    }
    private void treeBlock(int x, int y, int z, Material m, Predicate<? super BlockState> p) {
        if (p == null) { set(x, y, z, m); return; }
        BlockState state = getBlockAt(x, y, z).getState();
        ((Blocks.State) Proxies.target(state)).setType(m);
        if (p.test(state)) state.update(true, false);
    }
    public Chunk getChunkAt(int x, int z) { return Proxies.make(Chunk.class, new ServerChunk(x, z)); }
    public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    /**
     * Always returns the same 5 by 5 chunks around the origin, while Bukkit returns the chunks
     * that are actually loaded.
     */
    public Chunk[] getLoadedChunks() {
        List<Chunk> l = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) l.add(getChunkAt(x, z));
        return l.toArray(new Chunk[0]);
    }
    /**
     * Every chunk counts as loaded and generated here, and loadChunk does nothing, unlike Bukkit,
     * which loads or generates chunks on demand.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }
    public boolean isChunkGenerated(int x, int z) { return true; }
    public void loadChunk(int x, int z) { }
    public boolean addPluginChunkTicket(int x, int z, Plugin p) { List<Plugin> l = tickets.computeIfAbsent((long) x << 32 | z & 0xFFFFFFFFL, k -> new ArrayList<>()); if (l.contains(p)) return false; return l.add(p); }
    public boolean removePluginChunkTicket(int x, int z, Plugin p) { List<Plugin> l = tickets.get((long) x << 32 | z & 0xFFFFFFFFL); return l != null && l.remove(p); }
    public List<Player> getPlayers() { return server.online.values().stream().filter(p -> p.location.getWorld() == api).map(p -> p.api).toList(); }
    public List<Entity> getEntities() {
        List<Entity> l = new ArrayList<>(getPlayers());
        server.entities.values().stream().filter(e -> !e.removed && e.getWorld() == api).sorted(java.util.Comparator.comparingInt(ServerEntity::getEntityId)).forEach(e -> l.add(e.api));
        return l;
    }
    public List<org.bukkit.entity.LivingEntity> getLivingEntities() { return getEntities().stream().filter(e -> e instanceof org.bukkit.entity.LivingEntity).map(e -> (org.bukkit.entity.LivingEntity) e).toList(); }
    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> c) { return getEntities().stream().filter(c::isInstance).map(e -> (T) e).toList(); }
    public Collection<Entity> getEntitiesByClasses(Class<?>... cs) { return getEntities().stream().filter(e -> java.util.Arrays.stream(cs).anyMatch(c -> c.isInstance(e))).toList(); }
    public <T extends Entity> T spawn(Location l, Class<T> c) { return Worlds.spawn(server, l, c, null); }
    public <T extends Entity> T spawn(Location l, Class<T> c, java.util.function.Consumer<? super T> f) { return Worlds.spawn(server, l, c, f); }
    public Entity spawnEntity(Location l, org.bukkit.entity.EntityType t) { return Worlds.spawn(server, l, t, null, null); }
    public Entity spawnEntity(Location l, org.bukkit.entity.EntityType t, boolean randomize) { return spawnEntity(l, t); }
    public org.bukkit.entity.Item dropItem(Location l, ItemStack item) { return Worlds.drop(server, l, item, false); }
    public org.bukkit.entity.Item dropItemNaturally(Location l, ItemStack item) { return Worlds.drop(server, l, item, true); }
    public org.bukkit.entity.LightningStrike strikeLightning(Location l) { return Worlds.lightning(server, l, false); }
    public org.bukkit.entity.LightningStrike strikeLightningEffect(Location l) { return Worlds.lightning(server, l, true); }
    /**
     * The spread argument is ignored, so the arrow flies exactly along dir, while Bukkit adds
     * random spread.
     */
    public <T extends org.bukkit.entity.AbstractArrow> T spawnArrow(Location l, org.bukkit.util.Vector dir, float speed, float spread, Class<T> c) { return Worlds.launch(server, null, l, c, Worlds.unit(dir).multiply(speed)); }
    public org.bukkit.entity.FallingBlock spawnFallingBlock(Location l, BlockData d) { return Worlds.spawn(server, l, org.bukkit.entity.EntityType.FALLING_BLOCK, null, (Entity e) -> ((ServerEntity) Proxies.target(e)).block = d); }
    /**
     * The data byte is ignored and only the material is used.
     */
    public org.bukkit.entity.FallingBlock spawnFallingBlock(Location l, Material m, byte data) { return spawnFallingBlock(l, Blocks.Data.of(m)); }
    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        return getEntities().stream().filter(e -> { Location o = e.getLocation(); return Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy && Math.abs(o.getZ() - l.getZ()) <= dz; }).toList();
    }
    public Collection<Entity> getNearbyEntities(org.bukkit.util.BoundingBox box, Predicate<? super Entity> filter) {
        return getEntities().stream().filter(e -> { Location o = e.getLocation(); return o.getX() >= box.getMinX() && o.getX() <= box.getMaxX() && o.getY() >= box.getMinY() && o.getY() <= box.getMaxY() && o.getZ() >= box.getMinZ() && o.getZ() <= box.getMaxZ(); })
                .filter(e -> filter == null || filter.test(e)).toList();
    }
    public java.io.File getWorldFolder() { return server.folder.resolve(name).toFile(); }
    public org.bukkit.Keyed getBiome(int x, int y, int z) { return ServerParts.biome(env == World.Environment.NETHER ? "nether_wastes" : env == World.Environment.THE_END ? "the_end" : "plains"); }
    public org.bukkit.Keyed getBiome(Location l) { return getBiome(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    /** Steps along the ray until a non-air block (fluids count when the mode says so). */
    public org.bukkit.util.RayTraceResult rayTraceBlocks(Location start, org.bukkit.util.Vector dir, double max, org.bukkit.FluidCollisionMode mode) {
        double len = Math.sqrt(dir.getX() * dir.getX() + dir.getY() * dir.getY() + dir.getZ() * dir.getZ());
        org.bukkit.util.Vector step = dir.clone().multiply(0.05 / (len == 0 ? 1 : len));
        Location at = start.clone();
        for (double d = 0; d <= max; d += 0.05) {
            Block b = getBlockAt(at);
            Material m = b.getType();
            boolean fluid = m == Material.WATER || m == Material.LAVA;
            // SOURCE_ONLY is treated like ALWAYS, so flowing water or lava also stops the ray;
            // Bukkit's SOURCE_ONLY hits only source blocks.
            if (!m.isAir() && (!fluid || mode != org.bukkit.FluidCollisionMode.NEVER)) {
                Location back = at.clone().subtract(step.getX(), step.getY(), step.getZ());
                BlockFace face = BlockFace.SELF;
                for (BlockFace f : new BlockFace[] { BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST })
                    if (back.getBlockX() - b.getX() == f.getModX() && back.getBlockY() - b.getY() == f.getModY() && back.getBlockZ() - b.getZ() == f.getModZ()) face = f;
                return new org.bukkit.util.RayTraceResult(at.toVector(), b, face);
            }
            at.add(step);
        }
        return null;
    }
    public long getTime() { return time; }
    public void setTime(long t) { full += ((t - time) % 24000 + 24000) % 24000; time = ((t % 24000) + 24000) % 24000; }
    public long getFullTime() { return full; }
    public void setFullTime(long t) { full = t; time = t % 24000; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean s) { storm = s; if (!s) thunder = false; }
    public boolean isThundering() { return thunder; }
    public void setThundering(boolean t) { thunder = t; if (t) storm = true; }
    public void setThunderDuration(int d) { thunderDuration = d; }
    public int getThunderDuration() { return thunderDuration; }
    public void setWeatherDuration(int d) { weatherDuration = d; }
    public int getWeatherDuration() { return weatherDuration; }
    public void setClearWeatherDuration(int d) { storm = false; thunder = false; clearDuration = d; }
    public int getClearWeatherDuration() { return clearDuration; }
    public boolean isClearWeather() { return !storm && !thunder; }
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rule(rule.getName()); }
    public <T> T getGameRuleDefault(GameRule<T> rule) { return (T) RULE_DEFAULTS.get(rule.getName()); }
    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule.getName(), value); return true; }
    public String getGameRuleValue(String name) { Object v = rule(name); return v == null ? null : v.toString(); }
    public boolean setGameRuleValue(String name, String value) { if (!RULE_DEFAULTS.containsKey(name)) return false; rules.put(name, RULE_DEFAULTS.get(name) instanceof Integer ? (Object) Integer.valueOf(value) : Boolean.valueOf(value)); return true; }
    public String[] getGameRules() { return RULE_DEFAULTS.keySet().toArray(new String[0]); }
    public boolean isGameRule(String name) { return RULE_DEFAULTS.containsKey(name); }
    /** A game rule's value by name (its default until set). */
    Object rule(String name) { Object v = rules.get(name); return v != null ? v : RULE_DEFAULTS.get(name); }
    /**
     * Sounds and particles do nothing here, whereas Bukkit sends them to nearby players.
     */
    public void playSound(Location l, org.bukkit.Sound s, float v, float p) { }
    public void playSound(Location l, String s, float v, float p) { }
    public void spawnParticle(org.bukkit.Particle p, Location l, int count, double ox, double oy, double oz, double extra) { }
    public boolean createExplosion(Location l, float power) { return createExplosion(l, power, false, true); }
    public boolean createExplosion(Location l, float power, boolean fire) { return createExplosion(l, power, fire, true); }
    public boolean createExplosion(double x, double y, double z, float power) { return createExplosion(new Location(api, x, y, z), power, false, true); }
    public boolean createExplosion(double x, double y, double z, float power, boolean fire) { return createExplosion(new Location(api, x, y, z), power, fire, true); }
    public boolean createExplosion(double x, double y, double z, float power, boolean fire, boolean breakBlocks) { return createExplosion(new Location(api, x, y, z), power, fire, breakBlocks); }
    public boolean createExplosion(Location l, float power, boolean fire, boolean breakBlocks) { return Worlds.explode(server, withWorld(l), power, fire, breakBlocks, null); }
    public boolean createExplosion(Location l, float power, boolean fire, boolean breakBlocks, Entity source) { return Worlds.explode(server, withWorld(l), power, fire, breakBlocks, source); }
    public boolean createExplosion(Entity source, Location l, float power, boolean fire, boolean breakBlocks) { return Worlds.explode(server, withWorld(l), power, fire, breakBlocks, source); }
    public boolean createExplosion(Entity source, float power, boolean fire, boolean breakBlocks) { return Worlds.explode(server, source.getLocation(), power, fire, breakBlocks, source); }
    private Location withWorld(Location l) { return new Location(api, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()); }
    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }

    final class ServerChunk {
        final int x, z;
        ServerChunk(int x, int z) { this.x = x; this.z = z; }
        public int getX() { return x; }
        public int getZ() { return z; }
        public World getWorld() { return api; }
        public boolean isLoaded() { return true; }
        public Entity[] getEntities() { return ServerWorld.this.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new); }
        /**
         * Always empty, even where tiles exist in this world, while Bukkit returns the states of
         * the chunk's tile entities.
         */
        public BlockState[] getTileEntities() { return new BlockState[0]; }
        public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() { return chunkData.computeIfAbsent((long) x << 32 | z & 0xFFFFFFFFL, k -> new org.bukkit.persistence.StandInPersistentDataContainer()); }
        public boolean addPluginChunkTicket(Plugin p) { return ServerWorld.this.addPluginChunkTicket(x, z, p); }
        public boolean removePluginChunkTicket(Plugin p) { return ServerWorld.this.removePluginChunkTicket(x, z, p); }
        @Override public boolean equals(Object o) { return o instanceof ServerChunk c && c.x == x && c.z == z && c.world() == ServerWorld.this; }
        private ServerWorld world() { return ServerWorld.this; }
        @Override public int hashCode() { return x * 31 + z; }
        @Override public String toString() { return "CraftChunk{x=" + x + ",z=" + z + "}"; }
    }

    /** The world border: a square around a centre. */
    final class Border {
        private volatile double x, z, size = 5.9999968E7, damage = 0.2, buffer = 5; private volatile int warning = 5;
        public Location getCenter() { return new Location(api, x, 0, z); }
        public void setCenter(Location l) { x = l.getX(); z = l.getZ(); }
        public void setCenter(double x, double z) { this.x = x; this.z = z; }
        public double getSize() { return size; }
        public void setSize(double s) { size = Math.max(1, Math.min(5.9999968E7, s)); }
        /**
         * The new size applies at once, whereas Bukkit grows or shrinks the border over the given
         * seconds.
         */
        public void setSize(double s, long seconds) { setSize(s); }
        public void reset() { x = 0; z = 0; size = 5.9999968E7; }
        public int getWarningDistance() { return warning; }
        public void setWarningDistance(int d) { warning = d; }
        public double getDamageAmount() { return damage; }
        public void setDamageAmount(double d) { damage = d; }
        public double getDamageBuffer() { return buffer; }
        public void setDamageBuffer(double b) { buffer = b; }
        public double getMaxSize() { return 5.9999968E7; }
        public World getWorld() { return api; }
        public boolean isInside(Location l) { return Math.abs(l.getX() - x) < size / 2 && Math.abs(l.getZ() - z) < size / 2; }
    }

    /** A block position of this world; its type lives in the world. */
    public static final class ServerBlock {
        final Block api;
        final ServerWorld world;
        final int x, y, z;
        ServerBlock(ServerWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; this.api = Proxies.make(Block.class, this); }
        public Material getType() { return world.type(x, y, z); }
        public void setType(Material m) { world.set(x, y, z, m); }
        /**
         * The physics flag is ignored and no physics update follows, unlike Bukkit when the flag
         * is true.
         */
        public void setType(Material m, boolean physics) { world.set(x, y, z, m); }
        public BlockData getBlockData() { return Blocks.Data.of(getType(), world.data(x, y, z)); }
        public void setBlockData(BlockData d) { world.setData(x, y, z, d.getMaterial(), Blocks.Data.of(d).props); }
        public void setBlockData(BlockData d, boolean physics) { setBlockData(d); }
        public BlockState getState() { return getState(true); }
        public BlockState getState(boolean snapshot) { return Blocks.State.of(this, getType(), world.data(x, y, z), world.tile(x, y, z, false)); }
        public org.bukkit.Keyed getBiome() { return world.getBiome(x, y, z); }
        public org.bukkit.Keyed getComputedBiome() { return getBiome(); }
        public double getTemperature() { return world.env == World.Environment.NETHER ? 2.0 : 0.8; }
        public double getHumidity() { return world.env == World.Environment.NETHER ? 0 : 0.4; }
        public byte getLightFromSky() { return (byte) (world.getHighestBlockYAt(x, z) < y ? 15 : 0); }
        public byte getLightFromBlocks() {
            int best = 0;
            // Light falls off by distance only and passes through solid blocks, unlike the game,
            // where solid blocks stop it.
            for (int dx = -7; dx <= 7; dx++) for (int dy = -7; dy <= 7; dy++) for (int dz = -7; dz <= 7; dz++) {
                int e = emits(world.type(x + dx, y + dy, z + dz));
                if (e > 0) best = Math.max(best, e - Math.abs(dx) - Math.abs(dy) - Math.abs(dz));
            }
            return (byte) best;
        }
        private static int emits(Material m) {
            String n = m.name();
            return n.equals("GLOWSTONE") || n.equals("SEA_LANTERN") || n.equals("LANTERN") || n.equals("BEACON") || n.equals("LAVA") || n.equals("SHROOMLIGHT") || n.equals("JACK_O_LANTERN") || n.equals("FIRE") ? 15
                    : n.equals("TORCH") || n.equals("WALL_TORCH") ? 14 : n.equals("SOUL_TORCH") || n.equals("SOUL_LANTERN") ? 10 : 0;
        }
        public World getWorld() { return world.api; }
        public Location getLocation() { return new Location(world.api, x, y, z); }
        public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public Block getRelative(BlockFace f) { return world.getBlockAt(x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
        public Block getRelative(BlockFace f, int n) { return world.getBlockAt(x + f.getModX() * n, y + f.getModY() * n, z + f.getModZ() * n); }
        public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
        public byte getLightLevel() { long t = world.time; int sky = getLightFromSky() - (t > 13000 && t < 23000 ? 11 : 0); return (byte) Math.max(Math.max(0, sky), getLightFromBlocks()); }
        public boolean isEmpty() { return getType().isAir(); }
        public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
        public boolean isPassable() { return !getType().isSolid(); }
        public boolean breakNaturally() { return breakNaturally(null); }
        public boolean breakNaturally(ItemStack tool) {
            if (getType().isAir()) return false;
            Collection<ItemStack> drops = getDrops();
            Blocks.Tile t = world.tile(x, y, z, false);
            setType(Material.AIR);
            Location at = getLocation();
            for (ItemStack i : drops) world.dropItemNaturally(at, i);
            if (t != null && t.inventory != null) for (ItemStack i : t.inventory.getContents()) if (i != null) world.dropItemNaturally(at, i);
            return true;
        }
        public Collection<ItemStack> getDrops() { return getType().isAir() || getType() == Material.BEDROCK || getType() == Material.FIRE || !getType().isItem() ? List.of() : List.of(Blocks.drop(getType())); }
        /**
         * The tool and entity are ignored, so every block drops as if broken correctly, whereas
         * Bukkit takes the tool into account (for example, stone broken by hand drops nothing).
         */
        public Collection<ItemStack> getDrops(ItemStack tool) { return getDrops(); }
        public Collection<ItemStack> getDrops(ItemStack tool, Entity e) { return getDrops(); }
        @Override public boolean equals(Object o) { return o instanceof ServerBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
        @Override public int hashCode() { return (y * 31 + z) * 31 + x; }
        @Override public String toString() { return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType() + ",world=" + world.name + "}"; }
    }
}
