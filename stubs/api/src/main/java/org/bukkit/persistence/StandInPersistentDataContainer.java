// Stand-in implementation of org.bukkit.persistence.PersistentDataContainer (Bukkit API): values by key, kept in primitive form.
package org.bukkit.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;

public final class StandInPersistentDataContainer implements PersistentDataContainer {
    private static final PersistentDataAdapterContext CONTEXT = StandInPersistentDataContainer::new;
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        P primitive = type.toPrimitive(value, CONTEXT);
        if (!type.getPrimitiveType().isInstance(primitive)) {
            throw new IllegalArgumentException("value of " + key + " is not a " + type.getPrimitiveType().getSimpleName());
        }
        // Any primitive class passes here, and an unsupported one fails only later in encode;
        // Bukkit's implementation rejects at set a primitive type it has no tag adapter for.
        values.put(key, copy(primitive));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        return raw != null && type.getPrimitiveType().isInstance(raw);
    }


    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) return null;
        if (!type.getPrimitiveType().isInstance(raw)) {
            throw new IllegalArgumentException("the value of " + key + " is not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(raw)), CONTEXT);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        // A value stored under another primitive type gives the default here, because has is
        // checked first; Bukkit's getOrDefault throws IllegalArgumentException in that case.
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    @Override public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public boolean isEmpty() { return values.isEmpty(); }
    @Override public PersistentDataAdapterContext getAdapterContext() { return CONTEXT; }

    // A deep copy: arrays and nested containers are copied too.
    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        values.forEach((key, value) -> copy.values.put(key, copy(value)));
        return copy;
    }

    // Plain form for YAML (item serialization): key -> {type, value}, so numbers keep their width.
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), encode(value)));
        return out;
    }

    public static StandInPersistentDataContainer deserialize(Map<?, ?> map) {
        StandInPersistentDataContainer container = new StandInPersistentDataContainer();
        map.forEach((key, value) -> {
            NamespacedKey parsed = NamespacedKey.fromString(String.valueOf(key));
            if (parsed == null || !(value instanceof Map<?, ?> entry)) throw new IllegalArgumentException("invalid persistent data entry " + key);
            container.values.put(parsed, decode(String.valueOf(entry.get("type")), entry.get("value")));
        });
        return container;
    }

    private static Map<String, Object> encode(Object value) {
        String type;
        Object plain = value;
        if (value instanceof String) type = "string";
        else if (value instanceof Byte) type = "byte";
        else if (value instanceof Short) type = "short";
        else if (value instanceof Integer) type = "int";
        else if (value instanceof Long) type = "long";
        else if (value instanceof Float) type = "float";
        else if (value instanceof Double) type = "double";
        else if (value instanceof Boolean) type = "boolean";
        else if (value instanceof byte[] bytes) { type = "bytes"; plain = Base64.getEncoder().encodeToString(bytes); }
        else if (value instanceof int[] ints) { type = "ints"; plain = Arrays.stream(ints).boxed().toList(); }
        else if (value instanceof long[] longs) { type = "longs"; plain = Arrays.stream(longs).boxed().toList(); }
        else if (value instanceof StandInPersistentDataContainer tag) { type = "tag"; plain = tag.serialize(); }
        else if (value instanceof PersistentDataContainer[] tags) {
            type = "tags";
            List<Object> list = new ArrayList<>();
            for (PersistentDataContainer tag : tags) list.add(((StandInPersistentDataContainer) tag).serialize());
            plain = list;
        } else throw new IllegalArgumentException("cannot serialize persistent value " + value);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type);
        out.put("value", plain);
        return out;
    }

    private static Object decode(String type, Object value) {
        return switch (type) {
            case "string" -> (String) value;
            case "byte" -> ((Number) value).byteValue();
            case "short" -> ((Number) value).shortValue();
            case "int" -> ((Number) value).intValue();
            case "long" -> ((Number) value).longValue();
            case "float" -> ((Number) value).floatValue();
            case "double" -> ((Number) value).doubleValue();
            case "boolean" -> (Boolean) value;
            case "bytes" -> Base64.getDecoder().decode((String) value);
            case "ints" -> ((List<?>) value).stream().mapToInt(n -> ((Number) n).intValue()).toArray();
            case "longs" -> ((List<?>) value).stream().mapToLong(n -> ((Number) n).longValue()).toArray();
            case "tag" -> deserialize((Map<?, ?>) value);
            case "tags" -> ((List<?>) value).stream().map(m -> deserialize((Map<?, ?>) m)).toArray(PersistentDataContainer[]::new);
            default -> throw new IllegalArgumentException("unknown persistent data type " + type);
        };
    }

    private static Object copy(Object value) {
        if (value instanceof byte[] bytes) return bytes.clone();
        if (value instanceof int[] ints) return ints.clone();
        if (value instanceof long[] longs) return longs.clone();
        if (value instanceof PersistentDataContainer container) return copyContainer(container);
        if (value instanceof PersistentDataContainer[] containers) {
            PersistentDataContainer[] out = new PersistentDataContainer[containers.length];
            for (int i = 0; i < out.length; i++) out[i] = copyContainer(containers[i]);
            return out;
        }
        return value;
    }

    private static PersistentDataContainer copyContainer(PersistentDataContainer container) {
        if (container instanceof StandInPersistentDataContainer own) return own.copy();
        return container;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StandInPersistentDataContainer that) || !values.keySet().equals(that.values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), that.values.get(entry.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((key, value) -> out.append(out.length() > 1 ? ", " : "").append(key).append('=')
                .append(Arrays.deepToString(new Object[] {value}), 1, Arrays.deepToString(new Object[] {value}).length() - 1));
        return out.append('}').toString();
    }
}
