/*
 * Finds which enabled addons carry a resource pack zip and routes each one to a delivery target.
 * discover reads each addon's pack bytes and delivery mode into Discovered records. mergeIntoBase
 * then folds the ALLIUM-mode packs into the core pack, and exportRspm copies the mixer-bound packs
 * into the mixer directory and reconciles the export ledger. Both later steps consume the list
 * from discover, so it must run first; which step an ALLIUM addon reaches also depends on the
 * configured owner.
 */
package codes.castled.allium.pack.delivery;

import codes.castled.allium.addon.AddonInventory;
import codes.castled.allium.pack.PackMerger;
import codes.castled.allium.pack.ResourcePackSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Discovery and routing for addon-contributed resource packs.
 *
 * An addon jar ships its pack zip as an ordinary entry, named by
 * {@link AddonInventory.ValidatedAddon#packResource()}. Allium reads the raw
 * bytes and decides how they ship:
 *
 * <ul>
 *   <li>{@code allium} (default): merge into Allium's own core pack via
 *       {@link PackMerger}.</li>
 *   <li>{@code rspm}: copy the zip into ResourcePackManager's mixer directory
 *       ({@code <addon>_resource_pack.zip}).</li>
 *   <li>{@code none}: skip this addon's pack entirely.</li>
 * </ul>
 */
public final class AddonPacks {

    /** One {@link AddonInventory.ValidatedAddon} that ships a pack. */
    public record Discovered(String addonName, Mode mode, byte[] zipBytes) {
        /** True when this addon's pack is written into the mixer directory (dedicated delivery, or Allium delivery under resource-pack export). */
        boolean exportsToMixer(ResourcePackSettings.Owner owner) {
            // RSPM packs always go to the mixer, ALLIUM packs only under the RPM_EXPORT owner, and
            // NONE packs never.
            return mode == Mode.RSPM || (mode == Mode.ALLIUM && owner == ResourcePackSettings.Owner.RPM_EXPORT);
        }
    }

    /** How an addon's pack ships. */
    public enum Mode {
        ALLIUM,
        RSPM,
        NONE;

        /**
         * A missing or blank value means ALLIUM. Matching ignores case and surrounding spaces, so
         * ' RPM-Export ' becomes RSPM. An unknown value logs a warning naming the addon and falls
         * back to ALLIUM instead of failing.
         */
        static Mode parse(@Nullable String raw, String addonName, PackExport.Logs logs) {
            if (raw == null || raw.isBlank()) {
                return ALLIUM;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "allium" -> ALLIUM;
                case "rspm", "rpm", "rpm-export" -> RSPM;
                case "none" -> NONE;
                default -> {
                    logs.warning().accept("Addon " + addonName + " has invalid resource-pack.delivery '" + raw
                            + "' (expected allium, rspm, or none); defaulting to allium.");
                    yield ALLIUM;
                }
            };
        }
    }

    private AddonPacks() {
    }

    /**
     * Scans the addons directory for enabled addons that declare a pack
     * entry, reading its bytes and delivery mode.
     */
    public static List<Discovered> discover(@Nullable Path pluginDataDirectory, PackExport.Logs logs) {
        // The cast selects the FileConfiguration overload, because a bare null would be ambiguous
        // with the AddonInventory overload.
        return discover(pluginDataDirectory, (FileConfiguration) null, logs);
    }

    /** Scans with server config overrides; see {@link #discover(Path, PackExport.Logs)}. */
    public static List<Discovered> discover(@Nullable Path pluginDataDirectory, @Nullable FileConfiguration serverConfig, PackExport.Logs logs) {
        if (pluginDataDirectory == null) {
            return List.of();
        }
        Path addonsDir = pluginDataDirectory.resolve("addons");
        // A missing addons directory gives an empty list without calling AddonInventory.scan at
        // all.
        if (!Files.isDirectory(addonsDir)) {
            return List.of();
        }
        return discover(pluginDataDirectory, AddonInventory.scan(addonsDir, serverConfig), logs);
    }

    /** Derives pack deliveries from an already-computed inventory instead of rescanning the addons directory. */
    public static List<Discovered> discover(@Nullable Path pluginDataDirectory, AddonInventory inventory, PackExport.Logs logs) {
        if (pluginDataDirectory == null || inventory == null) {
            return List.of();
        }
        Path addonsDir = pluginDataDirectory.resolve("addons");
        // Rejected addons are only reported here; they never produce a Discovered entry.
        for (AddonInventory.RejectedAddon rejected : inventory.rejected()) {
            logs.warning().accept("Skipping pack discovery for " + rejected.jarPath().getFileName()
                    + (rejected.name() != null ? " (" + rejected.name() + ")" : "") + ": " + rejected.detail() + ".");
        }
        List<Discovered> discovered = new ArrayList<>();
        for (AddonInventory.ValidatedAddon addon : inventory.enabled()) {
            String packResource = addon.packResource();
            // An addon that declares no pack entry is skipped without any log line.
            if (packResource == null) {
                continue;
            }
            Path jarPath = addon.jarPath();
            String name = addon.name();
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                // The mode is read before the pack entry is checked, so an addon set to none is
                // skipped with an info line even when its declared entry is missing. The parent of
                // the absolute plugin data directory is the first place searched for a config.
                Mode mode = readDeliveryMode(pluginDataDirectory.toAbsolutePath().getParent(), addonsDir, jar, name, logs);
                if (mode == Mode.NONE) {
                    logs.info().accept("Addon " + name + " resource pack delivery is set to none; skipping.");
                    continue;
                }
                JarEntry entry = jar.getJarEntry(packResource);
                if (entry == null || entry.isDirectory()) {
                    logs.warning().accept("Addon " + name + " declares allium-pack: '" + packResource
                            + "' but that entry is missing from " + jarPath.getFileName() + "; skipping.");
                    continue;
                }
                byte[] bytes;
                try (InputStream in = jar.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                // A zero-length entry is treated like a missing one, so no empty zip reaches the
                // merger or the mixer.
                if (bytes.length == 0) {
                    logs.warning().accept("Addon " + name + " pack entry '" + packResource + "' is empty; skipping.");
                    continue;
                }
                discovered.add(new Discovered(name, mode, bytes));
            } catch (IOException exception) {
                logs.warning().accept("Could not inspect addon jar " + jarPath.getFileName() + " for resource packs: " + exception.getMessage());
            }
        }
        // The returned list is unmodifiable and keeps the order of inventory.enabled().
        return List.copyOf(discovered);
    }

    /**
     * Merges every {@link Mode#ALLIUM} addon's bytes into Allium's core pack.
     * Returns the base pack unchanged when nothing is merged or the merge fails.
     */
    public static PackSource mergeIntoBase(PackSource base, List<Discovered> discovered, PackExport.Logs logs) {
        // Contributions keep the order of the discovered list, and that order is what
        // PackMerger.merge receives.
        List<PackMerger.Contribution> contributions = new ArrayList<>();
        List<String> merged = new ArrayList<>();
        for (Discovered addon : discovered) {
            if (addon.mode() == Mode.ALLIUM) {
                contributions.add(new PackMerger.Contribution(addon.addonName(), addon.zipBytes()));
                merged.add(addon.addonName());
            }
        }
        // With no ALLIUM addons the same base object is returned, so its bytes, hash and source
        // stay as they were.
        if (contributions.isEmpty()) {
            return base;
        }
        try {
            PackMerger.Result result = PackMerger.merge(base.bytes(), contributions);
            for (String warning : result.warnings()) {
                logs.warning().accept(warning);
            }
            // The SHA-1 is recomputed over the merged bytes. The source label appends the addon
            // names: a base source of core with addons a and b becomes 'core + a, b'. The base
            // override value is carried over unchanged.
            String sha1 = PackExport.sha1(result.bytes());
            String source = base.source() + " + " + String.join(", ", merged);
            logs.info().accept("Merged addon resource pack(s) [" + String.join(", ", merged)
                    + "] into Allium's core pack (" + result.bytes().length + " bytes, SHA-1 " + sha1 + ").");
            return new PackSource(result.bytes(), sha1, source, base.override());
        } catch (IOException exception) {
            logs.warning().accept("Could not merge addon resource pack(s) " + merged
                    + ": " + exception.getMessage() + "; delivering base pack only.");
            return base;
        }
    }

    /** The result of exporting addon packs to ResourcePackManager's mixer: paths and SHA-1s staged this pass plus any files reconciled away this pass. */
    public record RspmExportResult(PackExport.ExportStatus status, Map<Path, String> exported,
                                   List<Path> removedStale) {
        public RspmExportResult {
            // Null maps and lists become empty ones, and both are stored as unmodifiable copies.
            exported = exported == null ? Map.of() : Map.copyOf(exported);
            removedStale = removedStale == null ? List.of() : List.copyOf(removedStale);
        }
    }

    /**
     * Copies mixer-bound addon packs into ResourcePackManager's mixer
     * directory. ALLIUM-delivered addons are exported only under
     * {@link ResourcePackSettings.Owner#RPM_EXPORT}; RSPM-delivered addons
     * always export.
     */
    public static RspmExportResult exportRspm(Path pluginDataDirectory, ResourcePackSettings settings, List<Discovered> discovered,
                                              PackExport.Logs logs) {
        // The ledger is kept under the Allium subfolder of the given directory, while relative
        // mixer paths resolve against the given directory itself.
        return exportRspm(pluginDataDirectory.resolve("Allium"), pluginDataDirectory, settings, discovered, logs);
    }

    /** Same as {@link #exportRspm(Path, ResourcePackSettings, List, PackExport.Logs)} with an explicit base directory for relative mixer paths. */
    public static RspmExportResult exportRspm(Path pluginDataDirectory, Path baseDirectory, ResourcePackSettings settings,
                                              List<Discovered> discovered, PackExport.Logs logs) {
        List<Discovered> mixerBound = discovered.stream().filter(addon -> addon.exportsToMixer(settings.owner())).toList();
        if (mixerBound.isEmpty()) {
            // Even with nothing to export, the ledger is reconciled against an empty map (as a dry
            // run when configured), and the paths it returns become removedStale.
            return new RspmExportResult(settings.dryRun() ? PackExport.ExportStatus.DRY_RUN : PackExport.ExportStatus.UNCHANGED, Map.of(), PackExportLedger.reconcile(pluginDataDirectory, "addon", Map.of(), settings.dryRun(), logs));
        }
        Path mixerConfig = Path.of(settings.mixerDirectory());
        Path mixerDirectory = mixerConfig.isAbsolute() ? mixerConfig : baseDirectory.resolve(mixerConfig);
        String prefix = settings.dryRun() ? "[rspm dry run] " : "";
        if (!Files.isDirectory(mixerDirectory)) {
            logs.warning().accept(prefix + "ResourcePackManager's mixer directory " + mixerDirectory
                    + " does not exist; could not export addon pack(s). Install ResourcePackManager or set resource-pack.rpm-export.mixer-directory.");
            // A missing mixer directory returns before any ledger reconciliation, so files
            // recorded by earlier passes are left alone.
            return new RspmExportResult(PackExport.ExportStatus.MISSING_DIRECTORY, Map.of(), List.of());
        }
        Map<Path, String> exported = new LinkedHashMap<>();
        boolean changed = false;
        boolean failed = false;
        for (Discovered addon : mixerBound) {
            // Every character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, so addon 'My Addon!' targets My_Addon__resource_pack.zip. Two names that
            // sanitize to the same text share one target path and one map key.
            Path target = mixerDirectory.resolve(addon.addonName().replaceAll("[^A-Za-z0-9._-]", "_") + "_resource_pack.zip");
            String sha1 = PackExport.sha1(addon.zipBytes());
            try {
                if (settings.dryRun()) {
                    logs.info().accept(prefix + "Would write addon " + addon.addonName() + " pack to " + target
                            + " (" + addon.zipBytes().length + " bytes, SHA-1 " + sha1 + "). Nothing was written.");
                    // A dry run still records the path and hash, so the ledger preview below sees
                    // the full intended set.
                    exported.put(target, sha1);
                    continue;
                }
                // changed becomes true only when some file was actually written; files kept as
                // they were still count in exported.
                boolean wrote = PackExport.writeIfDifferent(target, addon.zipBytes());
                if (wrote) {
                    changed = true;
                }
                exported.put(target, sha1);
                logs.info().accept((wrote ? "Wrote" : "Kept")
                        + " addon " + addon.addonName() + " resource pack in ResourcePackManager's mixer: "
                        + target + " (" + addon.zipBytes().length + " bytes, SHA-1 " + sha1 + ").");
            } catch (IOException exception) {
                // A path that failed to write never enters exported, which is why reconciliation
                // is skipped below.
                failed = true;
                logs.warning().accept("Could not write addon " + addon.addonName() + " pack to " + target + ": " + exception.getMessage());
            }
        }
        if (settings.dryRun()) {
            // The dry-run reconcile result is discarded, so removedStale is always empty on a dry
            // run.
            PackExportLedger.reconcile(pluginDataDirectory, "addon", exported, true, logs);
            return new RspmExportResult(PackExport.ExportStatus.DRY_RUN, exported, List.of());
        }
        // Staging one file failed → keep the previous set intact; reconciling
        // against an incomplete map would delete good files for the failure.
        List<Path> removedStale = failed ? List.of() : PackExportLedger.reconcile(pluginDataDirectory, "addon", exported, false, logs);
        return new RspmExportResult(changed ? PackExport.ExportStatus.WRITTEN : PackExport.ExportStatus.UNCHANGED, exported, removedStale);
    }

    /** Reads the addon's delivery mode: on-disk configs override the jar's baked-in values, defaulting to ALLIUM. */
    private static Mode readDeliveryMode(@Nullable Path serverDir, Path addonsDir, JarFile jar, String addonName,
                                         PackExport.Logs logs) {
        // Lookup order is the directory beside the plugin data directory, then the addons
        // directory, then the jar's own config.yml, and the first source that has the key wins.
        List<Path> configFallbacks = new ArrayList<>();
        if (serverDir != null) {
            configFallbacks.add(serverDir.resolve(addonName).resolve("config.yml"));
        }
        configFallbacks.add(addonsDir.resolve(addonName).resolve("config.yml"));
        for (Path configFile : configFallbacks) {
            if (!Files.isRegularFile(configFile)) {
                continue;
            }
            try {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile.toFile());
                // A config without the key does not end the search; the next location is tried.
                if (config.contains("resource-pack.delivery")) {
                    return Mode.parse(config.getString("resource-pack.delivery"), addonName, logs);
                }
            } catch (RuntimeException exception) {
                // A config that fails to load is logged and skipped, so the search falls through
                // to the next location.
                logs.warning().accept("Could not read " + configFile + ": " + exception.getMessage());
            }
        }
        YamlConfiguration jarConfig = readYamlEntry(jar, "config.yml");
        if (jarConfig != null && jarConfig.contains("resource-pack.delivery")) {
            return Mode.parse(jarConfig.getString("resource-pack.delivery"), addonName, logs);
        }
        return Mode.ALLIUM;
    }

    private static @Nullable YamlConfiguration readYamlEntry(JarFile jar, String entryName) {
        JarEntry entry = jar.getJarEntry(entryName);
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        try (InputStream in = jar.getInputStream(entry)) {
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // Any failure reading or parsing the jar's config.yml returns null, which
            // readDeliveryMode treats as no setting, and nothing is logged.
            return null;
        }
    }

    /**
     * Returns the trimmed value, or null when the input is null or only whitespace.
     */
    private static @Nullable String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
