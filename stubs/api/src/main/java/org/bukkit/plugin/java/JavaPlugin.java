// Stand-in for org.bukkit.plugin.java.JavaPlugin (Bukkit/Paper API), written from the plug-in's calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

/**
 * Bukkit's JavaPlugin also offers getFile, getClassLoader and getTextResource; this stub has none
 * of them.
 */
public abstract class JavaPlugin implements Plugin {
    /** Plugins by the class loader that loaded their classes, for getProvidingPlugin. */
    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();

    private boolean enabled;
    private boolean naggable = true;
    private PluginLoader loader;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private File configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<LifecycleEventType<?, ?>, List<LifecycleEventHandler<?>>> lifecycleHandlers = new ConcurrentHashMap<>();

    /**
     * Does nothing here; Bukkit's constructor throws IllegalStateException unless the class was
     * loaded by its plugin class loader, which then initializes the plugin.
     */
    public JavaPlugin() {
    }

    /**
     * Called by the host once, before onLoad: wires the plugin to its server, its parsed plugin.yml,
     * its data folder, its jar and the class loader holding its classes and resources, and builds
     * the plugin.yml commands (which the host then registers in its command map).
     */
    public final void init(PluginLoader loader, Server server, PluginDescriptionFile description, File dataFolder,
                           File file, ClassLoader classLoader) {
        this.loader = loader;
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader != null ? classLoader : getClass().getClassLoader();
        this.configFile = new File(dataFolder, "config.yml");
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(getClass().getCanonicalName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
        BY_LOADER.put(this.classLoader, this);
        commands.clear();
        description.getCommands().forEach((name, properties) -> {
            if (!name.contains(":")) {
                commands.put(name.toLowerCase(Locale.ROOT), command(name, properties));
            }
        });
    }

    private PluginCommand command(String name, Map<String, Object> properties) {
        PluginCommand command = new PluginCommand(name, this);
        if (properties.get("description") != null) {
            command.setDescription(properties.get("description").toString());
        }
        if (properties.get("usage") != null) {
            command.setUsage(properties.get("usage").toString());
        }
        if (properties.get("permission") != null) {
            command.setPermission(properties.get("permission").toString());
        }
        List<String> aliases = new ArrayList<>();
        Object rawAliases = properties.get("aliases");
        if (rawAliases instanceof List<?> list) {
            list.forEach(alias -> aliases.add(String.valueOf(alias)));
        } else if (rawAliases != null) {
            aliases.add(rawAliases.toString());
        }
        aliases.removeIf(alias -> alias.contains(":"));
        command.setAliases(aliases);
        return command;
    }

    /** The plugin whose class loader loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        JavaPlugin plugin = clazz.getClassLoader() == null ? null : BY_LOADER.get(clazz.getClassLoader());
        if (plugin == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plugin");
        }
        return plugin;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    public final PluginLoader getPluginLoader() {
        return loader;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the host: switching state runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        // Bukkit declares setEnabled protected; here any caller can trigger onEnable or onDisable
        // through it.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final boolean isNaggable() {
        return naggable;
    }

    public final void setNaggable(boolean canNag) {
        this.naggable = canNag;
    }

    /** The plugin.yml command with this name or alias, or null. */
    public PluginCommand getCommand(String name) {
        // Looks only in the commands built by init; Bukkit's getCommand asks the server's command
        // map, also under the plugin-name prefix, and returns only a command owned by this plugin.
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(alias);
        if (command != null) {
            return command;
        }
        for (PluginCommand candidate : commands.values()) {
            for (String candidateAlias : candidate.getAliases()) {
                if (candidateAlias.equalsIgnoreCase(alias)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    /** Copies the jar's config.yml to the data folder unless a config file is already there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a jar resource into the data folder, keeping an existing file unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A resource from the plugin's jar, or null when absent. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Null: the server's default generator. */
    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return null;
    }

    /** Null: the server's default biome provider. */
    public BiomeProvider getDefaultBiomeProvider(String worldName, String id) {
        return null;
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return new LifecycleEventManager<>() {
            @Override
            public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, E> eventType,
                                                                        LifecycleEventHandler<? super E> eventHandler) {
                lifecycleHandlers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(eventHandler);
            }
        };
    }

    /** Called by the host: runs this plugin's handlers registered for the event type. */
    @SuppressWarnings("unchecked")
    public final <E extends LifecycleEvent> void fireLifecycleEvent(LifecycleEventType<?, E> type, E event) {
        for (LifecycleEventHandler<?> handler : lifecycleHandlers.getOrDefault(type, List.of())) {
            ((LifecycleEventHandler<? super E>) handler).run(event);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** Not handled: false lets the command show its usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** Null: the command falls back to completing player names. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return null;
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
