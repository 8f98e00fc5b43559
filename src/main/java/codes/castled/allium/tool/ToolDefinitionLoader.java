/*
 * Installs default tool definition files and then loads every YAML definition in the tools folder.
 * Callers run install before load. On a fresh folder, install writes the Mob Disarmer file first,
 * either copied from the packaged resource or rebuilt from legacy settings. It then copies each
 * other bundled default that is not yet recorded in the marker file. load parses each file through
 * ToolDefinitionParser after flattening Bukkit sections to plain maps. It then rejects files whose
 * id or bound appearances collide with an earlier file, or with an owner the caller reports.
 * Messages go to the info and warning consumers.
 */
package codes.castled.allium.tool;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.ToolBehaviorType;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolDefinitionParser;
import codes.castled.allium.tool.definition.ToolEnvironment;
import codes.castled.allium.tool.disarmer.LegacyMobDisarmerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Reads every {@code *.yml} file under the {@code tools/} directory, parses each definition, installs the bundled
 * defaults (including migrating the legacy {@code tools.mob-disarmer} block out of {@code config.yml}), and enforces
 * the cross-file invariants (unique ids, unique appearance ownership across enabled definitions) that no single-file
 * parser can see.
 *
 * YAML text is read with {@link YamlConfiguration} — the parser never sees Bukkit types; the loader converts
 * configuration sections to plain maps at this boundary.
 */
public final class ToolDefinitionLoader {
    /**
     * The subfolder of the data folder, and also the prefix of every path handed to the resources
     * function.
     */
    public static final String DIRECTORY = "tools";
    /** The Mob Disarmer's definition file, loaded like any other definition file in {@link #DIRECTORY}. */
    public static final String MOB_DISARMER_FILE = "mob_disarmer.yml";
    /** The packaged resource the Mob Disarmer's definition file is installed from. */
    public static final String MOB_DISARMER_RESOURCE = DIRECTORY + "/" + MOB_DISARMER_FILE;
    /**
     * Lists every default definition this plugin has installed once. A default listed here is never installed again,
     * so deleting its file removes the tool for good.
     */
    public static final String INSTALLED_FILE = ".defaults";

    private final File dataFolder;
    /**
     * Built from resources at construction, so each call asks resources again and gets whatever
     * new stream it returns.
     */
    private final Supplier<InputStream> bundledMobDisarmer;
    /**
     * May return null for a path with no packaged entry; install paths treat null as missing from
     * the jar.
     */
    private final Function<String, InputStream> resources;
    /**
     * File names relative to DIRECTORY, installed in this list's order.
     */
    private final List<String> bundledDefaults;
    private final Consumer<String> info;
    private final Consumer<String> warning;

    /**
     * Adapts a single supplier into the resource function: only MOB_DISARMER_RESOURCE resolves and
     * every other path yields null. The bundled list holds only the Mob Disarmer file, so
     * installNewDefaults never has another file to copy.
     */
    public ToolDefinitionLoader(File dataFolder, Supplier<InputStream> bundledMobDisarmer,
            Consumer<String> info, Consumer<String> warning) {
        this(dataFolder,
                resource -> MOB_DISARMER_RESOURCE.equals(resource) ? bundledMobDisarmer.get() : null,
                List.of(ToolDefinitionLoader.MOB_DISARMER_FILE), info, warning);
    }

    /**
     * @param resources each file's packaged defaults, by their path including {@code DIRECTORY}
     * @param bundledDefaults the {@link #DIRECTORY}-relative file names this plugin ships, installed into an
     *                        already-existing {@code tools/} too
     */
    public ToolDefinitionLoader(File dataFolder, Function<String, InputStream> resources,
            List<String> bundledDefaults, Consumer<String> info, Consumer<String> warning) {
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.resources = Objects.requireNonNull(resources, "resources");
        this.bundledMobDisarmer = () -> resources.apply(MOB_DISARMER_RESOURCE);
        // List.copyOf rejects a null list or null entries and snapshots the names, so later
        // changes to the caller's list do not affect installs.
        this.bundledDefaults = List.copyOf(bundledDefaults);
        this.info = Objects.requireNonNull(info, "info");
        this.warning = Objects.requireNonNull(warning, "warning");
    }

    /**
     * The outcome of scanning the directory. {@code definitions} holds every file that validated, enabled or not;
     * {@link #enabled()} narrows them to the enabled ones.
     */
    public record Loaded(List<ToolDefinition> definitions, List<ToolDefinitionParser.Result> rejected) {
        /**
         * Copies both lists so a Loaded is unmodifiable and independent of the lists load built.
         */
        public Loaded(List<ToolDefinition> definitions, List<ToolDefinitionParser.Result> rejected) {
            this.definitions = List.copyOf(definitions);
            this.rejected = List.copyOf(rejected);
        }

        /**
         * Recomputed on each call and keeps the filename order of definitions.
         */
        public List<ToolDefinition> enabled() {
            return definitions.stream().filter(ToolDefinition::enabled).toList();
        }
    }

    /**
     * Builds a new File each call without checking that the folder exists.
     */
    public File directory() {
        return new File(dataFolder, DIRECTORY);
    }

    /**
     * Installs the default definition files. When {@code tools/} does not exist yet, the Mob Disarmer's file is
     * created first, either from the bundled default or migrated from the legacy section; then every
     * {@code bundledDefaults} entry not yet recorded in {@link #INSTALLED_FILE} is installed.
     *
     * @param legacyMobDisarmerSection the legacy {@code tools.mob-disarmer} block from {@code config.yml}, or
     *                                 {@code null} when absent; only migrated when {@code tools/} does not exist yet
     */
    public void install(@Nullable ConfigurationSection legacyMobDisarmerSection) throws IOException {
        File directory = directory();
        // An existing folder means the legacy section is never migrated again; it is only reported
        // as ignored.
        if (directory.isDirectory()) {
            if (legacyMobDisarmerSection != null) {
                warning.accept("config.yml still has a tools.mob-disarmer section, which is no longer read; "
                        + "the Mob Disarmer is defined in " + DIRECTORY + "/" + MOB_DISARMER_FILE + ".");
            }
            installNewDefaults(directory);
            return;
        }

        // The folder is created here, before installNewDefaults, which then finds no marker,
        // counts the Mob Disarmer as installed and writes the first marker.
        installMobDisarmer(directory, legacyMobDisarmerSection);
        installNewDefaults(directory);
    }

    /** Installs each bundled default not yet listed in the marker file, then records it there. */
    private void installNewDefaults(File directory) throws IOException {
        File marker = new File(directory, INSTALLED_FILE);
        LinkedHashSet<String> installed = new LinkedHashSet<>();
        if (marker.isFile()) {
            // Blank lines and lines starting with # are skipped, so the header lines written below
            // never become names.
            for (String line : Files.readAllLines(marker.toPath(), StandardCharsets.UTF_8)) {
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) {
                    installed.add(name);
                }
            }
        } else {
            // Without a marker, the Mob Disarmer's file is handled by its own install path, so it counts as installed.
            installed.add(MOB_DISARMER_FILE);
        }

        // Starts true when there is no marker, so the first run always writes one, even when every
        // default is already present. Example: no marker and bundledDefaults [mob_disarmer.yml,
        // a.yml]: a.yml is copied if absent and the marker lists both.
        boolean touched = !marker.isFile();
        for (String name : bundledDefaults) {
            if (installed.contains(name)) {
                continue;
            }
            // An existing file is left untouched but still recorded; a missing jar entry is skipped and not recorded.
            File destination = new File(directory, name);
            // An existing file is never overwritten, so user edits to a default survive.
            if (!destination.exists()) {
                try (InputStream in = resources.apply(DIRECTORY + "/" + name)) {
                    // try-with-resources accepts a null resource, so a missing entry reaches this
                    // check without a close failure.
                    if (in == null) {
                        warning.accept(DIRECTORY + "/" + name + " is missing from the plugin jar; not installed.");
                        // Not recorded, so a later jar that does contain the file installs it on a
                        // later start.
                        continue;
                    }
                    Files.copy(in, destination.toPath());
                }
                info.accept("Created " + DIRECTORY + "/" + name + ", a new default tool definition.");
            }
            installed.add(name);
            touched = true;
        }
        if (touched) {
            List<String> lines = new ArrayList<>();
            lines.add("# Default tool definitions Allium has installed once. A default listed here is not");
            lines.add("# installed again, so deleting its file removes the tool for good.");
            // The whole marker is rewritten: previously read names keep their order and new names
            // follow. Any user comment lines are replaced by the two header lines.
            lines.addAll(installed);
            Files.write(marker.toPath(), lines, StandardCharsets.UTF_8);
        }
    }

    private void installMobDisarmer(File directory, @Nullable ConfigurationSection legacyMobDisarmerSection)
            throws IOException {
        // mkdirs also returns false when the folder already exists, so the isDirectory check
        // separates that case from a real failure.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("could not create " + directory);
        }

        File destination = new File(directory, MOB_DISARMER_FILE);
        if (legacyMobDisarmerSection == null) {
            try (InputStream in = bundledMobDisarmer.get()) {
                // A missing packaged resource throws NullPointerException here, not IOException.
                Files.copy(Objects.requireNonNull(in, MOB_DISARMER_RESOURCE + " is missing from the plugin jar"),
                        destination.toPath());
            }
            info.accept("Created " + DIRECTORY + "/" + MOB_DISARMER_FILE + " with the default Mob Disarmer.");
            return;
        }

        // The legacy section is flattened to plain maps first; LegacyMobDisarmerConfig splits it
        // into values it can place and keys it cannot.
        LegacyMobDisarmerConfig.Migration migration = LegacyMobDisarmerConfig.migrate(toMap(legacyMobDisarmerSection));
        YamlConfiguration configuration = migrate(migration, bundledMobDisarmer);
        // Overwrites the destination with the packaged definition plus the migrated values.
        configuration.save(destination);
        // The count is the number of entries in values, one per migrated path.
        info.accept("Moved " + migration.values().size() + " Mob Disarmer setting(s) from config.yml's "
                + "tools.mob-disarmer to " + DIRECTORY + "/" + MOB_DISARMER_FILE
                + "; config.yml's section is no longer read.");
        if (!migration.unmapped().isEmpty()) {
            warning.accept("config.yml's tools.mob-disarmer settings " + migration.unmapped()
                    + " have no place in " + DIRECTORY + "/" + MOB_DISARMER_FILE + " and were not moved.");
        }
    }

    /**
     * The file that will be written out: the packaged Mob Disarmer definition with {@code migration}'s values set on
     * top of it. A map value becomes a new section; any other value is set at its path.
     */
    static YamlConfiguration migrate(LegacyMobDisarmerConfig.Migration migration,
            Supplier<InputStream> bundledMobDisarmer) throws IOException {
        // The packaged file is loaded first, so migrated values replace defaults at their paths
        // while every unmentioned default is kept.
        YamlConfiguration configuration = new YamlConfiguration();
        try (InputStream in = bundledMobDisarmer.get()) {
            configuration.load(new InputStreamReader(
                    Objects.requireNonNull(in, MOB_DISARMER_RESOURCE + " is missing from the plugin jar"),
                    StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            // Wrapped so callers only handle IOException, whether reading or parsing failed.
            throw new IOException("the bundled " + MOB_DISARMER_RESOURCE + " is not valid YAML", e);
        }
        for (Map.Entry<String, Object> entry : migration.values().entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> section) {
                configuration.createSection(entry.getKey(), section);
            } else {
                configuration.set(entry.getKey(), entry.getValue());
            }
        }
        return configuration;
    }

    /**
     * Scans the directory. Files are checked in filename order, so a conflict is reported on the later file.
     *
     * @param knownBehaviors behavior id to type
     * @param environment the environment definitions are parsed against
     * @param ownerOf who currently claims an appearance {@code key} for some tool definition id, or
     *                {@code Optional.empty()} when nothing does; called only for appearances no other enabled
     *                definition in this same load has already claimed
     */
    public Loaded load(Map<String, ToolBehaviorType<?>> knownBehaviors, ToolEnvironment environment,
            Function<ProviderKey, Optional<String>> ownerOf) {
        // The .yml suffix test is case-sensitive, and it also excludes the .defaults marker.
        // listFiles returns null when the folder is missing or unreadable, which yields no
        // candidates.
        File[] files = directory().listFiles((dir, name) -> name.endsWith(".yml"));
        List<File> candidates = files == null ? List.of()
                : Arrays.stream(files)
                        .sorted(Comparator.comparing(File::getName))
                        .toList();

        List<ToolDefinition> accepted = new ArrayList<>();
        List<ToolDefinitionParser.Result> rejected = new ArrayList<>();
        // Holds only accepted definitions, so a rejected file never blocks a later file's id.
        Map<String, String> definitionOwner = new HashMap<>();   // id -> path that defines it
        // Appearance to definition id, filled only by accepted enabled definitions.
        Map<ProviderKey, String> appearanceOwner = new HashMap<>();

        for (File file : candidates) {
            String path = DIRECTORY + "/" + file.getName();
            ToolDefinitionParser.Result parsed = parseFile(path, file, knownBehaviors, environment);
            // Unparseable or invalid files go straight to rejected and claim nothing.
            if (!parsed.valid()) {
                rejected.add(parsed);
                continue;
            }
            ToolDefinition definition = parsed.definition();

            List<String> conflicts = new ArrayList<>();
            String existingOwner = definitionOwner.get(definition.id());
            // Duplicate ids are rejected whether or not either file is enabled. Example: a.yml and
            // b.yml both use id x, so b.yml is rejected.
            if (existingOwner != null) {
                conflicts.add("id: " + definition.id() + " is already defined by " + existingOwner);
            }
            // Disabled definitions neither check nor claim appearances, so several disabled files
            // may share one.
            if (definition.enabled()) {
                for (ProviderKey appearance : definition.boundAppearances()) {
                    String otherDefinition = appearanceOwner.get(appearance);
                    if (otherDefinition != null) {
                        conflicts.add("appearance: " + appearance + " already belongs to " + otherDefinition
                                + " (" + definitionOwner.get(otherDefinition) + ")");
                        // Skips ownerOf for an appearance this load has already claimed, keeping
                        // the contract that ownerOf only sees unclaimed appearances.
                        continue;
                    }
                    // An outside owner equal to this definition's own id is not a conflict, so a
                    // tool already holding its appearance still loads.
                    ownerOf.apply(appearance)
                            .filter(owner -> !owner.equals(definition.id()))
                            .ifPresent(owner -> conflicts.add("appearance: " + appearance
                                    + " already belongs to " + owner));
                }
            }
            // Every conflict of a file is gathered and reported in one rejection, and the file
            // claims nothing.
            if (!conflicts.isEmpty()) {
                rejected.add(ToolDefinitionParser.Result.rejected(path, conflicts));
                continue;
            }

            definitionOwner.put(definition.id(), path);
            if (definition.enabled()) {
                for (ProviderKey appearance : definition.boundAppearances()) {
                    appearanceOwner.put(appearance, definition.id());
                }
            }
            accepted.add(definition);
        }

        return new Loaded(accepted, rejected);
    }

    static ToolDefinitionParser.Result parseFile(String path, File file,
            Map<String, ToolBehaviorType<?>> knownBehaviors, ToolEnvironment environment) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException e) {
            // Read and syntax failures become rejected Results located at (file) instead of
            // exceptions, so one bad file never stops the scan.
            return ToolDefinitionParser.Result.rejected(path,
                    List.of("(file): could not be read (" + e.getMessage() + ")"));
        } catch (InvalidConfigurationException e) {
            return ToolDefinitionParser.Result.rejected(path,
                    List.of("(file): is not valid YAML: " + firstLines(e.getMessage())));
        }
        // toMap removes Bukkit types before parsing.
        return ToolDefinitionParser.parse(path, toMap(configuration), knownBehaviors, environment);
    }

    /** Converts a Bukkit configuration section to plain nested maps, so the parser never imports a Bukkit type. */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        // getKeys(false) returns only the immediate keys; deeper levels come from the recursion in
        // plain. LinkedHashMap keeps the file's key order.
        for (String key : section.getKeys(false)) {
            map.put(key, plain(section.get(key)));
        }
        return map;
    }

    /**
     * Recurses through sections, lists and maps, so a list of sections becomes a list of plain
     * maps. Non-string map keys are stringified, for example 3 becomes "3". Scalars pass through
     * unchanged.
     */
    private static @Nullable Object plain(@Nullable Object value) {
        if (value instanceof ConfigurationSection nested) {
            return toMap(nested);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(element -> copy.add(plain(element)));
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), plain(v)));
            return copy;
        }
        return value;
    }

    private static String firstLines(@Nullable String message) {
        if (message == null) {
            return "unknown problem";
        }
        // Keeps at most three lines, joined by spaces with whitespace runs collapsed. Example:
        // "a\n  b\nc\nd" becomes "a b c".
        String[] lines = message.strip().split("\\R");
        return String.join(" ", Arrays.copyOf(lines, Math.min(3, lines.length))).replaceAll("\\s+", " ");
    }
}
