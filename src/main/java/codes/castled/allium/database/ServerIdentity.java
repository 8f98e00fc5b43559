/*
 * Reads this server's identifier from a ".server-id" file in the given folder, and creates that
 * file with a random "server-" UUID on first start. CREATE_NEW makes creation atomic, so when two
 * starts race, the one that loses reads the winner's value instead of overwriting it. Every stored
 * value is trimmed and checked before it is returned.
 */
package codes.castled.allium.database;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/** This server's stable identity, kept in a file inside the given folder. */
public final class ServerIdentity {

    private ServerIdentity() {}

    public static String load(Path folder) throws IOException {
        Path file = folder.resolve(".server-id");
        if (!Files.exists(file)) {
            Files.createDirectories(folder);
            String fresh = "server-" + UUID.randomUUID();
            try {
                Files.writeString(file, fresh + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                return fresh;
            } catch (FileAlreadyExistsException ignored) {
                // The file appeared in the meantime; read the identity it holds.
            }
        }
        // The trim removes the trailing newline that creation writes, so a fresh file and a
        // reloaded one yield the same string.
        String id = Files.readString(file, StandardCharsets.UTF_8).trim();
        // A garbled file stops startup instead of quietly replacing the identity.
        if (!id.matches("[A-Za-z0-9_.:-]{1,64}")) {
            throw new IOException("invalid " + file + "; restore the original server ID to preserve recovery ownership");
        }
        return id;
    }
}
