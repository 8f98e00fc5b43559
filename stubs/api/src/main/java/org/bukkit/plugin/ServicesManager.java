// Stand-in for org.bukkit.plugin.ServicesManager (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    void unregister(Class<?> service, Object provider);
    <T> T load(Class<T> service);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
