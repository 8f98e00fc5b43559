// Stand-in for org.bukkit.plugin.PluginManager (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;

/**
 * Unlike Bukkit's PluginManager, lacks loadPlugins and clearPlugins.
 */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException;
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void callEvent(Event event);
    void registerEvents(Listener listener, Plugin plugin);
    /**
     * Bukkit types this parameter Class<? extends Event>.
     */
    void registerEvent(Class<?> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void registerEvent(Class<?> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    Permission getPermission(String name);
    Set<Permission> getPermissions();
    void addPermission(Permission permission);
    void removePermission(String name);
    void recalculatePermissionDefaults(Permission permission);
    Set<Permissible> getPermissionSubscriptions(String permission);
}
