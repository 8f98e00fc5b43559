/*
 * SHA-256 helpers for addon downloads: the digest of a file, checks and normal form of hex
 * digests, a constant-time comparison, the sha256sum manifest format ("<hex>  <file>", one a line,
 * an optional * before binary file names), the digests bundled in the plugin jar
 * (addon-checksums.txt, same format) and the pin an admin sets in addons.checksums.<key>, either
 * one digest or one per release version.
 */
package codes.castled.allium.addon;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

public final class AddonChecksums {

    /** The bundled digest list inside the plugin jar. */
    static final String BUNDLED_RESOURCE = "addon-checksums.txt";

    private AddonChecksums() {
    }

    /** File name to digest from the bundled list; empty when the jar carries none. */
    public static Map<String, String> loadBundled() {
        try (InputStream in = AddonChecksums.class.getClassLoader().getResourceAsStream(BUNDLED_RESOURCE)) {
            if (in == null) return Map.of();
            return parseManifest(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Map.of();
        }
    }

    /** File name to lower-case digest; lines that are blank, comments or malformed are skipped. */
    public static Map<String, String> parseManifest(String manifest) {
        Map<String, String> digests = new LinkedHashMap<>();
        if (manifest == null) return digests;
        for (String raw : manifest.split("\\R")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            if (parts.length != 2 || !isValidSha256(parts[0])) continue;
            String file = parts[1].trim();
            if (file.startsWith("*")) file = file.substring(1);
            if (!file.isEmpty()) digests.put(file, normalizeSha256(parts[0]));
        }
        return digests;
    }

    public static String sha256Hex(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static boolean isValidSha256(@Nullable String value) {
        return value != null && value.trim().matches("[0-9a-fA-F]{64}");
    }

    public static String normalizeSha256(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /** Compares two hex digests without regard to case, in time independent of where they differ. */
    public static boolean digestsEqual(@Nullable String expected, @Nullable String actual) {
        if (expected == null || actual == null) return false;
        return MessageDigest.isEqual(
                normalizeSha256(expected).getBytes(StandardCharsets.US_ASCII),
                normalizeSha256(actual).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The pin in addons.checksums.<key>: a digest string, or a section of digests keyed by release
     * version (with or without a leading v). Empty when none is set.
     *
     * @throws IOException when the value set is not a SHA-256 digest
     */
    public static Optional<String> configuredPin(@Nullable FileConfiguration config, AddonCatalog.Entry entry,
                                                 String releaseVersion) throws IOException {
        if (config == null) return Optional.empty();
        String path = "addons.checksums." + entry.key();
        String value;
        if (config.isConfigurationSection(path)) {
            String bare = releaseVersion.startsWith("v") || releaseVersion.startsWith("V")
                    ? releaseVersion.substring(1) : releaseVersion;
            value = config.getString(path + "." + bare, config.getString(path + ".v" + bare));
        } else {
            value = config.getString(path);
        }
        if (value == null || value.isBlank()) return Optional.empty();
        if (!isValidSha256(value)) {
            throw new IOException(path + " is not a valid 64-character SHA-256 hex digest");
        }
        return Optional.of(normalizeSha256(value));
    }
}
