// Stand-in for org.bukkit.plugin.RegisteredServiceProvider (Bukkit API), written from the plug-in's calls.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    /** Higher priorities sort first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.priority.compareTo(priority);
    }
}
