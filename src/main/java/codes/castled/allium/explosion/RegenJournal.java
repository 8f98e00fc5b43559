/*
 * Stores each pending crater regeneration as its own YAML file named by the explosion's UUID, so
 * entries are written and removed independently. write encodes an Entry, writes it to a temporary
 * file, forces it to disk, moves it atomically over the final name and then forces the folder;
 * delete drops the file; readAll decodes every file and moves unreadable ones aside. encode and
 * decode are inverse: each block becomes one space-separated line of coordinates, attached flag
 * and block data string, and any tile state is kept under tiles, keyed by the block's list index.
 */
package codes.castled.allium.explosion;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The pending regenerations, one small YAML file each: one string line per
 * block, the tile states as sections, written atomically with an fsync.
 */
public final class RegenJournal {

    /** The journal format version. */
    public static final int FORMAT = 1;

    /**
     * readAll lists only files with this suffix, so .tmp files and files renamed to .broken are
     * never decoded.
     */
    private static final String SUFFIX = ".yml";

    private final Path folder;

    /**
     * @param folder The folder holding the journal files.
     */
    public RegenJournal(Path folder) {
        this.folder = folder;
    }

    public Path folder() {
        return folder;
    }

    /**
     * Write one pending regeneration, durably: the bytes and the entry are
     * forced to disk, then the file's presence is forced into the folder.
     *
     * @param entry The explosion to remember.
     * @throws IOException when the file cannot be written.
     */
    public void write(Entry entry) throws IOException {
        // Creating the folder first lets createTempFile place the temporary file beside the
        // destination, on the same file system, which the atomic move needs.
        Files.createDirectories(folder);
        String yaml = encode(entry);
        byte[] bytes = yaml.getBytes(StandardCharsets.UTF_8);
        Path destination = file(entry.id());
        Path temporary = Files.createTempFile(folder, ".regen-", ".tmp");
        try {
            Files.write(temporary, bytes);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // force(true) flushes the content and the file metadata before the rename, so the
                // destination name never points at partly written bytes.
                channel.force(true);
            }
            // ATOMIC_MOVE means a reader sees either the old file or the complete new one; if the
            // move cannot be atomic, Files.move throws and the finally block removes the temporary
            // file.
            Files.move(temporary, destination,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temporary);
        }
        syncFolder();
    }

    /**
     * Forget one explosion. Idempotent: no file, nothing to forget.
     *
     * @param id The explosion.
     * @throws IOException when the file cannot be deleted.
     */
    public void delete(UUID id) throws IOException {
        Files.deleteIfExists(file(id));
    }

    /**
     * Every remembered explosion. A journal that fails to parse is renamed
     * aside and reported through {@code warn}, so one bad file does not keep
     * the others from being read.
     *
     * @param warn Called once per file that will not read.
     * @return The pending regenerations, in directory listing order.
     */
    public List<Entry> readAll(Consumer<String> warn) {
        List<Entry> entries = new ArrayList<>();
        // A missing folder means nothing was ever written, so the result is an empty list and no
        // warning.
        if (!Files.isDirectory(folder)) {
            return entries;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*" + SUFFIX)) {
            for (Path file : stream) {
                try {
                    String text = Files.readString(file, StandardCharsets.UTF_8);
                    entries.add(decode(text));
                } catch (IOException | InvalidConfigurationException | RuntimeException e) {
                    warn.accept("Regeneration journal " + file.getFileName()
                        + " could not be read and was set aside: " + e.getMessage());
                    try {
                        // The .broken name falls outside the *.yml pattern, so later reads skip
                        // the file; an older .broken file of the same name is replaced.
                        Files.move(file, file.resolveSibling(file.getFileName() + ".broken"),
                            StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ignored) {
                        // Left in place, it is re-reported on the next read.
                    }
                }
            }
        } catch (IOException e) {
            warn.accept("The regeneration journals in " + folder
                + " could not be listed: " + e.getMessage());
        }
        return entries;
    }

    /**
     * The journal text for one explosion.
     *
     * @param entry The explosion.
     * @return YAML text.
     */
    public static String encode(Entry entry) {
        YamlConfiguration yaml = new YamlConfiguration();
        // decode checks this first and rejects a file with any other number whole.
        yaml.set("format", FORMAT);
        yaml.set("id", entry.id().toString());
        yaml.set("world", entry.world().toString());
        yaml.set("world-name", entry.worldName());
        // The centre is packed into one space-separated string, which decode splits back into
        // exactly three numbers.
        yaml.set("center", entry.centerX() + " " + entry.centerY() + " " + entry.centerZ());
        yaml.set("created", entry.created());

        List<String> lines = new ArrayList<>(entry.blocks().size());
        for (int i = 0; i < entry.blocks().size(); i++) {
            CapturedBlock block = entry.blocks().get(i);
            // A block line is x, y, z, then 1 or 0 for attached, then the data string; the data
            // string comes last, so decode's limit of five parts keeps anything after the fourth
            // space inside it.
            lines.add(block.x() + " " + block.y() + " " + block.z()
                + " " + (block.attached() ? 1 : 0) + " " + block.data());
            if (block.tile() != null) {
                // Tile state goes under tiles.<index>, the block's position in the list, which is
                // how decode pairs it with its line again, so the list order must be kept.
                block.tile().write(yaml.createSection("tiles." + i));
            }
        }
        yaml.set("blocks", lines);
        return yaml.saveToString();
    }

    /**
     * Parse one journal back into the entry it was written from.
     *
     * @param text The file body.
     * @return The pending regeneration.
     * @throws InvalidConfigurationException when it is not one of this format.
     */
    public static Entry decode(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        if (yaml.getInt("format", -1) != FORMAT) {
            throw new InvalidConfigurationException(
                "unknown journal format " + yaml.get("format"));
        }
        // A missing centre reads as '0 0 0'; text that does not split into exactly three parts on
        // single spaces is rejected, and non-numbers fail later in Double.parseDouble.
        String[] center = String.valueOf(yaml.getString("center", "0 0 0")).trim().split(" ");
        if (center.length != 3) {
            throw new InvalidConfigurationException("invalid centre");
        }
        ConfigurationSection tiles = yaml.getConfigurationSection("tiles");
        List<CapturedBlock> blocks = new ArrayList<>();
        List<String> lines = yaml.getStringList("blocks");
        for (int i = 0; i < lines.size(); i++) {
            // The limit of five keeps any spaces after the fourth field inside the data string.
            String[] parts = lines.get(i).split(" ", 5);
            if (parts.length != 5) {
                throw new InvalidConfigurationException("invalid block line " + (i + 1));
            }
            String baked = parts[4];
            // Decoded blocks always get null as the seventh argument, and a block gets tile state
            // only if the journal has a tiles section; for an index with no entry,
            // TileSnapshot.read receives null.
            blocks.add(new CapturedBlock(
                Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]),
                materialOf(baked),
                baked,
                parts[3].equals("1"),
                null,
                tiles == null ? null : TileSnapshot.read(tiles.getConfigurationSection(Integer.toString(i)))));
        }
        // id and world must be present, non-blank and valid UUIDs; the world name falls back to
        // '?' and created to 0 when missing.
        return new Entry(
            UUID.fromString(require(yaml, "id")),
            UUID.fromString(require(yaml, "world")),
            yaml.getString("world-name", "?"),
            Double.parseDouble(center[0]),
            Double.parseDouble(center[1]),
            Double.parseDouble(center[2]),
            yaml.getLong("created"),
            blocks);
    }

    /**
     * The material key of a block data string: everything before the first
     * state bracket.
     *
     * @param baked A block data string.
     * @return The material key.
     */
    public static String materialOf(String baked) {
        // For 'minecraft:chest[facing=west]' this returns 'minecraft:chest'; a string with no
        // bracket is returned whole.
        int open = baked.indexOf('[');
        return open < 0 ? baked : baked.substring(0, open);
    }

    private Path file(UUID id) {
        // The name is the UUID plus .yml, so writing the same id again replaces the earlier
        // journal.
        return folder.resolve(id + SUFFIX);
    }

    private static String require(YamlConfiguration yaml, String key)
        throws InvalidConfigurationException {
        String value = yaml.getString(key);
        if (value == null || value.isBlank()) {
            throw new InvalidConfigurationException("missing " + key);
        }
        return value;
    }

    /**
     * Force the folder's directory entry to disk, so the journal file itself
     * survives a crash and not only its contents. Best effort: not every file
     * system lets a directory be forced.
     */
    private void syncFolder() {
        // Opening a directory as a channel and forcing it fails on some platforms; checked and
        // unchecked failures alike are ignored.
        try (FileChannel channel = FileChannel.open(folder, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | RuntimeException ignored) {
            // Nothing to gain from failing over a metadata flush.
        }
    }

    /**
     * One pending regeneration.
     *
     * @param id        The explosion.
     * @param world     Its world, by unique id.
     * @param worldName Its world's name.
     * @param centerX   The blast centre x.
     * @param centerY   The blast centre y.
     * @param centerZ   The blast centre z.
     * @param created   When the explosion was recorded.
     * @param blocks    The captured blocks.
     */
    public record Entry(
        UUID id,
        UUID world,
        String worldName,
        double centerX,
        double centerY,
        double centerZ,
        long created,
        List<CapturedBlock> blocks
    ) {

        /**
         * Compact constructor: freezes the block list.
         */
        public Entry {
            // List.copyOf gives an unmodifiable copy and rejects null blocks.
            blocks = List.copyOf(blocks);
        }
    }
}
