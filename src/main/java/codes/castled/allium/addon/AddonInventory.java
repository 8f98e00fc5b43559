/*
 * One scan of plugins/Allium/addons/: every *.jar there is read without loading it
 * (AlliumApiService.preflightJar) and either accepted, with its addons.enabled key, plugin name,
 * version, whether config enables it and the pack entry it declares, or rejected with a reason and
 * a detail for the log. Accepted addons come in dependency order (depend and softdepend first), a
 * second jar with an already-seen plugin name is rejected as a duplicate, and enabled() keeps the
 * accepted addons config does not switch off. A missing directory gives an empty inventory.
 */
package codes.castled.allium.addon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

public record AddonInventory(List<ValidatedAddon> accepted, List<RejectedAddon> rejected) {

    public enum RejectionReason {
        /** The jar could not be read, or its plugin.yml is missing, unreadable or unnamed. */
        INVALID_JAR,
        /** The jar declares no allium-api range: it is a plain plugin, not an addon. */
        NOT_AN_ADDON,
        /** Allium refuses the addon (version range, bundled API). */
        REFUSED,
        /** plugin.yml names an allium-pack entry the jar does not hold. */
        MISSING_PACK,
        /** Another jar in the directory already provides the same plugin name. */
        DUPLICATE
    }

    public record ValidatedAddon(String key, String name, @Nullable String version, Path jarPath,
                                 boolean enabledInConfig, @Nullable String packResource) {
    }

    public record RejectedAddon(Path jarPath, @Nullable String name, @Nullable AddonVerdict verdict,
                                RejectionReason reason, String detail) {
    }

    public AddonInventory {
        accepted = List.copyOf(accepted);
        rejected = List.copyOf(rejected);
    }

    /** The accepted addons that config does not disable, in the same order. */
    public List<ValidatedAddon> enabled() {
        return accepted.stream().filter(ValidatedAddon::enabledInConfig).toList();
    }

    /**
     * Scans the directory. {@code config} decides addons.enabled; null counts every addon as
     * enabled.
     */
    public static AddonInventory scan(@Nullable Path addonsDir, @Nullable FileConfiguration config) {
        if (addonsDir == null || !Files.isDirectory(addonsDir)) {
            return new AddonInventory(List.of(), List.of());
        }
        List<Path> jars;
        try (Stream<Path> files = Files.list(addonsDir)) {
            jars = files.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(Files::isRegularFile)
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return new AddonInventory(List.of(), List.of());
        }

        List<RejectedAddon> rejected = new ArrayList<>();
        Map<String, ValidatedAddon> byName = new LinkedHashMap<>();
        Map<Path, YamlConfiguration> metas = new LinkedHashMap<>();
        for (Path jar : jars) {
            AlliumApiService.JarPreflight preflight = AlliumApiService.preflightJar(jar);
            if (!preflight.accepted()) {
                rejected.add(new RejectedAddon(jar, preflight.name(), preflight.verdict(),
                        reasonOf(preflight), preflight.error() == null ? "rejected" : preflight.error()));
                continue;
            }
            String name = preflight.name();
            String lower = name.toLowerCase(Locale.ROOT);
            ValidatedAddon earlier = byName.get(lower);
            if (earlier != null) {
                rejected.add(new RejectedAddon(jar, name, preflight.verdict(), RejectionReason.DUPLICATE,
                        "another jar in plugins/Allium/addons/ already provides " + name + " ("
                                + earlier.jarPath().getFileName() + "); remove one of them"));
                continue;
            }
            String pack = preflight.meta().getString("allium-pack");
            byName.put(lower, new ValidatedAddon(AddonCatalog.keyOf(name), name, preflight.version(), jar,
                    AddonCatalog.isEnabledInConfig(config, name),
                    pack == null || pack.isBlank() ? null : pack.trim()));
            metas.put(jar, preflight.meta());
        }

        // Dependencies before their dependents, so the addons load in an order that works.
        Map<Path, ValidatedAddon> byPath = new LinkedHashMap<>();
        for (ValidatedAddon addon : byName.values()) byPath.put(addon.jarPath(), addon);
        List<ValidatedAddon> accepted = new ArrayList<>();
        for (Path path : AlliumApiService.orderAddons(metas)) accepted.add(byPath.get(path));
        return new AddonInventory(accepted, rejected);
    }

    private static RejectionReason reasonOf(AlliumApiService.JarPreflight preflight) {
        AddonVerdict verdict = preflight.verdict();
        if (verdict == null) return RejectionReason.INVALID_JAR;
        if (verdict.refused()) return RejectionReason.REFUSED;
        if (verdict.status() == AddonVerdict.Status.NOT_AN_ADDON) return RejectionReason.NOT_AN_ADDON;
        return RejectionReason.MISSING_PACK;
    }
}
