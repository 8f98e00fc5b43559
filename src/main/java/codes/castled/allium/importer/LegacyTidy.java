/*
 * Archives retired legacy files and embedded database files out of a data folder in two steps.
 * plan scans a fixed list of names plus the database folder and sorts relative paths into movable
 * and skipped. apply moves the movable ones into a fresh timestamped archive directory and logs
 * each outcome in its manifest. A database file is moved only while a shared lock on it can be
 * held. source and legacyConfigSources later look up files by name, first in the data folder and
 * then in those archives, newest first.
 */
package codes.castled.allium.importer;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Moves retired legacy files and embedded database files into per-run archives. */
public final class LegacyTidy {
    /**
     * Both lists hold paths relative to the data folder; paths are what apply will try to move,
     * and skipped are existing entries it will leave alone.
     */
    public record Plan(List<Path> paths, List<Path> skipped) {}
    public record Result(Path archive, List<Path> moved, List<Path> failed) {}

    private static final String ARCHIVES = "import/backups";
    private static final List<String> RETIRED = List.of(
            "harvest", "animations.yml", "changed_spawners.yml", "chat", "commands.yml",
            "customitems.yml", "datapacks", "dialogs", "frames-built.json",
            "frames-overrides.yml", "frames.yml", "items", "itemdb.yml.backup",
            "maintenance.yml", "modguard", "player-channels.yml", "reliques",
            "resourcepack.yml", "spawner_heads.yml", "tradingcards", "voting",
            "config.legacy.yml", "lang.yml", "vouchers.yml");
    /**
     * The only database-folder entries that may be moved; anything else found there is reported as
     * skipped.
     */
    private static final Set<String> H2_FILES = Set.of("sfcore.mv.db", "sfcore.trace.db");
    /**
     * Fixed-width UTC stamps in this pattern sort as strings in time order, which source and
     * legacyConfigSources rely on.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private LegacyTidy() {}

    /** Lists what can be moved and what must be left alone; never opens H2. */
    public static Plan plan(Path dataFolder) throws IOException {
        List<Path> paths = new ArrayList<>();
        List<Path> skipped = new ArrayList<>();
        // A retired name is planned only if it is a real directory or regular file; symbolic links
        // and other special entries are skipped, and absent names are ignored.
        for (String name : RETIRED) consider(dataFolder, Path.of(name), paths, skipped);
        Path database = dataFolder.resolve("database");
        if (Files.isDirectory(database, LinkOption.NOFOLLOW_LINKS)) {
            try (var stream = Files.list(database)) {
                List<Path> entries = stream.toList();
                // When the folder holds nothing but regular H2 files, the folder moves as one
                // unit. With an extra file, say database/notes.txt beside sfcore.mv.db, only
                // database/sfcore.mv.db is planned and database/notes.txt is skipped. An empty
                // folder is neither planned nor skipped.
                if (!entries.isEmpty() && entries.stream().allMatch(entry ->
                        H2_FILES.contains(entry.getFileName().toString())
                                && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS))) {
                    paths.add(Path.of("database"));
                } else if (!entries.isEmpty()) {
                    entries.stream().map(dataFolder::relativize).sorted().forEach(relative -> {
                        if (H2_FILES.contains(relative.getFileName().toString()))
                            consider(dataFolder, relative, paths, skipped);
                        else skipped.add(relative); // other contents are not retired data
                    });
                }
            }
        } else if (Files.exists(database, LinkOption.NOFOLLOW_LINKS)) skipped.add(Path.of("database"));
        return new Plan(List.copyOf(paths), List.copyOf(skipped));
    }

    private static void consider(Path root, Path relative, List<Path> paths, List<Path> skipped) {
        Path path = root.resolve(relative);
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                || Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) paths.add(relative);
        else if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) skipped.add(relative);
    }

    /** Applies one batch; an in-use path is kept and reported, not deleted. */
    public static Result apply(Path dataFolder, Plan plan) throws IOException {
        // An empty plan creates no archive and returns a null archive path.
        if (plan.paths().isEmpty()) return new Result(null, List.of(), List.of());
        Path archives = dataFolder.resolve(ARCHIVES);
        // Checked before createDirectories, so nothing is created or written through a linked
        // import or backups folder.
        if (Files.isSymbolicLink(dataFolder.resolve("import")) || Files.isSymbolicLink(archives))
            throw new IOException("import or import/backups is a symbolic link");
        Files.createDirectories(archives);
        // The prefix carries a UTC stamp and createTempDirectory appends a random suffix, so two
        // runs in the same second still get separate archives.
        Path archive = Files.createTempDirectory(archives, "tidy-" + TIME.format(Instant.now()) + '-');
        Path manifest = archive.resolve("manifest.txt");
        // CREATE_NEW writes the manifest fresh into the new archive; it lists the whole plan
        // before any move, then gets one result line per path.
        Files.writeString(manifest, "Allium legacy tidy archive\nPlanned moves:\n"
                + String.join("\n", plan.paths().stream().map(Path::toString).toList())
                + "\nResults:\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        List<Path> moved = new ArrayList<>();
        List<Path> failed = new ArrayList<>();
        for (Path relative : plan.paths()) {
            Path source = dataFolder.resolve(relative), target = archive.resolve(relative);
            String result;
            try {
                Files.createDirectories(target.getParent());
                move(source, target);
                moved.add(relative);
                result = "moved " + relative;
            } catch (IOException | OverlappingFileLockException occupied) {
                failed.add(relative);
                result = "kept " + relative + " (" + occupied.getClass().getSimpleName() + ")";
            }
            // Appending after each path keeps the manifest current if a later step throws; a
            // failure to write the manifest itself is not caught and ends the batch.
            Files.writeString(manifest, result + '\n', StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        }
        return new Result(archive, List.copyOf(moved), List.copyOf(failed));
    }

    private static void move(Path source, Path target) throws IOException {
        if (Files.isSymbolicLink(source) || Files.isSymbolicLink(source.getParent()))
            throw new IOException("symbolic link");
        // For a directory the lock probe targets its main database file, harvest.mv.db inside
        // harvest and sfcore.mv.db otherwise; a plain file is probed itself.
        Path databaseFile = Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)
                ? source.resolve(source.getFileName().toString().equals("harvest")
                        ? "harvest.mv.db" : "sfcore.mv.db") : source;
        // Anything that is not a regular .mv.db file, including a directory without that file, is
        // moved without locking. ATOMIC_MOVE fails rather than copying when an atomic move is
        // impossible, and that failure reports the path as kept.
        if (!databaseFile.getFileName().toString().endsWith(".mv.db") || !Files.isRegularFile(databaseFile, LinkOption.NOFOLLOW_LINKS)) {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            return;
        }
        // A held lock means the database is still in use.
        try (FileChannel channel = FileChannel.open(databaseFile, StandardOpenOption.READ);
             FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true)) {
            if (lock == null) throw new IOException("legacy database is open");
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** Prefer a not-yet-tidied source, otherwise the newest archived copy. */
    public static Path source(Path dataFolder, String name) throws IOException {
        Path direct = dataFolder.resolve(name);
        // An existing entry at the original location wins, even a symbolic link or directory,
        // since only existence is checked.
        if (Files.exists(direct, LinkOption.NOFOLLOW_LINKS)) return direct;
        Path archives = dataFolder.resolve(ARCHIVES);
        if (Files.isSymbolicLink(dataFolder.resolve("import"))
                || !Files.isDirectory(archives, LinkOption.NOFOLLOW_LINKS)) return direct;
        try (var stream = Files.list(archives)) {
            // Reverse natural order of the tidy- directories puts the newest stamp first, so the
            // most recent archived regular file of that name is returned.
            for (Path archive : stream.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.getFileName().toString().startsWith("tidy-"))
                    .sorted(Comparator.reverseOrder()).toList()) {
                Path candidate = archive.resolve(name);
                if (Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) return candidate;
            }
        }
        // With no match the original, possibly missing, path is returned, so callers always get a
        // path.
        return direct;
    }

    /** Every reachable raw legacy configuration, preferring the original over archived copies. */
    public static List<Path> legacyConfigSources(Path dataFolder) {
        // A null folder gives an empty list; unlike source, the checks below follow symbolic
        // links.
        if (dataFolder == null) return List.of();
        List<Path> paths = new ArrayList<>();
        Path direct = dataFolder.resolve("config.legacy.yml");
        if (Files.isRegularFile(direct)) paths.add(direct);
        Path archives = dataFolder.resolve("import").resolve("backups");
        if (Files.isDirectory(archives)) {
            // An I/O error while listing is ignored, so the result keeps whatever was added before
            // it.
            try (var stream = Files.list(archives)) {
                stream.filter(Files::isDirectory)
                        .filter(path -> path.getFileName().toString().startsWith("tidy-"))
                        // UTC timestamp directories sort chronologically.
                        .sorted(Comparator.comparing(
                                (Path path) -> path.getFileName().toString()).reversed())
                        .map(path -> path.resolve("config.legacy.yml"))
                        .filter(Files::isRegularFile).forEach(paths::add);
            } catch (IOException ignored) {}
        }
        // Last: the current config.yml as a fallback.
        Path stripped = dataFolder.resolve("config.yml");
        if (Files.isRegularFile(stripped)) paths.add(stripped);
        return List.copyOf(paths);
    }
}
