/*
 * Keeps mutes, jail locations and jailings in one properties file under the data directory, and
 * keeps warning and note logs as one properties file per player in two subdirectories. Each public
 * operation loads the whole file, edits the in-memory Properties and writes the file back through
 * save. save writes a temporary file and moves it over the target. The object's monitor is what
 * serializes these read-modify-write cycles within the process. Freeze and vanish flags never
 * touch disk and live only in SessionState.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mute, jail and warn/note records behind the native moderation commands, kept
 * in plain properties files that are rewritten atomically.
 *
 * <p>Every operation is synchronized. Records carry absolute expiry timestamps
 * so a mute survives a restart; records found expired on read are purged lazily.
 */
public final class NativeModeration {

    /**
     * Matches one number-and-unit chunk. parseDurationMillis calls find repeatedly to walk a chain
     * such as 2h30m one chunk at a time.
     */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)([smhdw])", Pattern.CASE_INSENSITIVE);
    /**
     * Ten 365-day years, which is 315,360,000,000 ms. Every parsed total is clamped to this value.
     */
    private static final long MAX_DURATION_MS = 10L * 365 * 24 * 60 * 60 * 1000;

    private final Path dataDirectory;
    private final Path moderationFile;
    private final Path warningsDir;
    private final Path notesDir;

    /**
     * Only resolves paths and never touches the disk. The directories are created by the first
     * save that needs them.
     */
    public NativeModeration(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
        // Mutes, jail locations and jailings share this file and are told apart by the key
        // prefixes mute., jail. and jailed.
        this.moderationFile = dataDirectory.resolve("moderation.properties");
        this.warningsDir = dataDirectory.resolve("warnings");
        this.notesDir = dataDirectory.resolve("notes");
    }

    /**
     * Parse a duration such as {@code 30m}, {@code 2h30m} or {@code 1d} into
     * milliseconds. Returns {@code 0} for permanence keywords ({@code perm},
     * {@code permanent}, {@code forever}), or {@code -1} for anything
     * unparseable or non-positive. The total is capped at 10 years.
     */
    public static long parseDurationMillis(String raw) {
        if (raw == null) {
            return -1L;
        }
        // Lowercasing first lets PERM or 1H count as well, even though the pattern is already
        // case-insensitive.
        String text = raw.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return -1L;
        }
        if ("perm".equals(text) || "permanent".equals(text) || "forever".equals(text)) {
            return 0L;
        }
        // Trace for 2h30m: 2h matches at 0, giving 7,200,000; 30m matches at 2, where the previous
        // match ended, adding 1,800,000 for a total of 9,000,000.
        Matcher matcher = DURATION_PART.matcher(text);
        long total = 0L;
        int matchedUntil = 0;
        while (matcher.find()) {
            // Each chunk must start exactly where the previous one ended, so 1h x is rejected
            // because of the gap left by the space.
            if (matcher.start() != matchedUntil) {
                return -1L;
            }
            matchedUntil = matcher.end();
            long value;
            try {
                // A digit run too long for a long fails here and is treated as unparseable rather
                // than clamped.
                value = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException overflow) {
                return -1L;
            }
            // A zero chunk such as 0s makes the whole input invalid, not just that chunk.
            if (value <= 0) {
                return -1L;
            }
            long multiplier;
            switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
                case "s": multiplier = 1_000L; break;
                case "m": multiplier = 60_000L; break;
                case "h": multiplier = 3_600_000L; break;
                case "d": multiplier = 86_400_000L; break;
                case "w": multiplier = 7 * 86_400_000L; break;
                default: return -1L;
            }
            // Dividing before multiplying keeps value * multiplier from overflowing. For example,
            // 600w exceeds 315,360,000,000 / 604,800,000 = 521, so the total jumps straight to the
            // cap.
            if (value > MAX_DURATION_MS / multiplier) {
                total = MAX_DURATION_MS;
            } else {
                total = Math.min(MAX_DURATION_MS, total + value * multiplier);
            }
        }
        // Input with no match at all leaves matchedUntil at 0, so abc fails here. A trailing
        // fragment such as 1h3 fails the same way.
        if (matchedUntil != text.length() || total <= 0L) {
            return -1L;
        }
        return total;
    }

    /** Human duration for messages; {@code permanent} for 0. */
    public static String formatDuration(long durationMillis) {
        // Zero and negative values both print as permanent. Any positive value is formatted by
        // NativePlayerInfo.formatDuration.
        return durationMillis <= 0L ? "permanent" : NativePlayerInfo.formatDuration(durationMillis);
    }

    // ---- mutes ---------------------------------------------------------------

    /** One mute. */
    public static final class MuteRecord {
        public final UUID playerId;
        public final String playerName;
        public final String actor;
        public final String reason;
        /** Absolute expiry epoch millis, or 0 for permanent. */
        public final long expiresAtMillis;

        public MuteRecord(UUID playerId, String playerName, String actor, String reason, long expiresAtMillis) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.actor = actor;
            this.reason = reason;
            this.expiresAtMillis = expiresAtMillis;
        }

        public boolean isPermanent() {
            return expiresAtMillis <= 0L;
        }

        public boolean isExpired(long nowMillis) {
            // A permanent record, with expiry 0, never counts as expired, whatever the time.
            return expiresAtMillis > 0L && nowMillis >= expiresAtMillis;
        }

        public long remainingMillis(long nowMillis) {
            // Permanent records also report 0, so callers must check isPermanent before treating 0
            // as "about to end".
            return isPermanent() ? 0L : Math.max(0L, expiresAtMillis - nowMillis);
        }
    }

    /**
     * Writes the same four keys each time, so muting an already muted player replaces the old
     * record. Returns false only when the file could not be written.
     */
    public synchronized boolean mute(UUID playerId, String playerName, String actor,
            long durationMillis, String reason, long nowMillis) {
        Properties props = load(moderationFile);
        String key = "mute." + playerId + ".";
        // Any non-positive duration is stored as 0, which means permanent. For example, now
        // 1,000,000 plus 60,000 stores until 1,060,000.
        long until = durationMillis > 0L ? nowMillis + durationMillis : 0L;
        props.setProperty(key + "name", playerName == null ? playerId.toString() : playerName);
        props.setProperty(key + "by", actor == null ? "Console" : actor);
        // A null or blank reason gets the default text. Other reasons are stored trimmed.
        props.setProperty(key + "reason", reason == null || reason.trim().isEmpty() ? "Muted by staff." : reason.trim());
        props.setProperty(key + "until", Long.toString(until));
        return save(moderationFile, props, "Allium native moderation");
    }

    public synchronized boolean unmute(UUID playerId) {
        Properties props = load(moderationFile);
        String key = "mute." + playerId + ".";
        // A record counts as present if either key exists, so a partial record can still be
        // removed.
        boolean removed = props.containsKey(key + "until") || props.containsKey(key + "reason");
        if (!removed) {
            return false;
        }
        // The trailing dot in the prefix limits removal to this player's keys.
        removePrefix(props, key);
        return save(moderationFile, props, "Allium native moderation");
    }

    /** The active mute for a player, or null; expired records are purged on the way. */
    public synchronized MuteRecord activeMute(UUID playerId, long nowMillis) {
        Properties props = load(moderationFile);
        String key = "mute." + playerId + ".";
        String until = props.getProperty(key + "until");
        if (until == null) {
            return null;
        }
        // An unparseable until value falls back to 0 and so reads as a permanent mute.
        long expires = parseLong(until, 0L);
        // Same rule as MuteRecord.isExpired. The purge is written back, and null is returned even
        // if that save fails.
        if (expires > 0L && nowMillis >= expires) {
            removePrefix(props, key);
            save(moderationFile, props, "Allium native moderation");
            return null;
        }
        return new MuteRecord(playerId,
                props.getProperty(key + "name", playerId.toString()),
                props.getProperty(key + "by", "Console"),
                props.getProperty(key + "reason", "Muted by staff."),
                expires);
    }

    // ---- jails ----------------------------------------------------------------

    public synchronized boolean setJail(String id, Homes.Position position) {
        String key = normalizeKey(id);
        if (key == null || position == null) {
            return false;
        }
        Properties props = load(moderationFile);
        props.setProperty("jail." + key + ".name", id.trim());
        props.setProperty("jail." + key + ".pos", encodePos(position));
        return save(moderationFile, props, "Allium native moderation");
    }

    public synchronized boolean deleteJail(String id) {
        String key = normalizeKey(id);
        if (key == null) {
            return false;
        }
        Properties props = load(moderationFile);
        String entry = "jail." + key + ".";
        // A jail exists only if its pos key does; the name key alone does not count.
        if (!props.containsKey(entry + "pos")) {
            return false;
        }
        removePrefix(props, entry);
        return save(moderationFile, props, "Allium native moderation");
    }

    public synchronized Homes.Position jailPosition(String id) {
        String key = normalizeKey(id);
        if (key == null) {
            return null;
        }
        Properties props = load(moderationFile);
        // An absent or malformed position decodes to null.
        return decodePos(props.getProperty("jail." + key + ".pos"));
    }

    public synchronized String jailDisplayName(String id) {
        String key = normalizeKey(id);
        if (key == null) {
            return null;
        }
        Properties props = load(moderationFile);
        if (!props.containsKey("jail." + key + ".pos")) {
            return null;
        }
        // Falls back to the normalized key when no name property was stored.
        return props.getProperty("jail." + key + ".name", key);
    }

    public synchronized List<String> jailNames() {
        Properties props = load(moderationFile);
        // The case-insensitive set sorts names and collapses entries that differ only in case.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String property : props.stringPropertyNames()) {
            if (property.startsWith("jail.") && property.endsWith(".pos")) {
                // Cuts out the key between jail. and .pos. For example, jail.main.pos yields main.
                String key = property.substring("jail.".length(), property.length() - ".pos".length());
                names.add(props.getProperty("jail." + key + ".name", key));
            }
        }
        return new ArrayList<>(names);
    }

    /** One jailing. */
    public static final class JailRecord {
        public final UUID playerId;
        public final String playerName;
        public final String jailName;
        public final String actor;
        public final String reason;
        /** Absolute expiry epoch millis, or 0 for permanent. */
        public final long expiresAtMillis;
        /** The position to restore on unjail, or null when unknown. */
        public final Homes.Position returnPosition;

        public JailRecord(UUID playerId, String playerName, String jailName, String actor, String reason,
                long expiresAtMillis, Homes.Position returnPosition) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.jailName = jailName;
            this.actor = actor;
            this.reason = reason;
            this.expiresAtMillis = expiresAtMillis;
            this.returnPosition = returnPosition;
        }

        public boolean isPermanent() {
            return expiresAtMillis <= 0L;
        }

        public boolean isExpired(long nowMillis) {
            return expiresAtMillis > 0L && nowMillis >= expiresAtMillis;
        }

        public long remainingMillis(long nowMillis) {
            return isPermanent() ? 0L : Math.max(0L, expiresAtMillis - nowMillis);
        }
    }

    /**
     * The jailDisplayName call re-enters this object's monitor, which Java allows, and reads the
     * file on its own. Returns false when the jail id is unknown. Stores the jail's display name
     * rather than its key.
     */
    public synchronized boolean jail(UUID playerId, String playerName, String jailId, String actor,
            long durationMillis, String reason, Homes.Position returnPosition, long nowMillis) {
        String jailDisplay = jailDisplayName(jailId);
        if (jailDisplay == null) {
            return false;
        }
        Properties props = load(moderationFile);
        String key = "jailed." + playerId + ".";
        // As with mutes, a non-positive duration is stored as 0, which means permanent.
        long until = durationMillis > 0L ? nowMillis + durationMillis : 0L;
        props.setProperty(key + "name", playerName == null ? playerId.toString() : playerName);
        props.setProperty(key + "jail", jailDisplay);
        props.setProperty(key + "by", actor == null ? "Console" : actor);
        props.setProperty(key + "reason", reason == null || reason.trim().isEmpty() ? "Jailed by staff." : reason.trim());
        props.setProperty(key + "until", Long.toString(until));
        // When no return position is given, no return key is written.
        if (returnPosition != null) {
            props.setProperty(key + "return", encodePos(returnPosition));
        }
        return save(moderationFile, props, "Allium native moderation");
    }

    /** Removes the jailing and returns it, or null when the player isn't jailed. */
    public synchronized JailRecord unjail(UUID playerId) {
        Properties props = load(moderationFile);
        String key = "jailed." + playerId + ".";
        // The jail key marks a jailing as present.
        if (!props.containsKey(key + "jail")) {
            return null;
        }
        // The record is read before its keys are removed so it can be returned. The result of the
        // save is not checked.
        JailRecord record = readJailRecord(props, playerId);
        removePrefix(props, key);
        save(moderationFile, props, "Allium native moderation");
        return record;
    }

    /** The active jailing, or null; expired jailings are purged on the way. */
    public synchronized JailRecord activeJail(UUID playerId, long nowMillis) {
        Properties props = load(moderationFile);
        String key = "jailed." + playerId + ".";
        if (!props.containsKey(key + "jail")) {
            return null;
        }
        JailRecord record = readJailRecord(props, playerId);
        // Permanent jailings, with until 0, never expire here.
        if (record.isExpired(nowMillis)) {
            removePrefix(props, key);
            save(moderationFile, props, "Allium native moderation");
            return null;
        }
        return record;
    }

    public synchronized List<JailRecord> jailedPlayers(long nowMillis) {
        Properties props = load(moderationFile);
        List<JailRecord> records = new ArrayList<>();
        boolean purged = false;
        // Iterates over a copy because removePrefix deletes keys from props during the loop.
        for (String property : new ArrayList<>(props.stringPropertyNames())) {
            if (!property.startsWith("jailed.") || !property.endsWith(".jail")) {
                continue;
            }
            String id = property.substring("jailed.".length(), property.length() - ".jail".length());
            UUID playerId;
            try {
                // Keys whose middle part is not a UUID are skipped and left in the file untouched.
                playerId = UUID.fromString(id);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            JailRecord record = readJailRecord(props, playerId);
            if (record.isExpired(nowMillis)) {
                removePrefix(props, "jailed." + playerId + ".");
                purged = true;
            } else {
                records.add(record);
            }
        }
        // The file is rewritten only when something was purged, and only once for all purges.
        if (purged) {
            save(moderationFile, props, "Allium native moderation");
        }
        // Orders the list by player name, ignoring case.
        Collections.sort(records, new Comparator<JailRecord>() {
            public int compare(JailRecord a, JailRecord b) {
                return a.playerName.compareToIgnoreCase(b.playerName);
            }
        });
        return records;
    }

    /**
     * Missing keys fall back to defaults. An absent or unparseable until reads as 0, which means
     * permanent, and an unreadable return position becomes null.
     */
    private static JailRecord readJailRecord(Properties props, UUID playerId) {
        String key = "jailed." + playerId + ".";
        return new JailRecord(playerId,
                props.getProperty(key + "name", playerId.toString()),
                props.getProperty(key + "jail", ""),
                props.getProperty(key + "by", "Console"),
                props.getProperty(key + "reason", "Jailed by staff."),
                parseLong(props.getProperty(key + "until"), 0L),
                decodePos(props.getProperty(key + "return")));
    }

    // ---- warning & note logs ---------------------------------------------------

    /** One recorded warning or note. */
    public static final class LogEntry {
        /**
         * The 1-based position in the log, reassigned on every read, so it is not a stable
         * identifier.
         */
        public final int id;
        public final long createdAtMillis;
        public final String actor;
        public final String text;

        public LogEntry(int id, long createdAtMillis, String actor, String text) {
            this.id = id;
            this.createdAtMillis = createdAtMillis;
            this.actor = actor;
            this.text = text;
        }
    }

    /**
     * Each player's warnings live in their own file named after the UUID.
     */
    public synchronized LogEntry addWarning(UUID playerId, String actor, String reason, long nowMillis) {
        return appendLog(warningsDir.resolve(playerId + ".properties"), actor, reason, nowMillis);
    }

    public synchronized List<LogEntry> warnings(UUID playerId) {
        return readLog(warningsDir.resolve(playerId + ".properties"));
    }

    public synchronized LogEntry addNote(UUID playerId, String actor, String text, long nowMillis) {
        return appendLog(notesDir.resolve(playerId + ".properties"), actor, text, nowMillis);
    }

    public synchronized List<LogEntry> notes(UUID playerId) {
        return readLog(notesDir.resolve(playerId + ".properties"));
    }

    /** Deletes a note by its 1-based position; false when the index is off the end. */
    public synchronized boolean removeNote(UUID playerId, int index) {
        Path file = notesDir.resolve(playerId + ".properties");
        List<LogEntry> entries = readLog(file);
        // Only 1 to size is accepted. With 3 notes, 0 and 4 both return false.
        if (index < 1 || index > entries.size()) {
            return false;
        }
        // writeLog renumbers the remaining entries. Removing note 2 of 3 makes the old note 3
        // become note 2.
        entries.remove(index - 1);
        return writeLog(file, entries);
    }

    private LogEntry appendLog(Path file, String actor, String text, long nowMillis) {
        List<LogEntry> entries = readLog(file);
        // The new id, size + 1, matches the position writeLog will give the entry. When the save
        // fails, null is returned and nothing is persisted.
        LogEntry entry = new LogEntry(entries.size() + 1, nowMillis,
                actor == null ? "Console" : actor, text == null ? "" : text.trim());
        entries.add(entry);
        return writeLog(file, entries) ? entry : null;
    }

    private List<LogEntry> readLog(Path file) {
        Properties props = load(file);
        // A missing or unparseable count reads as 0, which gives an empty log. Math.max keeps a
        // negative count from breaking the list capacity.
        int count = (int) parseLong(props.getProperty("count"), 0L);
        List<LogEntry> entries = new ArrayList<>(Math.max(0, count));
        for (int i = 1; i <= count; i++) {
            String text = props.getProperty("entry." + i + ".text");
            // Missing slots are skipped and the following entries are renumbered. If count is 3
            // and entry 2 has no text, the result has ids 1 and 2.
            if (text == null) {
                continue;
            }
            entries.add(new LogEntry(entries.size() + 1,
                    parseLong(props.getProperty("entry." + i + ".at"), 0L),
                    props.getProperty("entry." + i + ".by", "Console"),
                    text));
        }
        return entries;
    }

    private boolean writeLog(Path file, List<LogEntry> entries) {
        // The file is rebuilt from a fresh Properties, so no stale entry keys from the old file
        // survive.
        Properties props = new Properties();
        props.setProperty("count", Integer.toString(entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            LogEntry entry = entries.get(i);
            String prefix = "entry." + (i + 1) + ".";
            props.setProperty(prefix + "at", Long.toString(entry.createdAtMillis));
            props.setProperty(prefix + "by", entry.actor);
            props.setProperty(prefix + "text", entry.text);
        }
        return save(file, props, "Allium native moderation log");
    }

    // ---- session state (freeze + vanish) ---------------------------------------

    /**
     * Volatile moderation state that lasts only for this server process and is
     * never written to disk.
     */
    public static final class SessionState {
        /**
         * These are concurrent sets because SessionState methods are not synchronized and may be
         * called from several threads.
         */
        private final Set<UUID> frozen = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
        private final Set<UUID> vanished = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

        /** Flips the freeze flag and returns the new state. */
        public boolean toggleFreeze(UUID playerId) {
            // remove returns whether the id was present, so one call both tests and clears the
            // flag.
            if (frozen.remove(playerId)) {
                return false;
            }
            frozen.add(playerId);
            return true;
        }

        public boolean isFrozen(UUID playerId) {
            // A null id always reads as not frozen.
            return playerId != null && frozen.contains(playerId);
        }

        public void setFrozen(UUID playerId, boolean value) {
            if (playerId == null) {
                return;
            }
            if (value) {
                frozen.add(playerId);
            } else {
                frozen.remove(playerId);
            }
        }

        /** Flips the vanish flag and returns the new state. */
        public boolean toggleVanish(UUID playerId) {
            if (vanished.remove(playerId)) {
                return false;
            }
            vanished.add(playerId);
            return true;
        }

        public boolean isVanished(UUID playerId) {
            return playerId != null && vanished.contains(playerId);
        }

        public void setVanished(UUID playerId, boolean value) {
            if (playerId == null) {
                return;
            }
            if (value) {
                vanished.add(playerId);
            } else {
                vanished.remove(playerId);
            }
        }

        /** Live, unmodifiable view. */
        public Set<UUID> vanishedIds() {
            // Changes made later through toggleVanish or setVanished show through this view.
            return Collections.unmodifiableSet(vanished);
        }
    }

    // ---- helpers ----------------------------------------------------------------

    /** Jail names ride in properties keys, so they must be one safe token. */
    private static String normalizeKey(String raw) {
        if (raw == null) {
            return null;
        }
        // Trims and lowercases the id, so " Main " becomes main. A space inside, as in cell 1,
        // fails the pattern and yields null.
        String key = raw.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty() || !key.matches("[a-z0-9_-]{1,32}")) {
            return null;
        }
        return key;
    }

    private static void removePrefix(Properties props, String prefix) {
        // Takes a copy of the names first so that removing keys does not disturb the loop.
        for (String property : new ArrayList<>(props.stringPropertyNames())) {
            if (property.startsWith(prefix)) {
                props.remove(property);
            }
        }
    }

    /** world;x;y;z;yaw;pitch with the world name untouched. */
    private static String encodePos(Homes.Position position) {
        // A position in world at 1.5, 64.0, -3.0 facing 90 and 0 encodes as
        // world;1.5;64.0;-3.0;90.0;0.0.
        return position.world + ";" + position.x + ";" + position.y + ";"
                + position.z + ";" + position.yaw + ";" + position.pitch;
    }

    private static Homes.Position decodePos(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        String[] parts = encoded.split(";");
        // Exactly six fields are required. Any other count yields null rather than a partial
        // position.
        if (parts.length != 6) {
            return null;
        }
        try {
            return new Homes.Position(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " parses to 42.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static Properties load(Path file) {
        Properties props = new Properties();
        // A missing file gives empty properties, so the first save creates the file.
        if (!Files.isRegularFile(file)) {
            return props;
        }
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException failed) {
            // An unreadable file fails the operation rather than reading as empty, so no save
            // can write over the records it still holds.
            throw new UncheckedIOException(failed);
        }
        return props;
    }

    private static boolean save(Path file, Properties props, String comment) {
        try {
            Files.createDirectories(file.getParent());
            // The temporary file is created in the target's own directory so the move stays on the
            // same file system.
            Path temporary = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(temporary)) {
                    props.store(out, comment);
                }
                // If the file system cannot do an atomic move, an IOException is thrown and save
                // returns false.
                Files.move(temporary, file,
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary file no longer exists, so this only cleans
                // up after a failed write or move.
                Files.deleteIfExists(temporary);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
