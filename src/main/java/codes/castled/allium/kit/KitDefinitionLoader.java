/*
 * Manages the kits directory under the plugin data folder. installDefaults copies bundled kit
 * files in once, using a marker file to remember what was installed. load lists and sorts the YAML
 * files, turns each into a KitDefinition through parseFile while collecting diagnostics, and
 * returns the valid kits alongside the rejected files. save and delete reach disk only through
 * safeKitFile. Instances keep no kit state between calls, only the folder, the resource opener and
 * two message sinks. Call installDefaults before load so a first run sees the starter kit.
 */
package codes.castled.allium.kit;

import codes.castled.allium.item.spec.ItemSpecException;
import codes.castled.allium.item.spec.ItemSpecParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Installs, loads, validates, persists and deletes the {@code kits/*.yml} kit definitions.
 *
 * <p>One file per kit, saved under the kit name. Default kit *definitions*
 * ({@link #BUNDLED_DEFAULTS}) are copied from the jar on first addition and NEVER replace an existing
 * file, so operator edits survive. A marker file ({@link #INSTALLED_FILE}) records which defaults
 * Allium has already installed, so deleting a default file removes the kit for good on this install:
 * it is never silently recreated on restart.
 *
 * <p>Loading is per-file: a file that fails parsing or validation is reported back and skipped, and
 * the remaining kits are still served.
 */
public final class KitDefinitionLoader {

    /** The directory kit definitions live in, relative to the data folder. */
    public static final String DIRECTORY = "kits";

    /** The marker file recording which default kit definitions Allium has already installed. */
    public static final String INSTALLED_FILE = ".defaults";

    /** Relative bundled path of the one default kit definition. */
    public static final String STARTER_FILE = "starter.yml";

    /**
     * Default kit definitions shipped on the jar, as paths relative to {@link #DIRECTORY}. Exactly one
     * kit is defaulted: the starter kit.
     */
    public static final List<String> BUNDLED_DEFAULTS = List.of(STARTER_FILE);

    /** Top-level keys a kit file may carry (anything else is a validation diagnostic). */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "name", "enabled", "cooldown-seconds",
            "one-time", "cost", "items");

    /** One rejected kit file: loading skipped it, the diagnostics say why. */
    public record Rejected(String file, List<String> diagnostics) {
        /**
         * The diagnostics list is copied so a Rejected does not change if the caller's list does.
         */
        public Rejected {
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * The result of a full directory load: the valid kits, keyed by kit name, plus the files that
     * were skipped.
     */
    public record Loaded(Map<String, KitDefinition> definitions, List<Rejected> rejected) {
        /**
         * Map.copyOf keeps no iteration order, so the filename order load inserts in is not kept
         * in the result.
         */
        public Loaded {
            definitions = Map.copyOf(definitions);
            rejected = List.copyOf(rejected);
        }
    }

    private final File dataFolder;
    /**
     * Expected to return null for a missing resource; installDefaults treats null as a missing jar
     * entry.
     */
    private final Function<String, InputStream> resources;
    private final Consumer<String> info;
    private final Consumer<String> warning;

    /**
     * @param dataFolder the plugin data folder
     * @param resources  bundled-resource opener (a jar path like {@code kits/starter.yml} to a stream)
     * @param info       info-level diagnostic sink
     * @param warning    warning-level diagnostic sink
     */
    public KitDefinitionLoader(File dataFolder, Function<String, InputStream> resources,
                               Consumer<String> info, Consumer<String> warning) {
        // All four dependencies are checked here, so later methods never test them for null.
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.resources = Objects.requireNonNull(resources, "resources");
        this.info = Objects.requireNonNull(info, "info");
        this.warning = Objects.requireNonNull(warning, "warning");
    }

    /** The {@code kits/} directory under the data folder. */
    public File directory() {
        return new File(dataFolder, DIRECTORY);
    }

    /**
     * The {@code kits/<name>.yml} file for a kit name, confined to the kits directory.
     *
     * <p>{@link KitNames#validate} checks the name; the explicit normalized-containment check
     * additionally rejects any name that would walk out of the kits directory.
     *
     * @throws IllegalArgumentException when the name breaks the grammar or would escape the directory
     */
    public File safeKitFile(String name) {
        // The name grammar is checked first. Resolving and normalizing then catches any name that
        // would not sit directly in the kits directory: "starter" becomes <abs>/kits/starter.yml,
        // whose parent equals base.
        String validated = KitNames.validate(name);
        Path base = directory().toPath().toAbsolutePath().normalize();
        Path candidate = base.resolve(validated + ".yml").normalize();
        if (!base.equals(candidate.getParent())) {
            throw new IllegalArgumentException("Kit path escapes kits directory: " + name);
        }
        return candidate.toFile();
    }

    /** True when {@code kits/<name>.yml} exists on disk. */
    public boolean exists(String name) {
        return safeKitFile(name).exists();
    }

    /**
     * Install the bundled default kit definitions the first time an install sees them: once a
     * default is installed it is never recreated, so a file the operator deleted stays deleted. A
     * missing bundled resource only warns; it cannot break installation.
     */
    public void installDefaults() throws IOException {
        File dir = directory();
        // mkdirs also returns false when the directory already exists or was just created
        // elsewhere, so isDirectory is checked again before failing.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("could not create " + dir);
        }

        File marker = new File(dir, INSTALLED_FILE);
        LinkedHashSet<String> installed = new LinkedHashSet<>();
        // Lines are trimmed, and blank lines and # comments are skipped; the LinkedHashSet keeps
        // file order and drops duplicate entries.
        if (marker.isFile()) {
            java.nio.file.Files.readAllLines(marker.toPath(), StandardCharsets.UTF_8).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .forEach(installed::add);
        }

        // Starts dirty when no marker exists, so the first run writes a marker even if every
        // default is already listed or skipped.
        boolean markerDirty = !marker.isFile();
        for (String relative : BUNDLED_DEFAULTS) {
            if (installed.contains(relative)) {
                continue; // already installed on this install: never re-create (even if deleted)
            }
            File target = new File(dir, relative);
            // An existing file is never overwritten, but it is still recorded as installed below,
            // so operator edits and later deletions are both respected.
            if (!target.exists()) {
                try (InputStream stream = resources.apply(DIRECTORY + '/' + relative)) {
                    // A try-with-resources over null is allowed and skips close. Skipping before
                    // the name is recorded leaves the default unrecorded, so the next start tries
                    // again.
                    if (stream == null) {
                        warning.accept(DIRECTORY + '/' + relative + " is missing from the plugin jar; not installed.");
                        continue;
                    }
                    // Files.copy throws if the target appears between the exists check and the
                    // copy, instead of replacing it.
                    java.nio.file.Files.copy(stream, target.toPath());
                }
                info.accept("Created " + DIRECTORY + '/' + relative + ", a default kit definition.");
            }
            installed.add(relative);
            markerDirty = true;
        }

        // The whole marker is rewritten: two comment lines, then every recorded entry, including
        // ones read from the old marker.
        if (markerDirty) {
            List<String> lines = new java.util.ArrayList<>();
            lines.add("# Default kit definitions Allium has installed once. A default listed here is not");
            lines.add("# installed again, so deleting its file removes the kit for good.");
            lines.addAll(installed);
            java.nio.file.Files.write(marker.toPath(), lines, StandardCharsets.UTF_8);
        }
    }

    /**
     * Load every {@code kits/*.yml} definition, per-file isolated.
     *
     * <p>A file that fails parsing, schema validation, name validation, item-spec parsing, or that
     * carries an {@code --overflow} flag is reported in {@link Loaded#rejected()} and skipped; the
     * other kits still load. A valid file whose name collides with an earlier file is rejected
     * (first by filename sort order wins).
     */
    public Loaded load(ItemSpecParser parser) {
        File dir = directory();
        // Only names ending in ".yml" are listed; null means the directory is missing or
        // unreadable, which is treated like an empty directory.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) {
            return new Loaded(Map.of(), List.of());
        }
        Path base = dir.toPath().toAbsolutePath().normalize();
        // Sorting by filename makes the first-wins rule for duplicate names deterministic: a.yml
        // declaring name "starter" beats starter.yml.
        Arrays.sort(files, Comparator.comparing(File::getName));

        Map<String, KitDefinition> slots = new LinkedHashMap<>();
        List<Rejected> rejected = new java.util.ArrayList<>();
        for (File file : files) {
            String label = DIRECTORY + '/' + file.getName();
            List<String> diagnostics = new java.util.ArrayList<>();
            // Each listed file is checked against the normalized base, so only files whose parent
            // is the kits directory itself are parsed.
            if (!base.equals(file.toPath().toAbsolutePath().normalize().getParent())) {
                rejected.add(new Rejected(label, List.of("path: kit file must reside directly inside " + DIRECTORY + '/')));
                continue;
            }
            KitDefinition definition = parseFile(file, label, parser, diagnostics);
            // parseFile returns null whenever it adds a diagnostic or finds no usable name, but
            // both are checked so a non-null result with diagnostics is still rejected.
            if (definition == null || !diagnostics.isEmpty()) {
                rejected.add(new Rejected(label, diagnostics));
                continue;
            }
            // Duplicates are keyed by the validated kit name, not the filename, since a file's
            // name key can differ from its stem.
            KitDefinition previous = slots.get(definition.name());
            if (previous != null) {
                rejected.add(new Rejected(label, List.of("name: kit '" + definition.name()
                        + "' is already defined in " + previous.sourceFile())));
                continue;
            }
            slots.put(definition.name(), definition);
        }
        // Every file ends up in exactly one of the two results, so callers can report all
        // rejections while serving the valid kits.
        return new Loaded(slots, rejected);
    }

    /**
     * Write (create or replace) {@code kits/<name>.yml} from a definition: every known key is
     * written explicitly, {@code cost} as two-decimal text, {@code items} as the raw spec list.
     */
    public void save(KitDefinition definition) throws IOException {
        File dir = directory();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("could not create " + dir);
        }
        // The path comes from the kit name, so a kit loaded from a file whose stem differs is
        // written to kits/<name>.yml instead.
        File target = safeKitFile(definition.name());
        YamlConfiguration config = new YamlConfiguration();
        config.set("name", definition.name());
        config.set("enabled", definition.enabled());
        config.set("cooldown-seconds", definition.cooldownSeconds());
        config.set("one-time", definition.oneTime());
        config.set("cost", definition.cost());
        // items are the trimmed spec strings, written back in their stored order.
        config.set("items", definition.items());
        // YamlConfiguration.save replaces any existing file at the target.
        config.save(target);
    }

    /**
     * Delete {@code kits/<name>.yml}. Returns true when a file was removed. A default kit deleted
     * this way stays deleted on this install ({@link #installDefaults} never recreates an installed
     * default).
     */
    public boolean delete(String name) throws IOException {
        // The marker is not touched, so an installed default removed here is never recreated by
        // installDefaults.
        File target = safeKitFile(name);
        if (!target.isFile()) {
            return false;
        }
        java.nio.file.Files.delete(target.toPath());
        return true;
    }

    /** Parse and validate one kit file; returns the definition or null (with diagnostics) when invalid. */
    private KitDefinition parseFile(File file, String label, ItemSpecParser parser, List<String> diagnostics) {
        // The listFiles filter guarantees the ".yml" suffix, so cutting four characters leaves the
        // stem.
        String stem = file.getName().substring(0, file.getName().length() - ".yml".length());
        // A bad stem is only recorded; parsing goes on so one pass reports every problem in the
        // file.
        if (!KitNames.isValid(stem)) {
            diagnostics.add("file: kit filename stem '" + stem + "' must match ^[a-z0-9_-]{1,32}$");
        }

        YamlConfiguration config = new YamlConfiguration();
        try {
            // A read or YAML error returns at once because there is no configuration left to
            // check.
            config.loadFromString(java.nio.file.Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException ex) {
            diagnostics.add("yaml: " + ex.getMessage());
            return null;
        }

        // Only top-level keys are listed, so nested content under a known key is not checked here.
        for (String key : config.getKeys(false)) {
            if (!KNOWN_KEYS.contains(key)) {
                diagnostics.add(key + ": unknown kit setting");
            }
        }

        // Without a name key, the kit takes its name from the filename stem.
        String name = stem;
        if (config.contains("name")) {
            Object raw = config.get("name");
            if (raw instanceof String s) {
                name = s;
            } else {
                diagnostics.add("name: must be a string matching ^[a-z0-9_-]{1,32}$");
                name = null;
            }
        }
        if (name != null) {
            try {
                name = KitNames.validate(name);
            } catch (IllegalArgumentException ex) {
                diagnostics.add("name: " + ex.getMessage());
                name = null;
            }
        }

        // Defaults apply when a key is absent; a wrongly typed value adds a diagnostic, and the
        // file is then rejected anyway.
        boolean enabled = true;
        if (config.contains("enabled")) {
            Object raw = config.get("enabled");
            if (raw instanceof Boolean b) {
                enabled = b;
            } else {
                diagnostics.add("enabled: must be true or false");
            }
        }

        long cooldown = 0L;
        if (config.contains("cooldown-seconds")) {
            Object raw = config.get("cooldown-seconds");
            // Only whole, finite numbers in range pass: 30 is accepted, while 30.5 (double and
            // long differ), NaN, -1 and values above MAX_COOLDOWN_SECONDS are rejected.
            if (!(raw instanceof Number n) || !Double.isFinite(n.doubleValue())
                    || n.doubleValue() != n.longValue() || n.longValue() < 0 || n.longValue() > KitDefinition.MAX_COOLDOWN_SECONDS) {
                diagnostics.add("cooldown-seconds: must be an integer between 0 and " + KitDefinition.MAX_COOLDOWN_SECONDS);
            } else {
                cooldown = n.longValue();
            }
        }

        boolean oneTime = false;
        if (config.contains("one-time")) {
            Object raw = config.get("one-time");
            if (raw instanceof Boolean b) {
                oneTime = b;
            } else {
                diagnostics.add("one-time: must be true or false");
            }
        }

        // An absent cost key means a free kit, with the same text as ZERO_COST.
        String cost = "0.00";
        if (config.contains("cost")) {
            Object raw = config.get("cost");
            // Costs are decimal text ("0.00"). A bare YAML number is accepted as deprecated numeric
            // input, normalized to the same two-decimal scale with a warning.
            if (raw instanceof String s) {
                try {
                    cost = KitDefinition.normalizeCost(s);
                } catch (IllegalArgumentException ex) {
                    diagnostics.add("cost: " + ex.getMessage());
                }
            } else if (raw instanceof Number n) {
                if (!Double.isFinite(n.doubleValue()) || n.doubleValue() < 0) {
                    diagnostics.add("cost: must be non-negative decimal text (e.g. '0.00')");
                } else {
                    // Integers and longs are converted exactly. Other numbers go through
                    // BigDecimal.valueOf(double): 2.5 gives "2.5" and then "2.50", while 1.999
                    // gives "1.999", which normalizeCost rejects for having three fractional
                    // digits.
                    String decimalText = (raw instanceof Integer || raw instanceof Long)
                            ? n.toString()
                            : BigDecimal.valueOf(n.doubleValue()).stripTrailingZeros().toPlainString();
                    try {
                        cost = KitDefinition.normalizeCost(decimalText);
                        // The warning is sent only when the numeric cost was accepted; a rejected
                        // value becomes a diagnostic instead.
                        warning.accept(label + ": numeric cost (" + raw + ") is deprecated; "
                                + "quote cost as decimal text '" + cost + "' per the S14 economy rule.");
                    } catch (IllegalArgumentException ex) {
                        diagnostics.add("cost: " + ex.getMessage());
                    }
                }
            } else {
                diagnostics.add("cost: must be decimal text (e.g. '0.00')");
            }
        }

        List<String> items = new java.util.ArrayList<>();
        Object itemsRaw = config.get("items");
        // A missing items key yields null, which fails the instanceof test and gets the same
        // diagnostic as an empty list.
        if (!(itemsRaw instanceof List<?> list) || list.isEmpty()) {
            diagnostics.add("items: must be a non-empty list of item spec strings");
        } else if (list.size() > KitDefinition.MAX_ITEMS) {
            diagnostics.add("items: must have at most " + KitDefinition.MAX_ITEMS + " entries");
        } else {
            // Every entry is checked even after a failure, and each diagnostic carries its index.
            for (int i = 0; i < list.size(); i++) {
                Object raw = list.get(i);
                if (!(raw instanceof String spec) || spec.isBlank()) {
                    diagnostics.add("items[" + i + "]: must be a non-empty item spec string");
                    continue;
                }
                try {
                    // Each spec is parsed only to validate it and to check the overflow flag; the
                    // trimmed string, not the parse result, is what the kit stores.
                    if (parser.parse(spec.trim()).overflow().isPresent()) {
                        // Kit item definitions may not carry the --overflow flag.
                        diagnostics.add("items[" + i + "]: --overflow flag is not allowed in kit item definitions");
                        continue;
                    }
                    items.add(spec.trim());
                } catch (ItemSpecException ex) {
                    diagnostics.add("items[" + i + "]: " + ex.getMessage());
                }
            }
        }

        // A null name always comes with a diagnostic, so this check also keeps the constructor
        // from receiving an invalid name.
        if (!diagnostics.isEmpty() || name == null) {
            return null;
        }
        // The label becomes sourceFile, which load uses when it reports a duplicate name.
        return new KitDefinition(name, enabled, cooldown, oneTime, cost, items, label);
    }
}
