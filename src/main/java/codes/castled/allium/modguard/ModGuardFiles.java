/*
 * Produces the configuration ModGuard runs on. bundled parses the modguard.yml shipped in the jar,
 * and load parses the copy in the data folder, creating it first when absent. On creation, legacy
 * settings found through the Locator are merged into the bundled defaults by LegacyModGuard, an
 * audit report is written, and the merged defaults are saved as the new file.
 */
package codes.castled.allium.modguard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ModGuardFiles {

    public static final String FILE = "modguard.yml";

    @FunctionalInterface
    public interface Locator {
        /**
         * The returned path is only used when it is a regular file, so it may point to a file that
         * does not exist.
         */
        Path find(String sourceName) throws IOException;
    }

    private final Path folder;

    /**
     * Returns the packaged resource stream, or null when it is missing, which bundled turns into
     * an IOException.
     */
    private final Function<String, InputStream> resources;

    private final Consumer<String> log;

    private final Locator legacy;

    public ModGuardFiles(Path folder, Function<String, InputStream> resources,
                         Consumer<String> log, Locator legacy) {
        this.folder = folder;
        this.resources = resources;
        this.log = log;
        this.legacy = legacy;
    }

    public YamlConfiguration bundled() throws IOException, InvalidConfigurationException {
        YamlConfiguration configuration = new YamlConfiguration();
        try (InputStream input = resources.apply(FILE)) {
            if (input == null) throw new IOException(FILE + " is missing from the jar");
            configuration.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        return configuration;
    }

    public YamlConfiguration load() throws IOException, InvalidConfigurationException {
        Path file = folder.resolve(FILE);
        // An existing file is never overwritten, so migration runs only on the first creation.
        if (!Files.exists(file)) create(file);
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.load(file.toFile());
        return configuration;
    }

    private void create(Path target) throws IOException, InvalidConfigurationException {
        YamlConfiguration defaults = bundled();
        ConfigurationSection section = null;
        String origin = null;
        // A dedicated modguard/config.yml wins as a whole file; otherwise the modguard section of
        // config.legacy.yml, then config.yml, is taken from the first that has one.
        Path found = legacy.find("modguard/config.yml");
        if (Files.isRegularFile(found)) {
            section = read(found);
            origin = folder.relativize(found).toString();
        } else for (String name : new String[]{"config.legacy.yml", "config.yml"}) {
            found = legacy.find(name);
            if (!Files.isRegularFile(found)) continue;
            ConfigurationSection aggregate = read(found).getConfigurationSection("modguard");
            if (aggregate != null) {
                section = aggregate;
                origin = folder.relativize(found) + " (modguard section)";
                break;
            }
        }
        Path legacyRules = legacy.find("modguard/rules.yml");
        YamlConfiguration rules = Files.isRegularFile(legacyRules) ? read(legacyRules) : null;
        // A legacy rules file alone is enough to trigger migration and the report.
        if (section != null || rules != null) {
            LegacyModGuard.Result result = LegacyModGuard.apply(section, rules, defaults);
            StringBuilder report = new StringBuilder()
                    .append("# Legacy ModGuard settings carried into modguard.yml on ")
                    .append(LocalDate.now()).append(".\n")
                    .append("# From: ").append(origin == null ? "-" : origin).append("; rules: ")
                    .append(rules == null ? "bundled" : folder.relativize(legacyRules)).append('\n');
            result.copied().forEach(line -> report.append("copied   ").append(line).append('\n'));
            result.retired().forEach(line -> report.append("retired  ").append(line).append('\n'));
            Path audit = folder.resolve(REPORT);
            Files.createDirectories(audit.getParent());
            Files.writeString(audit, report.toString());
            log.accept("[ModGuard] Carried legacy ModGuard settings into modguard.yml: "
                    + result.copied().size() + " kept, " + result.retired().size()
                    + " retired; see import/modguard-migration.txt.");
        }
        // The folder may not exist yet on a first run, so it is created before saving.
        Files.createDirectories(folder);
        defaults.save(target.toFile());
    }

    static final String REPORT = "import/modguard-migration.txt";

    private static YamlConfiguration read(Path path)
            throws IOException, InvalidConfigurationException {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.load(path.toFile());
        return configuration;
    }
}
