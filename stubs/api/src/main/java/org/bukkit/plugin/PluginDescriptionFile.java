// Stand-in for org.bukkit.plugin.PluginDescriptionFile (Bukkit API), written from the plug-in's calls and a host's needs.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** The parsed plugin.yml. */
public final class PluginDescriptionFile {
    private String name;
    private String version;
    private String main;
    private List<String> authors;
    private List<String> depend;
    private List<String> softDepend;
    private List<String> loadBefore;
    private Map<String, Map<String, Object>> commands;
    private List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        load(parse(stream));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        load(parse(reader));
    }

    private static Object parse(Object source) throws InvalidDescriptionException {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            return source instanceof Reader reader ? yaml.load(reader) : yaml.load((InputStream) source);
        } catch (YAMLException e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML", e);
        }
    }

    /**
     * Only the keys read below are kept; Bukkit's parser also reads description, website, prefix,
     * api-version, load and others, which this stub ignores.
     */
    private void load(Object raw) throws InvalidDescriptionException {
        if (!(raw instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        version = required(map, "version");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        authors = strings(map.get("authors"));
        if (map.get("author") != null) {
            authors.add(0, map.get("author").toString());
        }
        authors = List.copyOf(authors);
        // Names stay as written, and a lone string counts as one name; Bukkit replaces spaces with
        // underscores in depend, softdepend and loadbefore names and rejects a value that is not a
        // list.
        depend = List.copyOf(strings(map.get("depend")));
        softDepend = List.copyOf(strings(map.get("softdepend")));
        loadBefore = List.copyOf(strings(map.get("loadbefore")));
        commands = commands(map.get("commands"));
        PermissionDefault defaultPermission = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                : PermissionDefault.getByName(map.get("default-permission").toString());
        if (defaultPermission == null) {
            throw new InvalidDescriptionException("default-permission is not a valid choice");
        }
        permissions = permissions(map.get("permissions"), defaultPermission);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    /** A list of strings, or a single string as a one-element list. */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Iterable<?> items) {
            items.forEach(item -> {
                if (item != null) {
                    result.add(item.toString());
                }
            });
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }

    private static Map<String, Map<String, Object>> commands(Object value) throws InvalidDescriptionException {
        if (value == null) {
            return Map.of();
        }
        if (!(value instanceof Map<?, ?> raw)) {
            throw new InvalidDescriptionException("commands are of wrong type");
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> command : raw.entrySet()) {
            Map<String, Object> properties = new LinkedHashMap<>();
            if (command.getValue() instanceof Map<?, ?> entries) {
                for (Map.Entry<?, ?> entry : entries.entrySet()) {
                    if (entry.getValue() instanceof Iterable<?>) {
                        properties.put(entry.getKey().toString(), new ArrayList<Object>(strings(entry.getValue())));
                    } else if (entry.getValue() != null) {
                        properties.put(entry.getKey().toString(), entry.getValue());
                    }
                }
            }
            result.put(command.getKey().toString(), Collections.unmodifiableMap(properties));
        }
        return Collections.unmodifiableMap(result);
    }

    private static List<Permission> permissions(Object value, PermissionDefault defaultPermission)
            throws InvalidDescriptionException {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof Map<?, ?> raw)) {
            throw new InvalidDescriptionException("permissions are of the wrong type");
        }
        List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            String node = entry.getKey().toString();
            Map<?, ?> properties = entry.getValue() instanceof Map<?, ?> map ? map : Map.of();
            PermissionDefault def = defaultPermission;
            if (properties.get("default") != null) {
                def = PermissionDefault.getByName(properties.get("default").toString());
                if (def == null) {
                    throw new InvalidDescriptionException("'default' of permission " + node + " is not a valid choice");
                }
            }
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object rawChildren = properties.get("children");
            if (rawChildren instanceof Map<?, ?> childMap) {
                // Any non-Boolean flag counts as true here, and a nested map defines no permission
                // of its own; Bukkit's loader registers a nested map as a permission too and
                // rejects other values.
                childMap.forEach((child, flag) -> children.put(child.toString(), !(flag instanceof Boolean b) || b));
            } else {
                strings(rawChildren).forEach(child -> children.put(child, true));
            }
            Object description = properties.get("description");
            result.add(new Permission(node, description == null ? null : description.toString(), def, children));
        }
        return List.copyOf(result);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    /** Command name to its plugin.yml properties (description, usage, aliases, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
