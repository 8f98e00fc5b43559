/*
 * Writes a finished resource pack to one of two places: a fixed standalone location under the data
 * folder, or ResourcePackManager's mixer directory. It also turns the outcome into an admin reply.
 * Both paths hash the bytes with sha1 and go through writeIfDifferent, so an unchanged pack leaves
 * the file untouched and a changed one replaces it through a sibling temp file. exportToMixer
 * first audits the other mixer packs and only logs what it finds, then writes, then has
 * PackExportLedger retire earlier core exports at other paths. A dry run audits and reports but
 * writes neither the pack nor the ledger.
 */
package codes.castled.allium.pack.delivery;

import codes.castled.allium.pack.AssetManifest;
import codes.castled.allium.pack.MixerAudit;
import codes.castled.allium.pack.ResourcePackSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Core resource-pack export mechanics: writing the core/merged pack to the
 * standalone location, a ResourcePackManager mixer directory, or reporting
 * the outcome to the admin. DECISION policy (WHEN to export, WHAT to pick) lives
 * in {@code PackGeneration}.
 */
public final class PackExport {

    /** Outcome of an {@link #exportToMixer} call, for the {@code rpm reload} chain. */
    public enum ExportStatus {
        /** The configured mixer directory did not exist; nothing was exported. */
        MISSING_DIRECTORY,
        /** A dry run audited the mixer; the pack file was not written. */
        DRY_RUN,
        /** The pack was already present with identical bytes. */
        UNCHANGED,
        /** A new or changed pack file was written into the mixer. */
        WRITTEN
    }

    /** Result of {@link #exportToMixer}, describing what was written where, and what was reconciled. */
    public record ExportResult(
            ExportStatus status,
            @Nullable Path target,
            @Nullable String sha1,
        java.util.List<Path> removedStale
    ) {

        /**
         * Canonical constructor; a null removedStale becomes an empty list and any other list goes
         * through List.copyOf, so the record never holds null or a list the caller can still
         * modify.
         */
        public ExportResult(ExportStatus status, @Nullable Path target, @Nullable String sha1,
                java.util.List<Path> removedStale) {
            removedStale = removedStale == null ? java.util.List.of() : java.util.List.copyOf(removedStale);
            this.status = status;
            this.target = target;
            this.sha1 = sha1;
            this.removedStale = removedStale;
        }
    }

    /** Where standalone exports are written, relative to the Allium data folder. */
    public static final String STANDALONE_DIRECTORY = "pack";
    /**
     * The digest sidecar is this name plus ".sha1". PackGeneration.computeOwnedOutputs builds the
     * same paths from these constants, and the ledger file also lives in STANDALONE_DIRECTORY.
     */
    public static final String STANDALONE_FILE = "allium-core-pack.zip";

    /**
     * Where user-facing messages go.
     */
    public record Logs(Consumer<String> info, Consumer<String> warning) {
    }

    private PackExport() {
    }

    /**
     * SHA-1 — not for security, only for change detection.
     */
    public static String sha1(byte[] bytes) {
        try {
            // HexFormat.of() gives lowercase hex, so the 20 digest bytes become 40 characters; the
            // ledger compares digests with equalsIgnoreCase, so case never matters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {

            // Every Java platform must provide SHA-1, so a missing algorithm is treated as a
            // broken runtime rather than a recoverable error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Write the pack next to the plugin data, together with its SHA-1 sidecar
     * ({@code allium-core-pack.zip.sha1}).
     *
     * <p>Both files are only rewritten when their contents differ, and via a
     * sibling temp file + move so readers never see a torn file.
     */
    public static Path exportStandalone(Path dataFolder, byte[] bytes, Logs logs) throws IOException {
        // Example: a data folder of plugins/Allium yields
        // plugins/Allium/pack/allium-core-pack.zip.
        Path target = dataFolder.resolve(STANDALONE_DIRECTORY).resolve(STANDALONE_FILE);
        // Created first so both the temp file and the sidecar have a directory to land in.
        Files.createDirectories(target.getParent());
        String digest = sha1(bytes);
        // written is false when identical bytes were already present; only the log wording depends
        // on it.
        boolean written = writeIfDifferent(target, bytes);
        // The sidecar holds the hex digest plus a newline and uses the same compare-then-replace,
        // so an unchanged pack touches neither file.
        writeIfDifferent(target.resolveSibling(STANDALONE_FILE + ".sha1"), (digest + "\n").getBytes());
        logs.info().accept((written ? "Exported" : "Kept") + " the core resource pack at " + target
                + " (" + bytes.length + " bytes, SHA-1 " + digest
                + "). Host this file at resource-pack.standalone.url.");
        return target;
    }

    /**
     * Place Allium's export inside ResourcePackManager's mixer directory, where
     * ResourcePackManager merges and sends it. The other mixer packs are audited
     * first so per-path carrier collisions can be reported.
     *
     * @param pluginRoot   the server's {@code plugins} directory; Allium's data
     *                     folder is its {@code Allium} child
     * @param settings     supplies the mixer directory and the export's file name
     * @param bytes        the core (or merged) resource pack
     * @param cachedAssets tools whose carrier files are checked for collisions
     */
    public static ExportResult exportToMixer(Path pluginRoot, ResourcePackSettings settings, byte[] bytes,
                                             java.util.List<AssetManifest.Tool> cachedAssets, Logs logs) throws IOException {

        // Assumes Allium's data folder is the Allium child of the plugins directory; callers with
        // another layout use the six-argument overload.
        return exportToMixer(pluginRoot.resolve("Allium"), pluginRoot, settings, bytes, cachedAssets, logs);
    }

    /**
     * @param dataFolder Allium's data folder (holds the export ledger)
     * @param pluginRoot the server's {@code plugins} directory (relative mixer
     *                   directories resolve against it)
     */
    public static ExportResult exportToMixer(Path dataFolder, Path pluginRoot, ResourcePackSettings settings, byte[] bytes,
                                             java.util.List<AssetManifest.Tool> cachedAssets, Logs logs) throws IOException {
        Path root = Path.of(settings.mixerDirectory());
        // A relative setting such as rpm/mixer resolves to <plugins>/rpm/mixer, while an absolute
        // one is used as is; computeOwnedOutputs resolves it the same way, so planned and written
        // paths agree.
        Path mixerDir = root.isAbsolute() ? root : pluginRoot.resolve(root);
        String prefix = settings.dryRun() ? "[rpm-export dry run] " : "";
        // Checked before the audit or any write; the result still carries the resolved directory
        // so the admin reply can name it.
        if (!Files.isDirectory(mixerDir)) {
            logs.warning().accept(prefix + "ResourcePackManager's mixer directory " + mixerDir + " does not exist; "
                    + "nothing was exported. Install ResourcePackManager or set "
                    + "resource-pack.rpm-export.mixer-directory.");
            return new ExportResult(ExportStatus.MISSING_DIRECTORY, mixerDir, null, java.util.List.of());
        }
        // The audit only feeds the log messages below; no finding stops the export.
        MixerAudit.Report audit = MixerAudit.audit(mixerDir, settings.mixerFileName(), cachedAssets);
        logs.info().accept(prefix + "Checked " + audit.scanned().size() + " pack(s) in " + mixerDir
                + " for Allium's carrier files.");
        // current findings collide with tools in the pack being exported now, so they are
        // warnings, whereas planned findings below are logged only as info.
        for (MixerAudit.Finding finding : audit.current()) {
            logs.warning().accept(prefix + "Carrier collision: " + finding.pack() + " also defines "
                    + finding.entry() + ", the carrier file of Allium's " + finding.tool() + ". "
                    + "ResourcePackManager keeps one file per path, so one of them will render wrong; "
                    + "set RPM's pack priority deliberately.");
        }
        for (MixerAudit.Finding finding : audit.planned()) {
            logs.info().accept(prefix + "Carrier collision ahead: " + finding.pack() + " defines "
                    + finding.entry() + " (" + finding.carrier() + "), the carrier of Allium's planned "
                    + finding.tool() + ". It does not affect the current pack, but will "
                    + "once " + finding.tool() + " ships.");
        }
        for (String name : audit.unreadable()) {
            logs.warning().accept(prefix + "Could not read " + name + " in the mixer; its carrier files were not checked.");
        }

        Path target = mixerDir.resolve(settings.mixerFileName());
        String currentSha1 = sha1(bytes);
        // A missing target leaves existingSha1 null, which the dry-run message reports as "no such
        // file exists yet".
        String existingSha1 = Files.exists(target) ? sha1(Files.readAllBytes(target)) : null;
        if (settings.dryRun()) {
            logs.info().accept(prefix + "Would write " + target + " (" + bytes.length + " bytes, SHA-1 "
                    + currentSha1 + "); " + (existingSha1 == null
                            ? "no such file exists yet"
                            : existingSha1.equals(currentSha1)
                            ? "the existing file is identical"
                            : "it would replace an existing file with SHA-1 " + existingSha1) + ". Nothing was written.");
            // With dryRun true the ledger only logs which older core exports it would remove and
            // leaves the ledger file as it was, hence the empty removed list here.
            PackExportLedger.reconcile(
                    dataFolder, PackExportLedger.SCOPE_CORE, java.util.Map.of(target, currentSha1), true, logs);
            return new ExportResult(ExportStatus.DRY_RUN, target, currentSha1, java.util.List.of());
        }

        // The pack is written before the ledger is reconciled, so a failed write throws out of
        // this method and the ledger keeps its previous entries.
        boolean written = writeIfDifferent(target, bytes);
        logs.info().accept((written ? "Wrote" : "Kept") + " the core resource pack in ResourcePackManager's mixer: "
                + target + " (" + bytes.length + " bytes, SHA-1 " + currentSha1
                + "). ResourcePackManager merges and sends it; Allium does not send it itself.");
        // Passing only the new target and its digest makes any older core entry at another path,
        // for example after mixerFileName changed, stale. The ledger deletes it if its bytes still
        // match what was recorded, then records this target.
        java.util.List<Path> removed = PackExportLedger.reconcile(
                dataFolder, PackExportLedger.SCOPE_CORE, java.util.Map.of(target, currentSha1), false, logs);
        // UNCHANGED still carries the digest and any removals, since stale files can be deleted
        // even when the core file itself is unchanged.
        return new ExportResult(written ? ExportStatus.WRITTEN : ExportStatus.UNCHANGED, target, currentSha1, removed);
    }

    /**
     * Remove the last RPM-mode core export for deployments now configured for
     * standalone or NONE. Addon exports are a separate scope and must not be
     * reconciled with an absent core.
     */
    public static java.util.List<Path> reconcileUnusedCoreMixerExports(
            Path dataFolder, boolean dryRun, Logs logs) {
        // An empty map marks every recorded core entry as stale; addon entries survive because
        // reconcile only touches the named scope.
        return PackExportLedger.reconcile(
                dataFolder, PackExportLedger.SCOPE_CORE, java.util.Map.of(), dryRun, logs);
    }

    /**
     * Summarize the export phase for the {@code /allium rpm reload} admin reply.
     *
     * @param result      core mixer export outcome, or {@code null} when the core
     *                    export failed
     * @param addonResult addon re-export outcome, or {@code null} when there is none
     */
    public static String formatRpmReloadReply(@Nullable ExportResult result,
                                              @Nullable AddonPacks.RspmExportResult addonResult) {
        // publishExports leaves coreMixer null when the export threw, and logs the cause there, so
        // this reply only points to the log.
        if (result == null) {
            return "Could not export the core resource pack to ResourcePackManager's mixer; check the server log.";
        }

        // Removals from both scopes are summed, e.g. 1 core plus 2 addon files gives " Removed 3
        // stale Allium export(s)."
        int staleCount = result.removedStale().size()
                + (addonResult == null ? 0 : addonResult.removedStale().size());
        String staleNote = staleCount == 0 ? "" : " Removed " + staleCount + " stale Allium export(s).";
        return switch (result.status()) {
            case MISSING_DIRECTORY -> "ResourcePackManager's mixer directory " + result.target()
                    + " does not exist; nothing was exported.";
            // The MISSING_DIRECTORY and DRY_RUN replies leave out the stale note.
            case DRY_RUN -> "Dry run only: audited ResourcePackManager's mixer; nothing was written.";
            // The reload hint is added only when stale files were removed; with no removals the
            // mixer is exactly as it was.
            case UNCHANGED -> "Core resource pack in ResourcePackManager's mixer is already up to date."
                    + staleNote + (staleCount > 0 ? " Reload ResourcePackManager to merge it." : "");
            case WRITTEN -> "Re-exported the core resource pack to ResourcePackManager's mixer; "
                    + "reload ResourcePackManager to merge it." + staleNote;
        };
    }

    /** Write {@code bytes} to {@code target} only when the contents differ; atomically via temp + move. */
    static boolean writeIfDifferent(Path target, byte[] bytes) throws IOException {
        // Full contents are compared, so a missing target always leads to a write and identical
        // bytes leave the existing file and its timestamp alone.
        if (Files.exists(target) && java.util.Arrays.equals(Files.readAllBytes(target), bytes)) {
            return false;
        }

        // The temp file sits in the target's directory so the move stays on one filesystem; a
        // leftover temp from an earlier failure is simply overwritten.
        Path temp = target.resolveSibling(target.getFileName() + ".allium-tmp");
        try {
            Files.write(temp, bytes);
            try {
                // An atomic move means readers see either the old or the new file; if the
                // filesystem rejects ATOMIC_MOVE, the plain replacing move below is used instead.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Callers use true only to choose their log wording and the WRITTEN status.
            return true;
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up when
            // the write or a move failed.
            Files.deleteIfExists(temp);
        }
    }

}
