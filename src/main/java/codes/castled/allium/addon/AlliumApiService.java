/*
 * Acts as the AlliumApi service and as an event listener that decides which plugins may use Allium
 * and manages their lifetime. install() registers the service and listener, judges every loaded
 * plugin, then loads, checks, onLoads and enables the jars in the addons directory. Verdicts are
 * cached per plugin name in verdicts and reused by connect and by the enable handler, which
 * disables refused plugins. Sessions are created in connect and closed when their plugin disables
 * or in closeAll, which also disables the addons this service enabled, in reverse order.
 * preflightJar classifies a jar from its entries alone, without loading it.
 */
package codes.castled.allium.addon;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.AddonConnection;
import codes.castled.allium.api.AddonRefusedException;
import codes.castled.allium.api.AlliumApi;
import codes.castled.allium.api.ApiVersion;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.scheduler.TaskScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.jetbrains.annotations.Nullable;

/**
 * The Allium composition service.
 *
 * <p>It registers {@link AlliumApi} with the ServicesManager, evaluates every
 * plugin for an {@code allium-api} declaration, loads addons from
 * {@code plugins/Allium/addons/}, disables refused addons when they enable,
 * hands out sessions, and closes a session when its owning addon disables.</p>
 */
public final class AlliumApiService implements AlliumApi, Listener {

    /** The API version this build of Allium provides to addons. */
    public static final ApiVersion API_VERSION = new ApiVersion(1, 9, 0);

    /**
     * Shaded-duplicate probes: API classes whose presence in an addon's own
     * jar or classloader reveals a bundled copy of the Allium API.
     */
    static final List<Class<?>> API_PROBES =
            List.of(AlliumApi.class, CommandSpec.class, TaskScheduler.class);

    /**
     * The Allium plugin instance, used for the server, logger, config and data folder.
     */
    private final PluginStart allium;
    /**
     * Keyed by plugin name. An entry is written once and never replaced, so the first evaluation
     * of a name is final until the service is discarded.
     */
    private final Map<String, AddonVerdict> verdicts = new ConcurrentHashMap<>();
    /**
     * At most one session per plugin name. It is removed and closed when that plugin disables.
     */
    private final Map<String, AddonSession> sessions = new ConcurrentHashMap<>();

    /**
     * Plugins this service loaded from the addons directory; the enabled ones
     * are disabled on {@link #closeAll}.
     */
    private final Set<String> managedAddonNames = ConcurrentHashMap.newKeySet();
    /**
     * Kept in load order so closeAll can disable the addons in reverse. Unlike managedAddonNames,
     * it holds only the addons that stayed enabled.
     */
    private final List<Plugin> managedAddons = new ArrayList<>();

    /**
     * Nothing is registered until install() is called.
     */
    public AlliumApiService(PluginStart allium) {
        this.allium = allium;
    }

    /**
     * Register the service, evaluate the already-loaded plugins and load the
     * addons from the addons directory.
     */
    public void install() {
        final Plugin owner = PluginStart.bukkitPlugin(allium);
        allium.getServer().getServicesManager()
                .register(AlliumApi.class, this, owner, ServicePriority.Normal);
        // The listener is registered before plugins are judged, so plugins that enable later still
        // reach onEnable and can be disabled if refused.
        allium.getServer().getPluginManager().registerEvents(this, owner);
        final List<String> report = new ArrayList<>();
        for (Plugin plugin : allium.getServer().getPluginManager().getPlugins()) {
            // Allium itself is skipped, so it never gets a verdict.
            if (plugin == allium) continue;
            AddonVerdict verdict = check(plugin);
            // Refused plugins are only logged here. Because the verdict is now cached, onEnable
            // disables them as they enable.
            if (verdict.refused()) {
                allium.logger().severe("Refusing addon " + plugin.getName() + ": " + verdict.message()
                        + " It will be disabled when it enables; Allium and other addons keep running.");
            } else if (verdict.status() == AddonVerdict.Status.ACCEPTED) {
                report.add(plugin.getName() + " (" + verdict.declared() + ")");
            }
        }
        // Jars in the directory go through the same check after the plugins that were already
        // loaded, and accepted ones are appended to the same report.
        loadAddonsFromDirectory(report);
        allium.logger().info("Allium API " + API_VERSION + " ready; addons: "
                + (report.isEmpty() ? "none" : String.join(", ", report)) + ".");
    }

    /**
     * Allium's self-loading addon directory: {@code plugins/Allium/addons/}.
     * Returns null when the data folder is unavailable.
     */
    @Nullable Path addonsDirectory() {
        final File data = allium.getDataFolder();
        // The real path is used where possible, so comparisons in isJarInside match even through
        // symbolic links.
        return data == null ? null : normalizePath(data.toPath().resolve("addons"));
    }

    /**
     * Scan, validate, and load the addon jars in the addons directory. Loaded
     * plugins go through load, {@code onLoad} and enable. {@code accepted}
     * collects {@code name (range)} entries for the install report.
     */
    private void loadAddonsFromDirectory(List<String> accepted) {
        final Path addonsDir = addonsDirectory();
        // With no data folder, no directory addons are loaded at all.
        if (addonsDir == null) return;
        try {
            Files.createDirectories(addonsDir);
        } catch (IOException e) {
            allium.logger().warning("Could not create addons directory " + addonsDir + ": " + e.getMessage());
            return;
        }

        // Report every jar the inventory scan rejected.
        final AddonInventory inventory = AddonInventory.scan(addonsDir, allium.getConfig());
        for (AddonInventory.RejectedAddon rejected : inventory.rejected()) {
            final String fileName = rejected.jarPath().getFileName().toString();
            // A refused rejection is cached with putIfAbsent, so a verdict already recorded under
            // that name wins. If such a plugin were loaded anyway, onEnable would disable it.
            if (rejected.verdict() != null && rejected.verdict().refused() && rejected.name() != null) {
                verdicts.putIfAbsent(rejected.name(), rejected.verdict());
                allium.logger().severe("Refusing addon " + rejected.name() + " (" + fileName + "): "
                        + rejected.detail());
            } else if (rejected.reason() == AddonInventory.RejectionReason.DUPLICATE
                    || rejected.reason() == AddonInventory.RejectionReason.MISSING_PACK) {
                allium.logger().severe("Refusing addon "
                        + (rejected.name() != null ? rejected.name() + " " : "") + "(" + fileName + "): "
                        + rejected.detail());
            } else {
                allium.logger().warning("Ignoring "
                        + (rejected.name() != null ? rejected.name() + " (" + fileName + ")" : fileName)
                        + " in plugins/Allium/addons/: " + rejected.detail() + ".");
            }
        }

        final PluginManager pm = allium.getServer().getPluginManager();
        for (AddonInventory.ValidatedAddon addon : inventory.accepted()) {
            final Path jar = addon.jarPath();
            final String fileName = jar.getFileName().toString();
            final String declaredName = addon.name();
            // A jar disabled in config is skipped before any load, so it never gets a verdict or a
            // managed name.
            if (!addon.enabledInConfig()) {
                allium.logger().info("Skipping disabled addon " + declaredName + " (" + fileName + "): "
                        + "addons.enabled." + addon.key() + " is false in config.yml (run /allium addon enable "
                        + addon.key() + " and restart to enable).");
                continue;
            }
            // Plugin names must be unique. An addon whose name is already taken, for example by a
            // jar in plugins/, is skipped rather than loaded twice.
            if (pm.getPlugin(declaredName) != null) {
                allium.logger().severe("Skipping addon " + declaredName + " (" + fileName + ") in "
                        + "plugins/Allium/addons/: a plugin named " + declaredName + " is already loaded "
                        + "(remove any duplicate jar from plugins/).");
                continue;
            }

            final Plugin loaded;
            try {
                loaded = pm.loadPlugin(jar.toFile());
            } catch (InvalidPluginException | InvalidDescriptionException | RuntimeException | LinkageError e) {
                allium.logger().severe("Failed to load addon " + declaredName + " (" + fileName + ") "
                        + "from plugins/Allium/addons/: " + e.getMessage());
                continue;
            }
            if (loaded == null) {
                allium.logger().severe("Failed to load addon " + declaredName + " (" + fileName + ") "
                        + "from plugins/Allium/addons/: loader returned null.");
                continue;
            }
            // Recorded before check() runs, so a jar loaded from the addons directory is never
            // judged misplaced even if the path comparison in isJarInside fails.
            managedAddonNames.add(loaded.getName());

            AddonVerdict verdict = check(loaded);
            // A refused addon stays loaded but is neither onLoaded nor enabled. Its name stays in
            // managedAddonNames.
            if (verdict.refused()) {
                allium.logger().severe("Refusing addon " + loaded.getName() + " (" + fileName + "): "
                        + verdict.message());
                continue;
            }
            try {
                // onLoad is called explicitly here and must come before enablePlugin, following
                // the load, onLoad, enable order. Any Throwable is contained, so one addon cannot
                // abort the loop.
                loaded.onLoad();
            } catch (Throwable t) {
                // Contain a misbehaving onLoad; the addon is then not enabled.
                allium.logger().severe("Error during onLoad for addon " + loaded.getName() + ": " + t.getMessage());
                continue;
            }
            try {
                pm.enablePlugin(loaded);
            } catch (Throwable t) {
                allium.logger().severe("Error enabling addon " + loaded.getName() + ": " + t.getMessage());
                continue;
            }
            // enablePlugin can return with the plugin still disabled. Only addons that are
            // actually enabled are tracked and reported.
            if (loaded.isEnabled()) {
                managedAddons.add(loaded);
                accepted.add(loaded.getName() + " (" + verdict.declared() + ")");
            } else {
                allium.logger().warning("Addon " + loaded.getName() + " (" + fileName
                        + ") did not stay enabled.");
            }
        }
    }

    /**
     * Order addon jar paths by their plugin.yml {@code depend} and
     * {@code softdepend} entries: a depth-first walk that puts dependencies
     * before their dependents, ignoring names not in the given map and
     * breaking cycles at the first revisit.
     */
    @Nullable
    static List<Path> orderAddons(Map<Path, YamlConfiguration> addons) {
        // When two entries declare the same name, the first one seen in map iteration order wins;
        // a name that is missing or not a string is not indexed.
        final Map<String, Path> byName = new HashMap<>();
        addons.forEach((path, meta) -> {
            if (meta != null && meta.isString("name")) {
                byName.putIfAbsent(meta.getString("name"), path);
            }
        });
        final Set<Path> visited = new HashSet<>();
        final List<Path> ordered = new ArrayList<>();
        // Every path is visited, so entries that no other entry depends on are still included.
        // Each path appears exactly once.
        for (Path path : addons.keySet()) visitAddon(path, addons, byName, visited, ordered);
        return ordered;
    }

    private static void visitAddon(
            Path path,
            Map<Path, YamlConfiguration> addons,
            Map<String, Path> byName,
            Set<Path> visited,
            List<Path> ordered
    ) {
        // The visited mark is set before recursing, which is what stops cycles. For example, with
        // A depending on B and B on A, visiting A enters B, B's dependency A is already marked, so
        // B is added first and then A.
        if (!visited.add(path)) return;
        final YamlConfiguration meta = addons.get(path);
        if (meta != null) {
            final List<String> dependencies = new ArrayList<>(meta.getStringList("depend"));
            dependencies.addAll(meta.getStringList("softdepend"));
            for (String dependency : dependencies) {
                final Path target = byName.get(dependency);
                // Hard and soft dependencies are treated the same. Names not present in the map,
                // such as ordinary plugins, are ignored.
                if (target != null) visitAddon(target, addons, byName, visited, ordered);
            }
        }
        // A path is appended only after all of its reachable dependencies, giving a post-order
        // where dependencies come first.
        ordered.add(path);
    }

    private static @Nullable String trimToNull(@Nullable String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private AddonVerdict check(Plugin plugin) {
        // computeIfAbsent makes the evaluation happen once per name. Later changes to placement or
        // managed names do not alter a cached verdict.
        return verdicts.computeIfAbsent(plugin.getName(), name -> {
            final YamlConfiguration meta = readPluginYml(plugin);
            final String declared = meta == null ? null : trimToNull(meta.getString("allium-api"));
            // A jar counts as misplaced only when it opts in with allium-addon-dir, was not loaded
            // by this service, and does not sit directly in the addons directory.
            boolean misplaced = meta != null && meta.getBoolean("allium-addon-dir", false)
                    && !managedAddonNames.contains(name)
                    && !isJarInside(plugin, addonsDirectory());
            return AddonVerdict.evaluate(name, declared, API_VERSION, shadedApiClasses(plugin), misplaced);
        });
    }

    static @Nullable YamlConfiguration readPluginYml(Plugin plugin) {
        try (InputStream in = plugin.getResource("plugin.yml")) {
            if (in == null) return null;
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    static @Nullable String declaredRange(Plugin plugin) {
        final YamlConfiguration meta = readPluginYml(plugin);
        return meta == null ? null : trimToNull(meta.getString("allium-api"));
    }

    /**
     * True when the plugin's jar lies directly inside the given directory.
     * A null directory, a non-file code source or any failure answers false.
     */
    static boolean isJarInside(Plugin plugin, @Nullable Path directory) {
        if (directory == null) return false;
        try {
            CodeSource codeSource =
                    plugin.getClass().getProtectionDomain().getCodeSource();
            URL location = codeSource == null ? null : codeSource.getLocation();
            if (location == null || !"file".equalsIgnoreCase(location.getProtocol())) {
                return false;
            }
            Path jar = normalizePath(Path.of(location.toURI()));
            Path parent = jar.getParent();
            // Only the immediate parent is compared, so a jar in a subdirectory of the addons
            // directory does not count as inside it.
            return parent != null && normalizePath(parent).equals(normalizePath(directory));
        } catch (Exception e) {
            return false;
        }
    }

    private static Path normalizePath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            // toRealPath fails when the path does not exist, so this falls back to an absolute,
            // normalized path without resolving symbolic links.
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * Allium API classes that the plugin's classloader resolves to a different
     * class than Allium's own, which signals a bundled duplicate.
     */
    static List<String> shadedApiClasses(Plugin plugin) {
        List<String> shaded = new ArrayList<>();
        java.lang.ClassLoader loader = plugin.getClass().getClassLoader();
        for (Class<?> probe : API_PROBES) {
            try {
                // Class.forName is called with initialize false, so no static initializers run. If
                // the plugin's loader delegates to Allium's class, the same Class object comes
                // back; a different object means another copy was defined elsewhere.
                if (Class.forName(probe.getName(), false, loader) != probe) {
                    shaded.add(probe.getName());
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not resolvable through the plugin's classloader: nothing bundled
            }
        }
        return shaded;
    }

    @Override public ApiVersion version() { return API_VERSION; }

    @Override
    public AddonConnection connect(Plugin addon) {
        AddonVerdict verdict = check(addon);
        // Checked before refused() because NOT_AN_ADDON is not refused, yet a plugin without a
        // range may still not connect. The message suggests a caret range built from the running
        // major and minor version.
        if (verdict.status() == AddonVerdict.Status.NOT_AN_ADDON) {
            throw new AddonRefusedException(addon.getName() + " must declare the Allium API range it needs"
                    + " in its plugin.yml, for example allium-api: \"^" + API_VERSION.major() + "."
                    + API_VERSION.minor() + "\".");
        }
        if (verdict.refused()) throw new AddonRefusedException(verdict.message());
        if (!addon.isEnabled()) {
            throw new AddonRefusedException(addon.getName() + " can connect only while it is enabled"
                    + " (call connect from onEnable).");
        }
        // Repeated connects from the same enabled plugin return the same session until it
        // disables.
        return sessions.computeIfAbsent(addon.getName(), name -> new AddonSession(allium, addon));
    }

    /**
     * MONITOR priority runs after other handlers. A plugin with no cached verdict, or an accepted
     * one, is left alone.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnable(PluginEnableEvent event) {
        AddonVerdict verdict = verdicts.get(event.getPlugin().getName());
        if (verdict == null || !verdict.refused()) return;
        if (event.getPlugin().isEnabled()) {
            allium.logger().warning("Disabling refused addon " + event.getPlugin().getName()
                    + ": " + verdict.status() + ".");
            allium.getServer().getPluginManager().disablePlugin(event.getPlugin());
        } else {
            allium.logger().info("Refused addon " + event.getPlugin().getName()
                    + " disabled itself (" + verdict.status() + ").");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDisable(PluginDisableEvent event) {
        // Removing before closing means a second disable event finds nothing to close.
        AddonSession session = sessions.remove(event.getPlugin().getName());
        if (session != null) session.close();
    }

    /** Close every session and unhook the service. */
    public void closeAll() {
        // Disable managed addons in reverse load order before the service goes away.
        final PluginManager pm = allium.getServer().getPluginManager();
        // Going in reverse lets addons that loaded later, such as dependents, shut down before the
        // addons they rely on. A failure disabling one addon is logged and the loop continues.
        for (int i = managedAddons.size() - 1; i >= 0; i--) {
            final Plugin addon = managedAddons.get(i);
            if (addon.isEnabled()) {
                try {
                    pm.disablePlugin(addon);
                } catch (RuntimeException e) {
                    allium.logger().warning("Error disabling addon " + addon.getName() + ": "
                            + e.getMessage());
                }
            }
        }
        managedAddons.clear();
        managedAddonNames.clear();
        // Sessions left over from addons not disabled above, such as plugins in plugins/, are
        // closed here.
        sessions.values().forEach(AddonSession::close);
        sessions.clear();
        // Unregistered last, so addons being disabled above can still look up the service.
        allium.getServer().getServicesManager().unregister(AlliumApi.class, this);
    }

    /**
     * True when an enabled plugin of that name exists, checking the addons this
     * service loaded (case-insensitively) before the plugin manager.
     */
    public boolean isLoaded(String name) {
        if (name == null) return false;
        // Managed addons match case-insensitively. The plugin manager lookup is used as the
        // fallback for every other plugin.
        for (Plugin managed : managedAddons) {
            if (managed.getName().equalsIgnoreCase(name) && managed.isEnabled()) return true;
        }
        Plugin plugin = allium.getServer().getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Returns an immutable snapshot, so callers cannot change the cache and do not see later
     * verdicts.
     */
    public Map<String, AddonVerdict> verdicts() { return Map.copyOf(verdicts); }

    /**
     * One pre-flight read of a jar: classify it without loading it and surface
     * the parsed plugin.yml. {@code error} is set for corrupt, incomplete,
     * refused or non-addon jars.
     */
    public record JarPreflight(@Nullable YamlConfiguration meta, @Nullable String name,
                               @Nullable String version, @Nullable String mainClass,
                               @Nullable AddonVerdict verdict, @Nullable String error) {
        /** True when Allium would accept this as a compatible, loadable addon. */
        public boolean accepted() {
            return error == null && verdict != null && verdict.status() == AddonVerdict.Status.ACCEPTED;
        }
    }

    /**
     * Checks run in order: plugin.yml present, parseable, named, verdict, addon declaration, pack
     * entry. The first failure sets error, and the fields known so far are still filled in.
     */
    public static JarPreflight preflightJar(Path jar) {
        try (JarFile detector = new JarFile(jar.toFile())) {
            JarEntry planEntry = detector.getJarEntry("plugin.yml");
            if (planEntry == null) {
                return new JarPreflight(null, null, null, null, null, "missing plugin.yml");
            }
            final YamlConfiguration meta = new YamlConfiguration();
            try (var input = detector.getInputStream(planEntry);
                    InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                meta.load(reader);
            } catch (Exception e) {
                return new JarPreflight(null, null, null, null, null,
                        "invalid plugin.yml (" + e.getMessage() + ")");
            }
            final String name = trimToNull(meta.getString("name"));
            if (name == null) {
                return new JarPreflight(meta, null, null, null, null, "plugin.yml has no name");
            }
            final String version = trimToNull(meta.getString("version"));
            final String mainClass = trimToNull(meta.getString("main"));
            final String declared = trimToNull(meta.getString("allium-api"));
            final List<String> shaded = shadedApiClassesInJar(detector);
            // Placement cannot be judged from a bare file, so misplaced is always false here.
            final AddonVerdict verdict = AddonVerdict.evaluate(name, declared, API_VERSION, shaded, false);
            if (verdict.refused()) {
                return new JarPreflight(meta, name, version, mainClass, verdict, verdict.message());
            }
            if (verdict.status() == AddonVerdict.Status.NOT_AN_ADDON) {
                return new JarPreflight(meta, name, version, mainClass, verdict,
                        "missing allium-api declaration in plugin.yml");
            }
            final String packEntry = trimToNull(meta.getString("allium-pack"));
            if (packEntry != null) {
                JarEntry pack = detector.getJarEntry(packEntry);
                // A declared pack must be an existing file entry. A directory entry with that name
                // fails the same way as an absent one.
                if (pack == null || pack.isDirectory()) {
                    return new JarPreflight(meta, name, version, mainClass, verdict,
                            "plugin.yml declares allium-pack '" + packEntry + "' which is missing from the jar");
                }
            }
            return new JarPreflight(meta, name, version, mainClass, verdict, null);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so the exception's class name is shown instead.
            final String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return new JarPreflight(null, null, null, null, null, "corrupt or unreadable jar (" + detail + ")");
        }
    }

    /**
     * Allium API classes a jar ships as its own entries, found by a direct
     * entry lookup without classloading.
     */
    static List<String> shadedApiClassesInJar(JarFile detector) {
        final List<String> shaded = new ArrayList<>();
        for (Class<?> probe : API_PROBES) {
            // Class names map to entry paths, e.g. codes.castled.allium.api.AlliumApi becomes
            // codes/castled/allium/api/AlliumApi.class. Only exact entries match, so relocated
            // copies under another package are not detected.
            if (detector.getJarEntry(probe.getName().replace('.', '/') + ".class") != null) {
                shaded.add(probe.getName());
            }
        }
        return shaded;
    }
}
