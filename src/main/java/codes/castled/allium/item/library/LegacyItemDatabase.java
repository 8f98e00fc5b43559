/*
 * Builds an in-memory item alias table from a YAML file in the plugin data folder, seeded from a
 * gzipped bundled copy. load installs the bundled file when none exists. It then runs two
 * migrations that move values still equal to an older default onto the current bundled default,
 * backing up the file once and rewriting it through replace. Bundled and user sections are merged
 * with user entries winning, and the constructor derives a sorted completion set and per-material
 * plain aliases. lookup, shortNames and complete afterwards only read those immutable structures.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.PluginStart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LegacyItemDatabase {
    /**
     * Caps both the on-disk file size and the decompressed size of each bundled resource; bounded
     * reads one byte past it so input of exactly this length still passes.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Every pair appears in both directions, so adapt can move a name forward or back depending on
     * which of the two the running server knows.
     */
    private static final Map<String, String> RENAMED = Map.of(
        "GRASS",
        "SHORT_GRASS",
        "SHORT_GRASS",
        "GRASS",
        "SCUTE",
        "TURTLE_SCUTE",
        "TURTLE_SCUTE",
        "SCUTE",
        "CHAIN",
        "IRON_CHAIN",
        "IRON_CHAIN",
        "CHAIN"
    );
    /**
     * Every merged alias, including numeric ids and entries whose material does not resolve;
     * lookup reads from here, while the filtering in the constructor only shapes completions and
     * plainAliases.
     */
    private final Map<String, String> values;
    /**
     * Sorted alias names plus every item material's lowercase name, used by complete for prefix
     * scans.
     */
    private final NavigableSet<String> completions;
    /**
     * Maps each material to its sorted aliases that carry no extra arguments and are not
     * themselves a material name.
     */
    private final Map<Material, List<String>> plainAliases;

    public LegacyItemDatabase(Map<String, String> aliases) {
        values = Map.copyOf(aliases);
        var names = new TreeSet<String>();
        var plainSet = new EnumMap<Material, TreeSet<String>>(Material.class);
        for (var entry : aliases.entrySet()) {
            // Splits off the material token at the first ';' or space into at most two parts, so
            // parts.length == 1 means the value has no arguments. Adapting first lets a renamed
            // material still resolve, e.g. a stored GRASS on a server that only knows SHORT_GRASS.
            var parts = adapt(entry.getValue()).split("[; ]", 2);
            var material = Material.matchMaterial(parts[0]);
            // Numeric keys such as 35 or 35:4, and aliases pointing at no usable item, stay in
            // values for lookup but are never offered as completions or short names.
            if (
                material == null ||
                !material.isItem() ||
                material.isAir() ||
                numeric(entry.getKey())
            ) continue;
            names.add(entry.getKey());
            // Only argument-free aliases count as plain, and an alias spelling an existing
            // material is left out because lookup never resolves such a name.
            if (
                parts.length == 1 &&
                Material.matchMaterial(entry.getKey()) == null
            ) {
                plainSet
                    .computeIfAbsent(material, key -> new TreeSet<>())
                    .add(entry.getKey());
            }
        }
        // Canonical material names are added afterwards; the TreeSet drops any alias already
        // spelled the same way.
        for (var material : Material.values()) if (
            material.isItem() && !material.isAir()
        ) names.add(material.name().toLowerCase(Locale.ROOT));
        completions = Collections.unmodifiableNavigableSet(names);
        var aliasMap = new EnumMap<Material, List<String>>(Material.class);
        plainSet.forEach((material, set) -> aliasMap.put(
            material,
            List.copyOf(set)
        ));
        plainAliases = Map.copyOf(aliasMap);
    }

    public static LegacyItemDatabase load(
        PluginStart plugin
    ) throws IOException, InvalidConfigurationException {
        var database = plugin.getDataFolder().toPath().resolve("itemdb.yml");
        // Read before the existence check because it both seeds a missing file and serves as the
        // current defaults for the migrations.
        var packaged = readCompressedResource(plugin, "itemdb.yml.gz");
        // A fresh install gets the bundled file verbatim, so both migrations below then find
        // nothing to change.
        if (!Files.exists(database)) {
            Files.createDirectories(database.getParent());
            replace(database, packaged);
        }
        // The size limit is checked before parsing, so an oversized user file is refused without
        // being loaded.
        if (Files.size(database) > MAX_BYTES) throw new IOException(
            "Item database too large"
        );
        // Snapshot taken before either migration rewrites the file; the alias-sync backup is
        // written from it, so that backup holds the pre-migration contents even after the
        // legacy-id fix has replaced the file.
        var previousBytes = Files.readAllBytes(database);
        var config = new YamlConfiguration();
        config.load(database.toFile());
        var bundled = new YamlConfiguration();
        bundled.loadFromString(packaged);
        var migrations = new YamlConfiguration();
        migrations.loadFromString(
            readCompressedResource(plugin, "itemdb-migrations.yml.gz")
        );
        // The legacy-id backup is made only once, so later runs keep the oldest copy; Files.copy
        // runs before replace and therefore captures the file as it was.
        if (upgradeNumericDefaults(config, bundled, migrations)) {
            var backup = database.resolveSibling(
                "itemdb.yml.before-legacy-id-fix"
            );
            if (!Files.exists(backup)) Files.copy(
                database,
                backup,
                StandardCopyOption.COPY_ATTRIBUTES
            );
            replace(database, config.saveToString());
            plugin
                .getLogger()
                .info(
                    "Updated Essentials legacy item IDs; custom mappings retained, original saved as " +
                        backup.getFileName()
                );
        }
        // Runs on the config already carrying any legacy-id changes, so the rewrite below keeps
        // the results of both migrations.
        var changed = upgradeAliasDefaults(config, bundled, migrations);
        if (changed > 0) {
            var backup = database.resolveSibling("itemdb.yml.before-alias-sync");
            if (!Files.exists(backup)) Files.write(backup, previousBytes);
            replace(database, config.saveToString());
            plugin
                .getLogger()
                .info(
                    "Updated " +
                        changed +
                        " item aliases to the bundled values (synced with EssentialsX); your own aliases and changes were kept, the previous file saved as " +
                        backup.getFileName()
                );
        }
        // Merge order sets precedence: bundled before user, and within each source legacy-ids
        // after aliases. A user entry therefore overrides the bundled one, and a legacy-ids key
        // overrides an alias key with the same name.
        var merged = new HashMap<String, String>();
        for (var name : List.of("aliases", "legacy-ids")) merged.putAll(
            section(bundled, name)
        );
        for (var name : List.of("aliases", "legacy-ids")) merged.putAll(
            section(config, name)
        );
        if (merged.size() > 100_000) throw new IOException(
            "Too many item aliases"
        );
        return new LegacyItemDatabase(merged);
    }

    private static String readCompressedResource(
        PluginStart plugin,
        String name
    ) throws IOException {
        // An absent resource is reported as an IOException naming it; both streams are closed by
        // the nested try blocks.
        try (var resource = plugin.getResource(name)) {
            if (resource == null) throw new IOException("Missing " + name);
            try (var stream = new GZIPInputStream(resource)) {
                // bounded limits the decompressed size, not the compressed one.
                return new String(bounded(stream), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Moves every legacy-ids entry the user never edited onto the current bundled value; an entry
     * counts as unedited while it still equals its value in previousDefaults. Example: previous 1
     * -> STONE, user 1 -> STONE, bundled 1 -> STONE;0 gives 1 -> STONE;0, while a user value of
     * GRANITE is kept. If bundled lacks the key, set receives null and removes the entry. Bundled
     * keys missing from the config are then added. Returns whether anything changed.
     */
    static boolean upgradeNumericDefaults(
        YamlConfiguration configuration,
        YamlConfiguration packaged,
        YamlConfiguration previousDefaults
    ) throws IOException {
        var configured = section(configuration, "legacy-ids");
        var bundled = section(packaged, "legacy-ids");
        var oldBundled = section(previousDefaults, "legacy-ids");
        var changed = false;
        for (var old : oldBundled.entrySet()) {
            var key = old.getKey();
            if (
                Objects.equals(configured.get(key), old.getValue()) &&
                !Objects.equals(configured.get(key), bundled.get(key))
            ) {
                configuration.set("legacy-ids." + key, bundled.get(key));
                changed = true;
            }
        }
        for (var entry : bundled.entrySet()) if (
            !configuration.contains("legacy-ids." + entry.getKey())
        ) {
            configuration.set("legacy-ids." + entry.getKey(), entry.getValue());
            changed = true;
        }
        return changed;
    }

    /**
     * Rewrites a user alias to the current bundled value only when its value is a string that
     * matches, ignoring case, one of the names listed for that alias under aliases in
     * previousDefaults. Example: user foo: OLD_BLOCK, migrations foo: [OLD_BLOCK], bundled foo:
     * NEW_BLOCK gives foo: NEW_BLOCK, while a value missing from that list is kept. Keys are
     * compared lowercase but written back under their original spelling. Returns the number of
     * rewritten aliases.
     */
    static int upgradeAliasDefaults(
        YamlConfiguration configuration,
        YamlConfiguration bundled,
        YamlConfiguration previousDefaults
    ) throws IOException {
        var configured = configuration.getConfigurationSection("aliases");
        var previous = previousDefaults.getConfigurationSection("aliases");
        // Without an aliases section in either file there is nothing to compare, so no alias
        // migration happens.
        if (configured == null || previous == null) return 0;
        var current = section(bundled, "aliases");
        var updated = 0;
        for (var key : configured.getKeys(false)) {
            var alias = key.toLowerCase(Locale.ROOT);
            var value = configured.get(key);
            var replacement = current.get(alias);
            if (
                value instanceof String configuredName &&
                replacement != null &&
                !replacement.equals(configuredName) &&
                previous
                    .getStringList(alias)
                    .stream()
                    .anyMatch(name -> name.equalsIgnoreCase(configuredName))
            ) {
                configured.set(key, replacement);
                updated++;
            }
        }
        return updated;
    }

    /**
     * Reads one section into a map with lowercase keys, so keys that differ only in case collapse
     * to one entry. A missing section yields an empty map, while any non-string value or one
     * longer than 4096 characters aborts loading with an IOException naming the key.
     */
    private static Map<String, String> section(
        YamlConfiguration configuration,
        String name
    ) throws IOException {
        var result = new HashMap<String, String>();
        var section = configuration.getConfigurationSection(name);
        if (section == null) return result;
        for (var key : section.getKeys(false)) {
            var value = section.get(key);
            if (
                !(value instanceof String string) || string.length() > 4096
            ) throw new IOException("Invalid item alias: " + key);
            result.put(key.toLowerCase(Locale.ROOT), string);
        }
        return result;
    }

    private static byte[] bounded(InputStream input) throws IOException {
        var data = input.readNBytes(MAX_BYTES + 1);
        if (data.length > MAX_BYTES) throw new IOException(
            "Item database too large"
        );
        return data;
    }

    /**
     * Writes to a temporary file in the target's own directory and moves it over the target
     * atomically, so readers see either the old or the new file. POSIX permissions of an existing
     * target are carried over where the file system supports them. The finally clause removes the
     * temp file when writing or moving fails and finds nothing to delete after a successful move.
     */
    private static void replace(Path target, String contents)
        throws IOException {
        var temp = Files.createTempFile(
            target.getParent(),
            ".itemdb-",
            ".tmp"
        );
        try {
            Files.writeString(temp, contents);
            if (Files.exists(target)) {
                try {
                    Files.setPosixFilePermissions(
                        temp,
                        Files.getPosixFilePermissions(target)
                    );
                } catch (
                    UnsupportedOperationException ignored
                ) {}
            }
            Files.move(
                temp,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static boolean numeric(String name) {
        // Matches a bare id or id:data, e.g. 35 and 35:4, but not 35: or minecraft:stone.
        return name.matches("[0-9]+(?::[0-9]+)?");
    }

    public String lookup(String name) {
        var normalized = name.toLowerCase(Locale.ROOT);
        // A colon outside the numeric form, such as minecraft:stone, is never resolved here.
        if (normalized.contains(":") && !numeric(normalized)) return null;
        // Current material names are never shadowed by database aliases.
        if (Material.matchMaterial(name) != null) return null;
        var value = values.get(normalized);
        // Numeric ids fall back between the bare and :0 forms: 35:0 retries 35, and 35 retries
        // 35:0. Any other data value such as 35:4 retries 35:4:0, so in practice only an exact
        // 35:4 entry resolves it.
        if (value == null && numeric(normalized)) value = normalized.contains(
            ":"
        ) && normalized.endsWith(":0")
            ? values.get(normalized.substring(0, normalized.length() - 2))
            : values.get(normalized + ":0");
        // adapt passes null through, so an unknown name returns null.
        return adapt(value);
    }

    /// Some stored values name materials that have since been renamed, e.g.
    /// `GRASS` (SHORT_GRASS), `SCUTE` (TURTLE_SCUTE), `CHAIN` (IRON_CHAIN).
    /// The first token of a value is swapped for its counterpart only when it
    /// no longer exists as a material and the counterpart does, so every
    /// other value is untouched.
    static String adapt(String value) {
        if (value == null) return null;
        // Finds the end of the first token; a value without ';' or a space is a single token.
        var end = 0;
        while (
            end < value.length() &&
            value.charAt(end) != ';' &&
            value.charAt(end) != ' '
        ) end++;
        var first = value.substring(0, end);
        // RENAMED keys are uppercase, so the token is compared uppercase; the counterpart is
        // inserted in uppercase and the rest of the value is kept as written.
        var renamed = RENAMED.get(first.toUpperCase(Locale.ROOT));
        if (
            renamed != null &&
            Material.matchMaterial(first) == null &&
            Material.matchMaterial(renamed) != null
        ) {
            return renamed + value.substring(end);
        }
        return value;
    }

    /// Every name usable for a material: its canonical name plus the
    /// database's plain (argument-free) aliases for it, canonical first.
    public List<String> shortNames(Material material) {
        var names = new LinkedHashSet<String>();
        // The namespaced key's path, e.g. stone for minecraft:stone, comes first; the
        // LinkedHashSet keeps that order and drops duplicates.
        names.add(material.getKey().getKey());
        names.addAll(plainAliases.getOrDefault(material, List.of()));
        return List.copyOf(names);
    }

    /// Bounded completion set. Dynamic aliases are checked first so they cannot
    /// be hidden behind the large static vanilla material list.
    public List<String> complete(String prefix, Collection<String> dynamic) {
        var result = new TreeSet<String>();
        // All matching dynamic values are taken without a cap; the cap is applied at the end.
        for (var value : dynamic) if (value.startsWith(prefix)) result.add(
            value
        );
        for (var value : completions.tailSet(prefix, true)) {
            // completions is sorted, so the first value without the prefix ends the matches. The
            // size check also counts dynamic entries, so static names only fill whatever remains
            // of the 64 slots.
            if (!value.startsWith(prefix) || result.size() >= 64) break;
            result.add(value);
        }
        // The TreeSet sorts both sources together, and limit trims a dynamic list longer than 64
        // to its alphabetically first entries.
        return result.stream().limit(64).toList();
    }
}
