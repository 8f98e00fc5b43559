/*
 * Keeps small integer flags for individual blocks, stored in each chunk's persistent data
 * container under one key as an int array. An instance loads chunk data lazily, caches it per
 * chunk, and keeps changes in memory until save() writes the changed chunks back, so every caller
 * must end with save(). A chunk that is not loaded, or not readable from the current thread, is
 * cached as null: in that chunk get() returns 0, set() does nothing and block() returns null.
 */
package codes.castled.allium.xray;

import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class OreMarks {
    private static final NamespacedKey KEY = new NamespacedKey("allium", "xray_ore_marks");
    /**
     * Bit flags that callers combine with |. Stored values fit the two low bits of the saved
     * encoding.
     */
    static final int PLACED = 1;
    static final int FOUND = 2;

    private final Plugin plugin;
    private final World world;

    record Pos(int x, int y, int z) {
        static Pos of(Block block) { return new Pos(block.getX(), block.getY(), block.getZ()); }
        Pos add(int px, int py, int pz) { return new Pos(x + px, y + py, z + pz); }
        /**
         * Packs in-chunk x and z into 4 bits each, with y shifted above them. For x=17, y=64, z=-3
         * this gives (64<<8)|(13<<4)|1 = 16593.
         */
        private int local() { return (y << 8) | ((z & 15) << 4) | (x & 15); }
    }

    /**
     * Keyed by chunk coordinates packed into a long, with x in the high 32 bits and z in the low
     * 32 bits.
     */
    private final Map<Long, ChunkMarks> chunks = new HashMap<>();

    OreMarks(Plugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;
    }

    Block block(Pos pos) {
        // Returns null above or below the world's height range and inside unreadable chunks, which
        // is how the vein search in OreTracker is bounded.
        if (pos.y() < world.getMinHeight() || pos.y() >= world.getMaxHeight() || chunk(pos) == null) return null;
        return world.getBlockAt(pos.x(), pos.y(), pos.z());
    }

    int get(Pos pos) {
        var marks = chunk(pos);
        return marks == null ? 0 : marks.flags.getOrDefault(pos.local(), 0);
    }

    void set(Pos pos, int flag) {
        var marks = chunk(pos);
        // An unchanged value leaves the chunk clean. Setting 0 removes the entry, so a chunk with
        // no flags left drops its key when saved.
        if (marks == null || marks.flags.getOrDefault(pos.local(), 0) == flag) return;
        if (flag == 0) marks.flags.remove(pos.local());
        else marks.flags.put(pos.local(), flag);
        marks.dirty = true;
    }

    /**
     * Writes only dirty chunks. Each entry is saved as local<<2 | flag, so local 16593 with flag 3
     * becomes 66375. The ChunkMarks constructor decodes values with >>2, which keeps negative y
     * intact, and &3.
     */
    void save() {
        for (var marks : chunks.values()) {
            if (marks == null || !marks.dirty) continue;
            if (marks.flags.isEmpty()) {
                marks.data.remove(KEY);
                continue;
            }
            marks.data.set(KEY, PersistentDataType.INTEGER_ARRAY, marks.flags.entrySet().stream()
                    .mapToInt(entry -> entry.getKey() << 2 | entry.getValue()).toArray());
        }
    }

    // The arithmetic shift floors negative coordinates; chunks that cannot be read are cached as null.
    private ChunkMarks chunk(Pos pos) {
        int chunkX = pos.x() >> 4, chunkZ = pos.z() >> 4;
        // The mask stops a negative chunkZ from sign-extending into the x half of the key.
        long key = ((long) chunkX) << 32 | (chunkZ & 0xFFFFFFFFL);
        if (!chunks.containsKey(key)) chunks.put(key, read(chunkX, chunkZ));
        return chunks.get(key);
    }

    private ChunkMarks read(int chunkX, int chunkZ) {
        // When BukkitServerThread reports Folia and the region check for this chunk fails on the
        // current thread, the chunk is treated as unreadable.
        if (BukkitServerThread.isFolia() && !BukkitServerThread.region(plugin, world, chunkX, chunkZ).isServerThread())
            return null;
        // Checking isChunkLoaded first means reading marks never loads a chunk.
        if (!world.isChunkLoaded(chunkX, chunkZ)) return null;
        return new ChunkMarks(world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer());
    }

    private static final class ChunkMarks {
        private final PersistentDataContainer data;
        private final Map<Integer, Integer> flags = new HashMap<>();
        private boolean dirty;

        private ChunkMarks(PersistentDataContainer data) {
            this.data = data;
            var stored = data.get(KEY, PersistentDataType.INTEGER_ARRAY);
            if (stored == null) return;
            for (int encoded : stored) flags.put(encoded >> 2, encoded & 3);
        }
    }
}
