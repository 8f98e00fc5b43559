/*
 * Converts a Bukkit persistent data container into a nested map of strings, lists and maps, and
 * writes such a map back into a container. capture walks the keys in sorted order and stores each
 * value as a record holding a type name and a value, recursing into nested containers. restore
 * clears the target and rebuilds every entry from those records, creating child containers through
 * the target's adapter context. Both directions share a depth limit of 16 and one entry counter
 * capped at 4096 across all nesting levels.
 */
package codes.castled.allium.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class PersistentItemData {
    private PersistentItemData() {}
    /**
     * TYPES and NAMES are parallel lists. An index here is the switch case in both capture and
     * restore and the position of the type's name in NAMES, so both lists and both switches must
     * keep the same order.
     */
    private static final List<PersistentDataType<?,?>> TYPES = List.of(PersistentDataType.BYTE,
            PersistentDataType.SHORT, PersistentDataType.INTEGER, PersistentDataType.LONG,
            PersistentDataType.FLOAT, PersistentDataType.DOUBLE, PersistentDataType.STRING,
            PersistentDataType.BYTE_ARRAY, PersistentDataType.INTEGER_ARRAY,
            PersistentDataType.LONG_ARRAY, PersistentDataType.TAG_CONTAINER,
            PersistentDataType.TAG_CONTAINER_ARRAY);
    private static final List<String> NAMES = List.of("byte","short","int","long","float",
            "double","string","bytes","ints","longs","container","containers");
    static Map<String,Object> capture(PersistentDataContainer container) {
        // The one-element array is a counter shared by reference across every recursive call, so
        // the 4096 limit counts entries at all nesting levels together rather than per container.
        return capture(container, 0, new int[1]);
    }
    @SuppressWarnings({"unchecked","rawtypes"})
    private static Map<String,Object> capture(PersistentDataContainer container, int depth, int[] budget) {
        // The outer call has depth 0, so at most 17 container levels are accepted.
        if (depth > 16) throw new IllegalArgumentException("gift persistent data nesting too deep");
        Map<String,Object> out = new LinkedHashMap<>();
        // Sorting by the key's string form makes the output order independent of the container's
        // own iteration order.
        for (NamespacedKey key : container.getKeys().stream().sorted(Comparator.comparing(NamespacedKey::toString)).toList()) {
            if (++budget[0] > 4096)
                throw new IllegalArgumentException("gift has too many persistent data entries");
            Integer found = null; Object raw = null;
            // The first type in TYPES order for which has returns true decides the record type.
            for (int i = 0; i < TYPES.size(); i++) if (container.has(key, TYPES.get(i))) { found = i; raw = container.get(key, TYPES.get(i)); break; }
            if (found == null) throw new IllegalArgumentException("unsupported persistent data type at " + key);
            Object value = switch (found) {
                // Floats and doubles are stored as the unsigned decimal of their raw bits so the
                // exact value round-trips. For example, 1.0f has bits 0x3F800000 and becomes
                // "1065353216", while -0.0f has bits 0x80000000 and becomes "2147483648", which
                // only the unsigned form can hold.
                case 4 -> Integer.toUnsignedString(Float.floatToRawIntBits((Float) raw));
                case 5 -> Long.toUnsignedString(Double.doubleToRawLongBits((Double) raw));
                case 7 -> { List<String> bytes = new ArrayList<>(); for (byte b : (byte[]) raw) bytes.add(Byte.toString(b)); yield bytes; }
                case 8 -> Arrays.stream((int[]) raw).mapToObj(Integer::toString).toList();
                case 9 -> Arrays.stream((long[]) raw).mapToObj(Long::toString).toList();
                case 10 -> capture((PersistentDataContainer) raw, depth + 1, budget);
                case 11 -> Arrays.stream((PersistentDataContainer[]) raw)
                        .map(child -> capture(child, depth + 1, budget)).toList();
                // Byte, short, int, long and string values keep their toString text, which restore
                // parses back with the matching valueOf.
                default -> raw.toString();
            };
            out.put(key.toString(), Map.of("type", NAMES.get(found), "value", value));
        }
        return out;
    }
    @SuppressWarnings({"unchecked","rawtypes"})
    static void restore(PersistentDataContainer container, Map<?,?> values) {
        restore(container, values, 0, new int[1]);
    }
    @SuppressWarnings({"unchecked","rawtypes"})
    private static void restore(PersistentDataContainer container, Map<?,?> values, int depth, int[] budget) {
        if (depth > 16) throw new IllegalArgumentException("gift persistent data nesting too deep");
        // Existing keys are removed first so the container ends up holding exactly the entries in
        // values. The keys are copied so the key set is not iterated while it changes.
        for (NamespacedKey key : Set.copyOf(container.getKeys())) container.remove(key);
        for (var e : values.entrySet()) {
            // A record value of the wrong Java type fails later with a ClassCastException or
            // NumberFormatException from the casts and parses below.
            if (++budget[0] > 4096 || !(e.getKey() instanceof String k) || !(e.getValue() instanceof Map record))
                throw new IllegalArgumentException("invalid gift persistent data entry");
            // The type name must equal an entry of NAMES exactly; indexOf gives -1 for anything
            // else, including a missing type.
            NamespacedKey key = NamespacedKey.fromString(k); int type = NAMES.indexOf(record.get("type"));
            if (key == null || type < 0) throw new IllegalArgumentException("invalid gift persistent data key/type");
            Object value = record.get("value");
            Object restored = switch (type) {
                case 0 -> Byte.valueOf((String) value);
                case 1 -> Short.valueOf((String) value);
                case 2 -> Integer.valueOf((String) value);
                case 3 -> Long.valueOf((String) value);
                case 4 -> Float.intBitsToFloat(Integer.parseUnsignedInt((String) value));
                case 5 -> Double.longBitsToDouble(Long.parseUnsignedLong((String) value));
                case 6 -> (String) value;
                case 7 -> { List<?> bytes = (List<?>) value; byte[] out = new byte[bytes.size()]; for (int i = 0; i < out.length; i++) out[i] = Byte.parseByte((String) bytes.get(i)); yield out; }
                case 8 -> ((List<?>) value).stream().mapToInt(v -> Integer.parseInt((String) v)).toArray();
                case 9 -> ((List<?>) value).stream().mapToLong(v -> Long.parseLong((String) v)).toArray();
                // Each child is created from the parent's adapter context and filled recursively
                // with the same depth and budget before it is stored.
                case 10 -> { PersistentDataContainer child = container.getAdapterContext().newPersistentDataContainer(); restore(child, (Map<?,?>) value, depth + 1, budget); yield child; }
                case 11 -> { List<?> list = (List<?>) value; PersistentDataContainer[] out = new PersistentDataContainer[list.size()]; for (int i = 0; i < out.length; i++) { out[i] = container.getAdapterContext().newPersistentDataContainer(); restore(out[i], (Map<?,?>) list.get(i), depth + 1, budget);} yield out; }
                default -> throw new IllegalArgumentException("unknown persistent data type");
            };
            set(container, key, (PersistentDataType) TYPES.get(type), restored);
        }
    }
    /**
     * Raw types let one call store a value whose Java type is chosen at runtime, which the generic
     * set signature would reject.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private static void set(PersistentDataContainer c, NamespacedKey key, PersistentDataType type, Object value) { c.set(key, type, value); }
}
