/*
 * Builds an immutable plan for one pack generation from settings, the addon inventory and the
 * bundled core pack, then carries it out in a separate step. assemble discovers addon packs, picks
 * the core pack source and merges the command hint into it. For standalone delivery it also merges
 * Allium-delivered addons in, then lists every file the plan would own, writing nothing.
 * publishExports then exports addon packs, writes the core pack to the standalone file or the
 * mixer according to the owner, and retires earlier core mixer exports through the ledger.
 */
package codes.castled.allium.pack.delivery;

import codes.castled.allium.addon.AddonInventory;
import codes.castled.allium.hide.CommandHintPack;
import codes.castled.allium.pack.AssetManifest;
import codes.castled.allium.pack.ResourcePackSettings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * One planned generation: the core artifact and every addon carrier derived
 * from the domain inputs, plus the complete list of files Allium owns. Planning
 * writes nothing; {@link #publishExports} performs the outputs.
 */
public final class PackGeneration {

    /** Kind of file Allium may remove when it is no longer generated. */
    public enum OutputKind {
        STANDALONE_ZIP,
        STANDALONE_SHA1,
        MIXER_CORE,
        MIXER_ADDON
    }

    /** A generated path under Allium's exclusive control. */
    public record OwnedOutput(OutputKind kind, Path path, String sha1, String ownerName) {

        /**
         * Every component is required, so an owned output always names its kind, path, expected
         * pack digest and owner.
         */
        public OwnedOutput {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(path, "path");
            Objects.requireNonNull(sha1, "sha1");
            Objects.requireNonNull(ownerName, "ownerName");
        }
    }

    /** Filesystem outputs and the effectful addon export chosen for a plan. */
    public record PublishOutcome(
            PackGeneration generation,
            @Nullable Path standaloneFile,
            @Nullable PackExport.ExportResult coreMixer,
            AddonPacks.RspmExportResult addonMixer
    ) {

        /**
         * standaloneFile and coreMixer stay null when the owner is none, the core pack is absent
         * or its export failed; addonMixer is always set because addon export runs first in every
         * case.
         */
        public PublishOutcome {
            Objects.requireNonNull(generation, "generation");
            Objects.requireNonNull(addonMixer, "addonMixer");
        }
    }

    private final ResourcePackSettings settings;
    private final AddonInventory inventory;
    private final List<AddonPacks.Discovered> addonPacks;
    @Nullable
    private final PackSource coreArtifact;
    private final List<String> mergedAddonNames;
    private final String commandHint;
    private final List<OwnedOutput> ownedOutputs;

    private PackGeneration(
            ResourcePackSettings settings,
            AddonInventory inventory,
            List<AddonPacks.Discovered> addonPacks,
            @Nullable PackSource coreArtifact,
            List<String> mergedAddonNames,
            String commandHint,
            List<OwnedOutput> ownedOutputs
    ) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.inventory = Objects.requireNonNull(inventory, "inventory");
        this.addonPacks = List.copyOf(addonPacks);
        this.coreArtifact = coreArtifact;
        this.mergedAddonNames = List.copyOf(mergedAddonNames);
        // A null hint is stored as empty, so commandHint() never returns null.
        this.commandHint = commandHint != null ? commandHint : "";
        this.ownedOutputs = List.copyOf(ownedOutputs);
    }

    public static PackGeneration assemble(
            Path dataFolder,
            Path pluginRoot,
            @Nullable FileConfiguration config,
            ResourcePackSettings settings,
            @Nullable byte[] bundledCorePack,
            @Nullable String commandHint,
            PackExport.Logs logs
    ) {
        // Scans the data folder's addons directory with the given configuration and delegates to
        // the inventory overload.
        return assemble(
                dataFolder,
                pluginRoot,
                AddonInventory.scan(dataFolder == null ? null : dataFolder.resolve("addons"), config),
                settings,
                bundledCorePack,
                commandHint,
                logs
        );
    }

    public static PackGeneration assemble(
            Path dataFolder,
            Path pluginRoot,
            AddonInventory inventory,
            ResourcePackSettings settings,
            @Nullable byte[] bundledCorePack,
            @Nullable String commandHint,
            PackExport.Logs logs
    ) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        Objects.requireNonNull(pluginRoot, "pluginsFolder");
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(logs, "logs");

        // Addons are discovered in every owner mode because publishExports exports addon packs
        // even when the owner is none.
        List<AddonPacks.Discovered> discovered = AddonPacks.discover(dataFolder, inventory, logs);
        String hint = commandHint != null ? commandHint : "";

        boolean standalone = settings.owner() == ResourcePackSettings.Owner.STANDALONE;
        List<String> alliumAddons = discovered.stream()
                .filter(d -> d.mode() == AddonPacks.Mode.ALLIUM)
                .map(AddonPacks.Discovered::addonName)
                .toList();

        PackSource coreArtifact = null;
        // With owner none no core artifact is built, so addons asking for Allium delivery have
        // nothing to merge into; hence the warning.
        if (settings.owner() == ResourcePackSettings.Owner.NONE) {
            if (!alliumAddons.isEmpty()) {
                logs.warning().accept("Addon pack(s) " + alliumAddons + " requested resource-pack.delivery: allium, "
                        + "but Allium's resource-pack.owner is none. Set Allium's owner to standalone/rpm-export or set the addon's delivery to rspm.");
            }
        } else if (bundledCorePack == null) {
            logs.warning().accept("The core resource pack is missing from the plugin jar; nothing was exported or sent.");
        } else {
            // PackSource.choose picks between the configured pack file and the bundled bytes and
            // reports its own problems through the warning consumer.
            PackSource chosen = PackSource.choose(dataFolder, settings.packFile(), bundledCorePack, logs.warning());
            try {
                byte[] withHint = CommandHintPack.merge(chosen.bytes(), hint);
                // Reference comparison: a new source with a recomputed SHA-1 is built only when
                // merge returned a different array, keeping the source name and override flag.
                if (withHint != chosen.bytes()) {
                    chosen = new PackSource(withHint, PackExport.sha1(withHint), chosen.source(), chosen.override());
                }
            } catch (java.io.IOException | IllegalArgumentException hintFailure) {
                // A failed hint merge is logged and the pack is delivered without the hint.
                logs.warning().accept("Could not apply the configured command hint: " + hintFailure.getMessage());
            }
            // Only standalone delivery merges Allium-mode addon packs into the core zip; for the
            // mixer the core is exported alone.
            coreArtifact = standalone ? AddonPacks.mergeIntoBase(chosen, discovered, logs) : chosen;
        }

        List<OwnedOutput> ownedOutputs = computeOwnedOutputs(dataFolder, pluginRoot, settings, discovered, coreArtifact);
        // mergedAddonNames lists Allium-mode addons only when they were actually merged, that is,
        // a core exists and delivery is standalone.
        return new PackGeneration(
                settings,
                inventory,
                discovered,
                coreArtifact,
                coreArtifact != null && standalone ? alliumAddons : List.of(),
                hint,
                ownedOutputs
        );
    }

    /** Perform the planned filesystem outputs and addon export effects. */
    public PublishOutcome publishExports(
            Path dataFolder,
            Path pluginRoot,
            @Nullable List<AssetManifest.Tool> cachedLatestTools,
            PackExport.Logs logs
    ) {
        // Addon export runs first and unconditionally, so every outcome carries its result.
        AddonPacks.RspmExportResult addonResult = AddonPacks.exportRspm(dataFolder, pluginRoot, settings, addonPacks, logs);
        if (settings.owner() == ResourcePackSettings.Owner.NONE) {
            // With owner none, the previous core mixer export is retired if its bytes still match
            // the ledger.
            PackExport.reconcileUnusedCoreMixerExports(dataFolder, settings.dryRun(), logs);
            return new PublishOutcome(this, null, null, addonResult);
        }
        // Without a core pack nothing core-related is written and the core ledger entries are left
        // as they are.
        if (coreArtifact == null) {
            return new PublishOutcome(this, null, null, addonResult);
        }
        if (coreArtifact.override()) {
            logs.info().accept("Delivering " + coreArtifact.source() + " (SHA-1 " + coreArtifact.sha1() + ") instead of the bundled core pack.");
        }

        Path standaloneFile = null;
        PackExport.ExportResult coreMixer = null;
        try {
            if (settings.owner() == ResourcePackSettings.Owner.STANDALONE) {
                standaloneFile = PackExport.exportStandalone(dataFolder, coreArtifact.bytes(), logs);
                // After a standalone write, any core pack Allium earlier placed in the mixer is
                // retired through the core-scope ledger.
                PackExport.reconcileUnusedCoreMixerExports(dataFolder, settings.dryRun(), logs);
            } else {
                // A null tool list becomes empty, so the mixer audit then checks no carrier files.
                List<AssetManifest.Tool> ledger = cachedLatestTools != null ? cachedLatestTools : List.of();
                coreMixer = PackExport.exportToMixer(dataFolder, pluginRoot, settings, coreArtifact.bytes(), ledger, logs);
            }
        } catch (IOException | RuntimeException exportFailure) {
            // Export errors are only logged and leave the matching outcome field null, which
            // formatRpmReloadReply turns into its failure message.
            logs.warning().accept("Could not export the core resource pack for "
                    + settings.owner().configName() + ": " + exportFailure);
        }
        return new PublishOutcome(this, standaloneFile, coreMixer, addonResult);
    }

    private static List<OwnedOutput> computeOwnedOutputs(
            Path dataFolder,
            Path pluginRoot,
            ResourcePackSettings settings,
            List<AddonPacks.Discovered> discovered,
            @Nullable PackSource coreArtifact
    ) {
        List<OwnedOutput> outputs = new ArrayList<>();
        Path mixerRoot = Path.of(settings.mixerDirectory());
        // Resolved exactly as exportToMixer does, so these paths match the files actually written.
        Path mixerDir = mixerRoot.isAbsolute() ? mixerRoot : pluginRoot.resolve(mixerRoot);

        if (coreArtifact != null) {
            if (settings.owner() == ResourcePackSettings.Owner.STANDALONE) {
                Path standaloneFile = dataFolder.resolve(PackExport.STANDALONE_DIRECTORY).resolve(PackExport.STANDALONE_FILE);
                outputs.add(new OwnedOutput(OutputKind.STANDALONE_ZIP, standaloneFile, coreArtifact.sha1(), "Allium"));
                // Both standalone entries carry the zip's digest, not a hash of the sidecar
                // itself.
                outputs.add(new OwnedOutput(OutputKind.STANDALONE_SHA1, standaloneFile.resolveSibling(PackExport.STANDALONE_FILE + ".sha1"), coreArtifact.sha1(), "Allium"));
            } else if (settings.owner() == ResourcePackSettings.Owner.RPM_EXPORT) {
                Path mixerFile = mixerDir.resolve(settings.mixerFileName());
                outputs.add(new OwnedOutput(OutputKind.MIXER_CORE, mixerFile, coreArtifact.sha1(), "Allium"));
            }
        }

        for (AddonPacks.Discovered pack : discovered) {
            if (pack.exportsToMixer(settings.owner())) {
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, e.g. addon "My Addon!" gives My_Addon__resource_pack.zip.
                Path mixerFile = mixerDir.resolve(pack.addonName().replaceAll("[^A-Za-z0-9._-]", "_") + "_resource_pack.zip");
                outputs.add(new OwnedOutput(OutputKind.MIXER_ADDON, mixerFile, PackExport.sha1(pack.zipBytes()), pack.addonName()));
            }
        }
        return outputs;
    }

    public ResourcePackSettings settings() {
        return settings;
    }

    public AddonInventory inventory() {
        return inventory;
    }

    public List<AddonPacks.Discovered> addonPacks() {
        return addonPacks;
    }

    @Nullable
    public PackSource coreArtifact() {
        return coreArtifact;
    }

    @Nullable
    public String sha1() {
        // null when no core pack was built.
        return coreArtifact == null ? null : coreArtifact.sha1();
    }

    public List<String> mergedAddonNames() {
        return mergedAddonNames;
    }

    public String commandHint() {
        return commandHint;
    }

    public List<OwnedOutput> ownedOutputs() {
        return ownedOutputs;
    }
}
