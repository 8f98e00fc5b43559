/*
 * The unknown-command hint a client shows when its command completion finds no such command.
 * configured reads it from hide.yml (settings.unknown-command-completion-help-message); merge
 * writes it, colour codes translated, into the hint language files of a pack zip; cleanup removes
 * the separate hint pack older versions left in ResourcePackManager's mixer, now that the hint
 * travels inside the core pack.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;
import codes.castled.allium.pack.CommandHintAssets;
import codes.castled.allium.pack.CorePackBuilder;
import codes.castled.allium.text.TextFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonObject;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CommandHintPack {

    /** The hint pack file older versions wrote into the mixer directory. */
    static final String LEGACY_FILE = "Allium_command_hint_resource_pack.zip";

    private CommandHintPack() {
    }

    /**
     * The configured hint, or "" when hide.yml or the setting is absent.
     *
     * @throws IllegalArgumentException when the setting is not a string of at most 4096 characters
     */
    public static String configured(PluginStart plugin) throws IOException, InvalidConfigurationException {
        Path file = plugin.getDataFolder().toPath().resolve("hide.yml");
        if (!Files.isRegularFile(file)) return "";
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        Object hint = yaml.get("settings.unknown-command-completion-help-message");
        if (hint == null) return "";
        if (!(hint instanceof String text && text.length() <= 4096)) {
            throw new IllegalArgumentException("invalid command hint");
        }
        return text;
    }

    /**
     * The pack with every hint file set to the hint. A blank hint returns the same array, so the
     * caller can tell that nothing changed.
     */
    public static byte[] merge(byte[] zip, String hint) throws IOException {
        if (hint == null || hint.isBlank()) return zip;
        if (zip == null) throw new IllegalArgumentException("no pack to put the command hint into");
        SortedMap<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) files.put(entry.getName(), in.readAllBytes());
            }
        }
        if (files.isEmpty()) throw new IllegalArgumentException("the pack is not a zip archive");
        JsonObject strings = new JsonObject();
        strings.addProperty("command.unknown.command", TextFormatter.parse(hint).toLegacy());
        byte[] json = strings.toString().getBytes(StandardCharsets.UTF_8);
        for (String path : CommandHintAssets.PATHS) {
            files.put(path, json);
        }
        return CorePackBuilder.zip(files);
    }

    /** Deletes the old loose hint pack from the mixer directory, if it is there. */
    public static void cleanup(PluginStart plugin, Path mixerDirectory) throws IOException {
        if (mixerDirectory == null) return;
        Path old = mixerDirectory.resolve(LEGACY_FILE);
        if (Files.deleteIfExists(old)) {
            plugin.logger().info("Removed the old command hint pack " + old + "; the hint is now part of Allium's pack.");
        }
    }
}
