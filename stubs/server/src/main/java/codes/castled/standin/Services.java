// Stand-in for the Paper server's ServicesManager: providers by service class, highest priority first.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps the providers for each service class in a list ordered highest priority first, so lookups
 * take the head of that list.
 */
public final class Services {
    final ServicesManager api = Proxies.make(ServicesManager.class, this);
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, and unregistering fires no
        // ServiceUnregisterEvent, unlike Bukkit's services manager, which calls both.
        List<RegisteredServiceProvider<?>> l = providers.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        l.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        l.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }
    public void unregisterAll(Plugin plugin) { for (List<RegisteredServiceProvider<?>> l : providers.values()) l.removeIf(r -> r.getPlugin() == plugin); }
    public void unregister(Class<?> service, Object provider) { List<RegisteredServiceProvider<?>> l = providers.get(service); if (l != null) l.removeIf(r -> r.getProvider() == provider); }
    public void unregister(Object provider) { for (List<RegisteredServiceProvider<?>> l : providers.values()) l.removeIf(r -> r.getProvider() == provider); }
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> l = providers.get(service);
        return l == null || l.isEmpty() ? null : (RegisteredServiceProvider<T>) l.get(0);
    }
    public <T> T load(Class<T> service) { RegisteredServiceProvider<T> r = getRegistration(service); return r == null ? null : r.getProvider(); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) { return (Collection) new ArrayList<>(providers.getOrDefault(service, List.of())); }
    public boolean isProvidedFor(Class<?> service) { return getRegistration(service) != null; }
    public Collection<Class<?>> getKnownServices() { return providers.keySet(); }
}
