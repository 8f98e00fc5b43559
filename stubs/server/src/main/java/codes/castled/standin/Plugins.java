// Stand-in for the Paper server's plug-in manager and loader: plugin.yml, class loaders, load order, events, permissions.
package codes.castled.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Stream;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Plugins {
    final PluginManager api = Proxies.make(PluginManager.class, this);
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<OwnFirst> loaders = new java.util.concurrent.CopyOnWriteArrayList<>();

    Plugins(StandInServer server) { this.server = server; }

    /** A plug-in found on disk: its plugin.yml and where its classes are. */
    private record Found(Path where, Map<String, Object> yaml, String name) {
        List<String> list(String key) { return yaml.get(key) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(); }
    }

    void loadAll(String standins, Path... extra) {
        for (String name : StandInServer.list(standins)) {
            Plugin p = ThirdParty.create(server, name);
            if (p == null) { StandInServer.LOG.warning("Unknown stand-in plug-in " + name); continue; }
            plugins.put(p.getName().toLowerCase(), p);
        }
        List<Path> places = new ArrayList<>();
        Path dir = server.folder.resolve("plugins");
        StandInServer.mkdirs(dir);
        try (Stream<Path> s = Files.list(dir)) {
            // A directory holding plugin.yml counts as a plug-in here too, unlike Bukkit's loader,
            // which takes only files ending in .jar.
            s.sorted().filter(p -> p.toString().endsWith(".jar") || Files.isRegularFile(p.resolve("plugin.yml"))).forEach(places::add);
        } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        Collections.addAll(places, extra);
        Map<String, Found> found = new LinkedHashMap<>();
        for (Path p : places) {
            try {
                Map<String, Object> yaml = readYaml(p);
                if (yaml == null) { StandInServer.LOG.severe("Could not load '" + rel(p) + "' in folder 'plugins': Jar does not contain plugin.yml"); continue; }
                String name = String.valueOf(yaml.get("name"));
                // A later file with the same plugin.yml name silently replaces an earlier one,
                // whereas Bukkit logs an ambiguous plug-in name error.
                found.put(name.toLowerCase(), new Found(p, yaml, name));
            } catch (Exception e) { StandInServer.LOG.log(Level.SEVERE, "Could not load '" + rel(p) + "' in folder 'plugins'", e); }
        }
        // Dependency order: a plug-in comes after its (present) depend and softdepend entries.
        List<Found> order = new ArrayList<>();
        Set<String> visiting = new HashSet<>();
        // Only depend and softdepend shape the order; the loadbefore key that Bukkit also honours
        // is ignored here.
        for (Found f : found.values()) visit(f, found, order, visiting);
        List<Plugin> loaded = new ArrayList<>();
        for (Found f : order) {
            List<String> missing = f.list("depend").stream().filter(d -> !plugins.containsKey(d.toLowerCase())).toList();
            if (!missing.isEmpty()) {
                StandInServer.LOG.severe("Could not load '" + rel(f.where) + "' in folder 'plugins': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            Plugin p = load(f);
            if (p != null) loaded.add(p);
        }
        for (Plugin p : plugins.values()) if (!loaded.contains(p)) enable(p);
        // Every plug-in is enabled here at once, after all have loaded, regardless of the
        // plugin.yml load key (STARTUP or POSTWORLD) that Bukkit uses to time enabling around
        // world loading.
        for (Plugin p : loaded) enable(p);
    }

    private void visit(Found f, Map<String, Found> all, List<Found> order, Set<String> visiting) {
        if (order.contains(f) || !visiting.add(f.name)) return;
        for (String d : concat(f.list("depend"), f.list("softdepend"))) { Found dep = all.get(d.toLowerCase()); if (dep != null) visit(dep, all, order, visiting); }
        order.add(f);
    }
    private static List<String> concat(List<String> a, List<String> b) { List<String> l = new ArrayList<>(a); l.addAll(b); return l; }
    private String rel(Path p) { return p.getFileName().toString(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readYaml(Path p) throws Exception {
        if (Files.isDirectory(p)) {
            Path y = p.resolve("plugin.yml");
            if (!Files.exists(y)) return null;
            try (InputStream in = Files.newInputStream(y)) { return new Yaml().load(in); }
        }
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(p.toFile())) {
            var e = jar.getJarEntry("plugin.yml");
            if (e == null) return null;
            try (InputStream in = jar.getInputStream(e)) { return new Yaml().load(in); }
        }
    }

    private Plugin load(Found f) {
        try {
            PluginDescriptionFile desc;
            try (InputStream in = Files.isDirectory(f.where) ? Files.newInputStream(f.where.resolve("plugin.yml")) : openEntry(f.where)) {
                desc = new PluginDescriptionFile(in);
            }
            StandInServer.LOG.info("[" + f.name + "] Loading server plugin " + f.name + " v" + f.yaml.get("version"));
            OwnFirst loader = new OwnFirst(f.name, new URL[] { f.where.toUri().toURL() }, StandInServer.class.getClassLoader(), loaders);
            loaders.add(loader);
            Class<?> main = Class.forName(String.valueOf(f.yaml.get("main")), true, loader);
            File data = server.folder.resolve("plugins").resolve(f.name).toFile();
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(loader(), server.api, desc, data, f.where.toFile(), loader);
            plugins.put(f.name.toLowerCase(), plugin);
            plugin.onLoad();
            return plugin;
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
            StandInServer.LOG.log(Level.SEVERE, "Could not load '" + rel(f.where) + "' in folder 'plugins'", cause);
            return null;
        }
    }
    /**
     * A plug-in's loader: its own classes come from its jar (or directory), then those of the other plug-ins' jars (as on
     * Paper, so addons reach Allium's API), even when the parent also sees them (tests).
     */
    static final class OwnFirst extends URLClassLoader {
        static { registerAsParallelCapable(); }
        private final List<OwnFirst> loaders;
        OwnFirst(String name, URL[] urls, ClassLoader parent, List<OwnFirst> loaders) { super(name, urls, parent); this.loaders = loaders; }
        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = own(name);
            for (OwnFirst other : loaders) if (c == null && other != this) c = other.own(name);
            if (c == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(c);
            return c;
        }
        /** A resource of its own jar only, as on Paper (a plug-in's getResource("plugin.yml") is its own). */
        @Override public URL getResource(String name) { return findResource(name); }
        /** A class of this loader's own jar, or null; under this loader's lock only, so loaders asking each other never deadlock. */
        private Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c == null && !name.startsWith("java.") && !name.startsWith("org.bukkit.")) try { c = findClass(name); } catch (ClassNotFoundException ignored) { }
                return c;
            }
        }
    }

    private static InputStream openEntry(Path jar) throws java.io.IOException {
        return new URL("jar:" + jar.toUri() + "!/plugin.yml").openStream();
    }

    void enable(Plugin p) {
        if (p.isEnabled()) return;
        if (p instanceof JavaPlugin jp) {
            StandInServer.LOG.info("[" + p.getName() + "] Enabling " + p.getDescription().getFullName());
            for (Permission perm : p.getDescription().getPermissions()) {
                try { addPermission(perm); } catch (IllegalArgumentException e) { StandInServer.LOG.warning("Plugin " + p.getDescription().getFullName() + " tried to register permission '" + perm.getName() + "' but it's already registered"); }
            }
            for (String name : p.getDescription().getCommands().keySet()) {
                PluginCommand c = jp.getCommand(name);
                if (c != null) server.commands.register(p.getName(), c);
            }
        }
        try {
            if (p instanceof JavaPlugin jp) jp.setEnabled(true); else Proxies.target(p).getClass().getMethod("enable").invoke(Proxies.target(p));
            if (p.isEnabled()) callEvent(new org.bukkit.event.server.PluginEnableEvent(p));
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
            StandInServer.LOG.log(Level.SEVERE, "Error occurred while enabling " + p.getName() + " (Is it up to date?)", cause);
            disablePlugin(p);
        }
    }

    void disableAll() { List<Plugin> l = new ArrayList<>(plugins.values()); Collections.reverse(l); for (Plugin p : l) disablePlugin(p); }

    /** The value a permissible gets for node when nothing sets it: the registered default (unregistered nodes: op only). */
    boolean byDefault(String node, boolean op) {
        Permission p = permissions.get(node.toLowerCase());
        PermissionDefault d = p == null ? PermissionDefault.OP : p.getDefault();
        return d.getValue(op);
    }
    private int permissionVersion;
    int permissionVersion() { return permissionVersion + permissions.size(); }
    private org.bukkit.plugin.PluginLoader loader() { return Proxies.make(org.bukkit.plugin.PluginLoader.class, this); }

    Plugin byName(String name) { return name == null ? null : plugins.get(name.toLowerCase()); }

    // ---- PluginManager ----
    public Plugin getPlugin(String name) { return byName(name); }
    public Plugin loadPlugin(File file) throws org.bukkit.plugin.InvalidPluginException {
        try {
            Map<String, Object> yaml = readYaml(file.toPath());
            if (yaml == null) throw new org.bukkit.plugin.InvalidPluginException("Jar does not contain plugin.yml");
            String name = String.valueOf(yaml.get("name"));
            if (byName(name) != null) throw new org.bukkit.plugin.InvalidPluginException("a plugin named " + name + " is already loaded");
            // A missing depend entry is not checked here, and a failing main class or constructor
            // gives null, unlike Bukkit, which throws UnknownDependencyException or
            // InvalidPluginException.
            return load(new Found(file.toPath(), yaml, name));
        } catch (org.bukkit.plugin.InvalidPluginException e) { throw e; }
        catch (Exception e) { throw new org.bukkit.plugin.InvalidPluginException(String.valueOf(e.getMessage()), e); }
    }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = byName(name); return p != null && p.isEnabled(); }
    public boolean isPluginEnabled(Plugin p) { return p != null && plugins.containsValue(p) && p.isEnabled(); }
    public void enablePlugin(Plugin p) { enable(p); }
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        StandInServer.LOG.info("[" + p.getName() + "] Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            if (p instanceof JavaPlugin jp) jp.setEnabled(false); else Proxies.target(p).getClass().getMethod("disable").invoke(Proxies.target(p));
        } catch (Throwable e) {
            StandInServer.LOG.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e instanceof InvocationTargetException i ? i.getCause() : e);
        }
        callEvent(new org.bukkit.event.server.PluginDisableEvent(p));
        server.scheduler.cancelTasks(p);
        server.services.unregisterAll(p);
        HandlerList.unregisterAll(p);
        server.commands.unregister(p);
    }
    /**
     * Only the version counter moves, unlike Bukkit, which recomputes the permission's default and
     * refreshes the permissibles that hold it.
     */
    public void recalculatePermissionDefaults(Permission perm) { permissionVersion += 1000; }
    /**
     * Every online player is returned whatever the node, unlike Bukkit, which returns only the
     * permissibles subscribed to that node.
     */
    public Set<org.bukkit.permissions.Permissible> getPermissionSubscriptions(String node) { return new HashSet<>(server.online.values().stream().map(p -> (org.bukkit.permissions.Permissible) p.api).toList()); }
    public Permission getPermission(String name) { return permissions.get(name.toLowerCase()); }
    /**
     * The permission is only stored, unlike Bukkit, which also computes its default at once and
     * marks permissibles for recalculation.
     */
    public void addPermission(Permission perm) {
        if (permissions.containsKey(perm.getName().toLowerCase())) throw new IllegalArgumentException("The permission " + perm.getName() + " is already defined!");
        permissions.put(perm.getName().toLowerCase(), perm);
        permissionVersion += 1000;
    }
    public void removePermission(Permission perm) { removePermission(perm.getName()); }
    public void removePermission(String name) { permissions.remove(name.toLowerCase()); permissionVersion += 1000; }
    public Set<Permission> getPermissions() { return new HashSet<>(permissions.values()); }
    public Set<Permission> getDefaultPermissions(boolean op) {
        Set<Permission> s = new HashSet<>();
        for (Permission p : permissions.values()) if (byDefault(p.getName(), op)) s.add(p);
        return s;
    }

    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        event.getHandlers().fire(event);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plug-in raises IllegalStateException here, unlike Bukkit, which throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        Collections.addAll(methods, listener.getClass().getMethods());
        Collections.addAll(methods, listener.getClass().getDeclaredMethods());
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            HandlerList list = handlers(type);
            if (list == null) { StandInServer.LOG.severe("[" + plugin.getName() + "] Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!"); continue; }
            list.register(new org.bukkit.plugin.RegisteredListener(listener, (l, e) -> {
                if (!type.isInstance(e)) return;
                try { m.invoke(l, e); }
                catch (InvocationTargetException ex) { throw new EventException(ex.getCause()); }
                catch (IllegalAccessException ex) { throw new EventException(ex); }
            }, h.priority(), plugin, h.ignoreCancelled()));
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(type, listener, priority, executor, plugin, false);
    }
    /**
     * No check that the plug-in is enabled is made here, unlike Bukkit, which throws
     * IllegalPluginAccessException for a disabled one.
     */
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        HandlerList list = handlers(type);
        if (list == null) throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
        list.register(new org.bukkit.plugin.RegisteredListener(listener, (l, e) -> { if (type.isInstance(e)) executor.execute(l, e); }, priority, plugin, ignoreCancelled));
    }

    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) { return null; }
        }
        return null;
    }

    static boolean cancelled(Event e) { return e instanceof Cancellable c && c.isCancelled(); }
}
