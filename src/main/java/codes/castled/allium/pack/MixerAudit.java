/*
 * Lists the .zip archives in a pack directory in sorted order, skips one excluded file name, and
 * checks each archive's entry names against every tool's carrier. Matches become Finding records,
 * archives that open are listed as scanned, and archives that fail become unreadable notes. All
 * three go into an immutable Report, whose current and planned views split findings by the tool's
 * ready flag.
 */
package codes.castled.allium.pack;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Scans pack archives for entries that define the tools' item carriers. */
public final class MixerAudit {
    private MixerAudit() {
    }

    public record Finding(String carrier, String tool, boolean ready, String pack, String entry) {
    }

    public record Report(List<String> scanned, List<String> unreadable, List<Finding> findings) {
        /**
         * Findings whose tool is ready; planned returns the rest, so together the two views cover
         * every finding once.
         */
        public List<Finding> current() {
            return findings.stream().filter(Finding::ready).toList();
        }

        public List<Finding> planned() {
            return findings.stream().filter(finding -> !finding.ready()).toList();
        }
    }

    public static Report audit(Path packsDir, String excludedPackFile, List<AssetManifest.Tool> tools)
            throws IOException {
        List<Path> archives = new ArrayList<>();
        // Only the top level of packsDir is listed, filtered to *.zip; a failure to list it
        // propagates to the caller instead of being recorded.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(packsDir, "*.zip")) {
            stream.forEach(archives::add);
        }
        // Natural path order makes scanned, unreadable and findings come out in the same order on
        // every run.
        archives.sort(null);

        List<String> scanned = new ArrayList<>();
        List<String> unreadable = new ArrayList<>();
        List<Finding> findings = new ArrayList<>();
        for (Path archive : archives) {
            String name = archive.getFileName().toString();
            if (name.equals(excludedPackFile)) continue;
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                // A name is added only once its archive opens, so a failure while reading entries
                // later leaves it in both scanned and unreadable.
                scanned.add(name);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    for (AssetManifest.Tool tool : tools) {
                        // Each matching pair of entry and tool adds one finding, so tools sharing
                        // a carrier each get their own finding.
                        if (!definesCarrier(entry, tool.carrier())) continue;
                        // For tools that use an item model, matches under the items directory are
                        // skipped.
                        if (tool.usesItemModel() && entry.contains("assets/minecraft/items/")) continue;
                        findings.add(new Finding(
                                tool.carrier(), tool.id(), tool.ready(), name, entry));
                    }
                }
            } catch (IOException | SecurityException cause) {
                // String.valueOf makes a missing message read as null in the reason text.
                String reason = cause instanceof AccessDeniedException || String.valueOf(cause.getMessage()).contains("denied")
                        ? "permission denied"
                        : cause.getClass().getSimpleName() + ": " + cause.getMessage();
                unreadable.add(name + " (" + reason + ')');
            }
        }
        return new Report(List.copyOf(scanned), List.copyOf(unreadable), List.copyOf(findings));
    }

    /**
     * Suffix match, so any prefix before assets also counts: for carrier clock, both
     * assets/minecraft/items/clock.json and pack/assets/minecraft/models/item/clock.json match.
     */
    static boolean definesCarrier(String entry, String carrier) {
        return entry.endsWith("assets/minecraft/items/" + carrier + ".json")
                || entry.endsWith("assets/minecraft/models/item/" + carrier + ".json");
    }
}
