/*
 * Keeps a text ledger of the mixer files Allium wrote, one line per file with scope, SHA-1 and
 * absolute path. It uses the ledger to delete earlier exports the current generation no longer
 * produces. reconcile reads the ledger, keeps other scopes' entries as they are, and deletes a
 * stale same-scope file only when its bytes still hash to the recorded digest. It then records the
 * new files and rewrites the ledger. A dry run only logs and never changes files or the ledger.
 */
package codes.castled.allium.pack.delivery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Remembers which mixer packs Allium itself exported, so later reloads can
 * retire no longer generated packs without touching files owned by another
 * program.
 */
final class PackExportLedger {

    static final String SCOPE_CORE = "core";
    static final String SCOPE_ADDON = "addon";
    static final String LEDGER_FILE = "exported-mixer-packs.txt";

    private PackExportLedger() {
    }

    static Path ledgerPath(Path dataFolder) {
        // Example: data folder plugins/Allium gives plugins/Allium/pack/exported-mixer-packs.txt,
        // whichever owner mode is active.
        return dataFolder.resolve(PackExport.STANDALONE_DIRECTORY).resolve(LEDGER_FILE);
    }

    /** Remove owned mixer files that are absent from {@code newFiles}. */
    static java.util.List<Path> reconcile(
            Path dataFolder, String scope, java.util.Map<Path, String> newFiles, boolean dryRun,
            PackExport.Logs logs) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        Objects.requireNonNull(scope, "scope");
        java.util.Map<Path, String> generated = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<Path, String> entry : newFiles.entrySet()) {
            // Keys are normalized the same way read normalizes stored paths, so
            // plugins/rpm/../rpm/x.zip matches an entry for plugins/rpm/x.zip.
            generated.put(entry.getKey().toAbsolutePath().normalize(), entry.getValue());
        }
        // An unreadable or corrupt ledger reads as empty, so nothing is removed and the rewrite
        // below records only the new files.
        java.util.List<Entry> previous = read(dataFolder);
        java.util.List<Entry> retained = new java.util.ArrayList<>();
        java.util.List<Path> removed = new java.util.ArrayList<>();
        String dryRunPrefix = dryRun ? "[rpm-export dry run] " : "";
        for (Entry exported : previous) {
            // Entries of another scope pass through untouched, which is why an empty core map
            // cannot delete addon exports.
            if (!exported.scope().equals(scope)) {
                retained.add(exported);
            } else if (generated.containsKey(exported.path()) || !Files.isRegularFile(exported.path())) {
                // still generated (re-added below) or already gone
            } else {
                try {
                    String currentSha1 = PackExport.sha1(Files.readAllBytes(exported.path()));
                    // A digest mismatch means the file at that path was replaced or edited, so it
                    // stays on disk; its entry is not retained either, so later runs stop tracking
                    // it.
                    if (!currentSha1.equalsIgnoreCase(exported.sha1())) {
                        logs.warning().accept(dryRunPrefix + "Kept stale mixer file " + exported.path()
                                + " because its contents differ from what Allium exported"
                                + " (foreign or manually edited).");
                    } else {
                        if (dryRun) {
                            logs.info().accept(dryRunPrefix + "Would remove stale Allium export " + exported.path() + ".");
                            retained.add(exported);
                            continue;
                        }
                        // Reached only after the file's hash matched the ledger, so a different
                        // file placed at the same path is never deleted here.
                        Files.deleteIfExists(exported.path());
                        removed.add(exported.path());
                        logs.info().accept("Removed stale Allium resource-pack export " + exported.path() + ".");
                    }
                } catch (IOException failed) {
                    logs.warning().accept("Could not remove stale Allium export " + exported.path()
                            + ": " + failed.getMessage());
                    // A file that could not be read or deleted stays in the ledger, so a later
                    // reconcile tries again.
                    retained.add(exported);
                }
            }
        }
        // Dry runs stop here: no new entries are recorded and the ledger file is not rewritten.
        if (dryRun) {
            return java.util.List.of();
        }
        // Still-generated paths were skipped in the loop and are re-added here with their new
        // digests.
        for (java.util.Map.Entry<Path, String> export : generated.entrySet()) {
            retained.add(new Entry(scope, export.getKey(), export.getValue()));
        }
        // A failed ledger write is only logged; files already deleted still appear in the returned
        // list.
        try {
            write(dataFolder, retained);
        } catch (IOException failed) {
            logs.warning().accept("Could not update Allium resource-pack export ledger: " + failed.getMessage());
        }
        return java.util.List.copyOf(removed);
    }

    static java.util.List<Entry> read(Path dataFolder) {
        java.nio.file.Path ledger = ledgerPath(dataFolder);
        if (!Files.isRegularFile(ledger)) {
            return java.util.List.of();
        }
        java.util.List<Entry> entries = new java.util.ArrayList<>();
        try {
            for (String line : Files.readAllLines(ledger, java.nio.charset.StandardCharsets.UTF_8)) {
                String value = line.trim();
                if (value.isEmpty() || value.startsWith("#")) {
                    continue;
                }
                // Limit 3 keeps any tab inside the path in the third field; lines without three
                // tab-separated fields are skipped.
                String[] parts = value.split("\t", 3);
                if (parts.length != 3) {
                    continue;
                }
                String scope = parts[0].trim();
                String sha1 = parts[1].trim();
                String path = parts[2].trim();
                if (!scope.isEmpty() && !sha1.isEmpty() && !path.isEmpty()) {
                    // A relative stored path resolves against the process working directory.
                    entries.add(new Entry(scope, Path.of(path).toAbsolutePath().normalize(), sha1));
                }
            }
        } catch (java.io.IOException | RuntimeException unreadable) {
            // Any failure, including a malformed path rejected by Path.of, discards the whole
            // ledger rather than only the bad line.
            return java.util.List.of();
        }
        return entries;
    }

    private static void write(Path dataFolder, java.util.List<Entry> entries) throws java.io.IOException {
        java.nio.file.Path ledger = ledgerPath(dataFolder);
        // With nothing owned the ledger file is deleted, not rewritten as a header-only file.
        if (entries.isEmpty()) {
            Files.deleteIfExists(ledger);
            return;
        }
        Files.createDirectories(ledger.getParent());
        StringBuilder text = new StringBuilder();
        // The header begins with # so read skips it.
        text.append("# Allium-owned mixer exports (scope<TAB>sha1<TAB>path)\n");
        for (Entry entry : entries) {
            text.append(entry.scope())
                    .append('\t')
                    .append(entry.sha1())
                    .append('\t')
                    .append(entry.path().toAbsolutePath().normalize())
                    .append('\n');
        }
        // Same temp-then-move pattern as PackExport.writeIfDifferent; the finally removes the temp
        // only when the move did not happen.
        Path temp = ledger.resolveSibling(ledger.getFileName() + ".tmp");
        try {
            Files.writeString(temp, text.toString(), java.nio.charset.StandardCharsets.UTF_8);
            try {
                Files.move(temp, ledger, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.io.IOException atomicFailure) {
                Files.move(temp, ledger, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * sha1 is the hex text from PackExport.sha1, compared case-insensitively in reconcile.
     */
    record Entry(String scope, Path path, String sha1) {
    }
}
