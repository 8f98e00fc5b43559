/*
 * Locates the static field in which Oraxen publishes its item registry, verifies its shape for one
 * of two known layouts, and reports whether a real registry has been published. The constructor
 * does all reflective validation once and throws IllegalAccessException on any mismatch.
 * published() then only reads the cached fields, so a probe that constructs successfully is reused
 * for every readiness check.
 */
package codes.castled.allium.item.provider.oraxen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.Map;
import java.util.Set;

/** Compatibility-gated direct accessor for an installed Oraxen registry field. */
final class OraxenRegistryProbe {

    /**
     * Static field read with get(null); named "registry" in the snapshot layout and "map" in the
     * older one.
     */
    private final Field registry;
    /**
     * Backing field of the record's map component; null marks the older layout, and published()
     * branches on that.
     */
    private final Field snapshotMap;

    /**
     * Checks the registry field shape once and caches the accessible fields.
     *
     * <p>1.220.1: a volatile static {@code registry} field holding a nested
     * {@code RegistrySnapshot(Map map, Map itemById, Set items)} record.
     *
     * <p>1.211: a static {@code map} field of type {@code Map}.</p>
     */
    OraxenRegistryProbe(Class<?> itemParser, boolean snapshotRegistry)
            throws ReflectiveOperationException {
        this.registry = itemParser.getDeclaredField(snapshotRegistry ? "registry" : "map");
        // trySetAccessible returns false instead of throwing when module rules deny access, so
        // that case is turned into an exception here.
        if (!Modifier.isStatic(registry.getModifiers()) || !registry.trySetAccessible()) {
            throw new IllegalAccessException("Oraxen registry must be an accessible static field");
        }
        if (!snapshotRegistry) {
            // Requires the declared type to be exactly Map; a subtype fails the check.
            if (registry.getType() != Map.class) {
                throw new IllegalAccessException("Oraxen 1.211 map must have type Map");
            }
            snapshotMap = null;
            return;
        }
        Class<?> snapshotType = registry.getType();
        RecordComponent[] components = snapshotType.getRecordComponents();
        // isRecord is tested before components.length, and the short-circuit matters because
        // getRecordComponents returns null for non-records. Requiring volatile means a read sees
        // the latest snapshot reference published by another thread.
        if (!Modifier.isVolatile(registry.getModifiers()) || !snapshotType.isRecord()
                || snapshotType.getEnclosingClass() != itemParser
                || !snapshotType.getSimpleName().equals("RegistrySnapshot")
                || components.length != 3
                || !components[0].getName().equals("map") || components[0].getType() != Map.class
                || !components[1].getName().equals("itemById") || components[1].getType() != Map.class
                || !components[2].getName().equals("items") || components[2].getType() != Set.class) {
            throw new IllegalAccessException("Oraxen 1.220.1 registry must match the verified volatile RegistrySnapshot schema");
        }
        // A record's private field has the same name as its component, so this reaches the value
        // behind map().
        snapshotMap = snapshotType.getDeclaredField("map");
        if (!snapshotMap.trySetAccessible()) {
            throw new IllegalAccessException("Oraxen snapshot map is inaccessible");
        }
    }

    /** Reads the publication state; snapshot types are verified once in the constructor. */
    boolean published() throws ReflectiveOperationException {
        Object value = registry.get(null);
        if (snapshotMap == null) {
            // In the older layout any non-null map counts as published, even an empty one.
            return value != null;
        }
        if (value == null) {
            return false;
        }
        Map<?, ?> itemMap = (Map<?, ?>) snapshotMap.get(value);
        if (itemMap == null) {
            // A snapshot whose map is null is treated as an error, which the adapter records as
            // FAILED.
            throw new IllegalStateException("Oraxen snapshot map is null");
        }
        // An empty Map.of() placeholder means no real registry has been published yet.
        return itemMap.getClass() != Map.of().getClass();
    }
}
