/*
 * Converts a player's gzip-compressed NBT save data to and from the item arrays the inspection
 * views show: the 41-slot player inventory for INVSEE and the 27-slot ender chest. Reads refuse
 * data written by a newer server than this one with DataVersionTooNewException; writes start from
 * a base blob and replace only the list of the chosen type. CraftBukkitPlayerDataCodec is the
 * server-backed implementation.
 */
package codes.castled.allium.moderation;

import java.io.IOException;

import org.bukkit.inventory.ItemStack;

/** Reads and writes the inventory or ender chest list of a player-data blob. */
public interface PlayerDataCodec {

    /** The slots read from a blob and the DataVersion its compound holds after upgrading. */
    record LoadedData(int dataVersion, ItemStack[] slots) { }

    /** Raised when a blob's DataVersion is above the server's, so it cannot be read safely. */
    final class DataVersionTooNewException extends IOException {
        private final int dataVersion;
        private final int serverDataVersion;

        public DataVersionTooNewException(int dataVersion, int serverDataVersion) {
            super("player data DataVersion " + dataVersion + " is newer than the server's " + serverDataVersion);
            this.dataVersion = dataVersion;
            this.serverDataVersion = serverDataVersion;
        }

        public int dataVersion() {
            return dataVersion;
        }

        public int serverDataVersion() {
            return serverDataVersion;
        }
    }

    /** The DataVersion the running server writes. */
    int currentDataVersion();

    LoadedData read(byte[] compressedNbt, InspectionLayout.InspectionType type) throws IOException;

    /** Returns a new blob equal to the base except for the chosen type's item list. */
    byte[] write(byte[] baseCompressedNbt, InspectionLayout.InspectionType type, ItemStack[] playerSlots)
            throws IOException;

    /** Runs a full write and read cycle on synthetic data; throws when anything does not survive. */
    void selfTest() throws IOException;
}
