/*
 * Reads one nested map of settings by type and records each problem as text instead of throwing,
 * so a caller can read every field, fall back to defaults and then inspect all errors at once.
 * Each lookup marks its key as known. Section readers for nested maps are memoised and share the
 * root's error list, so errors from the whole tree collect in one place. After all reads,
 * rejectUnknown walks the tree and reports keys no lookup touched; calling it earlier would also
 * flag keys that are read later.
 */
package codes.castled.allium.tool.definition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A forgiving-on-load, screaming-on-misread view over one definition section. Every reader
 * normalises the keys of the map it is given to strings. Unknown keys are remembered as they are
 * looked up and rejected collectively by {@link #rejectUnknown}.
 */
public final class ConfigReader {

    /**
     * Dotted location of this section from the root, empty for the root itself; it prefixes every
     * error key.
     */
    private final String path;
    private final Map<String, Object> values;
    /**
     * One list shared by the root and all its sections; messages are appended in read order.
     */
    private final List<String> errors;
    /**
     * Keys looked up so far, present or not; this insertion order becomes the 'expected one of'
     * list in unknown-key errors.
     */
    private final Set<String> known = new LinkedHashSet<>();
    /** Children are created once so unknown keys anywhere in the tree are reported exactly once. */
    private final Map<String, ConfigReader> children = new LinkedHashMap<>();

    private ConfigReader(String path, Map<String, Object> values, List<String> errors) {
        this.path = path;
        this.values = values;
        this.errors = errors;
    }

    /**
     * Entry point: a root reader with an empty path and a fresh error list.
     */
    public static ConfigReader of(Map<?, ?> root) {
        return new ConfigReader("", normalize(root), new ArrayList<>());
    }

    /**
     * Keys are turned into strings with String.valueOf, so a YAML key 1 reads as "1" and a null
     * key as "null"; if two keys stringify alike, the later entry wins.
     */
    private static Map<String, Object> normalize(Map<?, ?> values) {
        Map<String, Object> normalized = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            normalized.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return normalized;
    }

    public String path(String key) {
        // Root keys stay bare and nested ones are dotted, e.g. path "item" and key "material" give
        // "item.material".
        return path.isEmpty() ? key : path + "." + key;
    }

    public String path() {
        return path;
    }

    public List<String> errors() {
        return Collections.unmodifiableList(errors);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public void error(String key, String message) {
        errors.add(path(key) + ": " + message);
    }

    public void errorHere(String message) {
        // The root has no path to name, so the message is attributed to "(file)".
        errors.add((path.isEmpty() ? "(file)" : path) + ": " + message);
    }

    /** Keys actually present, for reading keyed collections (e.g. {@code enchantments}). */
    public Set<String> keys() {
        // Every present key counts as read, so a section iterated this way never produces
        // unknown-key errors.
        known.addAll(values.keySet());
        return Collections.unmodifiableSet(values.keySet());
    }

    public boolean has(String key) {
        known.add(key);
        return values.containsKey(key);
    }

    /** Marks a key as understood by the caller, silencing the unknown-key rejection. */
    public void accept(String key) {
        known.add(key);
    }

    /** Returns the value of a key that is allowed to be missing; {@code null} when absent or blank-null. */
    private @Nullable Object value(String key) {
        // The key is marked known before the presence check, so even an absent key appears in the
        // 'expected one of' hint.
        known.add(key);
        if (!values.containsKey(key)) {
            return null;
        }
        Object value = values.get(key);
        // A key written with no value is an error, but null is still returned, so every typed
        // reader records it and then uses its fallback.
        if (value == null) {
            error(key, "has no value; set one or remove the line");
        }
        return value;
    }

    public @Nullable String requiredString(String key) {
        // Absence is checked here because value() treats a missing key as allowed. A key that is
        // present but empty instead gets the 'has no value' error from string and returns null.
        if (!values.containsKey(key)) {
            known.add(key);
            error(key, "is required");
            return null;
        }
        return string(key, null);
    }

    public @Nullable String string(String key, @Nullable String fallback) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof String text) {
            return text;
        }
        error(key, "must be text, not " + describe(value));
        return fallback;
    }

    public boolean bool(String key, boolean fallback) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        error(key, "must be true or false, not " + describe(value));
        return fallback;
    }

    public int integer(String key, int fallback, int min, int max) {
        // The narrowing cast cannot lose bits, because the range check in whole keeps the result
        // between the int bounds passed as min and max.
        return (int) whole(key, fallback, min, max);
    }

    /** An integral value within range. */
    public long whole(String key, long fallback, long min, long max) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        Long whole = asWhole(value);
        if (whole == null) {
            error(key, "must be a whole number, not " + describe(value));
            return fallback;
        }
        // An out-of-range value is reported and replaced by the fallback, e.g. 300 with range
        // 1..255 gives 'must be between 1 and 255 (got 300)'.
        if (whole < min || whole > max) {
            error(key, "must be between " + min + " and " + max + " (got " + whole + ")");
            return fallback;
        }
        return whole;
    }

    public double decimal(String key, double fallback, double min, double max) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        // Any Number passes, so an integer such as 2 reads as 2.0, while the text '2' is rejected.
        if (!(value instanceof Number number)) {
            error(key, "must be a number, not " + describe(value));
            return fallback;
        }
        double result = number.doubleValue();
        // isFinite comes first because NaN fails both comparisons and would otherwise pass the
        // range test.
        if (!Double.isFinite(result) || result < min || result > max) {
            error(key, "must be between " + format(min) + " and " + format(max) + " (got " + value + ")");
            return fallback;
        }
        return result;
    }

    /** One of a fixed set of lowercase-dash tokens; comparison is case-insensitive. */
    public String choice(String key, String fallback, List<String> allowed) {
        String value = string(key, null);
        if (value == null) {
            return fallback;
        }
        // The value is normalised before matching, e.g. ' Break_Block ' becomes 'break-block', and
        // the normalised form is returned.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (allowed.contains(normalized)) {
            return normalized;
        }
        error(key, "must be one of " + String.join(", ", allowed) + " (got '" + value + "')");
        return fallback;
    }

    /** A list of non-blank trimmed strings; per-entry problems are collected together. */
    public List<String> stringList(String key, List<String> fallback) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        if (!(value instanceof List<?> items)) {
            error(key, "must be a list, not " + describe(value));
            return fallback;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // Blank strings and non-strings are reported with their index, e.g. 'hide-flags[2]',
            // and skipped. The returned list can therefore be shorter than the input, and it is
            // returned instead of the fallback.
            if (item instanceof String text && !text.isBlank()) {
                result.add(text.trim());
            } else {
                errors.add(path(key) + "[" + i + "]: must be non-empty text, not " + describe(item));
            }
        }
        return result;
    }

    /** A nested section; absent means all-defaults, non-section means an error. */
    public ConfigReader section(String key) {
        // The memo is checked before value(), so a repeated call neither reports a bad value twice
        // nor builds a second child that rejectUnknown would visit.
        ConfigReader memoized = children.get(key);
        if (memoized != null) {
            return memoized;
        }
        Object value = value(key);
        Map<String, Object> nested = Map.of();
        // A non-map value is reported once and replaced by an empty child, so reads inside it fall
        // back to their defaults.
        if (value instanceof Map<?, ?> map) {
            nested = normalize(map);
        } else if (value != null) {
            error(key, "must be a section of settings, not " + describe(value));
        }
        // The child shares this reader's error list, so its errors surface through the root.
        ConfigReader child = new ConfigReader(path(key), nested, errors);
        children.put(key, child);
        return child;
    }

    /** Raw value for types parsed by their own handler. */
    public Optional<Object> raw(String key) {
        // Empty both when the key is absent and when it has no value; the second case has already
        // been recorded as an error.
        return Optional.ofNullable(value(key));
    }

    /** Every key present in this section that nothing read is an error (typo and stale-key guard). */
    public void rejectUnknown() {
        for (String key : values.keySet()) {
            if (!known.contains(key)) {
                // The hint lists every key looked up in this section, present or not, in lookup
                // order; a section with no lookups gets no hint.
                error(key, "unknown setting" + (known.isEmpty() ? "" : "; expected one of " + String.join(", ", known)));
            }
        }
        // Only children obtained through section() are checked, so nested maps read via raw() are
        // not scanned here.
        for (ConfigReader child : children.values()) {
            child.rejectUnknown();
        }
    }

    /** The integral Java types YAML produces, including a BigInteger that fits in a long. */
    private static @Nullable Long asWhole(Object value) {
        // Floating-point values never count as whole, even when integral, so 2.0 is rejected.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        // A bitLength below 64 means the value fits a signed long; larger values fall through to
        // null and a 'whole number' error.
        if (value instanceof BigInteger big && big.bitLength() < 64) {
            return big.longValue();
        }
        return null;
    }

    /**
     * Builds the error-message text for a value: strings are quoted, maps and lists are named by
     * kind, absence is shown as 'nothing', and anything else uses toString.
     */
    private static String describe(@Nullable Object value) {
        if (value == null) {
            return "nothing";
        }
        if (value instanceof String text) {
            return "'" + text + "'";
        }
        if (value instanceof Map<?, ?>) {
            return "a section";
        }
        if (value instanceof List<?>) {
            return "a list";
        }
        return value.toString();
    }

    private static String format(double bound) {
        // Integral bounds print without a decimal part, e.g. 10.0 as '10', while 0.5 stays '0.5';
        // magnitudes of 1e15 or more use Double.toString.
        return bound == Math.rint(bound) && Math.abs(bound) < 1e15 ? Long.toString((long) bound) : Double.toString(bound);
    }
}
