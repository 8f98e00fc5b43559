/*
 * Picks one runtime implementation per plugin instance, loads it by reflection, and forwards the
 * JavaPlugin lifecycle and command callbacks to it. resolveRuntime reads the server and Java
 * versions and checks the jar for both runtime classes without loading them. It passes these facts
 * to the pure choose method, and refusal turns any non-runnable choice into a console line. The
 * runtime and refusal fields cache that decision, so onLoad and onEnable share one result
 * whichever reaches it first. When no runtime exists, onEnable logs the refusal and disables the
 * plugin, and the command hooks behave as if nothing were handled.
 */
package codes.castled.allium;

import codes.castled.allium.lib.bstats.bukkit.Metrics;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Single jar entry point that picks the modern ({@value #MODERN_RUNTIME_CLASS})
 * or legacy ({@value #LEGACY_RUNTIME_CLASS}) runtime for the live server and
 * Java version. Both runtimes implement {@link AlliumRuntime}; the bootstrap
 * forwards lifecycle and command calls.
 */
public final class AlliumBootstrap extends JavaPlugin {

    /**
     * Used both as a resource path for hasClass and as the name given to Class.forName, so both
     * runtime names must stay fully qualified binary names.
     */
    static final String MODERN_RUNTIME_CLASS = "codes.castled.allium.PluginStart";
    static final String LEGACY_RUNTIME_CLASS = "codes.castled.allium.legacy.LegacyBukkitRuntime";
    static final String DOWNLOADS = "https://modrinth.com/plugin/allium-essentials/versions";

    /**
     * Passed unchanged to the bStats Metrics constructor in startMetrics.
     */
    static final int BSTATS_PLUGIN_ID = 35813;

    /** Outcome of matching the live server against the implemented eras. */
    enum Choice {
        /**
         * Only MODERN and LEGACY produce a runtime; each of the other four maps to a refusal
         * message in refusal().
         */
        MODERN,
        LEGACY,
        UNSUPPORTED_VERSION,
        NEEDS_PAPER_JAR,
        NEEDS_LEGACY_JAR,
        NEEDS_NEWER_JAVA
    }
    /**
     * Both fields null means resolution has not run yet; after it runs, exactly one of them is
     * non-null on every path through resolveRuntime.
     */
    private AlliumRuntime runtime;
    private String refusal;

    /**
     * Checks run in order, so the modern runtime wins whenever it is bundled and usable. For
     * example, a supported 1.16.5 server where the modern runtime is unusable skips to the 1.20
     * check and gets LEGACY, or NEEDS_LEGACY_JAR if that runtime is not bundled.
     */
    static Choice choose(ServerVersion server, int javaMajor,
                         boolean modernAvailable, boolean legacyAvailable) {
        if (!server.isSupported()) {
            return Choice.UNSUPPORTED_VERSION;
        }
        if (modernAvailable && server.supportsModernRuntime(javaMajor)) {
            return Choice.MODERN;
        }
        if (!server.isAtLeast(1, 20, 0)) {
            return legacyAvailable ? Choice.LEGACY : Choice.NEEDS_LEGACY_JAR;
        }
        // 1.20+ with the modern runtime present but unusable: fall back to the
        // legacy runtime if bundled, otherwise report the Java version.
        if (!modernAvailable) {
            // Reached only on 1.20 or newer when the modern classes are absent from this jar.
            return Choice.NEEDS_PAPER_JAR;
        }
        return legacyAvailable ? Choice.LEGACY : Choice.NEEDS_NEWER_JAVA;
    }

    /** Console line that refuses the server, or null when it may run. */
    static String refusal(Choice choice, ServerVersion server, int javaMajor, String pluginVersion) {
        // Drops a zero patch, so 1.20.0 prints as "1.20" while 1.20.4 prints as "1.20.4".
        String mc = server.patch == 0
                ? server.major + "." + server.minor
                : server.major + "." + server.minor + "." + server.patch;
        // A switch expression over the enum must be exhaustive, so adding a Choice constant
        // without a case here fails to compile.
        return switch (choice) {
            case MODERN, LEGACY -> null;
            case UNSUPPORTED_VERSION ->
                    "Allium requires Minecraft 1.12.2 or newer (detected " + server.raw
                            + "). Disabling plugin.";
            case NEEDS_PAPER_JAR ->
                    "This is Allium-Legacy, for Minecraft 1.12.2 to 1.19.4. "
                            + "For Minecraft " + mc + ", install Allium-Paper-" + pluginVersion + ".jar instead: "
                            + DOWNLOADS;
            case NEEDS_LEGACY_JAR ->
                    "This Allium JAR runs Minecraft 1.20 to 26.3. For Minecraft " + mc
                            + ", install Allium-Legacy-" + pluginVersion + ".jar instead: "
                            + DOWNLOADS;
            case NEEDS_NEWER_JAVA ->
                    "Allium needs Java 17 or newer on Minecraft " + mc
                            + " (this server runs Java " + javaMajor + ").";
        };
    }

    private AlliumRuntime resolveRuntime() {
        // Returns the cached result, null when a refusal was already recorded, so the second
        // lifecycle call repeats no probing or logging.
        if (runtime != null || refusal != null) {
            return runtime;
        }
        ServerVersion server = ServerVersion.parse(getServer().getBukkitVersion());
        int javaMajor = ServerVersion.currentJavaMajor();
        // Probe the runtime classes as resources so neither is loaded yet.
        boolean legacyAvailable = hasClass(LEGACY_RUNTIME_CLASS);
        // The modern check is done inline, while the legacy result is kept in a variable because
        // the fallback below needs it again.
        Choice choice = choose(server, javaMajor, hasClass(MODERN_RUNTIME_CLASS), legacyAvailable);
        if (choice == Choice.MODERN) {
            try {
                // Initialising the class runs its static initialisers inside this try. The modern
                // constructor takes only the plugin, while the legacy one below also receives the
                // parsed server version and the Java major.
                Class<?> cls = Class.forName(MODERN_RUNTIME_CLASS, true, getClass().getClassLoader());
                runtime = (AlliumRuntime) cls.getConstructor(JavaPlugin.class).newInstance(this);
                return runtime;
            } catch (Throwable t) {
                getLogger().log(Level.SEVERE,
                        "Failed to initialize the Allium runtime on Minecraft " + server
                                + " (Java " + javaMajor + ")"
                                + (legacyAvailable
                                ? "; falling back to the compatibility runtime."
                                : "."), t);
                if (!legacyAvailable) {
                    refusal = "Allium could not start; see the error above.";
                    return null;
                }
                // Falls through to the LEGACY block below, which then makes a second attempt.
                choice = Choice.LEGACY;
            }
        }
        if (choice == Choice.LEGACY) {
            try {
                Class<?> cls = Class.forName(LEGACY_RUNTIME_CLASS, true, getClass().getClassLoader());
                runtime = (AlliumRuntime) cls
                        .getConstructor(JavaPlugin.class, ServerVersion.class, int.class)
                        .newInstance(this, server, javaMajor);
                return runtime;
            } catch (Throwable t) {
                getLogger().log(Level.SEVERE,
                        "Failed to initialize the Allium compatibility runtime on Minecraft "
                                + server + " (Java " + javaMajor + ").", t);
                refusal = "Allium could not start; see the error above.";
                return null;
            }
        }
        // Only the four refusal choices reach here, so refusal() returns a non-null message and
        // later calls return null straight from the cache.
        refusal = refusal(choice, server, javaMajor, getDescription().getVersion());
        return null;
    }

    private boolean hasClass(String name) {
        ClassLoader loader = getClass().getClassLoader();
        // getResource only locates the class file, so this check never triggers class loading or
        // static initialisation.
        return loader != null && loader.getResource(name.replace('.', '/') + ".class") != null;
    }

    @Override
    public void onLoad() {
        AlliumRuntime target = resolveRuntime();
        if (target != null) {
            target.onLoad();
        }
    }

    @Override
    public void onEnable() {
        AlliumRuntime target = resolveRuntime();
        if (target == null) {
            getLogger().severe(refusal != null ? refusal
                    : "Allium could not start on this server.");
            // Because runtime is null, the onDisable that this triggers has nothing to forward.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        target.onEnable();
        // Metrics start only after the runtime has enabled successfully.
        startMetrics();
    }

    /**
     * Starts bStats. Failure to start metrics must never break the plugin.
     */
    private void startMetrics() {
        try {
            new Metrics(this, BSTATS_PLUGIN_ID);
        } catch (Throwable t) {
            // Logged at FINE, so a missing or failing metrics setup is silent at default log
            // levels.
            getLogger().fine("bStats metrics are unavailable: " + t);
        }
    }

    @Override
    public void onDisable() {
        // The finally clears the reference even if the runtime's onDisable throws. Later command
        // calls then see no runtime, and a later enable resolves again.
        if (runtime != null) {
            try {
                runtime.onDisable();
            } finally {
                runtime = null;
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Short-circuits to false, meaning not handled, while no runtime is active.
        return runtime != null && runtime.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With no active runtime, this defers to JavaPlugin's default completion.
        return runtime != null ? runtime.onTabComplete(sender, command, alias, args) : super.onTabComplete(sender, command, alias, args);
    }
}
