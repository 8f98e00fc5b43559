// Stand-in for org.bukkit.configuration.MemorySection (Bukkit API), written from the plug-in's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final MemorySection parent;
    private final String path;

    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = configuration;
        this.parent = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.parent = parent;
        this.path = path;
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    /** The path of key below section, relative to relativeTo (the root when null). */
    private String createPath(MemorySection section, String key, MemorySection relativeTo) {
        char separator = separator();
        StringBuilder builder = new StringBuilder();
        for (MemorySection node = section; node != null && node != relativeTo && node.parent != null; node = node.parent) {
            if (builder.length() > 0) {
                builder.insert(0, separator);
            }
            builder.insert(0, node.path);
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key);
        }
        return builder.toString();
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path, null));
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(createPath(this, null, null))) {
            return defaults.getConfigurationSection(createPath(this, null, null));
        }
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    private void mapChildrenKeys(Set<String> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            output.add(createPath(section, entry.getKey(), this));
            if (deep && entry.getValue() instanceof MemorySection child) {
                mapChildrenKeys(output, child, true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    private void mapChildrenValues(Map<String, Object> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String childPath = createPath(section, entry.getKey(), this);
            // Removed first so that a value set here keeps its own place after copied defaults.
            output.remove(childPath);
            output.put(childPath, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                mapChildrenValues(output, child, true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        // A null path fails here with NullPointerException, where Bukkit checks it first and
        // throws IllegalArgumentException; the same holds for the other path methods.
        if (path.isEmpty()) {
            return this;
        }
        char separator = separator();
        int end = -1;
        int start;
        MemorySection section = this;
        while ((end = path.indexOf(separator, start = end + 1)) != -1) {
            // Only sections actually set are walked, so a read never creates one from the defaults.
            if (!(section.map.get(path.substring(start, end)) instanceof MemorySection next)) {
                return def;
            }
            section = next;
        }
        String key = path.substring(start);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        char separator = separator();
        int end = -1;
        int start;
        MemorySection section = this;
        while ((end = path.indexOf(separator, start = end + 1)) != -1) {
            String node = path.substring(start, end);
            if (section.getConfigurationSection(node) instanceof MemorySection next) {
                section = next;
            } else if (value == null) {
                return;
            } else {
                section = section.createSection(node);
            }
        }
        // An empty path stores the value under an empty key, where Bukkit rejects it with
        // IllegalArgumentException.
        String key = path.substring(start);
        if (section == this) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        } else {
            section.set(key, value);
        }
    }

    @Override
    public MemorySection createSection(String path) {
        char separator = separator();
        int end = -1;
        int start;
        MemorySection section = this;
        while ((end = path.indexOf(separator, start = end + 1)) != -1) {
            String node = path.substring(start, end);
            section = section.getConfigurationSection(node) instanceof MemorySection next ? next : section.createSection(node);
        }
        // An empty path likewise makes a section with an empty name, instead of throwing as Bukkit
        // does.
        String key = path.substring(start);
        if (section == this) {
            MemorySection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public MemorySection createSection(String path, Map<?, ?> values) {
        MemorySection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> nested) {
                section.createSection(entry.getKey().toString(), nested);
            } else {
                section.set(entry.getKey().toString(), entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean flag && flag);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean flag ? flag : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number number ? number.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        Object value = get(path, def instanceof List ? def : null);
        return value instanceof List<?> list ? list : def instanceof List<?> list ? list : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                // Any Number is kept, BigInteger and BigDecimal included, while Bukkit keeps only
                // strings and the primitive wrapper types.
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Number number) {
                    result.add(number.intValue());
                } else if (item instanceof Character character) {
                    result.add((int) character);
                } else if (item instanceof String text) {
                    try {
                        // The text is trimmed first, so " 7" gives 7 here but is skipped by
                        // Bukkit, which parses it as it stands.
                        result.add(Integer.valueOf(text.trim()));
                    } catch (NumberFormatException ignored) {
                        // Not a number: skipped, as Bukkit does.
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> entry) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        value = get(path, getDefault(path));
        return value instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        // Bukkit also appends the root's class name, which this form leaves out.
        return getClass().getSimpleName() + "[path='" + createPath(this, null, null) + "']";
    }
}
