/*
 * Command-line front end with three commands chosen by the first argument: build, validate and
 * mcmeta. build parses the manifest, gets the file map from CorePackBuilder, checks it with
 * PackValidator.structure, and writes the zip with .sha1 and .json sidecar files. validate unzips
 * an existing pack, runs the structural check plus any number of per-lane checks against client
 * jars, and prints a JSON summary that can also be written to a report file. mcmeta checks
 * pack.mcmeta files against one client format. Exit codes are 0 for success, 1 for an invalid pack
 * and 2 for bad usage.
 */
package codes.castled.allium.pack;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;

/** Command-line entry for building and validating the pack. */
public final class CorePackMain {
    public static final String DEFAULT_NAME = "allium-core-pack.zip";

    private CorePackMain() {}

    public static void main(String[] args) throws java.io.IOException {
        // usage() exits the JVM with code 2, so no branch continues past a usage call.
        if (args.length == 0) {
            usage();
        }
        int code = switch (args[0]) {
            case "build" -> build(args);
            case "validate" -> validate(args);
            case "mcmeta" -> mcmeta(args);
            default -> {
                usage();
                yield 2;
            }
        };
        System.exit(code);
    }

    private static int build(String[] args) throws java.io.IOException {
        if (args.length < 4) {
            usage();
        }
        Path manifest = Path.of(args[1]);
        Path sourceRoot = Path.of(args[2]);
        Path output = Path.of(args[3]);
        Path textureRoot = null;
        Path packIcon = null;
        Path sfArchive = null;
        String name = DEFAULT_NAME;
        // Options come in name/value pairs after the three positional arguments; an option left
        // without a value, or an unknown one, ends in usage.
        for (int index = 4; index < args.length; index += 2) {
            if (index + 1 >= args.length) {
                usage();
            }
            switch (args[index]) {
                case "--texture-root" -> textureRoot = Path.of(args[index + 1]);
                case "--pack-icon" -> packIcon = Path.of(args[index + 1]);
                // The archive option is resolved to a fixed subdirectory of the given folder
                // before it reaches the builder.
                case "--sf-archive" -> sfArchive = Path.of(args[index + 1]).resolve("Nexo/pack/assets/sf");
                case "--name" -> name = args[index + 1];
                default -> usage();
            }
        }
        AssetManifest parsed = AssetManifest.parse(Files.readString(manifest));
        Path textures = textureRoot == null ? sourceRoot : textureRoot;
        // Textures are read from the texture root when one is given, otherwise from the pack root,
        // and hashes are checked only in the second case.
        SortedMap<String, byte[]> files = CorePackBuilder.files(parsed, file -> Files.readAllBytes(textures.resolve(file.file())), textureRoot == null, sfArchive);
        if (packIcon != null) {
            // The icon is added after the builder runs but before validation, so it is both
            // checked and zipped.
            files.put("pack.png", Files.readAllBytes(packIcon));
        }
        // A texture root or archive makes this a local export, whose provenance is not verified.
        List<String> structural = PackValidator.structure(files, parsed, textureRoot != null || sfArchive != null);
        if (!structural.isEmpty()) {
            structural.forEach(error -> System.err.println("INVALID " + error));
            return 1;
        }
        // Nothing is written to the output directory unless the structural check passed.
        byte[] zip = CorePackBuilder.zip(files);
        Files.createDirectories(output);
        Files.write(output.resolve(name), zip);
        // Because the zip bytes are deterministic, this hash stays stable across rebuilds of
        // unchanged inputs.
        String sha1 = CorePackBuilder.sha1(zip);
        Files.writeString(output.resolve(name + ".sha1"), sha1 + '\n');
        java.util.Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("file", name);
        metadata.put("sha1", sha1);
        metadata.put("sha256", CorePackBuilder.sha256(zip));
        metadata.put("bytes", zip.length);
        metadata.put("entries", files.size());
        metadata.put("manifestSha256", CorePackBuilder.sha256(Files.readAllBytes(manifest)));
        // This is true only when neither a texture root nor an archive was given, matching the
        // local-export flag passed to structure above.
        metadata.put("provenanceVerified", textureRoot == null && sfArchive == null);
        Files.writeString(output.resolve(name + ".json"), Json.write(metadata) + '\n');
        System.out.println("PACK " + name + " sha1=" + sha1 + " bytes=" + zip.length + " entries=" + files.size());
        return 0;
    }

    private static int validate(String[] args) throws java.io.IOException {
        if (args.length < 3) {
            usage();
        }
        byte[] pack = Files.readAllBytes(Path.of(args[1]));
        AssetManifest manifest = AssetManifest.parse(Files.readString(Path.of(args[2])));
        SortedMap<String, byte[]> files = PackValidator.unzip(pack);
        // The flag is detected anywhere in the arguments before the option loop runs; the loop
        // below only skips over it.
        boolean localExport = java.util.Arrays.asList(args).contains("--local-export");
        List<String> structural = PackValidator.structure(files, manifest, localExport);
        List<java.util.Map<String, Object>> reports = new ArrayList<>();
        boolean clean = structural.isEmpty();
        Path report = null;
        // Each branch advances the index by the number of arguments it consumes; a lane needs a
        // label, a format and a client jar path.
        for (int index = 3; index < args.length; ) {
            if (args[index].equals("--lane") && index + 3 < args.length) {
                PackFormatRules.Format clientFormat = PackFormatRules.Format.parse(args[index + 2]);
                VanillaAssets vanilla = VanillaAssets.fromClientJar(Path.of(args[index + 3]));
                PackValidator.Report laneReport = PackValidator.lane(args[index + 1], clientFormat, files, manifest, vanilla);
                // The result stays clean only if the structure check and every lane report are
                // clean.
                clean &= laneReport.clean();
                java.util.Map<String, Object> reportObject = new LinkedHashMap<>();
                reportObject.put("lane", laneReport.lane());
                reportObject.put("clientFormat", clientFormat.toString());
                reportObject.put("vanilla", vanilla.label());
                reportObject.put("compatible", laneReport.format().compatible());
                reportObject.put("declared", laneReport.format().declared());
                reportObject.put("overlays", laneReport.format().overlays());
                reportObject.put("errors", laneReport.errors());
                reportObject.put("notes", laneReport.notes());
                // Copying into a TreeMap sorts the render keys, so the printed JSON has a stable
                // order.
                reportObject.put("renders", new java.util.TreeMap<>(laneReport.renders()));
                reports.add(reportObject);
                index += 4;
            } else if (args[index].equals("--local-export")) {
                index += 1;
            } else if (args[index].equals("--report") && index + 1 < args.length) {
                report = Path.of(args[index + 1]);
                index += 2;
            } else {
                usage();
            }
        }
        java.util.Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("clean", clean);
        payload.put("sha1", CorePackBuilder.sha1(pack));
        payload.put("bytes", pack.length);
        payload.put("entries", files.size());
        payload.put("structure", structural);
        payload.put("lanes", reports);
        String json = Json.write(payload);
        if (report != null) {
            // The report file gets the same JSON that is printed, plus a trailing newline.
            Files.writeString(report, json + '\n', StandardCharsets.UTF_8);
        }
        System.out.println((clean ? "CLEAN " : "INVALID ") + json);
        return clean ? 0 : 1;
    }

    private static int mcmeta(String[] args) throws java.io.IOException {
        if (args.length < 3) {
            usage();
        }
        PackFormatRules.Format client = PackFormatRules.Format.parse(args[1]);
        // Each file is judged separately; a parse failure shown as IllegalArgumentException
        // becomes an incompatible row, while an IOException ends the command.
        for (String arg : java.util.Arrays.copyOfRange(args, 2, args.length)) {
            java.util.Map<String, Object> row = new LinkedHashMap<>();
            row.put("file", arg);
            row.put("client", client.toString());
            try {
                PackFormatRules.Result result = PackFormatRules.evaluate(Json.parseObject(Files.readString(Path.of(arg))), client);
                row.put("compatible", result.compatible());
                row.put("declared", result.declared());
                row.put("errors", result.errors());
            } catch (IllegalArgumentException exception) {
                row.put("compatible", false);
                row.put("errors", List.of(exception.getMessage()));
            }
            System.out.println(Json.write(row));
        }
        // This command returns 0 even when some files are incompatible; the result is carried only
        // in the printed rows.
        return 0;
    }

    private static void usage() {
        System.err.println("usage: build <manifest> <pack root> <out dir> [--texture-root <dir>] [--sf-archive <dir>] [--pack-icon <png>] [--name <zip>]\n"
                + "       validate <zip> <manifest> [--lane <label> <format> <client.jar>]... [--report < file>] [--local-export]\n"
                + "       mcmeta <client format> <pack.mcmeta>...");
        // Exits with code 2 right away, so callers never resume after printing usage.
        System.exit(2);
    }
}
