/*
 * Owns every module in one name-keyed map whose insertion order sets the order in which modules
 * are enabled and disabled. loadModules registers the fixed module set and enables each module the
 * config allows. It catches each failure, so one broken module does not stop the rest.
 * unloadModules disables in the same order, and reloadModules runs both, building fresh instances.
 */
package codes.castled.allium.core;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.AltsModule;
import codes.castled.allium.module.ChatModule;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.module.CrowBarModule;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.EssentialsModule;
import codes.castled.allium.module.ExplosionsModule;
import codes.castled.allium.module.HideModule;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModGuardModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PlayerInfoModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.module.RestoreModule;
import codes.castled.allium.module.RtpModule;
import codes.castled.allium.module.SignsModule;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.module.WorthModule;
import codes.castled.allium.module.XrayModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class ModuleManager {

    private final PluginStart plugin;
    private final Map<String, AbstractModule> modules = new LinkedHashMap<>();

    public ModuleManager(PluginStart plugin) {
        this.plugin = plugin;
    }

    public void registerModule(AbstractModule module) {
        // Names are lower-cased, so lookups ignore case. A second module with the same name
        // replaces the first but keeps the first one's position in iteration order.
        modules.put(module.getName().toLowerCase(), module);
    }

    public void loadModules() {
        registerModule(new PreferencesModule(plugin));
        registerModule(new MessagingModule(plugin));
        registerModule(new ModerationModule(plugin));
        registerModule(new XrayModule(plugin));
        registerModule(new CrowBarModule(plugin));
        registerModule(new PlayerInfoModule(plugin));
        registerModule(new MailModule(plugin));
        registerModule(new TeleportModule(plugin));
        registerModule(new TravelModule(plugin));
        registerModule(new EconomyModule(plugin));
        registerModule(new EssentialsModule(plugin));
        registerModule(new ToolsModule(plugin));
        registerModule(new ItemsModule(plugin));
        registerModule(new KitsModule(plugin));
        registerModule(new SignsModule(plugin));
        registerModule(new ChatModule(plugin));
        registerModule(new HideModule(plugin));
        registerModule(new CreativeModule(plugin));
        registerModule(new AltsModule(plugin));
        registerModule(new RestoreModule(plugin));
        registerModule(new RtpModule(plugin));
        registerModule(new WorthModule(plugin));
        registerModule(new ExplosionsModule(plugin));
        registerModule(new ModGuardModule(plugin));

        // Iteration follows registration order, so PreferencesModule is enabled first and
        // ModGuardModule last.
        for (AbstractModule module : modules.values()) {
            String configKey = "modules." + module.getName().toLowerCase();
            // A missing modules.<name> entry counts as enabled.
            boolean enabled = plugin.getConfig().getBoolean(configKey, true);
            if (enabled) {
                try {
                    module.enable();
                } catch (Exception e) {
                    // Builds a one-line reason from the cause chain. Example: an exception with
                    // message load failed, caused by an IOException with no message, logs load
                    // failed: IOException. A null top-level message becomes the text null, and the
                    // loop stops when a cause returns itself as its own cause.
                    StringBuilder reason = new StringBuilder(String.valueOf(e.getMessage()));
                    Throwable cause = e.getCause();
                    while (cause != null && cause != cause.getCause()) {
                        reason.append(": ").append(
                                cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
                        cause = cause.getCause();
                    }
                    plugin.logger().severe(
                            "Failed to enable module [" + module.getName() + "]: " + reason);
                }
            }
        }
    }

    public void unloadModules() {
        // Disables in the same order as enabling, not in reverse.
        for (AbstractModule module : modules.values()) {
            if (module.isEnabled()) {
                try {
                    module.disable();
                } catch (Exception e) {
                    plugin.logger().severe("Failed to disable module [" + module.getName() + "]: " + e.getMessage());
                }
            }
        }
    }

    public void reloadModules() {
        // loadModules registers new instances under the same keys, so the old objects are dropped
        // after being disabled, and each module's config entry is read again.
        unloadModules();
        loadModules();
    }

    @Nullable
    public AbstractModule getModule(String name) {
        return modules.get(name.toLowerCase());
    }

    public Map<String, AbstractModule> getModules() {
        // The returned map is a read-only view, so it reflects later registrations.
        return Collections.unmodifiableMap(modules);
    }
}
