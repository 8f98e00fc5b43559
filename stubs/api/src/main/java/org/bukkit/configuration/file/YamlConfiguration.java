// Stand-in for org.bukkit.configuration.file.YamlConfiguration (Bukkit API), written from the plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** Key naming the class of a serialised object, as Bukkit writes it. */
    private static final String TYPE_KEY = "==";
    private static final String COMMENT_PREFIX = "# ";

    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        // The indent is fixed at 2 here, whereas Bukkit takes it from options().indent().
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setSplitLines(false);
        Representer representer = new Representer(dumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new SafeConstructor(loaderOptions), representer, dumperOptions, loaderOptions);
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        String dump = yaml().dump(toPlain(this));
        if (dump.equals("{}\n")) {
            dump = "";
        }
        return buildHeader() + dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        String header = parseHeader(contents);
        if (!header.isEmpty()) {
            options().header(header);
        }
        map.clear();
        if (input != null) {
            convertMapsToSections((Map<?, ?>) fromPlain(input), this);
        }
    }

    private static void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                convertMapsToSections(nested, section.createSection(key));
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    /** Sections become maps and objects with a serialize() map become "=="-tagged maps. */
    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toPlain(section.getValues(false));
        }
        if (value instanceof Map<?, ?> source) {
            Map<Object, Object> result = new LinkedHashMap<>();
            source.forEach((key, item) -> result.put(key, toPlain(item)));
            return result;
        }
        if (value instanceof List<?> source) {
            List<Object> result = new ArrayList<>(source.size());
            source.forEach(item -> result.add(toPlain(item)));
            return result;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value.getClass().isArray() || value instanceof Enum<?>) {
            return value;
        }
        try {
            // Any class with a public serialize() returning a Map is written this way, tagged with
            // its full class name; Bukkit does this only for ConfigurationSerializable types and
            // writes their registered alias when they have one.
            Method serialize = value.getClass().getMethod("serialize");
            if (Map.class.isAssignableFrom(serialize.getReturnType())) {
                Map<Object, Object> result = new LinkedHashMap<>();
                result.put(TYPE_KEY, value.getClass().getName());
                ((Map<?, ?>) serialize.invoke(value)).forEach((key, item) -> result.put(key, toPlain(item)));
                return result;
            }
        } catch (ReflectiveOperationException ignored) {
            // Not serialisable: left to SnakeYAML's own representation.
        }
        return value;
    }

    /** Restores "=="-tagged maps to objects through their static deserialize/valueOf(Map) or Map constructor. */
    private static Object fromPlain(Object value) throws InvalidConfigurationException {
        if (value instanceof List<?> source) {
            List<Object> result = new ArrayList<>(source.size());
            for (Object item : source) {
                result.add(fromPlain(item));
            }
            return result;
        }
        if (!(value instanceof Map<?, ?> source)) {
            return value;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            result.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
        }
        Object type = result.get(TYPE_KEY);
        return type == null ? result : deserialize(type.toString(), result);
    }

    private static Object deserialize(String className, Map<String, Object> values) throws InvalidConfigurationException {
        try {
            // The tag is looked up only as a class name; Bukkit first checks the aliases
            // registered with ConfigurationSerialization.
            Class<?> type = findClass(className);
            // Only types that write themselves through serialize() are read back, as Bukkit reads only
            // its registered serializable types; the class is initialised only when its factory runs.
            if (!Map.class.isAssignableFrom(type.getMethod("serialize").getReturnType())) {
                throw new InvalidConfigurationException("Not a serializable type: " + className);
            }
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method method = type.getMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType())) {
                        return method.invoke(null, values);
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try the next factory.
                }
            }
            return type.getConstructor(Map.class).newInstance(values);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A factory that fails aborts the whole load here; Bukkit logs such a failure and
            // leaves null in place of that value.
            throw new InvalidConfigurationException("Could not deserialize object of type " + className, e);
        }
    }

    private static Class<?> findClass(String className) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, false, context);
            } catch (ClassNotFoundException ignored) {
                // Fall back to the API's own loader.
            }
        }
        return Class.forName(className, false, YamlConfiguration.class.getClassLoader());
    }

    private String buildHeader() {
        String header = options().header();
        if (header == null || header.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String line : header.split("\r?\n", -1)) {
            builder.append(line.isEmpty() ? "#" : COMMENT_PREFIX + line).append('\n');
        }
        return builder.append('\n').toString();
    }

    /** The leading block of comment lines, without their comment markers. */
    private static String parseHeader(String contents) {
        StringBuilder builder = new StringBuilder();
        for (String line : contents.split("\r?\n")) {
            if (!line.startsWith("#")) {
                break;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line.startsWith(COMMENT_PREFIX) ? line.substring(2) : line.substring(1));
        }
        return builder.toString();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file gives an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            // Errors go to a java.util.logging logger named after this class rather than to the
            // server's logger, as in Bukkit.
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
