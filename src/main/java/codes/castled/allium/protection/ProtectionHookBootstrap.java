/*
 * Builds the list of protection hooks at startup from the plugins found enabled. Each known
 * plugin's hook class is instantiated by reflection only when that plugin is present. If loading
 * fails, a DenyingHook takes its place, so entity interactions and block breaks are denied and every
 * spot counts as claimed.
 */
package codes.castled.allium.protection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the protection integrations whose plugins are installed and enabled. The hook classes are
 * referenced by name and only loaded when their plugin is present, so servers without that plugin
 * never resolve them.
 *
 * <p>A hook that fails to load is replaced by {@link DenyingHook}: while a claim-protection plugin is
 * installed, "we could not check this" must mean "this is claimed".
 */
public final class ProtectionHookBootstrap {
    static final String GRIEF_PREVENTION_HOOK = "codes.castled.allium.protection.griefprevention.GriefPreventionProtectionHook";
    /**
     * The names are tried in this order, and the first one that is present and enabled is used.
     */
    static final List<String> GRIEF_PREVENTION_NAMES = List.of("GriefPrevention", "GriefPrevention3D");

    private ProtectionHookBootstrap() {
    }

    /** Loads hooks for the protection plugins found enabled. Absent plugin = no hook at all. */
    public static List<ProtectionHook> loadAll(@Nullable PluginManager pluginManager,
                                               Consumer<String> logEnabled,
                                               Consumer<String> logError) {
        List<ProtectionHook> hooks = new ArrayList<>();
        Plugin griefPrevention = findEnabled(pluginManager, GRIEF_PREVENTION_NAMES);
        if (griefPrevention != null) {
            hooks.add(load(GRIEF_PREVENTION_HOOK, "GriefPrevention", griefPrevention, logEnabled, logError));
        }
        return hooks;
    }

    static @Nullable Plugin findEnabled(@Nullable PluginManager pluginManager, List<String> names) {
        // Without a plugin manager, no plugin is found and loadAll returns an empty list.
        if (pluginManager == null) {
            return null;
        }
        for (String name : names) {
            Plugin plugin = pluginManager.getPlugin(name);
            if (plugin != null && plugin.isEnabled()) {
                return plugin;
            }
        }
        return null;
    }

    static ProtectionHook load(String className, String hookName, Plugin plugin,
                               Consumer<String> logEnabled, Consumer<String> logError) {
        // The version is read before the try so that both the success log and the failure log can
        // include it.
        String foundVersion = plugin.getDescription().getVersion();
        try {
            // Passing true runs the class's static initialization here, inside the try, so
            // initialization failures are caught below.
            Class<?> hookClass = Class.forName(className, true, ProtectionHookBootstrap.class.getClassLoader());
            // The hook class must have a public no-argument constructor.
            ProtectionHook hook = (ProtectionHook) hookClass.getConstructor().newInstance();
            logEnabled.accept("Protection hook enabled: " + hookName + " (" + plugin.getName() + " " + foundVersion + ").");
            return hook;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            logError.accept("Protection hook for " + plugin.getName() + " " + foundVersion
                    + " could not load; Allium tools that act on entities or blocks are denied until it loads: " + e);
            return new DenyingHook(hookName);
        }
    }

    /** Fail-closed placeholder registered when an installed hook's class cannot load. */
    record DenyingHook(String name) implements ProtectionHook {
        @Override
        public ProtectionDecision checkEntityInteraction(Player player, Entity target, @Nullable Event cause) {
            // Every entity interaction is denied, with the hook's name as the decision's source.
            return ProtectionDecision.deny(name, null);
        }

        @Override
        public ProtectionDecision checkBlockBreak(Player player, Location location, @Nullable Event cause) {
            // Every block break is denied too, with the hook's name as the decision's source.
            return ProtectionDecision.deny(name, null);
        }

        @Override
        public boolean claimed(Location location) {
            return true;   // unproven claim status of a third-party plugin counts as claimed
        }
    }
}
