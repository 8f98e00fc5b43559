/*
 * Reads and rewrites offline players' native save files (<uuid>.dat in the server's player-data
 * directory) for the offline /invsee and /enderchest editors. A load returns the raw bytes with
 * their SHA-256, the BukkitValues strings, the selected hotbar slot, the file's own DataVersion
 * and the slots the codec reads. A save is a compare-and-swap: it rewrites the file only while
 * its hash still equals the one the editor loaded, only when the file is at the server's
 * DataVersion, and only while the player is neither online nor inside a login fence. The new file
 * is written beside the old one and moved into place, so a crash never leaves half a file. Online
 * marks and fences are kept in memory and guarded by this object's lock, the same lock a save
 * holds, so a login fence waits for a save in progress.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.mail.PlayerDataReceiptProof;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** Compare-and-swap access to offline players' save files. */
public final class OfflinePlayerDataStore {

    /** A loaded file: the bytes and their hash are the precondition of the next save. */
    public record LoadedSnapshot(byte[] rawBytes, byte[] sha256, Map<String, String> bukkitValues,
                                 ItemStack[] slots, int selectedItemSlot, int dataVersion) { }

    /** The file as written by a save, the precondition of the following one. */
    public record SavedSnapshot(byte[] rawBytes, byte[] sha256) { }

    /** The player is online or logging in, so their file belongs to the server. */
    public static final class LoginFencedException extends IOException {
        public LoginFencedException(String message) {
            super(message);
        }
    }

    /** The file changed since it was loaded. */
    public static final class CasConflictException extends IOException {
        public CasConflictException(String message) {
            super(message);
        }
    }

    /** The file is at another DataVersion than the server's and would be rewritten across versions. */
    public static final class DataVersionRewriteException extends IOException {
        public DataVersionRewriteException(String message) {
            super(message);
        }
    }

    private final Path playerDataDir;
    private final PlayerDataCodec codec;
    private final Set<UUID> online = new HashSet<>();
    /** Fence deadlines in epoch milliseconds; an expired fence no longer counts. */
    private final Map<UUID, Long> fences = new HashMap<>();

    public OfflinePlayerDataStore(Path playerDataDir, PlayerDataCodec codec) {
        this.playerDataDir = Objects.requireNonNull(playerDataDir, "playerDataDir");
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    public Path playerDataDir() {
        return playerDataDir;
    }

    public int currentDataVersion() {
        return codec.currentDataVersion();
    }

    public void runCodecSelfTest() throws IOException {
        codec.selfTest();
    }

    public synchronized void markOnline(UUID uuid) {
        online.add(uuid);
        fences.remove(uuid);
    }

    public synchronized void markOffline(UUID uuid) {
        online.remove(uuid);
        fences.remove(uuid);
    }

    /** Fences the player's file for a login; waits for a save that holds the lock. */
    public synchronized void beginLoginFence(UUID uuid, long timeoutMillis) {
        fences.put(uuid, System.currentTimeMillis() + Math.max(0L, timeoutMillis));
    }

    public synchronized void clearLoginFence(UUID uuid) {
        fences.remove(uuid);
    }

    public synchronized boolean isOnlineOrFenced(UUID uuid) {
        if (online.contains(uuid)) return true;
        Long until = fences.get(uuid);
        if (until == null) return false;
        if (System.currentTimeMillis() < until) return true;
        fences.remove(uuid);
        return false;
    }

    private Path file(UUID uuid) {
        return playerDataDir.resolve(uuid + ".dat");
    }

    public LoadedSnapshot load(UUID uuid, InspectionLayout.InspectionType type) throws IOException {
        if (isOnlineOrFenced(uuid)) throw new LoginFencedException(uuid + " is online or logging in");
        Path file = file(uuid);
        if (!Files.isRegularFile(file)) throw new FileNotFoundException(file.toString());
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (java.nio.file.NoSuchFileException e) {
            throw new FileNotFoundException(file.toString());
        }
        PlayerDataReceiptProof.Snapshot proof = PlayerDataReceiptProof.inspect(bytes);
        // Refuses newer data before the codec runs.
        if (proof.dataVersion() > codec.currentDataVersion()) {
            throw new PlayerDataCodec.DataVersionTooNewException(proof.dataVersion(), codec.currentDataVersion());
        }
        PlayerDataCodec.LoadedData data = codec.read(bytes, type);
        // The file's own DataVersion is reported, not the upgraded one, so callers can refuse to
        // rewrite older files.
        return new LoadedSnapshot(bytes, sha256(bytes), Map.copyOf(proof.bukkitValues()), data.slots(),
                proof.selectedItemSlot(), proof.dataVersion());
    }

    /**
     * Writes the slots over the loaded base when the file still has the expected hash. The result
     * must keep the loaded BukkitValues, or nothing is written.
     */
    public synchronized SavedSnapshot save(UUID uuid, InspectionLayout.InspectionType type, byte[] expectedHash,
                                           byte[] rawBytes, Map<String, String> bukkitValues, ItemStack[] slots)
            throws IOException {
        if (isOnlineOrFenced(uuid)) throw new LoginFencedException(uuid + " is online or logging in");
        Path file = file(uuid);
        if (!Files.isRegularFile(file)) throw new CasConflictException(file + " no longer exists");
        byte[] current = Files.readAllBytes(file);
        if (!MessageDigest.isEqual(sha256(current), expectedHash)) {
            throw new CasConflictException(file + " changed since it was loaded");
        }
        PlayerDataReceiptProof.Snapshot proof = PlayerDataReceiptProof.inspect(current);
        int server = codec.currentDataVersion();
        if (proof.dataVersion() != server) {
            throw new DataVersionRewriteException("DataVersion " + proof.dataVersion() + " != server DataVersion " + server);
        }
        byte[] written = codec.write(rawBytes, type, slots);
        PlayerDataReceiptProof.Snapshot after = PlayerDataReceiptProof.inspect(written);
        if (!after.bukkitValues().equals(bukkitValues)) {
            throw new IOException("rewrite of " + file + " would change its BukkitValues");
        }
        Path temp = file.resolveSibling(uuid + ".dat.allium-tmp");
        Files.write(temp, written);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        return new SavedSnapshot(written, sha256(written));
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
