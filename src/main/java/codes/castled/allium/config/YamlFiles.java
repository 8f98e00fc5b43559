/*
 * Both public methods build the text the same way, compare it with the disk copy and write only
 * when it differs. normalize also keeps a one-time .before-format backup. replace keeps no backup
 * and also creates a file that is missing.
 */
package codes.castled.allium.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

/** Writes managed YAML files atomically through a temporary file in the same directory. */
public final class YamlFiles {

    private YamlFiles() {
    }

    public static void normalize(Path file, YamlConfiguration yaml) throws IOException {
        String normalized = text(file, yaml);
        String current = Files.readString(file);
        if (normalized.equals(current)) {
            return;
        }
        // The backup is made only once, so it holds the oldest pre-format copy.
        Path backup = file.resolveSibling(file.getFileName() + ".before-format");
        if (!Files.exists(backup)) {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        write(file, normalized);
    }

    public static void replace(Path file, YamlConfiguration yaml) throws IOException {
        String normalized = text(file, yaml);
        if (!Files.exists(file) || !normalized.equals(Files.readString(file))) {
            write(file, normalized);
        }
    }

    private static String text(Path file, YamlConfiguration yaml) {
        String value = yaml.saveToString();
        // Only config.yml with a sign-use-per-second key gets its enabledSigns list rewritten,
        // with the disabled types commented out.
        if (file.getFileName().toString().equals("config.yml") && yaml.contains("sign-use-per-second")) {
            value = SignConfigComments.format(value, yaml.getStringList("enabledSigns"));
        }
        return value;
    }

    private static void write(Path file, String value) throws IOException {
        // The temp file sits in the target's directory so the atomic move stays on one file
        // system.
        Path temp = Files.createTempFile(file.getParent(), ".allium-yaml-", ".tmp");
        try {
            Files.writeString(temp, value);
            try {
                if (Files.exists(file)) {
                    Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(file));
                }
            } catch (UnsupportedOperationException ignored) {
                // Preserve the platform's default permissions when they are not POSIX permissions.
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes what is
            // left after a failed write or move.
            Files.deleteIfExists(temp);
        }
    }
}
