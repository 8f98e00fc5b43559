// Stand-in for the Paper server's block data and block states: properties by material, signs with two sides, containers with inventories, spawners, heads, banners.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.StandInPersistentDataContainer;

final class Blocks {
    private Blocks() {}

    private static final Set<BlockFace> HORIZONTAL = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    /** The data interfaces a material's block data has (its properties). */
    static Class<?>[] dataKinds(Material m) {
        String n = m.name();
        List<Class<?>> l = new ArrayList<>();
        // Kinds come from the name's suffix alone, so some differ from the game: PISTON_HEAD gets
        // Rotatable like a head, and MUSHROOM_STEM, PUMPKIN_STEM and SMOOTH_BASALT get Orientable,
        // though none of these has an axis in the game.
        if (n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_HANGING_SIGN")) l.add(org.bukkit.block.data.type.WallSign.class);
        else if (n.endsWith("_SIGN")) { l.add(org.bukkit.block.data.Rotatable.class); l.add(org.bukkit.block.data.Waterlogged.class); }
        else if (n.endsWith("_STAIRS")) l.add(org.bukkit.block.data.type.Stairs.class);
        else if (n.endsWith("_SLAB")) l.add(org.bukkit.block.data.type.Slab.class);
        else if (n.endsWith("_TRAPDOOR")) l.add(org.bukkit.block.data.type.TrapDoor.class);
        else if (n.endsWith("_DOOR")) { l.add(org.bukkit.block.data.Openable.class); l.add(org.bukkit.block.data.Directional.class); l.add(org.bukkit.block.data.Bisected.class); }
        else if (n.endsWith("_FENCE_GATE")) { l.add(org.bukkit.block.data.Openable.class); l.add(org.bukkit.block.data.Directional.class); }
        else if (n.endsWith("_BED")) l.add(org.bukkit.block.data.type.Bed.class);
        else if (n.endsWith("_LEAVES")) l.add(org.bukkit.block.data.type.Leaves.class);
        else if (n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_STEM") || n.endsWith("_HYPHAE") || n.equals("HAY_BLOCK") || n.endsWith("BASALT")) l.add(org.bukkit.block.data.Orientable.class);
        else if (n.equals("WATER") || n.equals("LAVA")) l.add(org.bukkit.block.data.Levelled.class);
        else if (n.endsWith("_WALL_HEAD") || n.endsWith("_WALL_SKULL") || n.endsWith("_WALL_BANNER") || n.endsWith("CHEST") || n.endsWith("FURNACE") || n.equals("SMOKER")
                || n.equals("DISPENSER") || n.equals("DROPPER") || n.equals("BARREL") || n.equals("HOPPER") || n.equals("LADDER") || n.endsWith("_WALL_TORCH")) l.add(org.bukkit.block.data.Directional.class);
        else if (n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.endsWith("_BANNER")) l.add(org.bukkit.block.data.Rotatable.class);
        else if (n.endsWith("_FENCE") || n.endsWith("GLASS_PANE") || n.equals("IRON_BARS") || n.equals("VINE")) l.add(org.bukkit.block.data.MultipleFacing.class);
        return l.toArray(new Class<?>[0]);
    }

    /** Block data: a material and its properties (facing, half, open, waterlogged, ...). */
    static final class Data implements Proxies.Bag {
        final Material material;
        final Map<String, Object> props;
        Data(Material material, Map<String, Object> props) { this.material = material; this.props = new ConcurrentHashMap<>(props); }
        static BlockData of(Material m) { return of(m, Map.of()); }
        static BlockData of(Material m, Map<String, Object> props) { return Proxies.make(BlockData.class, new Data(m, props), dataKinds(m)); }
        static Data of(BlockData d) { return (Data) Proxies.target(d); }
        public Map<String, Object> props() { return props; }
        public Material getMaterial() { return material; }
        public BlockFace getFacing() { return (BlockFace) props.getOrDefault("Facing", BlockFace.NORTH); }
        public BlockFace getRotation() { return (BlockFace) props.getOrDefault("Rotation", BlockFace.NORTH); }
        /**
         * With no Faces set, VINE and IRON_BARS start with all four horizontal faces here, while
         * in the game a fresh vine or bars block has none.
         */
        public Set<BlockFace> getFaces() { @SuppressWarnings("unchecked") Set<BlockFace> f = (Set<BlockFace>) props.get("Faces"); return f != null ? EnumSet.copyOf(f) : material.name().endsWith("FENCE") || material.name().endsWith("PANE") ? EnumSet.noneOf(BlockFace.class) : EnumSet.copyOf(HORIZONTAL); }
        public void setFace(BlockFace f, boolean has) { Set<BlockFace> s = getFaces(); if (has) s.add(f); else s.remove(f); props.put("Faces", s.isEmpty() ? EnumSet.noneOf(BlockFace.class) : EnumSet.copyOf(s)); }
        /**
         * Every material gets only the four horizontal faces here, while a vine in the game may
         * also face UP.
         */
        public Set<BlockFace> getAllowedFaces() { return EnumSet.copyOf(HORIZONTAL); }
        public org.bukkit.Axis getAxis() { return (org.bukkit.Axis) props.getOrDefault("Axis", org.bukkit.Axis.Y); }
        public Set<org.bukkit.Axis> getAxes() { return EnumSet.allOf(org.bukkit.Axis.class); }
        public Object getHalf() { return props.getOrDefault("Half", org.bukkit.block.data.Bisected.Half.BOTTOM); }
        public Object getType() { return props.getOrDefault("Type", org.bukkit.block.data.type.Slab.Type.BOTTOM); }
        public Object getShape() { return props.getOrDefault("Shape", org.bukkit.block.data.type.Stairs.Shape.STRAIGHT); }
        public Object getPart() { return props.getOrDefault("Part", org.bukkit.block.data.type.Bed.Part.FOOT); }
        public int getDistance() { return (int) props.getOrDefault("Distance", 7); }
        /**
         * Only properties in props are written, so stairs with nothing set give just
         * minecraft:oak_stairs, where Paper lists every property. A Faces set of NORTH and EAST
         * comes out as faces=[NORTH,EAST] rather than one true/false entry per face.
         */
        public String getAsString() {
            Map<String, Object> sorted = new TreeMap<>();
            props.forEach((k, v) -> sorted.put(k.toLowerCase(), v instanceof Set<?> s ? s.toString() : String.valueOf(v).toLowerCase()));
            return material.getKey() + (sorted.isEmpty() ? "" : sorted.toString().replace('{', '[').replace('}', ']').replace(" ", ""));
        }
        public BlockData clone() { return of(material, props); }
        public boolean matches(BlockData o) { return o != null && o.getMaterial() == material && props.entrySet().containsAll(of(o).props.entrySet()); }
        /**
         * Always true here, while Paper checks whether the block could stay at that position.
         */
        public boolean isSupported(Block b) { return true; }
        /**
         * Any face of a solid material counts as sturdy here for any support, while the game
         * checks the block's shape for that face.
         */
        public boolean isFaceSturdy(BlockFace face, org.bukkit.block.BlockSupport support) { return material.isSolid(); }
        public BlockState createBlockState() { return State.of(null, material, props, null); }
        @Override public boolean equals(Object o) { return o instanceof Data d && d.material == material && d.props.equals(props); }
        @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }
        @Override public String toString() { return "CraftBlockData{" + getAsString() + "}"; }
    }

    /** What a block entity holds in the world: sign text, a container's items, a spawner's or head's settings, persistent data. */
    static final class Tile {
        final String[][] lines = { { "", "", "", "" }, { "", "", "", "" } };
        final Map<String, Object> props = new ConcurrentHashMap<>();
        final PersistentDataContainer pdc = new StandInPersistentDataContainer();
        ServerInventory inventory;
    }

    static InventoryType containerType(Material m) {
        String n = m.name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return InventoryType.CHEST;
        if (n.endsWith("SHULKER_BOX")) return InventoryType.SHULKER_BOX;
        if (n.equals("FURNACE")) return InventoryType.FURNACE;
        try { return InventoryType.valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
    static boolean isTile(Material m) {
        String n = m.name();
        // PISTON_HEAD ends in _HEAD, so it counts as a block entity here and gets a Skull state
        // below, though in the game it has no block entity.
        return n.endsWith("_SIGN") || containerType(m) != null && containerType(m) != InventoryType.WORKBENCH && containerType(m) != InventoryType.ANVIL || n.equals("SPAWNER")
                || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.endsWith("_BANNER") || n.equals("END_GATEWAY") || n.equals("BEACON");
    }
    static Class<?>[] stateKinds(Material m) {
        String n = m.name();
        if (n.endsWith("_SIGN")) return new Class<?>[] { org.bukkit.block.Sign.class };
        if (n.equals("SPAWNER")) return new Class<?>[] { org.bukkit.block.CreatureSpawner.class };
        if (n.endsWith("_HEAD") || n.endsWith("_SKULL")) return new Class<?>[] { org.bukkit.block.Skull.class };
        if (n.endsWith("_BANNER")) return new Class<?>[] { org.bukkit.block.Banner.class };
        if (n.equals("END_GATEWAY")) return new Class<?>[] { org.bukkit.block.EndGateway.class };
        InventoryType t = containerType(m);
        if (t == InventoryType.FURNACE) return new Class<?>[] { org.bukkit.block.Furnace.class };
        if (t == InventoryType.BLAST_FURNACE) return new Class<?>[] { org.bukkit.block.BlastFurnace.class };
        if (t == InventoryType.SMOKER) return new Class<?>[] { org.bukkit.block.Smoker.class };
        if (t == InventoryType.BREWING) return new Class<?>[] { org.bukkit.block.BrewingStand.class };
        if (t == InventoryType.CHEST || t == InventoryType.BARREL || t == InventoryType.SHULKER_BOX) return new Class<?>[] { org.bukkit.block.Container.class, org.bukkit.block.Lidded.class };
        // BEACON lands here and gets a Container state, while Paper's beacon state is not a
        // Container.
        if (isTile(m)) return new Class<?>[] { org.bukkit.block.Container.class };
        return new Class<?>[0];
    }

    /**
     * A snapshot of a block: type, data and (for block entities) a copy of its tile. update() writes it back;
     * a container's getInventory() is the live one, getSnapshotInventory() the copy.
     */
    static final class State implements Proxies.Bag {
        private final ServerWorld.ServerBlock block;
        private Material type;
        private Map<String, Object> data;
        private final Tile tile;
        BlockState api;
        private State(ServerWorld.ServerBlock block, Material type, Map<String, Object> data, Tile live) {
            this.block = block; this.type = type; this.data = new ConcurrentHashMap<>(data);
            this.tile = new Tile();
            if (live != null) {
                for (int s = 0; s < 2; s++) tile.lines[s] = live.lines[s].clone();
                tile.props.putAll(live.props);
                tile.inventory = live.inventory;
            }
        }
        static BlockState of(ServerWorld.ServerBlock block, Material type, Map<String, Object> data, Tile live) {
            State s = new State(block, type, data, live);
            s.api = Proxies.make(BlockState.class, s, stateKinds(type));
            return s.api;
        }
        public Map<String, Object> props() { return tile.props; }
        public Material getType() { return type; }
        public void setType(Material m) { type = m; data = new ConcurrentHashMap<>(); }
        public BlockData getBlockData() { return Data.of(type, data); }
        public void setBlockData(BlockData d) { type = d.getMaterial(); data = new ConcurrentHashMap<>(Data.of(d).props); }
        public Block getBlock() { return block.api; }
        public World getWorld() { return block.world.api; }
        public Location getLocation() { return block.getLocation(); }
        public int getX() { return block.x; }
        public int getY() { return block.y; }
        public int getZ() { return block.z; }
        public boolean isPlaced() { return block != null; }
        public boolean update() { return update(false, true); }
        public boolean update(boolean force) { return update(force, true); }
        /**
         * physics is ignored and the write causes no neighbour updates, while Paper applies
         * physics when it is true.
         */
        public boolean update(boolean force, boolean physics) {
            if (block == null) return false;
            if (!force && block.getType() != type) return false;
            block.world.setData(block.x, block.y, block.z, type, data);
            if (isTile(type)) {
                Tile live = block.world.tile(block.x, block.y, block.z, true);
                for (int s = 0; s < 2; s++) live.lines[s] = tile.lines[s].clone();
                live.props.clear(); live.props.putAll(tile.props);
                if (tile.inventory != null && tile.inventory != live.inventory) { live.inventory = inventory(live); System.arraycopy(tile.inventory.items, 0, live.inventory.items, 0, Math.min(tile.inventory.items.length, live.inventory.items.length)); }
            }
            return true;
        }
        // signs
        public String[] getLines() { return tile.lines[0].clone(); }
        public String getLine(int i) { return tile.lines[0][i]; }
        public void setLine(int i, String line) { tile.lines[0][i] = line == null ? "" : line; }
        public org.bukkit.block.sign.SignSide getSide(org.bukkit.block.sign.Side side) { return Proxies.make(org.bukkit.block.sign.SignSide.class, new Side(this, side.ordinal())); }
        /**
         * Always FRONT here, while Paper returns the side the player is facing.
         */
        public org.bukkit.block.sign.SignSide getTargetSide(org.bukkit.entity.Player p) { return getSide(org.bukkit.block.sign.Side.FRONT); }
        public boolean isWaxed() { return Boolean.TRUE.equals(tile.props.get("Waxed")); }
        public void setWaxed(boolean w) { tile.props.put("Waxed", w); }
        // containers
        public Inventory getInventory() {
            if (block == null) return getSnapshotInventory();
            Tile live = block.world.tile(block.x, block.y, block.z, true);
            if (live.inventory == null) live.inventory = inventory(live);
            return live.inventory.api;
        }
        public Inventory getSnapshotInventory() {
            if (tile.inventory == null || block != null && tile.inventory == block.world.tile(block.x, block.y, block.z, true).inventory) {
                ServerInventory copy = inventory(tile);
                if (tile.inventory != null) System.arraycopy(tile.inventory.items, 0, copy.items, 0, copy.items.length);
                tile.inventory = copy;
            }
            return tile.inventory.api;
        }
        private ServerInventory inventory(Tile t) {
            InventoryType it = containerType(type);
            String title = (String) t.props.get("CustomName");
            return new ServerInventory(block == null ? null : block.world.server(), it == null ? InventoryType.CHEST : it, it == null ? 27 : ServerInventory.defaultSize(it), (InventoryHolder) api, title);
        }
        public String getCustomName() { return (String) tile.props.get("CustomName"); }
        public void setCustomName(String n) { if (n == null) tile.props.remove("CustomName"); else tile.props.put("CustomName", n); }
        public void open() { tile.props.put("Open", true); }
        public void close() { tile.props.remove("Open"); }
        // spawners
        public org.bukkit.entity.EntityType getSpawnedType() { return (org.bukkit.entity.EntityType) tile.props.getOrDefault("SpawnedType", org.bukkit.entity.EntityType.PIG); }
        public int getDelay() { return (int) tile.props.getOrDefault("Delay", 20); }
        public int getMinSpawnDelay() { return (int) tile.props.getOrDefault("MinSpawnDelay", 200); }
        public int getMaxSpawnDelay() { return (int) tile.props.getOrDefault("MaxSpawnDelay", 800); }
        public int getSpawnCount() { return (int) tile.props.getOrDefault("SpawnCount", 4); }
        public int getMaxNearbyEntities() { return (int) tile.props.getOrDefault("MaxNearbyEntities", 6); }
        public int getRequiredPlayerRange() { return (int) tile.props.getOrDefault("RequiredPlayerRange", 16); }
        public int getSpawnRange() { return (int) tile.props.getOrDefault("SpawnRange", 4); }
        // banners
        @SuppressWarnings("unchecked")
        public List<Object> getPatterns() { return new ArrayList<>((List<Object>) tile.props.getOrDefault("Patterns", List.of())); }
        public void setPatterns(List<?> p) { tile.props.put("Patterns", new ArrayList<>(p)); }
        /**
         * For a placed state this is the live block's container, so writes show at once without
         * update(). In Paper the state holds a copy that update() writes back.
         */
        public PersistentDataContainer getPersistentDataContainer() { return block == null ? tile.pdc : block.world.tile(block.x, block.y, block.z, true).pdc; }
        @Override public String toString() { return "CraftBlockState{" + type + (block == null ? "" : " at " + block.x + "," + block.y + "," + block.z) + "}"; }
    }

    /** One side of a sign in a state: its four lines, colour and glowing text. */
    record Side(State state, int side) implements Proxies.Bag {
        public Map<String, Object> props() { return new SideProps(state.props(), side == 0 ? "front." : "back."); }
        public String[] getLines() { return state.tile.lines[side].clone(); }
        public String getLine(int i) { return state.tile.lines[side][i]; }
        public void setLine(int i, String line) { state.tile.lines[side][i] = line == null ? "" : line; }
        /**
         * Only plain text is kept, so the component's colours and styles are lost, while Paper
         * stores the component itself.
         */
        public void line(int i, net.kyori.adventure.text.Component c) { setLine(i, c == null ? "" : Text.plain(c)); }
        public net.kyori.adventure.text.Component line(int i) { return net.kyori.adventure.text.Component.text(getLine(i)); }
        public org.bukkit.DyeColor getColor() { return (org.bukkit.DyeColor) state.props().getOrDefault((side == 0 ? "front." : "back.") + "Color", org.bukkit.DyeColor.BLACK); }
    }
    /** A side's view of the state's properties, under a prefix. */
    static final class SideProps extends java.util.AbstractMap<String, Object> {
        private final Map<String, Object> all; private final String prefix;
        SideProps(Map<String, Object> all, String prefix) { this.all = all; this.prefix = prefix; }
        @Override public Object put(String k, Object v) { return all.put(prefix + k, v); }
        @Override public Object get(Object k) { return all.get(prefix + k); }
        @Override public Set<Entry<String, Object>> entrySet() {
            Map<String, Object> m = new java.util.HashMap<>();
            all.forEach((k, v) -> { if (k.startsWith(prefix)) m.put(k.substring(prefix.length()), v); });
            return m.entrySet();
        }
    }

    /**
     * Every other material drops itself here, so STONE gives STONE, where the game uses loot
     * tables and stone broken without Silk Touch drops COBBLESTONE.
     */
    static ItemStack drop(Material m) { return new ItemStack(m == Material.GRASS_BLOCK ? Material.DIRT : m); }
}
