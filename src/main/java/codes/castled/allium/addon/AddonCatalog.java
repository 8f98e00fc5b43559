/*
 * The official Allium addons: their keys (used in addons.enabled.<key> and the addon commands),
 * plugin names and descriptions, and how a release's jar and checksum file are named and found
 * under a release base URL (<base>/v<version>/<file>). An addon counts as enabled unless
 * addons.enabled.<key> says false; auto-download needs the key set to true explicitly.
 */
package codes.castled.allium.addon;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

public final class AddonCatalog {

    /** The release base the official SHA256SUMS.txt may be trusted from. */
    public static final String OFFICIAL_RELEASE_BASE = "https://github.com/example-maintainer/Allium/releases/download";

    /**
     * One official addon. The display name is the plugin name its plugin.yml declares; the key is
     * its lower-cased form.
     */
    public record Entry(String key, String displayName, String description) {

        /** The release asset name, e.g. Allium-Importer-1.4.0.jar. */
        public String jarFileName(String releaseVersion) {
            return "Allium-" + displayName + "-" + bare(releaseVersion) + ".jar";
        }
    }

    private static final List<Entry> OFFICIAL = List.of(
            new Entry("importer", "Importer", "Imports data from other plugins and from legacy Allium"),
            new Entry("ores", "Ores", "Ore generation and world pre-generation"),
            new Entry("partylocator", "PartyLocator", "Parties and a locator for party members"),
            new Entry("spawnercraft", "SpawnerCraft", "Craftable and upgradable spawners"));

    private AddonCatalog() {
    }

    public static List<Entry> official() {
        return OFFICIAL;
    }

    /** Finds an entry by key or display name, ignoring case and surrounding spaces. */
    public static Optional<Entry> find(@Nullable String query) {
        if (query == null) return Optional.empty();
        String wanted = query.trim();
        for (Entry entry : OFFICIAL) {
            if (entry.key().equalsIgnoreCase(wanted) || entry.displayName().equalsIgnoreCase(wanted)) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    /** The addons.enabled key for a plugin name: the catalog key, or the lower-cased name. */
    public static String keyOf(String name) {
        return find(name).map(Entry::key).orElse(name.trim().toLowerCase(Locale.ROOT));
    }

    /** Enabled unless addons.enabled.<key> is false; no config counts as enabled. */
    public static boolean isEnabledInConfig(@Nullable FileConfiguration config, String name) {
        if (config == null) return true;
        return config.getBoolean("addons.enabled." + keyOf(name), true);
    }

    /** True only when addons.enabled.<key> is set to true. */
    public static boolean isExplicitlyEnabled(@Nullable FileConfiguration config, Entry entry) {
        String path = "addons.enabled." + entry.key();
        return config != null && config.isSet(path) && config.getBoolean(path, false);
    }

    /** The configured release version when set, otherwise the plugin's own version. */
    public static String releaseVersion(String pluginVersion, @Nullable String configured) {
        if (configured != null && !configured.isBlank()) return configured.trim();
        return pluginVersion == null ? "" : pluginVersion.trim();
    }

    public static String downloadUrl(String baseUrl, String releaseVersion, Entry entry) {
        return releaseDirectory(baseUrl, releaseVersion) + entry.jarFileName(releaseVersion);
    }

    public static String checksumsUrl(String baseUrl, String releaseVersion) {
        return releaseDirectory(baseUrl, releaseVersion) + "SHA256SUMS.txt";
    }

    public static boolean isOfficialReleaseBase(@Nullable String baseUrl) {
        return baseUrl != null && trimSlash(baseUrl).equalsIgnoreCase(OFFICIAL_RELEASE_BASE);
    }

    private static String releaseDirectory(String baseUrl, String releaseVersion) {
        return trimSlash(baseUrl) + "/v" + bare(releaseVersion) + "/";
    }

    private static String trimSlash(String url) {
        String trimmed = url.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    /** The version without one leading v. */
    private static String bare(String version) {
        String trimmed = version == null ? "" : version.trim();
        return trimmed.startsWith("v") || trimmed.startsWith("V") ? trimmed.substring(1) : trimmed;
    }
}
