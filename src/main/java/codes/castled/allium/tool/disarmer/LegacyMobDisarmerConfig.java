/*
 * Converts a legacy flat config map into values keyed by the current dotted paths, using the fixed
 * PATHS table. Each source entry is looked up in that table; hits are copied to their new path and
 * misses are collected by key, so callers can report what was dropped. The nested break-chance
 * section is flattened into dotted keys before lookup. The result is wrapped in an immutable
 * Migration.
 */
package codes.castled.allium.tool.disarmer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Maps legacy Mob Disarmer config keys to their current paths. */
public final class LegacyMobDisarmerConfig {

    /**
     * Every target path is distinct, so no two legacy keys overwrite each other in the output.
     */
    public static final Map<String, String> PATHS = paths();

    private LegacyMobDisarmerConfig() {
    }

    public static Migration migrate(Map<String, ?> source) {
        // Insertion order follows the source map's iteration order.
        Map<String, Object> values = new LinkedHashMap<>();
        List<String> unmapped = new ArrayList<>();
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            String key = entry.getKey();
            // Only a map-valued break-chance is expanded; any other break-chance value falls
            // through to a lookup of plain "break-chance", which has no entry and so lands in
            // unmapped.
            if (key.equals("break-chance") && entry.getValue() instanceof Map<?, ?> nested) {
                for (Map.Entry<?, ?> child : nested.entrySet()) {
                    // A child "preset" becomes "break-chance.preset" and then maps to
                    // "charges.break-chance.preset"; an unknown child such as "foo" is reported as
                    // "break-chance.foo".
                    String oldKey = "break-chance." + child.getKey();
                    String target = PATHS.get(oldKey);
                    if (target == null) unmapped.add(oldKey);
                    else values.put(target, child.getValue());
                }
                // Skips the flat lookup, which would otherwise also record "break-chance" itself
                // as unmapped.
                continue;
            }
            String target = PATHS.get(key);
            if (target == null) unmapped.add(key);
            else values.put(target, entry.getValue());
        }
        return new Migration(values, unmapped);
    }

    public record Migration(Map<String, Object> values, List<String> unmapped) {
        public Migration(Map<String, Object> values, List<String> unmapped) {
            // Both collections are copied, so later changes to the caller's map or list don't
            // alter the migration.
            Map<String, Object> valuesCopy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            List<String> unmappedCopy = List.copyOf(unmapped);
            this.values = valuesCopy;
            this.unmapped = unmappedCopy;
        }
    }

    private static Map<String, String> paths() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("enabled", "enabled");
        result.put("appearance", "appearance.default");
        result.put("aliases", "appearance.aliases");
        result.put("charge-variants", "appearance.charge-variants");
        result.put("max-charges", "charges.max");
        result.put("recharge-seconds", "charges.recharge-seconds");
        result.put("break-chance.preset", "charges.break-chance.preset");
        result.put("break-chance.per-charge", "charges.break-chance.per-charge");
        result.put("break-chance.final-charge", "charges.break-chance.final-charge");
        result.put("radius", "targets.radius");
        result.put("excluded-mobs", "targets.excluded-mobs");
        result.put("exclude-npcs", "targets.exclude-npcs");
        result.put("drop-rule", "disarm.drop-rule");
        result.put("pickup-block-seconds", "disarm.pickup-block-seconds");
        result.put("click-guard-millis", "timing.click-guard-millis");
        result.put("status-cooldown-millis", "timing.status-cooldown-millis");
        result.put("sound", "sounds.disarm.sound");
        return Collections.unmodifiableMap(result);
    }
}
